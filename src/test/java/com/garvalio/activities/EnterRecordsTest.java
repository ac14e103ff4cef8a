/*
 * Robolectric tests that drive the form run screen (FormRunAct) and the screens around it the way
 * a user would. Each test stores a group and a form definition through TestForms, builds the
 * screen from an intent, finds fields by their view tag and types into them. Results are checked
 * by reading the records table directly. setUp calls TestForms.emptyDatabase before each test, and
 * tearDown resets the RxJava plugin hooks so nothing installed during one test carries into the
 * next. The main looper is drained after each user action, because the screens post their work to
 * it and an earlier assertion would see the old state.
 */
package com.garvalio.activities;

import com.garvalio.TestForms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.FormRunJob;
import com.garvalio.data.DataInitializer;
import com.garvalio.plus.SailformApp;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

/** Records typed, saved, browsed and deleted through the run screen, as a user enters them. */
@RunWith(RobolectricTestRunner.class)
public class EnterRecordsTest {
    /**
     * Fixed ids for the one group and one form every test creates; records() and all the intents
     * are keyed on GUID.
     */
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000019";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000020";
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

    private SQLiteDatabase db() {
        return DbManager.getInstance().db();
    }

    /**
     * The group is created before the form that names it through GROUP; definition is the form's
     * JSON field list.
     */
    private void form(String definition) {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Entries", 4, definition);
    }

    private FormRunAct open(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // posted before any view is touched.
        FormRunAct act = Robolectric.buildActivity(FormRunAct.class, intent).setup().get();
        idle();
        return act;
    }

    private FormRunAct openNew() {
        // The form is looked up only to get its group for the FormContext; if form() was not
        // called first, findForm has nothing to return and form.group fails.
        Form form = AppContext.getInstance().getDatabase().findForm(GUID);
        return open(FormRunAct.noRecordIntent(new FormContext(app, form.group), GUID, false, FormRunAct.NONE));
    }

    /** The field's box, focused as a tap focuses it. */
    private static EditText field(FormRunAct act, String name) {
        // The tag is the field name from the definition; assertNotNull reports the missing name
        // instead of a later NullPointerException.
        EditText edit = act.controlView.findViewWithTag(name);
        assertNotNull(name, edit);
        edit.requestFocus();
        return edit;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String records() {
        StringBuilder b = new StringBuilder();
        // Ordering by _id gives insertion order, so a whole table compares as one string, e.g.
        // "{\"Name\":\"Ann\"}\n{\"Name\":\"Bob\"}\n"; no records gives "". The cursor is closed by
        // try-with-resources.
        try (android.database.Cursor c = db().rawQuery("SELECT data FROM records WHERE form_guid = ? ORDER BY _id",
                new String[]{GUID})) {
            while (c.moveToNext()) {
                b.append(c.getString(0)).append('\n');
            }
        }
        return b.toString();
    }

    private long insertRecord(String json) {
        return TestForms.record(GUID, json);
    }

    private Intent recordIntent(long id) {
        return TestForms.recordIntent(new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group), GUID, id);
    }

    private FormRunAct openRecord(long id) {
        return open(recordIntent(id));
    }

    private static void save(FormRunAct act) {
        // On a plain new or existing record this button saves; when the intent carries
        // menuCommands, the same button opens the menu instead (see askFromMenu1).
        act.findViewById(ResourceIds.primaryButton).performClick();
        idle();
    }

    /** Runs a button chain as the screen runs a menu entry's commands. */
    private static void runChain(FormRunAct act, String steps) {
        // Wraps the steps in the {"command":[...]} shape that parseCommands reads, parsed against
        // the current group context; e.g. "{\"cmd\":\"GET_LOCATION\"}" becomes
        // {"command":[{"cmd":"GET_LOCATION"}]}.
        List<Command> commands = CommandBuilder.parseCommands(act.controlView.getCurGroupContext(),
                "{\"command\":[" + steps + "]}");
        // The chain runs on the screen's current data set with no observer, as a menu entry's
        // commands would.
        act.runCommands(act.currentDataSet(), commands, FormRunJob.NO_OBSERVER, -1, false, false, null);
        idle();
    }

