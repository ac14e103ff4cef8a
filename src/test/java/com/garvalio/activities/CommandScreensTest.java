/*
 * Robolectric tests that drive the command-chain editors (ButtonCommandsAct, MenuCommandsAct,
 * AlertBuilderAct and FieldPropertiesAct inside FormEditorAct) by clicking their views, then run
 * the saved chain in FormRunAct, CreateShortcut or LaunchCmdsAct and check what it did. Before
 * each test a group is imported from the test/TestGroup.sfg asset, and the form whose guid is
 * fixed below is looked up in it. An editor started for a result must have its result intent
 * handed back with receiveResult before its caller presses Done. Otherwise the caller's chain
 * would not contain the edit. Because chains run off the main thread, the helpers repeatedly drain
 * the main looper and poll for up to about 20 s for a started activity or a condition.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.adapters.CommandAdapter;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.plus.activities.CreateShortcut;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.List;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class CommandScreensTest {
    private Application app;
    private String guid;
    /**
     * The imported form; its group supplies each FormContext and the database that the record
     * count queries.
     */
    private Form form;

    @Before
    public void importForm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stream is closed by try-with-resources once the import has read it.
        try (InputStream in = app.getAssets().open("test/TestGroup.sfg")) {
            GroupImporter.importStream(app, AppContext.getInstance().getDatabase(), in, "TestGroup.sfg");
        }
        // This guid must name a form inside the imported asset, or findForm has nothing to return
        // and every test fails on form.group.
        guid = "5a3e1c40-0b1d-4c9e-9f10-000000000003";
        form = AppContext.getInstance().getDatabase().findForm(guid);
    }

    /** A chain built on the button screen, saved, and run by the run screen's button. */
    @Test
    public void buildSaveAndRunChain() throws Exception {
        ButtonCommandsAct builder = openBuilder();
        ListView list = builder.findViewById(ResourceIds.commandList);
        addCommand(list, "Update field value");
        // Opening the step shows its parameters; "Field 1: ?" is the unset field parameter, and
        // picking Text sets the field the update writes.
        click(list, "Update field value");
        click(list, "Field 1: ?");
        pick("Text");
        addCommand(list, "Save record");
        addCommand(list, "Goto form");
        // A second goto is refused, as the editor allows one.
        addCommand(list, "Switch form");
        // The refused goto shows up as a start of AlertAct rather than as a new step, which is why
        // the chain below still has three commands.
        assertEquals(AlertAct.class.getName(), shadowOf(builder).getNextStartedActivity().getComponent().getClassName());
        click(builder.getWindow().getDecorView(), "Done");
        // Done puts the chain JSON in the result intent under "garvalio.link"; it has the form
        // {"command":[...]} with one entry per step.
        String link = shadowOf(builder).getResultIntent().getStringExtra("garvalio.link");
        assertEquals(3, new JSONObject(link).getJSONArray("command").length());
        // Running the chain ends with the goto, so the activity that FormRunAct starts proves the
        // whole chain ran.
        Intent opened = awaitStarted(pressMenuButton(link));
        assertEquals(FormRunAct.class.getName(), opened.getComponent().getClassName());
        assertEquals(guid, opened.getStringExtra("formGuid"));
        // Exactly one record of this form whose data holds "VALUE IN FIELD" shows that the update
        // and save steps each ran once.
        assertEquals(1, DatabaseUtils.longForQuery(form.group.getDb(),
                "SELECT COUNT(*) FROM records WHERE form_guid = ? AND data LIKE ?", new String[]{guid, "%VALUE IN FIELD%"}));
    }

    /** A picked kind whose parameter is no form or field starts with its default, so it is complete. */
    @Test
    public void pickedConfirmStartsWithItsDefaultQuestion() throws Exception {
        ButtonCommandsAct builder = openBuilder();
        addCommand(builder.findViewById(ResourceIds.commandList), "Ask confirm");
        click(builder.getWindow().getDecorView(), "Done");
        // The first and only step of the chain; its values array holds the parameters.
        JSONObject step = new JSONObject(shadowOf(builder).getResultIntent().getStringExtra("garvalio.link"))
                .getJSONArray("command").getJSONObject(0);
        assertEquals("ASK_CONFIRM", step.getString("cmd"));
        assertEquals("Delete this record?", step.getJSONArray("values").getJSONObject(0).getString("message"));
    }

    /** A layout step's menu is built in MenuCommandsAct; the form the step opens runs that menu's commands. */
    @Test
    public void layoutStepMenuBuiltInMenuCommandsRunsFromTheOpenedForm() throws Exception {
        ButtonCommandsAct builder = openBuilder();
        ListView list = builder.findViewById(ResourceIds.commandList);
        addCommand(list, "Goto form layout");
        click(list, "Goto form layout");
        // The parameter label is "Menu: " followed by its current value, so the view is matched by
        // prefix.
        click(list, "Menu: ", true);
        // The menu parameter starts MenuCommandsAct; its intent is reused here to build that
        // editor, so it edits the same step.
        Intent menuStart = shadowOf(builder).getNextStartedActivity();
        MenuCommandsAct editor = Robolectric.buildActivity(MenuCommandsAct.class, menuStart).setup().get();
        View root = editor.getWindow().getDecorView();
        // column limits the search to the FORM_SAVE column, so the "+" and pick-command views of
        // other columns are not matched.
        click(column(root, ButtonKind.FORM_SAVE), "+");
        click(column(root, ButtonKind.FORM_SAVE), "+");
        click(column(root, ButtonKind.FORM_SAVE), app.getString(StringIds.pickCommand));
        pick("Goto form list");
        click(root, "Done");
        // The menu editor's result goes back to the builder before Done, so the layout step
        // carries the menu that was just built.
        shadowOf(builder).receiveResult(menuStart, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        click(builder.getWindow().getDecorView(), "Done");

        Intent opened = awaitStarted(pressMenuButton(shadowOf(builder).getResultIntent().getStringExtra("garvalio.link")));
        // The started intent is built into a real FormRunAct, because the menu that is checked
        // runs in that second form.
        FormRunAct second = Robolectric.buildActivity(FormRunAct.class, opened).setup().get();
        idle();
        // primaryButton runs the FORM_SAVE menu chain, whose Goto form list step starts
        // FormListChartAct.
        second.findViewById(ResourceIds.primaryButton).performClick();
        assertEquals(FormListChartAct.class.getName(), awaitStarted(second).getComponent().getClassName());
    }

    /** A confirm step's alert is written in AlertBuilderAct; running the step shows that alert. */
    @Test
    public void alertBuiltInAlertBuilderShowsWhenRun() throws Exception {
        ButtonCommandsAct builder = openBuilder();
        ListView list = builder.findViewById(ResourceIds.commandList);
        addCommand(list, "Ask confirm");
        click(list, "Ask confirm");
        // As with the menu, the label is followed by its current value, so it is matched by
        // prefix.
        click(list, "Ask delete: ", true);
        Intent alertStart = shadowOf(builder).getNextStartedActivity();
        AlertBuilderAct alert = Robolectric.buildActivity(AlertBuilderAct.class, alertStart).setup().get();
        ((EditText) alert.findViewById(ResourceIds.titleInput)).setText("Stock");
        ((EditText) alert.findViewById(ResourceIds.messageInput)).setText("Count the shelf first");
        alert.findViewById(ResourceIds.saveButton).performClick();
        // The builder only gets the written alert once the AlertBuilderAct result is passed back
        // here.
        shadowOf(builder).receiveResult(alertStart, Activity.RESULT_OK, shadowOf(alert).getResultIntent());
        click(builder.getWindow().getDecorView(), "Done");

        pressMenuButton(shadowOf(builder).getResultIntent().getStringExtra("garvalio.link"));
        // The alert appears after the chain starts asynchronously; waitUntil polls for it, and the
        // asserts below report a clear failure if the wait timed out.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Count the shelf first".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("Count the shelf first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Stock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A chain built on a form's button in the designer runs when the button is pressed in the run screen. */
    @Test
    public void formButtonRunsTheChainBuiltOnIt() throws Exception {
        FormEditorAct designer = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(new FormContext(app, form.group), guid, false)).setup().get();
        idle();
        // This title bar button starts FieldPropertiesAct for a result, to add a field.
        designer.findViewById(R.id.titlebarButtonF).performClick();
        ShadowActivity.IntentForResult add = shadowOf(designer).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, add.intent).setup().get();
        ((EditText) props.findViewById(ResourceIds.itemNameEdit)).setText("Fill");
        ((ViewGroup) ((ViewGroup) props.findViewById(ResourceIds.pageTabs)).getChildAt(0)).getChildAt(1).performClick();
        props.findViewById(ResourceIds.typeListBox).performClick();
        // The type must be a button before buttonCommandSummary opens the command builder.
        pick(app.getString(StringIds.entry_type_button));
        props.findViewById(ResourceIds.buttonCommandSummary).performClick();
        ShadowActivity.IntentForResult chain = shadowOf(props).getNextStartedActivityForResult();
        ButtonCommandsAct builder = Robolectric.buildActivity(ButtonCommandsAct.class, chain.intent).setup().get();
        ListView list = builder.findViewById(ResourceIds.commandList);
        addCommand(list, "Update field value");
        click(list, "Update field value");
        click(list, "Field 1: ?");
        pick("Text");
        click(builder.getWindow().getDecorView(), "Done");
        // Results are handed back innermost first: the builder's chain to the properties screen,
        // whose save then produces the field that goes back to the designer.
        shadowOf(props).receiveResult(chain.intent, Activity.RESULT_OK, shadowOf(builder).getResultIntent());
        props.onTitlebarActionClick(null);
        shadowOf(designer).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        ((PopupViewLayout) designer.findViewById(R.id.tipsA)).dismiss();
        designer.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A fresh run screen given only the form guid, so the button comes from the saved design
        // and not from a menu extra.
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class).putExtra("formGuid", guid))
                .setup().get();
        waitUntil(() -> run.controlView.findViewWithTag("Fill") != null);
        run.controlView.findViewWithTag("Fill").performClick();
        waitUntil(() -> "VALUE IN FIELD".equals(String.valueOf(run.currentDataSet().findEvent("Text").getValue())));
        assertEquals("VALUE IN FIELD", String.valueOf(run.currentDataSet().findEvent("Text").getValue()));
    }

    /**
     * Each call builds a new ButtonCommandsAct for the imported form; the tests add steps to it
     * and read its chain from the result intent after Done.
     */
    private ButtonCommandsAct openBuilder() {
        return Robolectric.buildActivity(ButtonCommandsAct.class, ButtonCommandsAct.buildIntent(new FormContext(app, form.group),
                null, guid, "Test Form", "Go", "FORM_RUNTIME", false, null, false)).setup().get();
    }

    /** Opens the form with the chain on its main menu button, and presses that button. */
    private FormRunAct pressMenuButton(String chain) throws Exception {
        // The chain object gets "menuItem":"FORM_SAVE" and is wrapped in a one-entry array; for
        // example {"command":[…]} becomes [{"command":[…],"menuItem":"FORM_SAVE"}], which
        // FormRunAct reads from the "menuCommands" extra.
        JSONArray menu = new JSONArray().put(new JSONObject(chain).put("menuItem", "FORM_SAVE"));
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class)
                .putExtra("formGuid", guid).putExtra("menuCommands", menu.toString())).setup().get();
        idle();
        run.findViewById(ResourceIds.primaryButton).performClick();
        return run;
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 s, and drains the main looper each round
     * so that work posted from the chain's thread reaches the activity. getNextStartedActivity
     * takes the intent off the shadow's list, so a caller cannot read the same start twice. The
     * assertion fails the test if nothing started.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent opened = null;
        for (int i = 0; i < 400 && opened == null; i++) {
            Thread.sleep(50);
            idle();
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(opened);
        return opened;
    }

    /**
     * Depth-first search for the view whose tag is a CommandAdapter.Item of the given kind. A view
     * is checked before its children, so the outermost match is returned. Returns null if there is
     * none.
     */
    private static View column(View view, ButtonKind kind) {
        if (view.getTag() instanceof CommandAdapter.Item && ((CommandAdapter.Item) view.getTag()).getKind() == kind) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = column(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Single-stepping shows each command in the step dialog before it runs. */
    @Test
    public void singleStepShowsEachCommandBeforeItRuns() throws Exception {
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, new Intent(app, FormRunAct.class)
                .putExtra("formGuid", guid)).setup().get();
        idle();
        FormContext context = new FormContext(run, form.group);
        // Two commands: set field Text on this form, then go to this same form.
        List<Command> commands = CommandBuilder.parseCommands(context, "{\"command\":[{\"cmd\":\"UPDATE_FIELD_VALUE\",\"values\":["
                + "{\"type\":\"FORM_FIELD1\",\"formDbName\":\"" + guid + "\"},{\"type\":\"FIELD_ALL1\",\"fieldName\":\"Text\"}]},"
                + "{\"cmd\":\"GOTO_FORM\",\"values\":[{\"type\":\"FORM_ALONE1\",\"formDbName\":\"" + guid + "\"}]}]}");
        // run(true) is the stepping run: the job waits in the step dialog before each command, and
        // the observer records every CommandResult and the completion.
        TestObserver<CommandResult> results = FormRunJob.create(context, run.currentDataSet(), commands, 0, -1, false, null, "test")
                .run(true).test();
        idle();
        Dialog step = ShadowDialog.getLatestDialog();
        assertEquals("UPDATE_FIELD_VALUE", ((TextView) step.findViewById(ResourceIds.commandText)).getText().toString());
        // Text is still empty, so the first command is shown but has not run.
        assertEquals("", String.valueOf(run.currentDataSet().findEvent("Text").getValue()));

        // secondaryButton lets the shown command run, and then the dialog moves on to the next
        // command.
        step.findViewById(ResourceIds.secondaryButton).performClick();
        waitUntil(() -> "VALUE IN FIELD".equals(String.valueOf(run.currentDataSet().findEvent("Text").getValue())));
        assertEquals("VALUE IN FIELD", String.valueOf(run.currentDataSet().findEvent("Text").getValue()));
        waitUntil(() -> "GOTO_FORM".equals(((TextView) step.findViewById(ResourceIds.commandText)).getText().toString()));
        assertEquals("GOTO_FORM", ((TextView) step.findViewById(ResourceIds.commandText)).getText().toString());
        // Nothing has started yet, because the goto still waits in the dialog.
        assertNull(shadowOf(run).getNextStartedActivity());

        step.findViewById(ResourceIds.secondaryButton).performClick();
        // One result per command plus one completion means both steps ran and the job ended.
        waitUntil(() -> results.valueCount() == 2 && results.completions() == 1);
        assertEquals(guid, shadowOf(run).getNextStartedActivity().getStringExtra("formGuid"));
        results.assertComplete().assertValueCount(2);
        assertFalse(step.isShowing());
    }

    /** A shortcut made for a form with shortcut commands launches them. */
    @Test
    public void shortcutLaunchesFormCommands() throws Exception {
        // The shortcut commands are set in the form's data JSON, and that JSON is written back to
        // the forms row, so that CreateShortcut and LaunchCmdsAct see it.
        JSONObject data = FormNames.loadData(form);
        FormNames.setShortcutCmds(data, new JSONObject("{\"command\":[{\"cmd\":\"GOTO_FORM\",\"values\":[{\"type\":\"FORM_ALONE1\",\"formDbName\":\"" + guid + "\"}]}]}"));
        ContentValues values = new ContentValues();
        values.put("data", data.toString());
        form.group.getDb().update("forms", values, "guid = ?", new String[]{guid});
        FormNames.setFavorite(form, true, null);

        CreateShortcut maker = Robolectric.buildActivity(CreateShortcut.class).setup().get();
        idle();
        // The maker's first dialog lists forms by name; picking "Test Form" opens the settings
        // dialog, whose ok button finishes with the shortcut.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Test Form");
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(ResourceIds.ok).performClick();
        idle();
        // The launch intent is stored under the standard shortcut intent extra; building
        // LaunchCmdsAct from it runs the stored GOTO_FORM.
        Intent shortcut = shadowOf(maker).getResultIntent().getParcelableExtra("android.intent.extra.shortcut.INTENT");
        LaunchCmdsAct launch = Robolectric.buildActivity(LaunchCmdsAct.class, shortcut).setup().get();
        assertEquals(guid, awaitStarted(launch).getStringExtra("formGuid"));
    }

    /**
     * Each step is added by three clicks: "+", then the pick-command item, then the command kind,
     * whose text must match a dialog item exactly.
     */
    private void addCommand(ListView list, String kind) {
        click(list, "+");
        click(list, app.getString(StringIds.pickCommand));
        pick(kind);
    }

    /**
     * Compares the whole item text. If nothing matches, it throws with the items the dialog
     * showed, so a renamed label fails with the actual list.
     */
    private void pick(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + java.util.Arrays.toString(items));
    }

    private static void click(View root, String text) {
        click(root, text, false);
    }

    /**
     * Measures the tree 1080 wide and up to 20000 tall, then lays it out, so that a ListView
     * builds a row for every item and not only those on screen. Only then is the text searched;
     * the looper is drained before and after so the click's effects are in place.
     */
    private static void click(View root, String text, boolean prefix) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        View view = find(root, text, prefix);
        assertNotNull("no view " + text, view);
        view.performClick();
        idle();
    }

    /** The last view showing the text. */
    private static View find(View view, String text, boolean prefix) {
        View found = view instanceof TextView && (prefix ? ((TextView) view).getText().toString().startsWith(text)
                : text.contentEquals(((TextView) view).getText())) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text, prefix);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does not fail when the 400 tries (about 20 s) run out; every caller asserts the same
     * condition afterwards.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
