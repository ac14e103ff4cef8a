/*
 * Drives command chains through the app's real screens on a drawn phone, checking the outcome
 * through database rows, started intents and shown text. Before each test, installed() writes two
 * preferences, marks a tip as shown, imports a form group from the test assets and adds a second
 * form, OTHER, to that group. Tests build chains on the button, menu and designer screens, or
 * store them straight into the form row with storeCommands. They then run those chains from the
 * run screen, the front page, a shortcut or the sample list. Because results can land after the
 * tap, the helpers settle the main looper before each lookup and poll with waitFor, and
 * awaitStarted takes the started intent off the activity's queue.
 */
package com.garvalio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.Screen;
import com.garvalio.StringIds;
import com.garvalio.TestForms;
import com.garvalio.ViewIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.ButtonCommandsAct;
import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.FormEditorAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.LaunchCmdsAct;
import com.garvalio.activities.MainAct;
import com.garvalio.activities.MenuCommandsAct;
import com.garvalio.activities.PickSampleAct;
import com.garvalio.adapters.CommandAdapter;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.plus.activities.CreateShortcut;
import com.garvalio.views.popup.Tip;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** Command jobs started where a user starts them, on the drawn screen: steps, launch chains, menus, shortcuts, samples. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class CommandJobsTest {
    /**
     * The form imported from TestGroup.sfg. The import gives it two records, which the
     * record-count checks in the save tests start from.
     */
    private static final String GUID = "5a3e1c40-0b1d-4c9e-9f10-000000000003";
    private static final String OTHER = "5a3e1c40-0b1d-4c9e-9f10-0000000000a1";
    /**
     * One update-field-value step aimed at this form's Text field. The tests recognise its effect
     * by the text "VALUE IN FIELD" in the field or in the stored record data.
     */
    private static final String SET_TEXT = "{\"cmd\":\"UPDATE_FIELD_VALUE\",\"values\":[{\"type\":\"FORM_FIELD1\",\"formDbName\":\""
            + GUID + "\",\"formName\":\"Test Form\"},{\"type\":\"FIELD_ALL1\",\"fieldName\":\"Text\"}]}";
    private Application app;
    /**
     * Looked up after the import, so it reflects the imported definition. Its group supplies both
     * the database and the FormContext for every screen built here.
     */
    private Form form;

    @Before
    public void installed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Writes the samples flag and stores the installed versionCode under "Version". commit()
        // writes synchronously, so the screens built next read these values.
        app.getSharedPreferences("sailform_prefs", 0).edit().putBoolean("Samples", true)
                .putInt("Version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
        Tip.PICK_GROUP.setShown(app, true);
        // try-with-resources closes the asset stream once the import has read it.
        try (InputStream in = app.getAssets().open("test/TestGroup.sfg")) {
            GroupImporter.importStream(app, AppContext.getInstance().getDatabase(), in, "TestGroup.sfg");
        }
        FormLoader.getInstance().clearCache(); // a form changed in the designer stays cached past its test
        form = AppContext.getInstance().getDatabase().findForm(GUID);
        // OTHER lives in the same group as GUID, so goto steps can list it and pick it by its name
        // "Other".
        TestForms.form(form.group.guid, OTHER, "Other", 0, "[{\"name\":\"Note\",\"format\":\"FORMAT_TEXT\"}]");
    }

    /** A goto step built on the button screen with another form picked opens that form. */
    @Test
    public void gotoFormOpensThePickedForm() throws Exception {
        // Passing null as the saved chain starts the builder with no steps, so "+" adds the first
        // one.
        ButtonCommandsAct builder = Robolectric.buildActivity(ButtonCommandsAct.class, ButtonCommandsAct.buildIntent(
                new FormContext(app, form.group), null, GUID, "Test Form", "Go", "FORM_RUNTIME", false, null, false)).setup().get();
        View root = builder.getWindow().getDecorView();
        // Adds a step, opens its command picker, chooses Goto form, then swaps the step's form
        // slot, which shows the current form, for Other. Done puts the chain into the result under
        // "garvalio.link".
        tap(root, "+");
        tap(root, app.getString(StringIds.pickCommand));
        pick("Goto form");
        tap(root, "Form 1: Test Form");
        pick("Other");
        tap(root, "Done");

        // The built chain is placed on the main menu button of a fresh run screen and pressed
        // there.
        FormRunAct run = runOnMenuButton(shadowOf(builder).getResultIntent().getStringExtra("garvalio.link"));
        Intent opened = awaitStarted(run);
        assertEquals(OTHER, opened.getStringExtra("formGuid"));
        // The goto intent is launched for real, to prove it opens a live screen whose title is the
        // picked form.
        FormRunAct other = Robolectric.buildActivity(FormRunAct.class, opened).setup().get();
        Screen.settle();
        assertFalse(other.isFinishing());
        assertEquals("Other", ((TextView) other.findViewById(ResourceIds.formTitle)).getText().toString());
        Screen.shot(other, "commandjobs-goto-other");
    }

    /** A Goto form step of a button built in the designer, left on the form itself, opens it; a picked form opens that one. */
    @Test
    public void gotoStepOfADesignedButtonOpensItsForm() throws Exception {
        // With no form picked, the goto step stays on the form itself, so the started intent
        // carries GUID rather than OTHER.
        Intent self = pressDesignedGoto("Self", null);
        assertEquals(GUID, self.getStringExtra("formGuid"));
        FormRunAct opened = Robolectric.buildActivity(FormRunAct.class, self).setup().get();
        Screen.shot(opened, "commandjobs-designed-goto-opened");
        assertEquals("Test Form", ((TextView) opened.findViewById(ResourceIds.formTitle)).getText().toString());
        assertEquals(OTHER, pressDesignedGoto("Away", "Other").getStringExtra("formGuid"));
    }

    /** Adds a button whose chain is a Goto form step (to the picked form, if any) in the designer, saves, presses it on the run screen. */
    private Intent pressDesignedGoto(String button, String pickedForm) throws Exception {
        // Walks the designer as a user does: add a field, make it a button, build its chain, save
        // the form, then press the button on a new run screen. Returns the intent the press
        // starts.
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(new FormContext(app, form.group), GUID, false)).setup().get();
        Screen.tap(editor.findViewById(ViewIds.titlebarButtonF));
        // Taken as a for-result start so that the field screen's result can be handed back to the
        // editor later.
        ShadowActivity.IntentForResult add = shadowOf(editor).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, add.intent).setup().get();
        ((EditText) props.findViewById(ResourceIds.itemNameEdit)).setText(button);
        // Opens the Link section, sets the entry type to button, and then taps the command
        // summary, which starts the chain builder.
        tap(props.getWindow().getDecorView(), "Link");
        tap(props.getWindow().getDecorView(), props.findViewById(ResourceIds.typeListBox));
        pick(app.getString(StringIds.entry_type_button));
        tap(props.getWindow().getDecorView(), props.findViewById(ResourceIds.buttonCommandSummary));
        ShadowActivity.IntentForResult chain = shadowOf(props).getNextStartedActivityForResult();
        ButtonCommandsAct builder = Robolectric.buildActivity(ButtonCommandsAct.class, chain.intent).setup().get();
        View root = builder.getWindow().getDecorView();
        tap(root, "+");
        tap(root, app.getString(StringIds.pickCommand));
        pick("Goto form");
        if (pickedForm != null) {
            tap(root, "Form 1: Test Form");
            pick(pickedForm);
        }
        Screen.shot(builder, "commandjobs-designed-goto-" + button);
        tap(root, "Done");
        // Robolectric does not pass results between activities built separately. Each screen's
        // result is therefore handed back to the one that started it, innermost first: chain to
        // field properties, then field to editor.
        shadowOf(props).receiveResult(chain.intent, Activity.RESULT_OK, shadowOf(builder).getResultIntent());
        tap(props.getWindow().getDecorView(), "Done");
        shadowOf(editor).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        // Saves the designed form and confirms the dialog this raises, so the run screen opened
        // next reads the definition that holds the new button.
        Screen.tap(editor.findViewById(ViewIds.titlebarButtonAlpha));
        Screen.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class)
                .putExtra("formGuid", GUID)).setup().get();
        // The form loads after setup, so the test polls until the new button is tagged in the run
        // control before tapping it.
        waitFor(() -> run.findViewById(ResourceIds.formRunControl).findViewWithTag(button) != null);
        tap(run.getWindow().getDecorView(), run.findViewById(ResourceIds.formRunControl).findViewWithTag(button));
        return awaitStarted(run);
    }

    /** A save step in a front-page launch chain saves the record the chain filled. */
    @Test
    public void saveStepOfAFrontPageChainSavesTheRecord() throws Exception {
        // Sets the launch-commands flag and an ON_FAVORITE chain of set-text then save. Making the
        // form a favourite lists it first on the front page, where a tap on that row starts the
        // chain.
        storeCommands(FormNames.FLAG_LAUNCH_CMDS, "ON_FAVORITE", SET_TEXT + ",{\"cmd\":\"SAVE_RECORD\"}");
        FormNames.setFavorite(form, true, null);
        MainAct main = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ListView front = main.findViewById(ViewIds.form_list);
        waitFor(() -> front.getChildCount() > 0);
        Screen.tap(front.getChildAt(0));

        waitFor(() -> records() == 3);
        assertEquals(3, records());
        assertEquals(1, records("%VALUE IN FIELD%"));
    }

    /** A shortcut's save step refuses a record whose required field is empty and says why. */
    @Test
    public void saveStepOfAShortcutRefusesAnEmptyRequiredField() throws Exception {
        // Replaces the form's fields with a required Text field, so a record that nobody typed
        // into fails validation.
        ContentValues required = new ContentValues();
        required.put("definition", "[{\"name\":\"Text\",\"format\":\"FORMAT_TEXT\",\"required\":true},"
                + "{\"name\":\"Number\",\"format\":\"FORMAT_INT\"}]");
        form.group.getDb().update("forms", required, "guid = ?", new String[]{GUID});
        // Flags 0 and a chain holding only a save step, so the save runs with Text still empty.
        storeCommands(0, "ON_SHORTCUT", "{\"cmd\":\"SAVE_RECORD\"}");
        // The launch screen finds the form through its access JSON, as a home-screen shortcut
        // would pass it.
        Intent shortcut = new Intent(app, LaunchCmdsAct.class).putExtra("formAccessJson", form.getAccessJson());
        LaunchCmdsAct launch = Robolectric.buildActivity(LaunchCmdsAct.class, shortcut).setup().get();

        // The refusal arrives as an AlertAct started by the launch screen. Its message is the
        // required-field text followed by the field name, and the count stays at the imported 2.
        Intent alert = awaitStarted(launch);
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        AlertAct shown = Robolectric.buildActivity(AlertAct.class, alert).setup().get();
        assertTrue(shows(shown.getWindow().getDecorView(), app.getString(StringIds.requiredFieldMessage) + " Text"));
        assertEquals(2, records());
    }

    /** The load commands set in the form's setup run when the form opens. */
    @Test
    public void loadCommandsRunWhenTheFormOpens() throws Exception {
        // Flags 0 here as well: a load chain runs without the launch flag, on the form opening
        // alone.
        storeCommands(0, "ON_FORM_LOAD", SET_TEXT);
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, FormRunAct.noRecordIntent(
                new FormContext(app, form.group), GUID, false, FormRunAct.NONE)).setup().get();
        // Waits for the field to exist and hold the value, since the load chain can finish after
        // setup returns.
        waitFor(() -> run.findViewById(ResourceIds.formRunControl).findViewWithTag("Text") != null
                && "VALUE IN FIELD".equals(((EditText) run.findViewById(ResourceIds.formRunControl).findViewWithTag("Text")).getText().toString()));
        EditText text = run.findViewById(ResourceIds.formRunControl).findViewWithTag("Text");
        assertEquals("VALUE IN FIELD", text.getText().toString());
        Screen.shot(run, "commandjobs-load-commands");
    }

    /**
     * The menu of a saved "goto form layout" step gets a step with a field in the menu editor; the
     * opened form's menu button then sets that field.
     */
    @Test
    public void menuStepWithAFieldWorksInTheOpenedForm() throws Exception {
        // A saved chain with one goto-form-layout step. Its MENU_LAYOUT value holds, as a quoted
        // JSON string, a menu whose FORM_SAVE entry runs a single save step.
        String saved = "{\"command\":[{\"cmd\":\"GOTO_FORM_LAYOUT\",\"values\":[{\"type\":\"FORM_LAYOUT\",\"formDbName\":\"" + GUID
                + "\",\"formName\":\"Test Form\"},{\"type\":\"LAYOUT\"},{\"type\":\"MENU_LAYOUT\",\"style\":\"STANDARD\",\"text\":"
                + JSONObject.quote("[{\"command\":[{\"cmd\":\"SAVE_RECORD\"}],\"menuItem\":\"FORM_SAVE\"}]") + "}]}]}";
        ButtonCommandsAct builder = Robolectric.buildActivity(ButtonCommandsAct.class, ButtonCommandsAct.buildIntent(
                new FormContext(app, form.group), saved, GUID, "Test Form", "Go", "FORM_RUNTIME", false, null, false)).setup().get();
        View root = builder.getWindow().getDecorView();
        tap(root, "Goto form layout");
        // Prefix match, since the step's menu row starts with "Menu: " followed by a summary of
        // that menu.
        tap(root, find(root, "Menu: ", true));
        Intent menuStart = shadowOf(builder).getNextStartedActivity();
        MenuCommandsAct menu = Robolectric.buildActivity(MenuCommandsAct.class, menuStart).setup().get();
        View editor = menu.getWindow().getDecorView();
        // find returns the last view showing the text. The picker and the "Field 1: ?" slot tapped
        // next therefore belong to the newest step in the FORM_SAVE column.
        tap(column(editor, ButtonKind.FORM_SAVE), "+");
        tap(column(editor, ButtonKind.FORM_SAVE), "+");
        tap(column(editor, ButtonKind.FORM_SAVE), app.getString(StringIds.pickCommand));
        pick("Update field value");
        tap(column(editor, ButtonKind.FORM_SAVE), "Field 1: ?");
        pick("Text");
        Screen.shot(menu, "commandjobs-menu-editor");
        tap(editor, "Done");
        // Hands the menu editor's result back to the builder, so the builder's Done saves the
        // edited menu into the step.
        shadowOf(builder).receiveResult(menuStart, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        tap(root, "Done");

        // The outer chain opens the form through the goto-layout step. On the opened form, the
        // primary button runs the FORM_SAVE entry of the edited menu.
        Intent opened = awaitStarted(runOnMenuButton(shadowOf(builder).getResultIntent().getStringExtra("garvalio.link")));
        FormRunAct second = Robolectric.buildActivity(FormRunAct.class, opened).setup().get();
        Screen.settle();
        Screen.tap(second.findViewById(ResourceIds.primaryButton));
        // Reads the value from the screen's current data set rather than from a view, so the check
        // holds whatever the field view shows.
        waitFor(() -> "VALUE IN FIELD".equals(String.valueOf(second.currentDataSet().findEvent("Text").getValue())));
        assertEquals("VALUE IN FIELD", String.valueOf(second.currentDataSet().findEvent("Text").getValue()));
    }

    /** A front-page form without an icon opens by a tap on its row. */
    @Test
    public void frontPageRowWithoutIconOpensTheForm() throws Exception {
        // Favourite puts the form on the front page. LAUNCH_FORM makes a tap on its row open the
        // run screen instead of running commands.
        FormNames.setFavorite(form, true, null);
        FormNames.setLaunchMode(form, FormNames.LaunchMode.LAUNCH_FORM);
        MainAct main = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ListView front = main.findViewById(ViewIds.form_list);
        waitFor(() -> front.getChildCount() > 0);
        Screen.shot(main, "commandjobs-front-page");
        tap(front, "Test Form");

        Intent opened = awaitStarted(main);
        assertEquals(FormRunAct.class.getName(), opened.getComponent().getClassName());
        assertEquals(GUID, opened.getStringExtra("formGuid"));
    }

    /** A shortcut made for a picked form carries its name and opens it. */
    @Test
    public void shortcutCarriesTheFormsNameAndOpensIt() throws Exception {
        FormNames.setFavorite(form, true, null);
        // The shortcut maker first lists the favourite forms in a dialog. Picking one opens a
        // settings dialog whose name box is filled in with the form's name.
        CreateShortcut maker = Robolectric.buildActivity(CreateShortcut.class).setup().get();
        Screen.settle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Test Form");
        Dialog settings = ShadowDialog.getLatestDialog();
        EditText name = settings.findViewById(ResourceIds.shortcutName);
        assertEquals("Test Form", name.getText().toString());
        Screen.tap(settings.findViewById(ResourceIds.ok));

        // The result uses the standard shortcut extras. The inner intent names the form under
        // "com.sailform.dbname", and the run screen opens from that intent alone.
        Intent made = shadowOf(maker).getResultIntent();
        assertEquals("Test Form", made.getStringExtra("android.intent.extra.shortcut.NAME"));
        Intent shortcut = made.getParcelableExtra("android.intent.extra.shortcut.INTENT");
        assertEquals("Test Form", shortcut.getStringExtra("com.sailform.dbname"));
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, shortcut).setup().get();
        Screen.settle();
        assertFalse(run.isFinishing());
        assertEquals("Test Form", ((TextView) run.findViewById(ResourceIds.formTitle)).getText().toString());
    }

    /** A system sample loaded from the sample list reports that it was loaded. */
    @Test
    public void loadedSystemSampleReportsItIsDone() throws Exception {
        // Lists the system samples held in the app database. Tapping a sample asks for
        // confirmation through an AlertAct first.
        PickSampleAct samples = Robolectric.buildActivity(PickSampleAct.class, new Intent(app, PickSampleAct.class)
                .putExtra("sysAccess", AppContext.getInstance().getDatabase()).putExtra("showSystems", true)).setup().get();
        tap(samples.getWindow().getDecorView(), "Inventory.sfg");
        Intent ask = shadowOf(samples).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), ask.getComponent().getClassName());
        // Returns RESULT_OK with the ask intent itself as data, as if the confirmation screen had
        // been accepted.
        shadowOf(samples).receiveResult(ask, Activity.RESULT_OK, ask);

        // After the import, a second AlertAct reports it is done, and exactly one group titled
        // Inventory exists.
        Intent told = awaitStarted(samples);
        AlertAct alert = Robolectric.buildActivity(AlertAct.class, told).setup().get();
        View shown = alert.getWindow().getDecorView();
        assertTrue(shows(shown, app.getString(StringIds.importDoneTitle)));
        assertTrue(shows(shown, app.getString(StringIds.importDoneMessage)));
        assertEquals(1, DatabaseUtils.queryNumEntries(form.group.getDb(), "groups", "title = 'Inventory'"));
        Screen.shot(alert, "commandjobs-sample-done");
    }

    /** Writes the form's flags and its commands for the event, as the form setup screen stores them. */
    private void storeCommands(int flags, String event, String steps) throws Exception {
        // Overwrites the form's flags and its whole data column. For example, storeCommands(0,
        // "ON_SHORTCUT", "{\"cmd\":\"SAVE_RECORD\"}") writes
        // {"EVENT_CMDS":{"ON_SHORTCUT":{"command":[{"cmd":"SAVE_RECORD"}]}}}.
        ContentValues values = new ContentValues();
        values.put("flags", flags);
        values.put("data", new JSONObject().put("EVENT_CMDS", new JSONObject().put(event,
                new JSONObject("{\"command\":[" + steps + "]}"))).toString());
        form.group.getDb().update("forms", values, "guid = ?", new String[]{GUID});
    }

    /** Opens the form with the chain on its main menu button, and taps that button. */
    private FormRunAct runOnMenuButton(String chain) throws Exception {
        // One menu entry: the chain object given an extra "menuItem" key of FORM_SAVE, the entry
        // the primary button runs.
        JSONArray menu = new JSONArray().put(new JSONObject(chain).put("menuItem", "FORM_SAVE"));
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class)
                .putExtra("formGuid", GUID).putExtra("menuCommands", menu.toString())).setup().get();
        // Settles first so that the button is laid out before it is tapped.
        Screen.settle();
        Screen.tap(run.findViewById(ResourceIds.primaryButton));
        return run;
    }

    /**
     * Counts this form's records only, in the group's own database.
     */
    private long records() {
        return DatabaseUtils.queryNumEntries(form.group.getDb(), "records", "form_guid = ?", new String[]{GUID});
    }

    /**
     * Same count, narrowed by a SQL LIKE pattern on the record's JSON data.
     */
    private long records(String like) {
        return DatabaseUtils.queryNumEntries(form.group.getDb(), "records", "form_guid = ? AND data LIKE ?",
                new String[]{GUID, like});
    }

    /** Scrolls the latest list dialog to the item, as a user does, and taps it. */
    private static void pick(String text) {
        // A ListView creates views only for the rows it shows, so selecting the item's index
        // scrolls it into view before it is looked up by text. If the text appears twice, the
        // later index is the one selected.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                dialog.getListView().setSelection(i);
            }
        }
        tap(dialog.getListView(), text);
    }

    private static void tap(View root, String text) {
        tap(root, find(root, text, false));
    }

    /**
     * Settling first lets queued layout and clicks run. A missing view fails with the root named,
     * rather than with a null-pointer error.
     */
    private static void tap(View root, View view) {
        Screen.settle();
        assertNotNull("nothing shows the text in " + root, view);
        Screen.tap(view);
    }

    /** The last view showing the text. */
    private static View find(View view, String text, boolean prefix) {
        // Walks the whole tree, and each later match replaces the earlier one, so the last match
        // in depth-first order wins; null if nothing matches. In prefix mode the text only has to
        // start the view's text.
        Screen.settle();
        View found = view instanceof TextView && (prefix ? ((TextView) view).getText().toString().startsWith(text)
                : text.contentEquals(((TextView) view).getText())) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View inner = find(((ViewGroup) view).getChildAt(i), text, prefix);
            found = inner != null ? inner : found;
        }
        return found;
    }

    /**
     * Uses prefix matching, so a message with more text after the expected words still counts.
     */
    private static boolean shows(View view, String text) {
        return find(view, text, true) != null;
    }

    /** The menu editor's column of the button kind. */
    private static View column(View view, ButtonKind kind) {
        // Matches the first view, depth-first, whose tag is a command-adapter item of the kind;
        // null if none.
        if (view.getTag() instanceof CommandAdapter.Item && ((CommandAdapter.Item) view.getTag()).getKind() == kind) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = column(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued. get then removes it, so a later call sees the next start
        // rather than this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds. A timeout returns quietly,
        // so callers assert the condition again afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Screen.settle();
        }
    }
}
