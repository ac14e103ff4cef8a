/*
 * Robolectric tests that put one group and one six-field form holding three records into an
 * emptied database, then open the form's list screen and work it the way a user would. Views are
 * found by their visible text or their type, clicked, and the main looper is idled so posted work
 * runs. A filter screen is never started by Robolectric itself. The helper catches the intent the
 * list started, builds that screen from it, lets the test edit it, and passes the screen's result
 * back to the list. Because the list reloads in the background, the expected row order is polled
 * for rather than checked once.
 */
package com.garvalio.activities;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garvalio.ResourceIds;
import com.garvalio.activities.filters.ControlGroup;
import com.garvalio.activities.filters.FilterCheckboxAct;
import com.garvalio.activities.filters.FilterDateAct;
import com.garvalio.activities.filters.FilterTimeAct;
import com.garvalio.activities.filters.FilterTimestampAct;
import com.garvalio.activities.filters.FilterTextAct;
import com.garvalio.common.ActivityObserver;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListColumn;
import com.garvalio.views.ListViewGroup;
import com.garvalio.common.TitledPopup;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ColumnField;
import com.garvalio.runtime.DataVariable;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.popup.ListSource;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.DbLayoutDao;
import com.garvalio.data.db.FormExporter;
import com.garvalio.common.FlipView;
import com.garvalio.forms.views.DateView;
import com.garvalio.forms.views.TimeView;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;

