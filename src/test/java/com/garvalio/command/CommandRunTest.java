/*
 * Robolectric tests that build command chains as JSON, parse them with CommandBuilder against the
 * form imported from the test asset group, run them on a FormRunAct, and check each step's effect.
 * The effects checked are the data set, the clipboard, the records table, the activities started
 * and the dialogs shown. run suits chains that finish alone. Chains that stop on a dialog use
 * start, then a click on a dialog button, then await, which keeps draining the main looper until
 * the ReplaySubject that runCommands fills completes. count reads the records table of the form's
 * group database, limited to rows of this form.
 */
package com.garvalio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.activities.FormRunAct;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.ReplaySubject;

/** Chains stored as the button editor stores them, run by the run screen through FormRunJob. */
@RunWith(RobolectricTestRunner.class)
public class CommandRunTest {
    /**
     * GUID of the form in the test asset group; importForm looks it up, and every intent, step
     * parameter and count query names it.
     */
    private static final String GUID = "5a3e1c40-0b1d-4c9e-9f10-000000000003";
    /**
     * Step parameter naming this form by GUID; chains pair it with field(...) to target a field of
     * the shown record.
     */
    private static final String FORM = "{\"type\":\"FORM_FIELD1\",\"formDbName\":\"" + GUID + "\"}";
    private Application app;
    private Form form;

