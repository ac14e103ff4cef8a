/*
 * Robolectric tests that drive the form run screen by touch and check what a record gains besides
 * its typed values: a GPS fix, alarms set from date and time fields, and a group variable read by
 * a field's equation. Each test first stores a form definition through form(), because context()
 * looks that stored form up to build the FormContext that the run screen intents take. The helpers
 * open the screen, find fields by their name tag, reach the picker button beside a box, and fake a
 * long press by moving the main looper's clock forward. Saved results are read straight from the
 * records table. tearDown resets RxJava's global hooks so that one test's handlers cannot reach
 * the next.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.Screen;
import com.garvalio.TestForms;
import com.garvalio.command.ButtonKind;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.plus.SailformApp;
import com.garvalio.runtime.GroupVarManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import io.reactivex.plugins.RxJavaPlugins;

/** What a record gets besides typed values: the device's location, and alarms on its dates and times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class RecordExtrasTest {
    /**
     * Fixed group and form identifiers that every test stores, so that context(), records() and
     * the intents all point at the same form.
     */
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000030";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000040";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from an empty database, so the exact JSON that records() returns holds
        // only this test's rows.
        TestForms.emptyDatabase();
        FormLoader.getInstance().clearCache(); // the app keeps forms by guid in a cache that outlives a test
    }

    @After
    public void tearDown() {
        // Clears every RxJava plugin hook, so error handlers or scheduler overrides set during one
        // test don't carry into the next.
        RxJavaPlugins.reset();
    }

    /**
     * Stores the test group and then a form under it with the given JSON list of fields; it must
     * run before context(), which looks this form up.
     */
    private void form(String definition) {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Visits", 4, definition);
    }

    private FormContext context() {
        // Reads the stored form back so the context is built on its group; if form() was not
        // called first, the lookup finds nothing and reading form.group fails.
        Form form = AppContext.getInstance().getDatabase().findForm(GUID);
        return new FormContext(app, form.group);
    }

    /** The run screen, with its first-run tip closed by a tap beside it. */
    private FormRunAct open(Intent intent) {
        // setup() takes the activity through create, start and resume; settle then lets the first
        // layout and any posted work finish, so the title has a place on screen to tap.
        FormRunAct act = Robolectric.buildActivity(FormRunAct.class, intent).setup().get();
        Screen.settle();
        Screen.tap(act.findViewById(ResourceIds.formTitle));
        return act;
    }

    private FormRunAct openRecord(long id) {
        return open(TestForms.recordIntent(context(), GUID, id));
    }

    private long insertRecord(String json) {
        return TestForms.record(GUID, json);
    }

    /**
     * Returns the data column of each of this form's records in insertion order, one record per
     * line with a trailing newline, or an empty string when there are none.
     */
    private String records() {
        StringBuilder b = new StringBuilder();
        try (android.database.Cursor c = DbManager.getInstance().db().rawQuery(
                "SELECT data FROM records WHERE form_guid = ? ORDER BY _id", new String[]{GUID})) {
            while (c.moveToNext()) {
                b.append(c.getString(0)).append('\n');
            }
        }
        return b.toString();
    }

    private static EditText field(FormRunAct act, String name) {
        // Fields are tagged with their form field name; the assert puts the missing name in its
        // failure message.
        EditText edit = act.controlView.findViewWithTag(name);
        assertNotNull(name, edit);
        return edit;
    }

    /** The calendar or clock button beside the field's box. */
    private static ImageButton pickButton(FormRunAct act, String name) {
        // Assumes the box and its button share one row, with the button as the row's second child.
        ViewGroup row = (ViewGroup) field(act, name).getParent();
        return (ImageButton) row.getChildAt(1);
    }

    /** A finger held on the view past the long-press time, then lifted, inside the screen. */
    private static void longPress(View view) {
        // The touch point is the centre of the view's place on screen, and the events go to the
        // root view so they are routed as a real touch would be.
        Rect rect = Screen.shown(view);
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0);
        view.getRootView().dispatchTouchEvent(press);
        // Moving the main looper 800 ms ahead while the finger is down lets the long-press
        // callback run, since that is longer than the platform's long-press timeout; the up event
        // keeps the same down time, so both events belong to one gesture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        MotionEvent lift = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0);
        view.getRootView().dispatchTouchEvent(lift);
        Screen.settle();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a label that appears twice fails here instead of
        // tapping the wrong view.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /**
     * A menu entry running the location step: the user allows the location, the fix reaches the
     * form's GPS field as its format shows it, and Save stores it with the record.
     */
    @Test
    public void fetchedLocationFillsTheGpsFieldAndIsSaved() throws Exception {
        form("[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Where\",\"format\":\"FORMAT_GPS\"}]");
        // The menu commands put saving on FORM_SAVE and the location step on MENU_1, and the
        // popup's entries carry those items' ordinals as their tags.
        FormRunAct act = open(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE).putExtra("menuCommands",
                "[{\"menuItem\":\"FORM_SAVE\",\"command\":[{\"cmd\":\"SAVE_RECORD\"}]},"
                        + "{\"menuItem\":\"MENU_1\",\"command\":[{\"cmd\":\"GET_LOCATION\"}]}]"));
        Screen.tap(field(act, "Name"));
        field(act, "Name").setText("Tower");
        // The secondary button opens the popup; its MENU_1 entry starts the location step, which
        // first asks only for fine location.
        Screen.tap(act.findViewById(ResourceIds.secondaryButton));
        Screen.tap(act.findViewById(ResourceIds.popupLayout).findViewWithTag(ButtonKind.MENU_1.ordinal()));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);

        // The shadow grant lets later permission checks by the app succeed, and the callback then
        // reports the user's answer with request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on before a fix is simulated on it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screen.settle();
        // A fixed point with 5 m accuracy, stamped with the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        Screen.settle();

        // The field shows the fix as latitude,longitude with six decimals, so 48.8584 becomes
        // 48.858400; the application object keeps the same fix.
        assertEquals("48.858400,2.294500", field(act, "Where").getText().toString());
        assertEquals(48.8584, ((SailformApp) app).getLocation().getLatitude(), 1e-9);
        System.out.println(Screen.shot(act, "record-gps-filled"));
        // The primary button saves, and the stored JSON holds the typed name and the fix as
        // formatted text.
        Screen.tap(act.findViewById(ResourceIds.primaryButton));
        assertEquals("{\"Name\":\"Tower\",\"Where\":\"48.858400,2.294500\"}\n", records());
    }

    /**
     * A long press on a saved record's date button opens the alarm settings for that day; the alarm
     * saved there goes off into AlertAct with its message.
     */
    @Test
    public void alarmSetOnASavedDateFiresIntoAlertAct() throws Exception {
        form("[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Day\",\"format\":\"FORMAT_DATE\"},"
                + "{\"name\":\"At\",\"format\":\"FORMAT_TIME\"}]");
        // The record is stored before the screen opens, so the screen runs it as a saved record
        // with an id; the last alarm test shows that an unsaved record gets no alarm.
        long id = insertRecord("{\"Name\":\"Dentist\",\"Day\":\"2031-05-20\",\"At\":\"09:30\"}");
        FormRunAct act = openRecord(id);
        System.out.println(Screen.shot(act, "record-date-time"));
        // On a saved record, a long press on the date's button starts AlarmSettingsAct.
        longPress(pickButton(act, "Day"));

        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(AlarmSettingsAct.class.getName(), settings.getComponent().getClassName());
        // GregorianCalendar counts months from zero, so 4 is May: the expected time is local
        // midnight on 2031-05-20, and the record's 09:30 is not added to a date field's alarm.
        long at = new GregorianCalendar(2031, 4, 20).getTimeInMillis();
        assertEquals(at, settings.getLongExtra("time", 0));
        // The settings screen is built from the exact intent the run screen started, so it gets
        // the same time extra.
        AlarmSettingsAct alarm = Robolectric.buildActivity(AlarmSettingsAct.class, settings).setup().get();
        Screen.settle();
        // Switches the alarm on and types its message before Done saves it.
        Screen.tap(alarm.findViewById(ResourceIds.alarmEnabledCheck));
        Screen.tap(alarm.findViewById(ResourceIds.messageView));
        ((EditText) alarm.findViewById(ResourceIds.messageView)).setText("Dentist at 9:30");
        System.out.println(Screen.shot(alarm, "record-alarm-settings"));
        Screen.tap(withText(alarm.getWindow().getDecorView(), "Done"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm must go off at the same midnight that was passed to the settings
        // screen.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, scheduled.triggerAtTime);
        // Sending the alarm's PendingIntent fires it as the alarm service would, and that must
        // start AlertAct.
        scheduled.operation.send();
        Intent fired = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), fired.getComponent().getClassName());
        AlertAct alert = Robolectric.buildActivity(AlertAct.class, fired).setup().get();
        // The alert's title is the field's name, and its message is the text typed in the settings
        // screen.
        assertEquals("Day", ((TextView) alert.findViewById(ResourceIds.titleView)).getText().toString());
        assertEquals("Dentist at 9:30", ((TextView) alert.findViewById(ResourceIds.messageView)).getText().toString());
    }

    /** A time field's alarm is for today at its time; a record not yet saved offers no alarm, and a tap still picks. */
    @Test
    public void alarmTimesAndNewRecords() {
        form("[{\"name\":\"At\",\"format\":\"FORMAT_TIME\"}]");
        long id = insertRecord("{\"At\":\"09:30\"}");
        FormRunAct act = openRecord(id);
        longPress(pickButton(act, "At"));
        // A time field carries no date of its own, so the expected time is today's local date at
        // the field's 09:30.
        GregorianCalendar today = new GregorianCalendar();
        long at = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
                today.get(GregorianCalendar.DAY_OF_MONTH), 9, 30).getTimeInMillis();
        assertEquals(at, shadowOf(act).getNextStartedActivity().getLongExtra("time", 0));

        // With no record id this is an unsaved record: the same long press starts the time picker
        // instead, and no alarm is scheduled.
        FormRunAct fresh = open(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE));
        longPress(pickButton(fresh, "At"));
        assertEquals(TimePickerAct.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** A group variable that came with the group's data is read by a field's equation as a record is typed. */
    @Test
    public void groupVariableIsUsedInAFieldsEquation() {
        // Total's equation multiplies the Qty field by the group variable Rate, which is written
        // as $`Rate`.
        form("[{\"name\":\"Qty\",\"format\":\"FORMAT_INT\"},{\"name\":\"Total\",\"format\":\"FORMAT_FLOAT_ANY\","
                + "\"equation\":\"[Qty] * $`Rate`\"}]");
        // Loads Rate with the value 2.5 from group data JSON before the screen opens, so the
        // equation can read it.
        GroupVarManager.INSTANCE.extractGroupVars(context(), "{\"groupVars\":[{\"name\":\"Rate\",\"dataType\":"
                + "\"FORMAT_FLOAT_ANY\",\"metaData\":\"{}\",\"currentValue\":\"2.5\"}]}");
        FormRunAct act = open(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE));
        Screen.tap(field(act, "Qty"));
        field(act, "Qty").setText("4");
        // After Qty is typed, focus moves to Total before it is read; the check expects 4 × 2.5 to
        // show as 10, with no decimal part.
        Screen.tap(field(act, "Total"));
        assertEquals("10", field(act, "Total").getText().toString());
    }
}
