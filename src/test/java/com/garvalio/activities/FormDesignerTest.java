/*
 * Robolectric tests for the form designer. A form is stored with a JSON definition and
 * FormEditorAct is opened on it. Fields are then added, edited, moved or deleted through its
 * title-bar buttons, touches on the page, and the FieldPropertiesAct and ListValuesAct screens.
 * Robolectric only records activities started for a result, so each test builds the started screen
 * from the recorded intent and hands its result back with receiveResult. Saving goes through Back
 * and the positive button of the dialog that follows, after any open panel has been closed. Each
 * test then checks the definition string stored in the forms table, and some open FormRunAct to
 * see the field as a control.
 */
package com.garvalio.activities;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvalio.R;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.common.EntryType;
import com.garvalio.element.LabelElement;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.ui.FormControl;
import com.garvalio.ui.controls.DateControl;
import com.garvalio.views.FormEditorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;

/** Designing a form in FormEditorAct: fields added through their properties screen and saved. */
@RunWith(RobolectricTestRunner.class)
public class FormDesignerTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000017";
    private static final String GUID = "5a1f0c00-1c2e-4d0f-8a21-000000000018";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestForms.emptyDatabase();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static SQLiteDatabase db() {
        return DbManager.getInstance().db();
    }

    private static void form(String definition) {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Items", 0, definition);
    }

    private static String definition() {
        try (Cursor c = db().rawQuery("SELECT definition FROM forms WHERE guid = ?", new String[]{GUID})) {
            // Returns null if there is no row for GUID.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private FormContext context() {
        return new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FormEditorAct openEditor() {
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), GUID, false)).setup().get();
        idle();
        return editor;
    }

    @Test
    public void fieldAddedInDesignerIsSavedAndShownInRunScreen() {
        form("[]");
        FormEditorAct editor = openEditor();
        // Returns the intent the add button started for a result; the test checks that it targets
        // FieldPropertiesAct.
        ShadowActivity.IntentForResult add = addField(editor);
        assertEquals(FieldPropertiesAct.class.getName(), add.intent.getComponent().getClassName());
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, add.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText("Bought");
        props.findViewById(R.id.groupList).performClick();
        // groupList opens a list of entry groups; clicking at the DATE ordinal assumes the list
        // follows EntryTypeGroup's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(EntryTypeGroup.DATE.ordinal());
        finishAndSave(editor, add, props);
        assertTrue(editor.isFinishing());
        // A field added with the DATE group is stored with that group's default format.
        assertTrue(definition(), definition().contains("\"name\":\"Bought\"")
                && definition().contains("\"format\":\"" + EntryType.defaultFor(EntryTypeGroup.DATE) + "\""));

        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)).setup().get();
        idle();
        // The run screen builds a DateControl for a date-format field.
        assertTrue(run.controlView.getCurForm().findControl("Bought") instanceof DateControl);
        assertNotNull(run.controlView.findViewWithTag("Bought"));
    }

    /** Opens the new field's properties screen from the designer's add button. */
    private static ShadowActivity.IntentForResult addField(FormEditorAct editor) {
        // titlebarButtonF is the designer's add button.
        editor.findViewById(R.id.titlebarButtonF).performClick();
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    /** Done on the properties screen, its result back in the designer, then back and save. */
    private static void finishAndSave(FormEditorAct editor, ShadowActivity.IntentForResult add, FieldPropertiesAct props) {
        // Done finishes the properties screen and leaves its result intent set.
        props.onTitlebarActionClick(null);
        assertTrue(props.isFinishing());
        // The result goes back under the original intent, so the editor matches it to its request.
        shadowOf(editor).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        ((PopupViewLayout) editor.findViewById(R.id.tipsA)).dismiss();
        // The panel shows only while an item is selected, so it is closed only when visible.
        if (editor.isPanelVisible()) {
            closePanel(editor);
        }
        editor.onBackPressed();
        // Back on a changed design asks whether to save; the positive button saves and finishes
        // the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void choiceListWithDefaultAndPropertiesAreKeptAndUsed() {
        form("[]");
        FormEditorAct editor = openEditor();
        ShadowActivity.IntentForResult add = addField(editor);
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, add.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText("Colour");
        ((EditText) props.findViewById(R.id.hintEdit)).setText("Pick one");
        ((CheckBox) props.findViewById(R.id.requiredCheck)).setChecked(true);
        props.findViewById(R.id.listValuesButton).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(props).getNextStartedActivityForResult();
        ListValuesAct values = Robolectric.buildActivity(ListValuesAct.class, edit.intent).setup().get();
        ((CheckBox) values.findViewById(R.id.multiSelectCheck)).setChecked(true);
        // With "red", "blue", a second "red" and a blank, only the first "red" and "blue" end up
        // in the list.
        for (String value : new String[]{"red", "blue", "red", "  "}) {
            ((EditText) values.findViewById(R.id.valueInput)).setText(value);
            ((CheckBox) values.findViewById(R.id.defaultCheck)).setChecked("blue".equals(value));
            values.onAddValue(null);
        }
        values.onTitlebarActionClick(null);
        String list = shadowOf(values).getResultIntent().getStringExtra("listvalues");
        // Each value is an object with N for the text and D for whether it is the default.
        assertEquals("[{\"N\":\"red\",\"D\":false},{\"N\":\"blue\",\"D\":true}]", list);
        shadowOf(props).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(values).getResultIntent());
        finishAndSave(editor, add, props);
        String definition = definition();
        // The default, required flag and hint (stored as help) all reach the saved definition.
        assertTrue(definition, definition.contains("\"default\":\"blue\"") && definition.contains("\"required\":true")
                && definition.contains("\"help\":\"Pick one\""));

        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)).setup().get();
        idle();
        AutoCompleteTextView colour = run.controlView.findViewWithTag("Colour");
        // The run screen's box starts with the default value.
        assertEquals("blue", colour.getText().toString());
        // the choices offered while typing: all of them once the box is emptied
        colour.setText("");
        // AutoCompleteTextView filters off the main thread, so this waits in real time: up to 400
        // rounds of 50 ms (20 s) until both choices are offered.
        for (int i = 0; i < 400 && colour.getAdapter().getCount() < 2; i++) {
            SystemClock.sleep(50);
            idle();
        }
        assertEquals(2, colour.getAdapter().getCount());
        // Choices keep the order they were added in.
        assertEquals("red", colour.getAdapter().getItem(0));
    }

    @Test
    public void deletedFieldStaysDeletedAfterSaveAndLabelIsItsElement() {
        form("[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Note\",\"kind\":1,\"format\":\"LABEL\",\"text\":\"Hello\"}]");
        FormEditorAct editor = openEditor();
        FormEditorView page = editor.findViewById(R.id.formEditor);
        Rect code = null;
        // Code (kind 0) is an entry field; Note (kind 1, LABEL format) must come back as a
        // LabelElement.
        for (FormControl control : page.getFields()) {
            if (control.getName().equals("Code")) {
                code = control.getViewRect();
            } else {
                assertTrue(control instanceof LabelElement);
            }
        }
        // A tap at Code's centre selects it.
        touch(page, 0, code.centerX(), code.centerY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        editor.findViewById(R.id.titlebarButtonD).performClick();
        ((PopupViewLayout) editor.findViewById(R.id.tipsA)).findViewWithTag(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closePanel(editor);
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Counts occurrences of "name": the split yields one more piece than there are matches.
        // For example, [{"name":"Note",...}] splits into 2 pieces, giving 1.
        assertEquals(1, definition().split("\"name\"").length - 1);
        assertTrue(definition(), definition().contains("\"name\":\"Note\""));
    }

    /** Back first closes the cut and paste panel an item's selection shows; it slides away. */
    private static void closePanel(FormEditorAct editor) {
        editor.onBackPressed();
        // 500 ms of looper time lets the panel finish sliding away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Touch events at one point, offset ms on and 50 ms apart (a double tap needs 40). */
    private static void touch(View page, long offset, float x, float y, int... actions) {
        // Arguments are evaluated left to right, so each event's down time is t and its event time
        // is t + 50, and t moves on. With offset 0 and DOWN, UP: DOWN (t0, t0+50), then UP (t0+50,
        // t0+100).
        long t = SystemClock.uptimeMillis() + offset;
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(t, t += 50, action, x, y, 0);
            // recycle() returns the event to its pool once it has been dispatched.
            page.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Returns a copy, so later changes to the control's rect leave the result as it was; null if
     * no field has that name.
     */
    private static Rect rectOf(FormEditorView page, String name) {
        for (FormControl control : page.getFields()) {
            if (control.getName().equals(name)) {
                return new Rect(control.getViewRect());
            }
        }
        return null;
    }

    /** A double tap on the item opens its properties screen. */
    private static ShadowActivity.IntentForResult editItem(FormEditorAct editor, String name) {
        FormEditorView page = editor.findViewById(R.id.formEditor);
        Rect item = rectOf(page, name);
        // Down, up, down, up, 50 ms apart, at the item's centre make the double tap.
        touch(page, 0, item.centerX(), item.centerY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    @Test
    public void existingFieldEditedKeepsItsEquationDefaultFlagsFontAndAlignment() {
        // Total has a font, alignment, equation, default and flags set; the edit changes only the
        // hint, and the assert checks that the rest survive the round trip.
        form("[{\"name\":\"Total\",\"kind\":0,\"format\":\"FORMAT_INT\",\"font\":18,\"align\":2,"
                + "\"equation\":\"[Qty] + 1\",\"default\":\"7\",\"flags\":4},{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"}]");
        FormEditorAct editor = openEditor();
        ShadowActivity.IntentForResult edit = editItem(editor, "Total");
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, edit.intent).setup().get();
        ((EditText) props.findViewById(R.id.hintEdit)).setText("Qty and one");
        finishAndSave(editor, edit, props);
        String definition = definition();
        assertTrue(definition, definition.contains("\"help\":\"Qty and one\"") && definition.contains("\"font\":18")
                && definition.contains("\"align\":2") && definition.contains("\"equation\":\"[Qty] + 1\"")
                && definition.contains("\"default\":\"7\"") && definition.contains("\"flags\":4"));
    }

    @Test
    public void itemDraggedOnThePageKeepsItsPlaceAfterSave() {
        form("[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        FormEditorAct editor = openEditor();
        FormEditorView page = editor.findViewById(R.id.formEditor);
        // The page must fill more than half the window, so the drag stays on the page.
        assertTrue(page.getHeight() > editor.getWindow().getDecorView().getHeight() / 2);
        Rect code = rectOf(page, "Code");
        // The first tap selects Code. A second down 1000 ms later grabs it; a move of (-5, +50)
        // and an up then drop it there.
        touch(page, 0, code.centerX(), code.centerY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(page, 1000, code.centerX(), code.centerY(), MotionEvent.ACTION_DOWN);
        touch(page, 1100, code.centerX() - 5, code.centerY() + 50, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        closePanel(editor);
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        Rect moved = rectOf(openEditor().findViewById(R.id.formEditor), "Code");
        // The expected place is the old rect shifted by the drag, with 1 px allowed for rounding.
        code.offset(-5, 50);
        assertTrue(moved + " " + code, Math.abs(moved.left - code.left) <= 1 && Math.abs(moved.top - code.top) <= 1);
    }

    @Test
    public void existingFieldDeletedFromItsPropertiesIsGoneAfterSave() {
        form("[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"}]");
        FormEditorAct editor = openEditor();
        ShadowActivity.IntentForResult edit = editItem(editor, "Code");
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, edit.intent).setup().get();
        // Opens the properties menu anchored on pageTabs; the entry tagged 3 sets a result that
        // the editor answers with a dialog.
        props.onTitlebarMenuClick(props.findViewById(R.id.pageTabs));
        ((PopupViewLayout) props.findViewById(R.id.popupLayout)).findViewWithTag(3).performClick();
        shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closePanel(editor);
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only Code is gone; Qty stays in the definition.
        assertTrue(definition(), !definition().contains("\"Code\"") && definition().contains("\"Qty\""));
    }
}