    @Before
    public void importForm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("test/TestGroup.sfg")) {
            // The group is imported again before each test so that findForm on the next line finds
            // the form.
            GroupImporter.importStream(app, AppContext.getInstance().getDatabase(), in, "TestGroup.sfg");
        }
        form = AppContext.getInstance().getDatabase().findForm(GUID);
    }

    @Test
    public void chainStepsTakeEffectInTurn() throws Exception {
        // Every ButtonCommand constant must map to a step; a null step fails with the constant's
        // name as the message.
        for (ButtonCommand kind : ButtonCommand.values()) {
            assertNotNull(kind.name(), kind.getStep());
        }
        FormRunAct act = open(new Intent(app, FormRunAct.class).putExtra("formGuid", GUID));
        // Five steps in order: set Text, copy Text, save, open the form alone, return. Each one
        // must report DONE.
        List<CommandResult> results = run(act, step("UPDATE_FIELD_VALUE", FORM, field("Text")) + ","
                + step("CLIPBOARD_COPY", FORM, field("Text")) + ",{\"cmd\":\"SAVE_RECORD\"},"
                + step("GOTO_FORM", "{\"type\":\"FORM_ALONE1\",\"formDbName\":\"" + GUID + "\"}") + ",{\"cmd\":\"RETURN_DONE\"}");

        assertEquals(5, results.size());
        assertEquals(ButtonCommand.RETURN_DONE, results.get(4).getCommandType());
        for (CommandResult result : results) {
            assertEquals(CommandStatus.DONE, result.status);
        }
        // The same text is checked in the data set, on the clipboard and in exactly one saved
        // record, which shows that the copy and the save both saw the updated value.
        assertEquals("VALUE IN FIELD", String.valueOf(act.currentDataSet().findEvent("Text").getValue()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VALUE IN FIELD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, count("data LIKE ?", "%VALUE IN FIELD%"));
        // GOTO_FORM starts another FormRunAct for the same form, passing its GUID in the formGuid
        // extra.
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(FormRunAct.class.getName(), opened.getComponent().getClassName());
        assertEquals(GUID, opened.getStringExtra("formGuid"));
    }

    /**
     * Paste, list, report and alert steps each do their kind's work; the alert on the changed form
     * waits for the answer, and Cancel ends the chain before the save.
     */
    @Test
    public void listReportPasteAndAlertSteps() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled before the chain starts so that CLIPBOARD_PASTE has text to put
        // into Text.
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "pasted"));
        FormRunAct act = open(new Intent(app, FormRunAct.class).putExtra("formGuid", GUID));
        // The chain is started but not awaited, because CHECK_ALERT shows a dialog and the chain
        // waits for the answer.
        ReplaySubject<CommandResult> running = start(act, step("CLIPBOARD_PASTE", FORM, field("Text")) + ",{\"cmd\":\"GOTO_FORM_LIST\"},"
                + step("SHOW_REPORT_STANDARD", "{\"type\":\"FORM_REPORT\",\"formDbName\":\"" + GUID + "\"}")
                + ",{\"cmd\":\"CHECK_ALERT\"},{\"cmd\":\"SAVE_RECORD\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(alert.getWindow().getDecorView(), app.getString(com.garvalio.StringIds.CONFIRM_MESSAGE)));
        // Cancel makes the fourth result FAILED and skips the save. The count for "pasted" stays
        // 0, while the data set still holds the pasted value.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        List<CommandResult> results = await(running);

        assertEquals(4, results.size());
        assertEquals(CommandStatus.FAILED, results.get(3).status);
        assertEquals(0, count("data LIKE ?", "%pasted%"));
        assertEquals("pasted", String.valueOf(act.currentDataSet().findEvent("Text").getValue()));
        List<String> started = new ArrayList<>();
        // Drains every started intent; the checks use contains, so the order in which the list and
        // report screens were started does not matter.
        for (Intent next; (next = shadowOf(act).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName() + " " + next.getStringExtra("buttonCmd"));
        }
        assertTrue(started.toString(), started.contains("com.garvalio.activities.FormListChartAct GOTO_FORM_LIST"));
        assertTrue(started.toString(), started.contains("com.garvalio.activities.FormListChartAct SHOW_REPORT_STANDARD"));
    }

    @Test
    public void searchLoadsTheMatchingRecord() throws Exception {
        // Id of the record whose JSON data holds the string "two"; the search is expected to load
        // exactly this record.
        long id = DatabaseUtils.longForQuery(form.group.getDb(), "SELECT _id FROM records WHERE data LIKE ?",
                new String[]{"%\"two\"%"});
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "two"));
        FormRunAct act = open(new Intent(app, FormRunAct.class).putExtra("formGuid", GUID));
        // The first step pastes "two" into Text. SEARCH_FORM then takes that field, a target form
        // and a field parameter, and looks for a matching record.
        List<CommandResult> results = run(act, step("CLIPBOARD_PASTE", FORM, field("Text")) + ","
                + step("SEARCH_FORM", FORM, field("Text"), "{\"type\":\"FORM_FIELD2\",\"formDbName\":\"" + GUID + "\"}",
                "{\"type\":\"FIELD_ALL2\",\"fieldName\":\"Text\"}"));
        assertEquals(CommandStatus.DONE, results.get(1).status);
        // The load writes the values before the record id: wait for both.
        for (int i = 0; i < 400 && (act.currentDataSet().getRecordId() != id
                || !"2".equals(String.valueOf(act.currentDataSet().findEvent("Number").getValue()))); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(id, act.currentDataSet().getRecordId());
        assertEquals("2", String.valueOf(act.currentDataSet().findEvent("Number").getValue()));
    }

    @Test
    public void deleteRemovesTheShownRecord() throws Exception {
        long id = DatabaseUtils.longForQuery(form.group.getDb(), "SELECT _id FROM records WHERE data LIKE ?",
                new String[]{"%\"one\"%"});
        // Opens the screen on record "one" instead of a new record, so that DELETE_RECORD has a
        // shown record to remove.
        FormRunAct act = open(FormRunAct.singleRecordIntent2(new FormContext(app, form.group), GUID, null, id, "test"));
        assertEquals(id, act.currentDataSet().getRecordId());

        List<CommandResult> results = run(act, "{\"cmd\":\"DELETE_RECORD\"}");

        assertEquals(CommandStatus.DONE, results.get(0).status);
        assertEquals(0, count("_id = ?", String.valueOf(id)));
        // Only the shown record is deleted; record "two" of the same form stays.
        assertEquals(1, count("data LIKE ?", "%\"two\"%"));
    }

    /** The confirm step waits for the answer: cancel ends the chain, the positive answer goes on. */
    @Test
    public void confirmStepWaitsForTheAnswer() throws Exception {
        long id = DatabaseUtils.longForQuery(form.group.getDb(), "SELECT _id FROM records WHERE data LIKE ?",
                new String[]{"%\"one\"%"});
        FormRunAct act = open(FormRunAct.singleRecordIntent2(new FormContext(app, form.group), GUID, null, id, "test"));
        String chain = "{\"cmd\":\"ASK_CONFIRM\",\"values\":[{\"type\":\"ASK_DELETE\",\"message\":\"Delete it?\"}]},{\"cmd\":\"DELETE_RECORD\"}";

        // The same chain runs twice on one activity. The first run is cancelled, so the record
        // must still exist for the second run.
        ReplaySubject<CommandResult> cancelled = start(act, chain);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A negative answer fails ASK_CONFIRM, so DELETE_RECORD never runs and reports nothing.
        assertEquals(CommandStatus.FAILED, await(cancelled).get(0).status);
        assertEquals(1, count("_id = ?", String.valueOf(id)));

        ReplaySubject<CommandResult> confirmed = start(act, chain);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer yields two results, confirm then delete, and the record is gone.
        assertEquals(2, await(confirmed).size());
        assertEquals(0, count("_id = ?", String.valueOf(id)));
    }

    /** A stop, and a step whose parameters are not set, end the chain; the refusal is reported. */
    @Test
    public void stopAndIncompleteStepEndTheChain() throws Exception {
        FormRunAct act = open(new Intent(app, FormRunAct.class).putExtra("formGuid", GUID));
        String gotoForm = step("GOTO_FORM", "{\"type\":\"FORM_ALONE1\",\"formDbName\":\"" + GUID + "\"}");

        // STOP ends the chain with STOP_EXECUTING, so the GOTO_FORM after it gives no result.
        List<CommandResult> stopped = run(act, "{\"cmd\":\"STOP\"}," + gotoForm);
        assertEquals(1, stopped.size());
        assertEquals(CommandStatus.STOP_EXECUTING, stopped.get(0).status);

        // An update step whose field parameter is an empty object is refused as not set up; the
        // chain ends before GOTO_FORM.
        List<CommandResult> refused = run(act, step("UPDATE_FIELD_VALUE", FORM, "{}") + "," + gotoForm);
        assertEquals(1, refused.size());
        assertEquals(CommandStatus.FAILED, refused.get(0).status);
        // Null here means neither chain in this test started an activity.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("", String.valueOf(act.currentDataSet().findEvent("Text").getValue()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The refusal is reported in a dialog whose text contains the step's label.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Update field value: not set up"));
    }

    private FormRunAct open(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume; idle then runs work posted
        // while opening.
        FormRunAct act = Robolectric.buildActivity(FormRunAct.class, intent).setup().get();
        idle();
        return act;
    }

    /**
     * Builds one step object, for example step("GOTO_FORM", p) gives
     * {"cmd":"GOTO_FORM","values":[p]}; with no values, String.join gives an empty array.
     */
    private static String step(String cmd, String... values) {
        return "{\"cmd\":\"" + cmd + "\",\"values\":[" + String.join(",", values) + "]}";
    }

    /**
     * Field parameter of type FIELD_ALL1 naming a field of the form by name.
     */
    private static String field(String name) {
        return "{\"type\":\"FIELD_ALL1\",\"fieldName\":\"" + name + "\"}";
    }

    private List<CommandResult> run(FormRunAct act, String steps) throws InterruptedException {
        return await(start(act, steps));
    }

    private ReplaySubject<CommandResult> start(FormRunAct act, String steps) {
        // Wraps the steps in the {"command":[...]} object that parseCommands reads, parsing them
        // in a FormContext built on the activity.
        List<Command> commands = CommandBuilder.parseCommands(new FormContext(act, form.group), "{\"command\":[" + steps + "]}");
        ReplaySubject<CommandResult> results = ReplaySubject.create();
        // Runs the chain on the activity's current data set; each step's CommandResult is pushed
        // into the subject, which completes when the chain ends.
        act.runCommands(act.currentDataSet(), commands, results, -1, false, false, null);
        // One pass of the main looper lets steps before a dialog run, so the caller can find the
        // dialog and click it.
        idle();
        return results;
    }

    private List<CommandResult> await(ReplaySubject<CommandResult> results) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds, and idles the looper each
        // pass. An error or a timeout leaves the subject incomplete, and the assertion below
        // fails.
        for (int i = 0; i < 400 && !results.hasComplete() && !results.hasThrowable(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(results.hasComplete());
        List<CommandResult> list = new ArrayList<>();
        // getValues returns an Object array, so each value is cast back to CommandResult.
        for (Object result : results.getValues()) {
            list.add((CommandResult) result);
        }
        return list;
    }

    private long count(String where, String arg) {
        // The form_guid condition leaves out records of other forms. The caller's condition is
        // appended with AND, and its argument binds as the second parameter.
        return DatabaseUtils.longForQuery(form.group.getDb(), "SELECT COUNT(*) FROM records WHERE form_guid = ? AND " + where,
                new String[]{GUID, arg});
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose text contains the given text; a
        // partial match counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every task pending on the main looper, including dialog callbacks and results
        // posted by the chain.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