    /**
     * A single text field called Name, the definition most tests use.
     */
    private static final String NAME = "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]";

    @Test
    public void newRecordIsSavedAndShownAgain() {
        form(NAME);
        FormRunAct act = openNew();
        field(act, "Name").setText("Alice");
        save(act);
        // A record is stored as JSON keyed by field name, holding only what was typed.
        assertEquals("{\"Name\":\"Alice\"}\n", records());

        // Only one record exists here, so a query with no WHERE clause picks it.
        long id = DatabaseUtils.longForQuery(db(), "SELECT _id FROM records", null);
        // Reopening by id shows that the stored value is loaded back into the field's box.
        assertEquals("Alice", field(openRecord(id), "Name").getText().toString());
    }

    /** The main screen opens the group screen (MainRunAct); a form's icon there opens it and a record typed is saved. */
    @Test
    public void aFormOpenedFromItsGroupScreenSavesARecord() throws Exception {
        form(NAME);
        // Stores Samples=true and the installed versionCode in sailform_prefs before MainAct is
        // built, so the main screen starts with both values already present.
        app.getSharedPreferences("sailform_prefs", 0).edit().putBoolean("Samples", true).putInt("Version",
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
        MainAct main = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // groupListView can still be null just after setup; this waits up to 100 rounds of 50 ms
        // of real time (about 5 s), draining the looper each round. If it stays null, getChildAt
        // below throws.
        for (int i = 0; i < 100 && main.groupListView == null; i++) {
            Thread.sleep(50);
            idle();
        }
        View root = main.getWindow().getDecorView();
        // Measure and layout at 1080x1920 give the list rows real bounds; unlaid-out rows have
        // zero size and the touch below would miss them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View row = main.groupListView.getChildAt(0);
        long down = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same instant, 10 px into row 0 and halfway down it, form a tap
        // the list turns into a click.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down, action, row.getLeft() + 10,
                    row.getTop() + row.getHeight() / 2f, 0);
            main.groupListView.dispatchTouchEvent(e);
        }
        // A second of looper time lets any delayed click handling that the tap posted run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The intent MainAct started builds the group screen, standing in for the system launching
        // it.
        MainRunAct group = Robolectric.buildActivity(MainRunAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        android.widget.ListView forms = group.findViewById(ResourceIds.formsList);
        ((android.view.ViewGroup) forms.getAdapter().getView(0, null, forms)).getChildAt(0).performClick();
        FormRunAct act = open(shadowOf(group).getNextStartedActivity());
        field(act, "Name").setText("Gus");
        save(act);
        assertEquals("{\"Name\":\"Gus\"}\n", records());
    }

    @Test
    public void editingChangesOnlyThatRecord() {
        form(NAME);
        // Ann is inserted first and left untouched, so the expected string shows that only Bob's
        // row changed and kept its place.
        insertRecord("{\"Name\":\"Ann\"}");
        long bob = insertRecord("{\"Name\":\"Bob\"}");
        FormRunAct act = openRecord(bob);
        field(act, "Name").setText("Bobby");
        save(act);
        assertEquals("{\"Name\":\"Ann\"}\n{\"Name\":\"Bobby\"}\n", records());
    }