/** A form's records listed, sorted, searched and filtered in the list screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = com.garvalio.Screen.PHONE)
public class ListsAndFiltersTest {
    /**
     * Fixed ids, so setUp, the helpers and each test all reach the same group and form.
     */
    private static final String GROUP = "8d6f4b73-3e4a-4f2b-8c43-000000000081";
    private static final String GUID = "8d6f4b73-3e4a-4f2b-8c43-000000000082";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database is emptied first, so each test sees only the three records added below,
        // whatever earlier tests wrote.
        TestForms.emptyDatabase();
        SQLiteDatabase db = DbManager.getInstance().db();
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Stock", 4, "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Day\",\"kind\":0,\"format\":\"FORMAT_DATE\"},"
                + "{\"name\":\"Done\",\"kind\":0,\"format\":\"FORMAT_CHECKBOX_OFF\"},"
                + "{\"name\":\"At\",\"kind\":0,\"format\":\"FORMAT_TIME\"},"
                + "{\"name\":\"Stamp\",\"kind\":0,\"format\":\"FORMAT_TIMESTAMP\"}]");
        // Every expected result below follows from these rows: Apple (Qty 3, Jan 5, checked,
        // 08:15), Pear (12, Mar 10, unchecked, 13:30), Plum (7, Jun 20, checked, 19:00).
        record(db, "Apple", "3", "2024-01-05", "Y", "08:15");
        record(db, "Pear", "12", "2024-03-10", "N", "13:30");
        record(db, "Plum", "7", "2024-06-20", "Y", "19:00");
    }

    private static void record(SQLiteDatabase db, String name, String qty, String day, String done, String at)
            throws Exception {
        // The Stamp field is built from the day at 09:00 in the default time zone and stored as
        // epoch seconds in string form.
        String[] d = day.split("-");
        // GregorianCalendar months start at zero, hence the -1, so "2024-03-10" becomes (2024, 2,
        // 10, 9, 0). Dividing by 1000 turns milliseconds into seconds.
        long stamp = new java.util.GregorianCalendar(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1,
                Integer.parseInt(d[2]), 9, 0).getTimeInMillis() / 1000;
        Form2.writeRecord(db, GUID, -1, new JSONObject().put("Name", name).put("Qty", qty).put("Day", day)
                .put("Done", done).put("At", at).put("Stamp", String.valueOf(stamp)));
    }

    @After
    public void tearDown() {
        // Both resets put global state back, so RxJava hooks or a Pro upgrade set by one test do
        // not carry into the next.
        RxJavaPlugins.reset();
        com.garvalio.license.UpgradeManager.setState(null, com.garvalio.license.UpgradeManager.UpgradeState.UNKNOWN);
    }

    private static void idle() {
        // A single idle runs only what is already queued, and those tasks may post more work. Five
        // passes let those follow-up chains finish too.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FormListChartAct openList() {
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        // setup() takes the activity through create, start and resume, and the idle afterwards
        // lets the first load post its rows.
        FormListChartAct act = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, GUID, false)).setup().get();
        idle();
        return act;
    }

    /**
     * Walks depth first and appends each visible TextView's text followed by '|'. A hidden view
     * cuts off its whole subtree, so hidden labels never match.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String shown(FormListChartAct act) {
        StringBuilder b = new StringBuilder();
        texts(act.getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * Pre-order search that returns the first visible view the predicate accepts. An invisible
     * view is not tested itself, but its children still are.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (v.getVisibility() == View.VISIBLE && p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View root(Activity act) {
        return act.getWindow().getDecorView();
    }

    private static void click(Activity act, String text) {
        click(root(act), text);
    }

    private static void click(View root, String text) {
        View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        // The label is the assertion message, so a failed lookup names the text that could not be
        // found.
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** Taps the column's header button, which opens its sort and filter menu. */
    private static void columnMenu(FormListChartAct act, String title) {
        // Requiring a BtnRowView parent restricts the match to header cells, so a data cell that
        // shows the same text is not hit.
        View cell = find(root(act), x -> x.getParent() instanceof BtnRowView && x instanceof TextView
                && title.contentEquals(((TextView) x).getText()));
        assertNotNull(title, cell);
        cell.performClick();
        idle();
    }

    /** The record names in the order the list shows them. */
    private static String names(FormListChartAct act) {
        StringBuilder b = new StringBuilder();
        // Only the list view's texts are collected, then only the three known names are kept, in
        // display order: a descending Qty sort yields "Pear Plum Apple".
        texts(find(root(act), x -> x instanceof HorzScrollListView), b);
        StringBuilder n = new StringBuilder();
        for (String t : b.toString().split("\\|")) {
            if (t.equals("Apple") || t.equals("Pear") || t.equals("Plum")) n.append(t).append(' ');
        }
        return n.toString().trim();
    }

    /** Opens the filter screen of the column from its menu, sets it up and returns its result. */
    private <T extends Activity> void filter(FormListChartAct act, String column, Class<T> screen,
                                             java.util.function.Consumer<T> edit) {
        columnMenu(act, column);
        // The menu's filter entry is picked by its Integer tag rather than by its label.
        View button = find(root(act), x -> x instanceof TitledPopup && Integer.valueOf(16).equals(x.getTag()));
        assertNotNull(button);
        button.performClick();
        idle();
        // The list starts the filter screen for a result, and only the intent is recorded. The
        // test builds the screen from that intent and later delivers its result code and data
        // through receiveResult.
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T filter = Robolectric.buildActivity(screen, started).setup().get();
        edit.accept(filter);
        ShadowActivity f = shadowOf(filter);
        // The edit callback has to end with a step that finishes the screen, such as tapping Done.
        // Otherwise there is no result to hand back.
        assertTrue(filter.isFinishing());
        shadowOf(act).receiveResult(started, f.getResultCode(), f.getResultIntent());
        idle();
    }

    /** Steps the filter screen's option flipper back until it shows the option. */
    private static void flipTo(Activity f, String option) {
        // Taps "<" at most 40 times. If the option never shows, the loop just stops, and the next
        // lookup fails on its assertion.
        for (int i = 0; i < 40 && find(root(f), x -> x.getParent() instanceof FlipView && x instanceof TextView
                && option.contentEquals(((TextView) x).getText())) == null; i++) {
            click(f, "<");
        }
    }

    /** Waits (up to 5 s) for the background load until the list shows these names. */
    private static void assertNames(String expected, FormListChartAct act) throws InterruptedException {
        // Polls with a sleep and a looper idle between checks. The final assertEquals reports the
        // expected order against the actual one when the list never settles.
        for (int i = 0; i < 400 && !expected.equals(names(act)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, names(act));
    }

    @Test
    public void listShowsRecordsInChosenSort() throws Exception {
        FormListChartAct act = openList();
        assertEquals("Apple Pear Plum", names(act));
        // A descending sort on Qty orders 12, 7, 3, which is Pear, Plum, Apple.
        columnMenu(act, "Qty");
        click(act, "Sorted Dn");
        assertNames("Pear Plum Apple", act);
    }

    @Test
    public void textFilterKeepsMatchingRecordsAndRefusesEmptyValue() throws Exception {
        FormListChartAct act = openList();
        filter(act, "Name", FilterTextAct.class, f -> {
            click(f, "Add filter"); // no value: nothing added
            // The filter list adapter stays empty, which shows that Add filter ignores an empty
            // value.
            assertEquals(0, ((ListView) f.findViewById(ResourceIds.filterList)).getAdapter().getCount());
            ((EditText) f.findViewById(ResourceIds.valueEdit)).setText("Pear");
            click(f, "Done");
        });
        assertNames("Pear", act);
    }

    @Test
    public void textFilterByGroupVariableUsesItsValue() throws Exception {
        // Stores a text variable "fruit" = "Plum" for the group, so choosing it as the filter
        // value should keep only Plum.
        ContentValues var = new ContentValues();
        var.put("groupid", GROUP);
        var.put("name", "fruit");
        var.put("dataType", "FORMAT_TEXT");
        var.put("textValue", "Plum");
        DbManager.getInstance().db().insert("group_vars", null, var);
        FormListChartAct act = openList();
        filter(act, "Name", FilterTextAct.class, f -> {
            click(f, "Add variable");
            View found = null;
            // The variable popup shows up asynchronously, so the test polls for a ListSource. The
            // InterruptedException is wrapped because a Consumer cannot throw checked exceptions.
            for (int i = 0; i < 400 && found == null; i++) {
                try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
                idle();
                found = find(root(f), x -> x instanceof ListSource);
            }
            assertNotNull(found);
            ListView vars = (ListView) find(found, x -> x instanceof ListView);
            for (int i = 0; i < vars.getAdapter().getCount(); i++) {
                Object item = ((ListItem<?>) vars.getAdapter().getItem(i)).getData();
                if (item instanceof DataVariable && "fruit".equals(((DataVariable) item).getName())) {
                    // The row view is built from the adapter, so the item click carries the same
                    // view, position and id a real tap would.
                    vars.performItemClick(vars.getAdapter().getView(i, null, vars), i, i);
                }
            }
            idle();
            click(f, "Done");
        });
        assertNames("Plum", act);
    }

    @Test
    public void checkboxFilterKeepsCheckedThenUncheckedRecords() throws Exception {
        FormListChartAct act = openList();
        filter(act, "Done", FilterCheckboxAct.class, f -> {
            // Checked keeps the rows stored as "Y", which are Apple and Plum.
            click(f, "Checked");
            click(f, "Done");
        });
        assertNames("Apple Plum", act);
        filter(act, "Done", FilterCheckboxAct.class, f -> {
            // The screen reopens with the current filter already checked, so the tap turns it to
            // unchecked and the list keeps only "N", which is Pear.
            click(f, "Checked"); // shown checked again: unchecks it, a fixed N
            click(f, "Done");
        });
        assertNames("Pear", act);
    }

    @Test
    public void timeFilterWithoutValueKeepsAllThenAfterTimeKeepsLater() throws Exception {
        FormListChartAct act = openList();
        filter(act, "At", FilterTimeAct.class, f -> {
            // A custom range left empty sets no bound, so all three rows remain.
            flipTo(f, "Custom Range");
            click(f, "Done");
        });
        assertNames("Apple Pear Plum", act);
        filter(act, "At", FilterTimeAct.class, f -> {
            flipTo(f, "Custom Range");
            ControlGroup from = f.findViewById(ResourceIds.primaryGroup);
            ((TimeView) from.getObjectField()).getEditText().setText("12:00");
            click(f, "Done");
        });
        assertNames("Pear Plum", act);
    }

    @Test
    public void timestampFilterKeepsRecordsBeforeTheMoment() throws Exception {
        FormListChartAct act = openList();
        filter(act, "Stamp", FilterTimestampAct.class, f -> {
            flipTo(f, "Custom Range");
            ControlGroup to = f.findViewById(ResourceIds.f2);
            ((TimestampView) to.getObjectField()).getDateView().getEditText().setText("2024-04-01");
            click(f, "Done");
        });
        assertNames("Apple Pear", act);
    }

    @Test
    public void dateFilterKeepsRecordsBetweenTheDays() throws Exception {
        FormListChartAct act = openList();
        filter(act, "Day", FilterDateAct.class, f -> {
            flipTo(f, "Custom Range");
            ControlGroup from = f.findViewById(ResourceIds.primaryGroup);
            ControlGroup to = f.findViewById(ResourceIds.secondaryGroup);
            ((DateView) from.getObjectField()).getEditText().setText("2024-02-01");
            ((DateView) to.getObjectField()).getEditText().setText("2024-04-01");
            click(f, "Done");
        });
        assertNames("Pear", act);
    }

    @Test
    public void processScreenListsLayoutsAndRunsTheStoredCommands() throws Exception {
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        String[] process = new String[1];
        // The callback receives the new layout's guid. The one-element array lets the lambda write
        // it, since a captured local must be effectively final.
        FormExporter.createLayout(context.groupAccess, GUID, "Ask", false, (row, guid) -> process[0] = guid);
        // Links a command list to the layout: one ASK_CONFIRM whose message is "Sure?".
        DbLayoutDao.setLink(context.groupAccess, GUID, process[0], "{\"command\":[{\"cmd\":\"ASK_CONFIRM\","
                + "\"values\":[{\"message\":\"Sure?\"}]}]}");
        FormListChartAct act = runMenu(context, "LOAD_SAVE_PROCESS");
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        // SaveLoadProcessAct is built from the intent the menu command started, the same way the
        // filter helper does it.
        SaveLoadProcessAct screen = Robolectric.buildActivity(SaveLoadProcessAct.class, started).setup().get();
        idle();
        find(root(screen), x -> x instanceof com.garvalio.views.RowView && find(x, t -> t instanceof TextView
                && "Ask".contentEquals(((TextView) t).getText())) != null).performClick(); // the row runs it
        assertTrue(screen.isFinishing());
        // Handing the picker's result back is what makes the list run the chosen layout's
        // commands.
        shadowOf(act).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // OK is clicked in the newest dialog. The newest dialog after that must then carry the
        // stored "Sure?" message.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView().getRootView(), "OK");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                x -> x instanceof TextView && "Sure?".contentEquals(((TextView) x).getText())));
    }

    /** Opens the list with a menu entry running the command, and picks the entry from the menu. */
    private FormListChartAct runMenu(FormContext context, String command) {
        // A single menu entry, MENU_1, whose command list holds only the given command. The
        // "runtime" extra is set along with it.
        String menu = "[{\"menuItem\":\"MENU_1\",\"command\":[{\"cmd\":\"" + command + "\"}]}]";
        FormListChartAct act = Robolectric.buildActivity(FormListChartAct.class, FormListChartAct.makeIntent(context,
                GUID, false).putExtra("runtime", true).putExtra("menuCommands", menu)).setup().get();
        idle();
        act.findViewById(ResourceIds.entryButton).performClick(); // without an entry button it opens the menu
        idle();
        // The entry is found by its label string, and its parent is clicked, since that is the
        // view the menu row is under.
        String label = app.getString(com.garvalio.R.string.menuEntryOne);
        ((View) find(root(act), x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()))
                .getParent()).performClick();
        idle();
        return act;
    }

    @Test
    public void menuChartShowsTheRecordsValuesAsBars() {
        FormListChartAct act = runMenu(new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group),
                "LIST_TO_CHART");
        // The chart is expected to hold one record for each of the three seeded rows.
        com.garvalio.views.ChartView chart = act.findViewById(ResourceIds.chartView);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(3, chart.getRecordCount());
        // A 300×200 bitmap receives the drawing. layout() gives the chart that size first, because
        // a view with zero bounds draws nothing.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        chart.layout(0, 0, 300, 200);
        chart.draw(new android.graphics.Canvas(drawn));
        int bars = 0;
        // Scans one pixel row at y = 150 and counts pixels of that exact colour. Any count above
        // zero proves at least one bar reached that height.
        for (int x = 0; x < 300; x++) {
            bars += drawn.getPixel(x, 150) == 0xFFE64A19 ? 1 : 0; // the second numeric field's bars (Stamp)
        }
        assertTrue("no bar drawn", bars > 0);
    }

    @Test
    public void columnOptionsTotalShowsInTheList() throws Exception {
        FormListChartAct act = openList();
        columnMenu(act, "Qty");
        // The Total option is expected to show the Qty sum 3 + 12 + 7 = 22.
        click(act, "Total");
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(ResourceIds.totalCheck).performClick();
        options.findViewById(ResourceIds.doneButton).performClick();
        // Each '|' in the shown text closes a TextView, so "|22|" matches a view whose whole text
        // is 22 and that follows another text.
        for (int i = 0; i < 100 && !shown(act).contains("|22|"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shown(act).contains("|22|"));
    }

    /** A Pro user saves the sorted, filtered list under a name, and loads it back through the lists screen. */
    @Test
    @org.robolectric.annotation.Config(application = com.garvalio.license.ProUpgradeTest.AmazonApp.class)
    public void savedListLoadsBackWithItsSortAndFilter() throws Exception {
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        org.robolectric.android.controller.ActivityController<FormListChartAct> list = Robolectric.buildActivity(
                FormListChartAct.class, FormListChartAct.makeIntent(context, GUID, false)).setup();
        FormListChartAct act = list.get();
        idle();
        // Pro is bought only after the list is open, so saving lists is unlocked on a screen that
        // is already running.
        com.garvalio.license.ProUpgradeTest.buyProAsTheStore();
        filter(act, "Done", FilterCheckboxAct.class, f -> {
            click(f, "Checked");
            click(f, "Done");
        });
        columnMenu(act, "Qty");
        click(act, "Sorted Dn");
        // The Done filter leaves Apple and Plum, and the descending Qty sort puts Plum (7) before
        // Apple (3).
        assertNames("Plum Apple", act);
        viaLists(list, lists -> {
            ((EditText) find(root(lists), x -> x instanceof EditText)).setText("Done by qty");
            return find(root(lists), x -> x instanceof android.widget.Button);
        });
        viaLists(list, lists -> savedRow(lists, null)); // back to the form's unnamed list
        columnMenu(act, "Qty");
        // The filter stays on the unnamed list, so only the order goes back to Apple, Plum.
        click(act, "Not Sorted"); // that list goes on unsorted; the saved one keeps its sort
        assertNames("Apple Plum", act);
        // Loading the saved list brings back both its filter and its descending sort.
        viaLists(list, lists -> savedRow(lists, "Done by qty"));
        assertNames("Plum Apple", act);
    }

    /** The row of the saved list with this title (null: the unnamed list). */
    private static View savedRow(SaveLoadListsAct lists, String title) {
        // Rows are recognised by a ReportRow tag. Objects.equals lets a null title match the
        // unnamed list.
        return find(root(lists), x -> x.getTag() instanceof com.garvalio.adapters.ReportAdapter.ReportRow
                && java.util.Objects.equals(title, ((com.garvalio.adapters.ReportAdapter.ReportRow) x.getTag()).getTitle()));
    }

    /** Taps the list title, taps the view picked on the lists screen, and returns to the list with the result. */
    private static void viaLists(org.robolectric.android.controller.ActivityController<FormListChartAct> list,
                                 java.util.function.Function<SaveLoadListsAct, View> tap) {
        // A tap on the title starts the lists screen for a result, and only its intent is
        // recorded.
        list.get().findViewById(ResourceIds.titleText).performClick();
        Intent started = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        // The list is paused and stopped before the other screen is built, then restarted, given
        // the result and resumed. This follows the lifecycle it goes through when another screen
        // covers it.
        list.pause().stop();
        SaveLoadListsAct lists = Robolectric.buildActivity(SaveLoadListsAct.class, started).setup().get();
        idle();
        tap.apply(lists).performClick();
        // The tapped view must finish the lists screen, or there would be no result to return.
        assertTrue(lists.isFinishing());
        list.restart();
        shadowOf(list.get()).receiveResult(started, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
        list.resume();
        idle();
    }

    /** Charts and saved lists come with Pro: without it no chart is offered, and lists send to the offer. */
    @Test
    public void chartsAndSavedListsNeedPro() throws Exception {
        FormListChartAct act = openList();
        assertFalse(com.garvalio.common.Edition.getStatus(act).isPro());
        // Without Pro the chart stays gone, and the Qty column menu offers no "Chart" entry.
        assertEquals(View.GONE, act.findViewById(ResourceIds.chartView).getVisibility());
        columnMenu(act, "Qty");
        assertFalse(shown(act).contains("|Chart|"));
        act.findViewById(ResourceIds.titleText).performClick();
        // Tapping the title starts an AlertAct offering Pro, not the lists screen for a result.
        Intent alert = shadowOf(act).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        assertEquals(app.getString(com.garvalio.R.string.proListsTitle), alert.getStringExtra("title"));
        assertEquals(AlertAct.CancelMode.GARVALIO_PRO.code, alert.getIntExtra("cancel", -1));
    }

    @Test
    public void searchShowsOnlyMatchingRecords() throws Exception {
        FormListChartAct act = openList();
        click(act, "Search");
        ((EditText) act.findViewById(ResourceIds.searchEditor)).setText("Plum");
        assertNames("Plum", act);
    }

    @Test
    public void tapOnRowOpensThatRecord() throws Exception {
        FormListChartAct act = openList();
        // The row is the ListColumn holding the "Pear" text, and the cell inside it is the one
        // tagged with a ColumnField.
        View row = find(root(act), x -> x instanceof ListColumn
                && find(x, t -> t instanceof TextView && "Pear".contentEquals(((TextView) t).getText())) != null);
        assertNotNull(row);
        View cell = find(row, x -> x.getTag() instanceof ColumnField);
        HorzScrollListView list = (HorzScrollListView) find(root(act), x -> x instanceof HorzScrollListView);
        // The tap is posted on the event bus as a finished single-tap gesture, rather than sent as
        // touch events.
        ActivityObserver.getBus().post(new ListViewGroup.GestureEvent(ListViewGroup.GestureType.SINGLE_TAP_FINISH,
                list, row, cell, 1, 0, 0));
        idle();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FormRunAct.class.getName(), started.getComponent().getClassName());
        FormRunAct record = Robolectric.buildActivity(FormRunAct.class, started).setup().get();
        idle();
        // The record screen opened from the row must show Pear in its Name control.
        assertEquals("Pear", ((TextView) record.controlView.findViewWithTag("Name")).getText().toString());
    }
}
