/*
 * Opens a set of screens on a 1080x1920 phone with native drawing, with one group and a form of
 * two fields, Name and Qty, in the database. Each screen is saved as a PNG under target/screens
 * and then checked. Shown image buttons must hold bitmap pictures, shown texts must be neither
 * layout placeholders nor key-like strings, and shown buttons must have text. Some steps first tap
 * tabs, menus and list rows, so the state checked is the one a user reaches. The alert test drives
 * a save button whose command shows a confirm alert.
 */
package com.garvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.activities.ButtonCommandsAct;
import com.garvalio.activities.CalendarAct;
import com.garvalio.activities.ExportReportAct;
import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.FormGroupAct;
import com.garvalio.activities.FormNameAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.MainRunAct;
import com.garvalio.activities.MenuCommandsAct;
import com.garvalio.activities.PDFPropertyAct;
import com.garvalio.activities.filters.FilterDateAct;
import com.garvalio.common.EntryType;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The screens a new user meets show a word on each button and the texts the code names, not placeholders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class ScreensShowWordsTest {
    /**
     * Fixed GUIDs let the intents and database lookups name the group and form directly.
     */
    private static final String GROUP = "7c1d3e52-2b3f-4e10-9b32-000000000001";
    private static final String FORM = "7c1d3e52-2b3f-4e10-9b32-000000000002";
    /** Texts the layouts hold only until the code sets the real ones. */
    private static final List<String> PLACEHOLDERS = Arrays.asList("Header title", "Title", "Field label",
            "Link form", "Link field", "1", "2", "3");
    private Application app;
    /**
     * Built in addForm from the form's group, so every test opens its screens in that group.
     */
    private FormContext context;

    @Before
    public void addForm() {
        app = RuntimeEnvironment.getApplication();
        TestForms.group(GROUP, "Shop");
        TestForms.form(GROUP, FORM, "Entries", 4,
                "[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Qty\",\"format\":\"FORMAT_INT\"}]");
        // Reads the form back through the app's database to get its group, so the rows inserted
        // just above must already be there.
        context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(FORM).group);
    }

    @Test
    public void screensShowWordsOnButtonsAndNoPlaceholders() throws Exception {
        // The run screen with no record, then the calendar as opened plainly and with
        // calendar.enabled set to false.
        check(open(FormRunAct.class, FormRunAct.noRecordIntent(context, FORM, false, FormRunAct.NONE)), "run");
        check(open(CalendarAct.class, new Intent(app, CalendarAct.class)), "calendar");
        check(open(CalendarAct.class, new Intent(app, CalendarAct.class).putExtra("calendar.enabled", false)),
                "calendar-disabled");

        FieldPropertiesAct field = open(FieldPropertiesAct.class, context.newIntent(FieldPropertiesAct.class)
                .putExtra("item.displayName", "Colour").putExtra("formguid", FORM)
                .putExtra("formDbName", FORM).putExtra("formname", "Entries"));
        check(field, "field-properties");
        // Each tab is tapped before checking, because check skips views that are not shown.
        for (String tab : new String[]{"Link", "Content"}) {
            Screen.tap(find(field.getWindow().getDecorView(), tab));
            check(field, "field-properties-" + tab.toLowerCase());
        }

        ExportReportAct export = open(ExportReportAct.class, context.newIntent(ExportReportAct.class)
                .putExtra("form", "Entries").putExtra("formGuid", FORM));
        Screen.tap(find(export.getWindow().getDecorView(), "Export pdf"));
        // The dialog opened by the Export pdf tap is taken as the latest one.
        Dialog picker = ShadowDialog.getLatestDialog();
        Screen.tap(find(picker.getWindow().getDecorView(), app.getString(R.string.tip_layouts)));
        // Dialog windows are drawn over grey by the local shot; the target/screens folder was
        // already made by Screen.shot in the earlier checks.
        shot(picker.getWindow().getDecorView(), "layout-picker");
        check(picker.getWindow().getDecorView(), "layout-picker");
        // The layout list must include the PDF report header entry.
        assertNotNull(find(picker.getWindow().getDecorView(), app.getString(StringIds.pdf_report_header)));

        ButtonCommandsAct commands = open(ButtonCommandsAct.class,
                ButtonCommandsAct.buildIntent(context, null, FORM, "Entries", "Go", "FORM_RUNTIME", false, null, false));
        ListView list = commands.findViewById(ResourceIds.commandList);
        // Tapping + and then the pick row opens a list dialog of command kinds.
        Screen.tap(find(list, "+"));
        Screen.tap(find(list, app.getString(StringIds.pickCommand)));
        ListView kinds = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < kinds.getChildCount(); i++) {
            // contentEquals compares the row's CharSequence by its content, which equals would not
            // do for a styled text.
            if ("Goto form".contentEquals(((TextView) kinds.getChildAt(i)).getText())) {
                Screen.tap(kinds.getChildAt(i));
                break;
            }
        }
        Screen.tap(find(list, "Goto form"));
        // After the Goto form row is tapped, a row must name the form as Form 1: Entries.
        assertNotNull(find(list, "Form 1: Entries"));
        check(commands, "button-commands");

        FormNameAct form = open(FormNameAct.class, FormNameAct.createIntent(context, null));
        assertNotNull(find(form.getWindow().getDecorView(), "Load commands"));
        check(form, "form-name");

        FormGroupAct group = open(FormGroupAct.class,
                FormGroupAct.createIntent(app, AppContext.getInstance().getDatabase(), null));
        EditText password = group.findViewById(ResourceIds.passwordEdit);
        password.setText("secret");
        check(group, "form-group");
        // getLayout().getText() is the text as drawn after any transformation, so a masked
        // password shows no plain letters.
        assertFalse(password.getLayout().getText().toString().contains("secret"));
    }

    /** The group screen's form rows, a filter's group-variable button, the menu editor's heads and the PDF item tabs. */
    @Test
    public void groupFilterMenuAndPdfScreensShowWords() throws Exception {
        check(open(MainRunAct.class, context.newIntent(MainRunAct.class)), "group");
        check(open(FilterDateAct.class, EntryType.FORMAT_DATE.makeFilterIntent(context)
                .putExtra("com.garvalio.entryType", "FORMAT_DATE").putExtra("com.garvalio.form", FORM)), "filter-date");
        check(open(PDFPropertyAct.class, context.newIntent(PDFPropertyAct.class).putExtra("formguid", FORM)), "pdf-property");

        MenuCommandsAct menu = open(MenuCommandsAct.class, context.newIntent(MenuCommandsAct.class)
                .putExtra("menuGroup", "FORM_RUNTIME").putExtra("formname", "Entries"));
        check(menu, "menu-commands");
        // The first child of commandsView holds one column per menu entry, and each column's first
        // child is the image of its head.
        ViewGroup columns = (ViewGroup) ((ViewGroup) menu.findViewById(ResourceIds.commandsView)).getChildAt(0);
        Bitmap last = null;
        for (int i = 0; i < columns.getChildCount(); i++) { // Exit, Save, Add, Menu 1 to Menu 7: each head its own word
            Bitmap head = ((BitmapDrawable) ((ImageView) ((ViewGroup) columns.getChildAt(i)).getChildAt(0)).getDrawable()).getBitmap();
            // sameAs(null) is false, so the first column always passes; each later head must
            // differ from the one before it.
            assertFalse("column " + i + " heads as the one before", head.sameAs(last));
            last = head;
        }
    }

    /** A confirm step's alert shows its own two buttons, or only the first when it has no second. */
    @Test
    public void confirmAlertShowsItsButtonsOnce() throws Exception {
        // Two-button step: positive and negative carry the step's words, and the neutral button
        // stays hidden.
        AlertDialog alert = runAlert("{\"cmd\":\"ASK_CONFIRM\",\"values\":[{\"type\":\"ASK_DELETE\",\"title\":\"Delete\","
                + "\"message\":\"Delete this record?\",\"positive\":\"Delete\",\"negative\":\"Cancel\"}]}");
        assertEquals("Delete", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());

        // With no negative given, only OK shows.
        alert = runAlert("{\"cmd\":\"ASK_CONFIRM\",\"values\":[{\"type\":\"ASK_DELETE\",\"title\":\"Stock\","
                + "\"message\":\"Count the shelf first\",\"positive\":\"OK\"}]}");
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
    }

    /** Opens the form with the step on its save button, presses the button and returns the alert shown. */
    private AlertDialog runAlert(String step) throws Exception {
        // A one-entry menu in which FORM_SAVE carries a command list holding the step, passed as
        // the menuCommands extra.
        JSONArray menu = new JSONArray().put(new JSONObject().put("menuItem", "FORM_SAVE")
                .put("command", new JSONArray().put(new JSONObject(step))));
        FormRunAct run = open(FormRunAct.class, FormRunAct.noRecordIntent(context, FORM, false, FormRunAct.NONE)
                .putExtra("menuCommands", menu.toString()));
        // The alert shown before the tap, so that an older dialog is not taken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screen.tap(run.findViewById(ResourceIds.primaryButton));
        // the job's progress dialog shows first, then the step's alert
        for (int i = 0; i < 200 && !isAlert(ShadowAlertDialog.getLatestAlertDialog(), before); i++) {
            // Up to 200 rounds of a real 50 ms sleep and a settle give the background job about
            // ten seconds before the assert fails.
            Thread.sleep(50);
            Screen.settle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(isAlert(alert, before));
        return alert;
    }

    private static boolean isAlert(AlertDialog dialog, AlertDialog before) {
        // ProgressDialog extends AlertDialog, so the job's progress dialog has to be ruled out by
        // type; the alert must also be showing and differ from the one seen before the tap.
        return dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume; settle then lets it lay out
        // and draw.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Screen.settle();
        return activity;
    }

    private static void check(Activity activity, String name) throws Exception {
        // The PNG is written first, so a failing check still leaves a picture of the screen.
        Screen.shot(activity, "words-" + name);
        check(activity.getWindow().getDecorView(), name);
    }

    /** A dialog's window drawn over grey, as target/screens/words-name.png. */
    private static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Screen.WIDTH, Screen.HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Grey fills the bitmap first, so the dialog's edges show against it.
        canvas.drawColor(Color.GRAY);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screens/words-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Every shown image button carries its word (a picture, not a bare shape); every shown text is a real one. */
    private static void check(View view, String screen) {
        // A hidden view and its whole subtree are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ImageButton) {
            // A BitmapDrawable stands for a picture; any other drawable, such as a plain shape,
            // fails.
            assertTrue(screen + ": no word on " + view.getContentDescription(),
                    ((ImageButton) view).getDrawable() instanceof BitmapDrawable);
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Besides the fixed placeholders, this rejects key-like texts such as ASK_DELETE: x,
            // an upper-case word with an underscore before a colon; Qty: 4 passes because it is
            // not all upper case.
            assertFalse(screen + ": placeholder " + text, PLACEHOLDERS.contains(text) || text.matches("[A-Z0-9]+_[A-Z0-9_]*:.*"));
            // Only buttons must have text; an empty plain TextView passes.
            assertFalse(screen + ": button without a word", view instanceof Button && text.isEmpty());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    /** The last shown view with the text. */
    private static View find(View view, String text) {
        // A view counts only when it is shown and its text matches the wanted one by content.
        View found = view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text);
                // Later matches replace earlier ones, so the result is the last match in
                // depth-first order, and a matching child wins over its matching parent.
                found = inner != null ? inner : found;
            }
        }
        return found;
    }
}