    /** Draws the run screen while time passes, as the record slide advances only when drawn. */
    private static void slide(FormRunAct act, int button) {
        // The click starts the slide; 100 draws, each followed by 20 ms of looper time, give it
        // about 2 s to run.
        act.controlView.findViewById(button).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) {
            act.controlView.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String shown(FormRunAct act) {
        // Reads the value from the screen's current data set rather than from a view, so it names
        // the record actually loaded.
        return act.currentDataSet().findEvent("Name").getValue().toString();
    }

    @Test
    public void nextAndPreviousMoveThroughTheRecordsInOrder() {
        form(NAME);
        insertRecord("{\"Name\":\"Ann\"}");
        long bob = insertRecord("{\"Name\":\"Bob\"}");
        insertRecord("{\"Name\":\"Cid\"}");
        FormRunAct act = openRecord(bob);
        assertEquals("Bob", shown(act));
        // Cid is the last record by _id, so after moving onto it the next button is hidden.
        slide(act, ResourceIds.nextButton);
        assertEquals("Cid", shown(act));
        assertEquals(View.GONE, act.controlView.findViewById(ResourceIds.nextButton).getVisibility());
        // lastButton steps backwards: Cid to Bob, then Bob to Ann. At the first record the button
        // is hidden in turn.
        slide(act, ResourceIds.lastButton);
        slide(act, ResourceIds.lastButton);
        assertEquals("Ann", shown(act));
        assertEquals(View.GONE, act.controlView.findViewById(ResourceIds.lastButton).getVisibility());
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() {
        form("[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\",\"required\":true}]");
        FormRunAct act = openNew();
        field(act, "Name").setText("");
        save(act);
        assertEquals("", records());
        // The toast is requiredFieldMessage, a space, then the field's name.
        assertEquals(app.getString(StringIds.requiredFieldMessage) + " Name", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the screen open.
        assertFalse(act.isFinishing());

        // The refusal ends a chain: a close after the save does not run.
        runChain(act, "{\"cmd\":\"SAVE_RECORD\"},{\"cmd\":\"CLOSE_RECORD\"}");
        assertFalse(act.isFinishing());
    }

    @Test
    public void leavingWithUnsavedChangesAsksToSave() {
        form(NAME);
        FormRunAct act = openNew();
        field(act, "Name").setText("Carol");
        // Back with an unsaved change shows a dialog instead of finishing.
        act.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(act.isFinishing());
        // The positive answer saves the typed value and then finishes the screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("{\"Name\":\"Carol\"}\n", records());
        assertTrue(act.isFinishing());
    }

    /** The menu's close entry (CLOSE_RECORD) on a changed record asks: Cancel stays with the entry kept, Leave closes unsaved. */
    @Test
    public void closeRecordAsksAndCancelKeepsTheEntry() {
        form(NAME);
        Form form = AppContext.getInstance().getDatabase().findForm(GUID);
        // menuCommands is a JSON array mapping the MENU_1 entry to a chain holding only
        // CLOSE_RECORD.
        FormRunAct act = open(FormRunAct.noRecordIntent(new FormContext(app, form.group), GUID, false, FormRunAct.NONE)
                .putExtra("menuCommands", "[{\"menuItem\":\"MENU_1\",\"command\":[{\"cmd\":\"CLOSE_RECORD\"}]}]"));
        field(act, "Name").setText("Dora");
        // Negative comes first so the screen is still open for the neutral round; in the other
        // order the screen would already be finishing.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            AlertDialog ask = askFromMenu1(act);
            assertEquals(app.getString(StringIds.leaveMessage), shadowOf(ask).getMessage().toString());
            assertEquals(app.getString(StringIds.leaveNeutral), ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            ask.getButton(button).performClick();
            idle();
            assertFalse(ask.isShowing());
            // Only the neutral button finishes the screen.
            assertEquals(button == AlertDialog.BUTTON_NEUTRAL, act.isFinishing());
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                assertEquals("Dora", field(act, "Name").getText().toString());
            }
        }
        // Neither answer stores anything.
        assertEquals("", records());
    }

    /** Taps Menu and then Menu 1, and returns the dialog that the entry's chain shows. */
    private static AlertDialog askFromMenu1(FormRunAct act) {
        act.findViewById(ResourceIds.primaryButton).performClick();
        idle();
        // Popup entries are tagged with their ButtonKind ordinal.
        act.findViewById(ResourceIds.popupLayout).findViewWithTag(ButtonKind.MENU_1.ordinal()).performClick();
        idle();
        // Each call opens a new dialog, so the latest one belongs to this tap.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A menu entry that deletes asks first (its confirm step): No keeps the record, Yes removes only it. */
    @Test
    public void deletingAsksToConfirm() {
        form(NAME);
        insertRecord("{\"Name\":\"Ann\"}");
        long id = insertRecord("{\"Name\":\"Dan\"}");
        // ASK_CONFIRM precedes DELETE_RECORD in one chain, so the answer to the question decides
        // whether the delete step runs.
        FormRunAct act = open(recordIntent(id).putExtra("menuCommands", "[{\"menuItem\":\"MENU_1\",\"command\":["
                + "{\"cmd\":\"ASK_CONFIRM\",\"values\":[{\"type\":\"ASK_DELETE\",\"title\":\"Delete\",\"message\":"
                + "\"Delete this record?\",\"positive\":\"Delete\",\"negative\":\"Cancel\"}]},{\"cmd\":\"DELETE_RECORD\"}]}]"));
        // Before each click both records are still present; after Cancel, Dan remains for the
        // second round, where Delete removes only Dan.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            AlertDialog ask = askFromMenu1(act);
            assertEquals("Delete this record?", shadowOf(ask).getMessage().toString());
            assertEquals("{\"Name\":\"Ann\"}\n{\"Name\":\"Dan\"}\n", records());
            ask.getButton(button).performClick();
            idle();
        }
        assertEquals("{\"Name\":\"Ann\"}\n", records());
    }

    /** A calculated field shows its equation's value as the fields it reads are typed, and is saved with them. */
    @Test
    public void calculatedFieldFollowsTheOtherFields() {
        // Total = Price * Qty + 1. With 2.5 and 4 this gives 2.5 * 4 + 1 = 11; once Qty becomes 2
        // it gives 2.5 * 2 + 1 = 6.
        form("[{\"name\":\"Price\",\"format\":\"FORMAT_FLOAT_ANY\"},{\"name\":\"Qty\",\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Total\",\"format\":\"FORMAT_FLOAT_ANY\",\"equation\":\"[Price] * [Qty] + 1\"}]");
        FormRunAct act = openNew();
        field(act, "Price").setText("2.5");
        field(act, "Qty").setText("4");
        // Focusing Price moves focus off Qty; idle() then runs the posted work before Total is
        // read.
        field(act, "Price");
        idle();
        // A whole result shows with no decimal part: "11", not "11.0".
        assertEquals("11", field(act, "Total").getText().toString());
        field(act, "Qty").setText("2");
        field(act, "Price");
        idle();
        assertEquals("6", field(act, "Total").getText().toString());
        save(act);
        // The calculated value is saved as the string "6" along with the other fields; the failure
        // message shows the whole table.
        assertTrue(records(), records().contains("\"Total\":\"6\""));
    }

    /** A form whose definition names a field twice: the startup alert shows it. */
    @Test
    public void startupAlertsShowInAlertAct() {
        // Name appears twice in the definition.
        form("[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"}]");
        FormRunAct act = openNew();
        // The run screen itself starts AlertAct on opening.
        Intent alert = shadowOf(act).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        AlertAct shown = Robolectric.buildActivity(AlertAct.class, alert).setup().get();
        assertEquals(app.getString(StringIds.startupAlertsTitle),
                ((TextView) shown.findViewById(ResourceIds.titleView)).getText().toString());
        assertTrue(((TextView) shown.findViewById(ResourceIds.messageView)).getText().toString()
                .contains("field \"Name\" is missing or named twice"));
    }

    /** An alarm set for a record is stored, handed to the AlarmManager, loads back and can be deleted. */
    @Test
    public void recordAlarmIsSetLoadedAndDeleted() {
        form(NAME);
        long id = insertRecord("{\"Name\":\"Eve\"}");
        // One hour ahead, so the trigger time is in the future.
        long at = System.currentTimeMillis() + 3_600_000L;
        // The extras name the form, the field, the record id and the trigger time the alarm
        // belongs to.
        Intent intent = new Intent(app, AlarmSettingsAct.class).putExtra("form", GUID).putExtra("item.name", "Name")
                .putExtra("rec", id).putExtra("time", at);
        AlarmSettingsAct settings = Robolectric.buildActivity(AlarmSettingsAct.class, intent).setup().get();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone);
        // The click starts the ringtone picker; receiveResult feeds back a picked tone as the
        // picker would.
        settings.findViewById(ResourceIds.ringtoneButton).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, picked);
        ((CheckBox) settings.findViewById(ResourceIds.alarmEnabledCheck)).setChecked(true);
        ((EditText) settings.findViewById(ResourceIds.messageView)).setText("Call Eve");
        // The title bar action saves the alarm and schedules it.
        settings.onTitlebarActionClick(null);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled trigger time is exactly the time extra.
        assertEquals(at, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // A second screen on the same intent shows what the first one stored.
        AlarmSettingsAct again = Robolectric.buildActivity(AlarmSettingsAct.class, intent).setup().get();
        assertTrue(((CheckBox) again.findViewById(ResourceIds.alarmEnabledCheck)).isChecked());
        assertEquals("Call Eve", ((EditText) again.findViewById(ResourceIds.messageView)).getText().toString());
        assertEquals(tone, DataInitializer.load(app, id, GUID, "Name").getRingtoneUri());
        // Clearing removes both the stored alarm and its scheduled entry.
        again.onTitlebarOnClear(null);
        assertNull(DataInitializer.load(app, id, GUID, "Name"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Picking "None" in the ringtone picker after a tone shows no ringtone, turns Play off and saves no stale title. */
    @Test
    public void aSilentRingtoneClearsTheRingtoneShown() {
        form(NAME);
        long id = insertRecord("{\"Name\":\"Eve\"}");
        Intent intent = new Intent(app, AlarmSettingsAct.class).putExtra("form", GUID).putExtra("item.name", "Name")
                .putExtra("rec", id).putExtra("time", System.currentTimeMillis() + 3_600_000L);
        AlarmSettingsAct settings = Robolectric.buildActivity(AlarmSettingsAct.class, intent).setup().get();
        // Robolectric's media player shadow needs MediaInfo for each data source it is given; this
        // provider answers for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // so the tone opens
        TextView ringtone = settings.findViewById(ResourceIds.ringtoneButton);
        ringtone.performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        String picked = ringtone.getText().toString();
        assertTrue(picked, settings.findViewById(ResourceIds.playButton).isEnabled());
        ringtone.performClick();
        // A result with no picked-URI extra is how the picker reports that no tone was chosen.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        String none = app.getString(StringIds.ringtoneNotSet);
        assertEquals(none, ringtone.getText().toString());
        assertFalse(settings.findViewById(ResourceIds.playButton).isEnabled());
        settings.onTitlebarActionClick(null);
        DataInitializer.AlarmRecord saved = DataInitializer.load(app, id, GUID, "Name");
        // Both the URI and the title are replaced, so the earlier tone's title is not kept.
        assertNull(saved.getRingtoneUri());
        assertEquals(none, saved.getTitle());
    }

    /** The location step asks for the permission, then keeps the position the location service gives. */
    @Test
    public void locationCommandAsksPermissionAndStoresThePosition() {
        form(NAME);
        FormRunAct act = openNew();
        // A chain holding only GET_LOCATION first requests fine location permission.
        runChain(act, "{\"cmd\":\"GET_LOCATION\"}");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the permission granted before the callback, so the screen
        // can start listening on GPS when the grant arrives.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric shows no permission dialog, so the grant is delivered by calling the result
        // callback directly.
        act.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The simulated fix reaches the registered listener; the position is then read back from
        // the application object.
        shadowOf(manager).simulateLocation(here);
        idle();
        Location stored = ((SailformApp) app).getLocation();
        assertNotNull(stored);
        assertEquals(48.85, stored.getLatitude(), 1e-9);
        assertEquals(2.35, stored.getLongitude(), 1e-9);
    }
}
