package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.Screen;
import com.garvalio.TestForms;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.equation.EntryView;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import io.reactivex.plugins.RxJavaPlugins;

/** The record screen and its entry controls, used by tapping what the drawn 1080x1920 screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class RunScreenTest {
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000029";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000030";
    private static final String FIELDS = "{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},"
            + "{\"name\":\"Qty\",\"format\":\"FORMAT_INT\"},{\"name\":\"Day\",\"format\":\"FORMAT_DATE\"},"
            + "{\"name\":\"At\",\"format\":\"FORMAT_TIME24\"},{\"name\":\"Done\",\"format\":\"FORMAT_CHECKBOX_ON\"},"
            + "{\"name\":\"Colour\",\"format\":\"FORMAT_TEXT\",\"data\":\"{\\\"LIST\\\":[{\\\"N\\\":\\\"red\\\"},"
            + "{\\\"N\\\":\\\"blue\\\"}]}\"}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestForms.emptyDatabase();
        FormLoader.getInstance().clearCache();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void form(String definition) {
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Entries", 4, definition);
    }

    private FormContext context() {
        return new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
    }

    private long insertRecord(String json) {
        return TestForms.record(GUID, json);
    }

    private static JSONObject record(long id) throws Exception {
        try (android.database.Cursor c = DbManager.getInstance().db().rawQuery("SELECT data FROM records WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            assertTrue("no record " + id, c.moveToFirst());
            return new JSONObject(c.getString(0));
        }
    }

    /** A screen shown on the phone, its window given the focus as the phone gives it. */
    private static <T extends android.app.Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
        Screen.settle();
        return controller;
    }

    /** The run screen shown; a tip it shows first is read and tapped away, as a user does. */
    private static ActivityController<FormRunAct> run(Intent intent) {
        ActivityController<FormRunAct> run = show(FormRunAct.class, intent);
        PopupViewLayout popups = run.get().findViewById(ResourceIds.popupLayout);
        if (popups.isShowing()) {
            Screen.tap(find(popups.getChildAt(popups.getChildCount() - 1), TextView.class));
            assertFalse(popups.isShowing());
        }
        return run;
    }

    private ActivityController<FormRunAct> openNew() {
        return run(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE));
    }

    private ActivityController<FormRunAct> openRecord(long id) {
        return run(TestForms.recordIntent(context(), GUID, id));
    }

    /** The field's view on the record the screen shows; the other page holds the record slid away. */
    @SuppressWarnings("unchecked")
    private static <V extends View> V field(View form, String name) {
        for (int page : new int[]{ResourceIds.formView0, ResourceIds.formView1}) {
            View view = form.findViewById(page).findViewWithTag(name);
            if (view != null && view.getGlobalVisibleRect(new Rect())) {
                return (V) view;
            }
        }
        throw new AssertionError(name + " is not on the screen");
    }

    /** Taps the field's box and types the text into it. */
    private static void type(View form, String field, String text) {
        EditText box = field(form, field);
        Screen.tap(box);
        box.setText(text);
        Screen.settle();
    }

    private static String shown(View form, String field) {
        TextView box = field(form, field);
        Screen.shown(box);
        return box.getText().toString();
    }

    /** The text fits the box it shows in: nothing of it is cut off. */
    private static void showsWhole(TextView box) {
        Screen.shown(box);
        int room = box.getWidth() - box.getTotalPaddingLeft() - box.getTotalPaddingRight();
        assertTrue("'" + box.getText() + "' needs " + box.getLayout().getLineWidth(0) + " px, the box has " + room,
                box.getLayout().getLineWidth(0) <= room);
    }

    /** The view showing the text in the topmost window that shows it (a drop-down, a dialog, a screen); null if none. */
    private static View onScreen(String text) {
        View found = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View in = find(WindowManagerGlobal.getInstance().getRootView(name), text);
            found = in != null ? in : found;
        }
        return found;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V in = find(((ViewGroup) view).getChildAt(i), type);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View in = find(((ViewGroup) view).getChildAt(i), text);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    /**
     * Saves the screen as drawn; a check box's tick, animated on the phone's render thread, which the
     * host lacks, is drawn as it ends.
     */
    private static void shot(android.app.Activity activity, String name) throws Exception {
        activity.getWindow().getDecorView().jumpDrawablesToCurrentState();
        Screen.shot(activity, name);
    }

    /** The picker button beside the field's box. */
    private static View pickButton(View form, String field) {
        ViewGroup box = (ViewGroup) field(form, field).getParent();
        return box.getChildAt(box.getChildCount() - 1);
    }

    /** What the picker screen that the button opens gives back, as the run screen gets it. */
    private static void pick(ActivityController<FormRunAct> run, View button, Class<? extends android.app.Activity> picker,
                             int... tapped) {
        Screen.tap(button);
        Intent started = shadowOf(run.get()).getNextStartedActivity();
        run.pause();
        android.app.Activity shown = show(picker, started).get();
        for (int id : tapped) {
            Screen.tap(shown.findViewById(id));
        }
        shadowOf(run.get()).receiveResult(started, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        run.resume();
        Screen.settle();
    }

    @Test
    public void aRecordOfEveryKindIsEnteredSavedBrowsedAndEditedOnTheScreen() throws Exception {
        form("[" + FIELDS + ",{\"name\":\"Total\",\"format\":\"FORMAT_INT\"}]");
        long ann = insertRecord("{\"Name\":\"Ann\"}");

        // The formula of Total is built on MathAct's keypad: the field picked, then "*" and "2".
        MathAct math = show(MathAct.class, MathAct.createIntent(context(), GUID, null, "Total",
                EntryView.NUMBER)).get();
        Screen.tap(math.findViewById(ResourceIds.fieldList));
        Screen.tap(onScreen("Qty"));
        Screen.tap(math.findViewById(ResourceIds.multiplyKey));
        Screen.tap(math.findViewById(ResourceIds.digit2Key));
        shot(math, "math-keypad");
        Screen.tap(onScreen("Done"));
        String equation = shadowOf(math).getResultIntent().getStringExtra("garvalio.math.equation");
        assertEquals("[Qty]*2", equation);
        // kept in the form's definition, as the designer keeps it
        ContentValues definition = new ContentValues();
        definition.put("definition", "[" + FIELDS + ",{\"name\":\"Total\",\"format\":\"FORMAT_INT\",\"equation\":"
                + JSONObject.quote(equation) + "}]");
        DbManager.getInstance().db().update("forms", definition, "guid = ?", new String[]{GUID});

        FormRunAct act = openNew().get();
        View form = act.controlView;
        type(form, "Name", "Alice");
        type(form, "Qty", "3");
        type(form, "Day", "2026-03-15");
        type(form, "At", "15:30");
        Screen.tap(field(form, "Done"));
        type(form, "Colour", "re");
        Screen.tap(onScreen("red")); // the choice offered in the drop-down
        Screen.tap(field(form, "Name"));
        assertEquals("red", shown(form, "Colour"));
        assertEquals("6", shown(form, "Total"));
        showsWhole(field(form, "Day"));
        assertTrue(((CheckBox) field(form, "Done")).isChecked());
        shot(act, "run-screen");
        Screen.tap(act.findViewById(ResourceIds.primaryButton));
        long alice = DatabaseUtils.longForQuery(DbManager.getInstance().db(), "SELECT MAX(_id) FROM records", null);
        assertEquals("{\"Name\":\"Alice\",\"Qty\":\"3\",\"Day\":\"2026-03-15\",\"At\":\"15:30\",\"Done\":\"1\","
                + "\"Colour\":\"red\",\"Total\":\"6\"}", record(alice).toString());
        act.finish();

        // Browsed to from the record before it, shown as entered, then changed and saved again.
        act = openRecord(ann).get();
        form = act.controlView;
        assertEquals("Ann", shown(form, "Name"));
        Screen.tap(form.findViewById(ResourceIds.nextButton));
        assertEquals("Alice", shown(form, "Name"));
        assertEquals("2026-03-15", shown(form, "Day"));
        showsWhole(field(form, "Day"));
        assertEquals("15:30", shown(form, "At"));
        assertEquals("6", shown(form, "Total"));
        CheckBox done = field(form, "Done");
        assertTrue(done.isChecked());
        Screen.tap(done);
        type(form, "Qty", "5");
        Screen.tap(field(form, "Name"));
        assertEquals("10", shown(form, "Total"));
        Screen.tap(act.findViewById(ResourceIds.primaryButton));
        assertEquals("{\"Name\":\"Alice\",\"Qty\":\"5\",\"Day\":\"2026-03-15\",\"At\":\"15:30\",\"Done\":\"0\","
                + "\"Colour\":\"red\",\"Total\":\"10\"}", record(alice).toString());
        assertEquals("{\"Name\":\"Ann\"}", record(ann).toString());
    }

    /**
     * The menu shows the entries the menu editor made, under their own names, and an entry runs its
     * commands; with no menu made, no entry without commands shows.
     */
    @Test
    public void theMenuShowsItsEntriesUnderTheirOwnNames() {
        form("[" + FIELDS + "]");
        FormRunAct act = openNew().get();
        Screen.tap(act.findViewById(ResourceIds.secondaryButton));
        assertNotNull(onScreen(app.getString(com.garvalio.R.string.menuDone)));
        for (int n = 1; n <= 7; n++) {
            assertNull("Menu " + n, onScreen("Menu " + n));
        }
        act.finish();

        // as MenuCommandsAct saves them: the entries that run commands, each under its kind
        String menu = "[{\"command\":[{\"cmd\":\"SAVE_RECORD\"}],\"menuItem\":\"FORM_SAVE\"},"
                + "{\"command\":[{\"cmd\":\"CLOSE_RECORD\"}],\"menuItem\":\"MENU_2\"}]";
        act = run(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)
                .putExtra("menuCommands", menu)).get();
        Screen.tap(act.findViewById(ResourceIds.secondaryButton));
        assertNull(onScreen(app.getString(com.garvalio.R.string.menuLabelOne)));
        assertNull(onScreen(app.getString(com.garvalio.R.string.menuLabelTwo)));
        Screen.tap(onScreen("Menu 2"));
        assertTrue(act.isFinishing());
    }

    /** Am and Pm show for a 12-hour time only, where Pm makes the hour picked an afternoon one. */
    @Test
    public void timePickerShowsAmPmOnlyForA12HourTime() throws Exception {
        form("[{\"name\":\"At\",\"format\":\"FORMAT_TIME24\"},{\"name\":\"Start\",\"format\":\"FORMAT_TIME\"}]");
        long id = insertRecord("{\"At\":\"15:30\",\"Start\":\"03:00\"}");
        ActivityController<FormRunAct> run = openRecord(id);
        View form = run.get().controlView;

        Screen.tap(pickButton(form, "At"));
        Intent started = shadowOf(run.get()).getNextStartedActivity();
        TimePickerAct picker = show(TimePickerAct.class, started).get();
        assertFalse(picker.findViewById(ResourceIds.amCheck).isShown());
        assertFalse(picker.findViewById(ResourceIds.pmCheck).isShown());
        picker.finish();

        pick(run, pickButton(form, "Start"), TimePickerAct.class, ResourceIds.pmCheck, ResourceIds.actionButton);
        Screen.tap(run.get().findViewById(ResourceIds.primaryButton));
        assertEquals("15:00", record(id).getString("Start"));
    }

    /**
     * A date and a time field with prompts, placed by the designer, show their whole value and their
     * picker button in the room the prompt leaves; the day tapped on the calendar comes back.
     */
    @Test
    public void promptedDateAndTimeShowTheirValueAndButton() throws Exception {
        form("[{\"name\":\"Title\",\"format\":\"FORMAT_DATE\",\"text\":\"Published on\"},"
                + "{\"name\":\"At\",\"format\":\"FORMAT_TIME24\",\"text\":\"Published at\"}]");
        ContentValues layout = new ContentValues();
        layout.put("guid", "layout-1");
        layout.put("form_guid", GUID);
        layout.put("data", "{\"layouts\":{\"phone\":{\"orientation\":\"portrait\",\"portrait\":{"
                + "\"Title\":{\"x\":10,\"y\":10,\"w\":300,\"h\":40},\"At\":{\"x\":10,\"y\":60,\"w\":200,\"h\":40}}}}}");
        DbManager.getInstance().db().insert("layouts", null, layout);
        ActivityController<FormRunAct> run = openRecord(insertRecord("{\"Title\":\"2026-03-15\",\"At\":\"15:30\"}"));
        View form = run.get().controlView;
        for (String name : new String[]{"Title", "At"}) {
            showsWhole(field(form, name));
            View button = pickButton(form, name);
            Screen.shown(button);
            assertTrue(name, button.getRight() <= ((View) button.getParent()).getWidth());
        }
        shot(run.get(), "run-prompted-date");
        // the calendar's middle: Wednesday 18 March 2026
        pick(run, pickButton(form, "Title"), CalendarAct.class, ResourceIds.calendarView, ResourceIds.actionButton);
        assertEquals("2026-03-18", shown(form, "Title"));
    }

    /**
     * A timestamp field of a new field's height shows the date and the time side by side; the date is
     * picked with Calendar, then the time with its own button, and the stamp saved holds both picks.
     */
    @Test
    public void timestampFieldShowsAndPicksItsDateAndTime() throws Exception {
        form("[{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Stamp\",\"format\":\"FORMAT_TIMESTAMP\"}]");
        long pear = insertRecord("{\"Name\":\"Pear\",\"Stamp\":\""
                + new java.util.GregorianCalendar(2024, 2, 10, 9, 0).getTimeInMillis() / 1000 + "\"}");
        ActivityController<FormRunAct> run = openRecord(pear);
        com.garvalio.forms.views.TimestampView stamp = (com.garvalio.forms.views.TimestampView)
                field(run.get().controlView, "Stamp").getParent().getParent();
        assertEquals("2024-03-10", stamp.getDateView().getEditText().getText().toString());
        assertEquals("9:00 AM", stamp.getTimeView().getEditText().getText().toString());
        for (ViewGroup part : new ViewGroup[]{stamp.getDateView(), stamp.getTimeView()}) {
            showsWhole((TextView) part.getChildAt(0));
            Screen.shown(part.getChildAt(1));
        }
        shot(run.get(), "run-timestamp");
        pick(run, stamp.getDateView().getChildAt(1), CalendarAct.class, ResourceIds.calendarView,
                ResourceIds.actionButton);
        pick(run, stamp.getTimeView().getChildAt(1), TimePickerAct.class, ResourceIds.pmCheck,
                ResourceIds.actionButton);
        assertEquals("9:00 PM", stamp.getTimeView().getEditText().getText().toString());
        Screen.tap(run.get().findViewById(ResourceIds.primaryButton));
        assertEquals(new java.util.GregorianCalendar(2024, 2, 13, 21, 0).getTimeInMillis() / 1000,
                record(pear).getLong("Stamp"));
    }

    @Test
    public void aDatePickedIntoAnEmptyTimestampFieldShowsWhole() throws Exception {
        form("[{\"name\":\"Note\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Stamp\",\"format\":\"FORMAT_TIMESTAMP\"}]");
        ActivityController<FormRunAct> run = openNew();
        com.garvalio.forms.views.TimestampView stamp = (com.garvalio.forms.views.TimestampView)
                field(run.get().controlView, "Stamp").getParent().getParent();
        pick(run, stamp.getDateView().getChildAt(1), CalendarAct.class, ResourceIds.calendarView,
                ResourceIds.actionButton);
        shot(run.get(), "run-timestamp-picked");
        showsWhole(stamp.getDateView().getEditText());
        Screen.shown(stamp.getTimeView().getChildAt(1));
    }

    /**
     * Update field value runs from a menu entry and from a button's chain after the screen's buttons
     * changed and changed back, so the record page's size last came from its measure cache.
     */
    @Test
    public void updateFieldValueRunsFromTheMenuAndAButtonAfterTheButtonsChanged() throws Exception {
        String other = "6b4f2d51-1c2e-4d0f-8a21-000000000031";
        String update = "{\"cmd\":\"UPDATE_FIELD_VALUE\",\"values\":[{\"type\":\"FORM_FIELD1\",\"formDbName\":\""
                + GUID + "\"},{\"type\":\"FIELD_ALL1\",\"fieldName\":\"Text\"}]}";
        String chain = "{\"command\":[" + update + ",{\"cmd\":\"SAVE_RECORD\"},{\"cmd\":\"ASK_CONFIRM\",\"values\":["
                + "{\"type\":\"ASK_DELETE\",\"title\":\"Checkpoint\",\"message\":\"Record saved, go to Other?\","
                + "\"positive\":\"OK\",\"negative\":\"Cancel\"}]},{\"cmd\":\"GOTO_FORM\",\"values\":["
                + "{\"type\":\"FORM_ALONE1\",\"formDbName\":\"" + other + "\"}]}]}";
        form("[{\"name\":\"Text\",\"format\":\"FORMAT_TEXT\"},{\"name\":\"Number\",\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Go\",\"kind\":2,\"format\":\"BUTTON\",\"text\":\"Go\",\"link\":" + JSONObject.quote(chain) + "}]");
        TestForms.form(GROUP, other, "Other", 4, "[{\"name\":\"Note\",\"format\":\"FORMAT_TEXT\"}]");
        String menu = "[{\"command\":[" + update + "],\"menuItem\":\"MENU_1\"},"
                + "{\"command\":[{\"cmd\":\"SAVE_RECORD\"},{\"cmd\":\"GOTO_FORM_LIST\"}],\"menuItem\":\"MENU_2\"}]";
        FormRunAct act = run(FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)
                .putExtra("menuCommands", menu)).get();
        View exit = act.findViewById(ResourceIds.closeButton);
        exit.setVisibility(View.VISIBLE); // the button row changes, as updateButtons changes it
        Screen.settle();
        exit.setVisibility(View.GONE);
        Screen.settle();

        type(act.controlView, "Text", "typed by user");
        Screen.tap(act.findViewById(ResourceIds.primaryButton)); // Menu
        Screen.tap(onScreen("Menu 1"));
        assertEquals("VALUE IN FIELD", shown(act.controlView, "Text"));
        shot(act, "run-menu-updated");

        Screen.tap(act.controlView.findViewWithTag("Go"));
        Screen.tap(onScreen("OK"));
        assertEquals(other, shadowOf(act).getNextStartedActivity().getStringExtra("formGuid"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DbManager.getInstance().db(), "records", "data LIKE ?",
                new String[]{"%VALUE IN FIELD%"}));
        Screen.tap(act.findViewById(ResourceIds.primaryButton));
        Screen.tap(onScreen("Menu 2"));
        assertEquals(FormListChartAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** A record picked from the run screen's record search is the one the screen then shows. */
    @Test
    public void aRecordPickedFromTheSearchShows() throws Exception {
        form("[{\"name\":\"Text\",\"format\":\"FORMAT_TEXT\"}]");
        long one = insertRecord("{\"Text\":\"one\"}");
        insertRecord("{\"Text\":\"two\"}");
        insertRecord("{\"Text\":\"three\"}");
        FormRunAct act = run(TestForms.recordIntent(context(), GUID, one).putExtra("search", true)).get();
        assertEquals("one", shown(act.controlView, "Text"));

        // form_run.xml shows no search button (searchLayout is empty): opened as an onClick="onSearchClick" opens it
        act.onSearchClick(act.findViewById(ResourceIds.searchLayout));
        EditText search = act.findViewById(ResourceIds.searchBox);
        Screen.tap(search);
        search.setText("t");
        Screen.settle();
        Screen.tap(onScreen("three")); // its row in the list of records found
        assertEquals("three", shown(act.controlView, "Text"));
        shot(act, "run-search-picked");
    }
}
