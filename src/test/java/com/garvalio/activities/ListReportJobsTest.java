/*
 * Robolectric tests that drive the form list screen by finding views from their shown text and
 * tapping them, then check what the list, its filter and column option screens, and its exported
 * files show. Each test starts from an emptied database holding one group and a four-field Stock
 * form with three records, all built in setUp. When the list starts a screen for a result, the
 * test builds that screen by hand from the requested intent, drives it, and sends its result back
 * through giveBack, so the order open, next, act, giveBack must be kept. Background loads and
 * exports are awaited by sleep-and-settle loops with a fixed cap on tries.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.Screen;
import com.garvalio.TestForms;
import com.garvalio.activities.filters.ControlGroup;
import com.garvalio.activities.filters.FilterTimestampAct;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.common.FlipView;
import com.garvalio.common.TitledPopup;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.model.ReportEntry;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ColumnField;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListColumn;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.Predicate;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * A form's list filtered by a timestamp, its column options, and its saved reports viewed, sent
 * and printed as a PDF layout, each tapped on the drawn screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class ListReportJobsTest {
    /**
     * Fixed identifiers for the test group and the Stock form; records, layouts and report folders
     * are all written or read against GUID.
     */
    private static final String GROUP = "5b3e9d21-7c4f-4e8a-b1d2-000000000341";
    private static final String GUID = "5b3e9d21-7c4f-4e8a-b1d2-000000000342";
    private Application app;
    /**
     * Built in setUp from the stored form's group, and passed to every list, import and layout
     * call so they all reach the same group storage.
     */
    private FormContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wiping first keeps records and reports left by another test out of the name, file-count
        // and stamp assertions.
        TestForms.emptyDatabase();
        TestForms.group(GROUP, "Shop");
        // Four fields in order: text, integer, timestamp and unchecked checkbox; the column
        // headers and the summary options the tests expect follow from these formats.
        TestForms.form(GROUP, GUID, "Stock", 4, "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Stamp\",\"kind\":0,\"format\":\"FORMAT_TIMESTAMP\"},"
                + "{\"name\":\"Done\",\"kind\":0,\"format\":\"FORMAT_CHECKBOX_OFF\"}]");
        // Qty values 3, 12 and 7 make the Qty total 22, and an ascending Qty sort puts Plum before
        // Pear; GregorianCalendar months count from zero, so the stamps fall in the first, third
        // and sixth months.
        record("Apple", "3", new GregorianCalendar(2024, 0, 5, 9, 0), "Y");
        record("Pear", "12", new GregorianCalendar(2024, 2, 10, 14, 30), "N");
        record("Plum", "7", new GregorianCalendar(2024, 5, 20, 18, 0), "Y");
        // Looks the form up again to get the group it was stored under.
        context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
    }

    /**
     * Writes a new record (row id -1) with every value as a string; the timestamp is stored as
     * whole epoch seconds, the millisecond value divided by 1000, which is the raw number the
     * export tests check is never printed.
     */
    private static void record(String name, String qty, GregorianCalendar stamp, String done) throws Exception {
        Form2.writeRecord(DbManager.getInstance().db(), GUID, -1, new JSONObject().put("Name", name).put("Qty", qty)
                .put("Stamp", String.valueOf(stamp.getTimeInMillis() / 1000)).put("Done", done));
    }

    @After
    public void tearDown() {
        // Clears RxJava hooks so scheduler or error handlers set during one test do not leak into
        // the next.
        RxJavaPlugins.reset();
    }

    /**
     * Depth-first search that returns the first visible matching view in child order, or null; a
     * view that is not VISIBLE hides its whole subtree, so closed menus and hidden rows are never
     * matched.
     */
    private static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Exact match on the shown text; a miss fails the test with the sought text as the message.
     */
    private static View text(View root, String text) {
        View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        assertNotNull(text, v);
        return v;
    }

    /** Taps the view showing the text, or the clickable row holding it. */
    private static void tap(View root, String text) {
        // If no ancestor is clickable, the walk stops at the topmost view and taps that instead.
        View v = text(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        Screen.tap(v);
    }

    private static View root(Activity act) {
        // The whole window's view tree, so searches reach more than the content view.
        return act.getWindow().getDecorView();
    }

    /** The list screen, once its background load shows the records. */
    private FormListChartAct openList() throws InterruptedException {
        // setup() runs create, start and resume, but the records still load in the background, so
        // the names are polled next.
        FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, GUID, false)).setup().get();
        assertNames("Apple Pear Plum", list);
        tap(root(list), app.getString(R.string.tip_list_menu)); // the first-time tip closes on a tap
        return list;
    }

    /** The screen the activity asked for with a result, started from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Peeking leaves the request queued, so giveBack can later take the same intent with
        // getNextStartedActivityForResult and match the result to it.
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from that exact intent so the screen gets every extra the caller put in, including
        // ones a test adds after peeking.
        T act = Robolectric.buildActivity(screen, started).setup().get();
        Screen.settle();
        return act;
    }

    private static void giveBack(Activity from, Activity done) {
        ShadowActivity s = shadowOf(done);
        // The driven screen must already have called finish; its result code and data are then
        // delivered to the caller as Android would.
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, s.getResultCode(),
                s.getResultIntent());
        // Lets the caller's reaction to the result run before the test looks at it.
        Screen.settle();
    }

    /** Waits (up to 5 s) for the background load until the list shows these record names, in order. */
    private static void assertNames(String expected, FormListChartAct list) throws InterruptedException {
        // Starts null so the loop runs at least once; it tries up to 100 times, 50 ms apart,
        // rebuilds the shown names each time, and stops as soon as they match.
        String shown = null;
        for (int i = 0; i < 100 && !expected.equals(shown); i++) {
            Thread.sleep(50);
            Screen.settle();
            StringBuilder b = new StringBuilder();
            // On early tries the list view may not exist yet; rows stays null and the shown text
            // is empty.
            ViewGroup rows = (ViewGroup) find(root(list), x -> x instanceof HorzScrollListView);
            for (int r = 0; rows != null && r < rows.getChildCount(); r++) {
                // In each row, the first ListColumn with a tag holds the record's columns, and its
                // first child is the Name value.
                View row = find(rows.getChildAt(r), x -> x instanceof ListColumn && x.getTag() != null); // not a totals row
                if (row != null) {
                    // Names are joined by single spaces, the same format the callers use for
                    // expected.
                    b.append(b.length() > 0 ? " " : "").append(((TextView) ((ViewGroup) row).getChildAt(0)).getText());
                }
            }
            shown = b.toString();
        }
        assertEquals(expected, shown);
    }

    /** Taps the column's header, then the filter button of its menu, and opens the filter screen. */
    private static FilterTimestampAct stampFilter(FormListChartAct list) {
        // Column headers are TextViews placed directly in the BtnRowView; tapping one opens that
        // column's menu, which stays open afterwards.
        Screen.tap(find(root(list), x -> x.getParent() instanceof BtnRowView && x instanceof TextView
                && "Stamp".contentEquals(((TextView) x).getText())));
        // The menu entry is found as the TitledPopup whose tag equals 16.
        Screen.tap(find(root(list), x -> x instanceof TitledPopup && Integer.valueOf(16).equals(x.getTag())));
        return next(list, FilterTimestampAct.class);
    }

    private static TextView dateBox(FilterTimestampAct filter, int group) {
        // Each filter group holds a TimestampView as its object field; the edit box of its date
        // view takes a typed date such as 2024-02-01.
        return ((TimestampView) ((ControlGroup) filter.findViewById(group)).getObjectField()).getDateView().getEditText();
    }

    /** The text a group shows in place of its date and time boxes when it holds a preset (its third child). */
    private static String shownKey(FilterTimestampAct filter, int group) {
        // Reads the third child by position, so a change to the group's child order breaks this
        // lookup.
        TextView key = (TextView) ((ViewGroup) filter.findViewById(group)).getChildAt(2);
        Screen.shown(key);
        return key.getText().toString();
    }

    /**
     * The table takes the room from under Add and Menu down to Exit, so a dozen records scroll to the last;
     * an empty list's tip names Add.
     */
    @Test
    public void tableTakesTheRoomUnderTheListButtons() throws Exception {
        // A second form with one text field and no records supplies the empty list whose tip is
        // checked.
        TestForms.form(GROUP, "5b3e9d21-7c4f-4e8a-b1d2-000000000343", "Empty", 4,
                "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        FormListChartAct empty = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, "5b3e9d21-7c4f-4e8a-b1d2-000000000343", false)).setup().get();
        // The tip of an empty list must be visible on screen.
        Screen.shown(text(root(empty), "Tap Add to enter a new entry."));
        // Nine more records make twelve in Stock, enough that the last of them, Fig8, starts out
        // of sight.
        for (int i = 0; i < 9; i++) {
            record("Fig" + i, String.valueOf(i), new GregorianCalendar(2024, 7, 1 + i, 9, 0), "N");
        }
        FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, GUID, false)).setup().get();
        HorzScrollListView rows = (HorzScrollListView) find(root(list), x -> x instanceof HorzScrollListView);
        // Waits until the background load has added at least one row, up to 100 tries of 50 ms.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        Screen.shot(list, "list-dozen");
        tap(root(list), app.getString(R.string.tip_list_menu)); // the first-time tip closes on a tap
        android.graphics.Rect menu = Screen.shown(list.findViewById(R.id.menuButton));
        android.graphics.Rect exit = Screen.shown(list.findViewById(R.id.navButton));
        // The header row must start exactly at the menu button's bottom edge and the rows must end
        // exactly at Exit's top edge, so the table fills the whole space between.
        assertEquals(menu.bottom, Screen.shown(find(root(list), x -> x instanceof BtnRowView)).top);
        assertEquals(exit.top, Screen.shown(rows).bottom);
        // a finger goes down above Exit, drags the rows up in steps and lifts at the heads
        long down = android.os.SystemClock.uptimeMillis();
        // Steps up 90 pixels at a time from 10 above Exit: the first step is DOWN, the step whose
        // next one would reach menu.bottom is UP, and every step between is MOVE.
        for (int y = exit.top - 10; y > menu.bottom; y -= 90) {
            int action = y == exit.top - 10 ? android.view.MotionEvent.ACTION_DOWN
                    : y - 90 > menu.bottom ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP;
            // The finger stays at x 540; each event time is the down time plus the pixels
            // travelled, one millisecond per pixel.
            android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + (exit.top - y), action, 540, y, 0);
            root(list).dispatchTouchEvent(e);
            // Returns the event to the pool once it has been dispatched.
            e.recycle();
        }
        Screen.shot(list, "list-dozen-dragged");
        // After the drag, the last record added must be visible.
        Screen.shown(text(root(list), "Fig8"));
    }

    /** A filter from a day on (the end box left empty) reopens showing that range, and can be cleared. */
    @Test
    public void timestampFilterFromADayReopensShowingItAndClears() throws Exception {
        FormListChartAct list = openList();
        FilterTimestampAct filter = stampFilter(list);
        // Taps < until the selector shows Custom Range, at most 30 times; requiring a FlipView
        // parent tells the selector's label apart from other TextViews.
        for (int i = 0; i < 30 && find(root(filter), x -> x.getParent() instanceof FlipView
                && "Custom Range".contentEquals(((TextView) x).getText())) == null; i++) {
            tap(root(filter), "<");
        }
        // Only the start box f1 is filled and the end f2 is left open, so a start in the second
        // month drops Apple and keeps Pear and Plum.
        dateBox(filter, R.id.f1).setText("2024-02-01");
        Screen.shot(filter, "filter-timestamp");
        // Done finishes the filter screen, and giveBack delivers its range to the list.
        tap(root(filter), "Done");
        giveBack(list, filter);
        assertNames("Pear Plum", list);
        list.onBackPressed(); // the back key closes the column's menu, still open

        // Reopening must restore the saved filter: Custom Range, the start date as typed, and an
        // empty end.
        filter = stampFilter(list);
        text(root(filter), "Custom Range");
        assertEquals("2024-02-01", dateBox(filter, R.id.f1).getText().toString());
        assertEquals("", dateBox(filter, R.id.f2).getText().toString());
        // Clear also finishes the screen; its result removes the filter, and all three records
        // return.
        tap(root(filter), "Clear");
        giveBack(list, filter);
        assertNames("Apple Pear Plum", list);
    }

    /** Picking the This Month preset shows the month's last day as the range's end, not its first day. */
    @Test
    public void aPresetRangeShowsItsOwnEnd() throws Exception {
        FilterTimestampAct filter = stampFilter(openList());
        String month = app.getString(R.string.this_month);
        // Taps > until the selector reads This Month, at most 30 times.
        for (int i = 0; i < 30 && find(root(filter), x -> x.getParent() instanceof FlipView
                && month.contentEquals(((TextView) x).getText())) == null; i++) {
            tap(root(filter), ">");
        }
        text(root(filter), month);
        Screen.shot(filter, "filter-timestamp-this-month");
        // The expected values come from the current date: the first of this month at 12:00 AM, and
        // the last day from getActualMaximum at 11:59 PM, so a 30-day month ends on day 30; %tF
        // prints the date as yyyy-mm-dd.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(String.format("%tF 12:00 AM", day), shownKey(filter, R.id.f1));
        day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(String.format("%tF 11:59 PM", day), shownKey(filter, R.id.f2));
    }

    /** A saved filter loaded from the list's menu stays applied when a column is then sorted. */
    @Test
    public void sortingAFilteredListKeepsTheFilter() throws Exception {
        // The condition's value P* is matched against Name, and the condition object is stored as
        // a JSON string inside the column entry, not as a nested object.
        String where = new JSONObject().put("conditions", new JSONArray().put(new JSONObject().put("operator", "EQUALS")
                .put("field", "Name").put("type", "VALUE").put("value", "P*"))).toString(); // Pear and Plum, not Apple
        // Saves the condition as a layout of the Stock form, under the name the filter picker
        // lists.
        new FormLayout("5b3e9d21-7c4f-4e8a-b1d2-000000000344", GUID, "P names", new JSONObject().put("columns",
                new JSONArray().put(new JSONObject().put("field", "Name").put("where", where))).toString())
                .save(context.groupAccess);
        // The runtime and menuCommands extras bind the first menu entry, MENU_1, to the
        // LOAD_SAVE_FILTER command.
        FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, FormListChartAct.makeIntent(context,
                GUID, false).putExtra("runtime", true).putExtra("menuCommands",
                "[{\"menuItem\":\"MENU_1\",\"command\":[{\"cmd\":\"LOAD_SAVE_FILTER\"}]}]")).setup().get();
        // A saved filter is not applied on opening, so all three names show first.
        assertNames("Apple Pear Plum", list);
        tap(root(list), app.getString(R.string.tip_list_menu)); // the first-time tip closes on a tap
        Screen.tap(list.findViewById(R.id.entryButton)); // without an entry button it opens the menu
        tap(root(list), app.getString(R.string.menuEntryOne));
        // The picker is the most recent dialog, and its list fills in the background, so the loop
        // waits up to 100 tries for the P names row.
        Dialog filters = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && find(filters.getWindow().getDecorView(), x -> x instanceof TextView
                && "P names".contentEquals(((TextView) x).getText())) == null; i++) {
            Thread.sleep(50); // the saved filters load in the background
            Screen.settle();
        }
        tap(filters.getWindow().getDecorView(), "P names");
        assertNames("Pear Plum", list);

        // Sorting by Qty must give Plum (7) before Pear (12) while Apple (3) stays out, which
        // shows that the filter survived the sort.
        Screen.tap(find(root(list), x -> x.getParent() instanceof BtnRowView && x instanceof TextView
                && "Qty".contentEquals(((TextView) x).getText())));
        tap(root(list), "Sorted up");
        assertNames("Plum Pear", list);
        list.onBackPressed(); // the back key closes the column's menu, still open
        Screen.shot(list, "list-filtered-sorted");
    }

    /** The options of a column are those of its type, under the column's title. */
    @Test
    public void columnOptionsShowTheSummariesOfTheColumnsTypeUnderItsTitle() throws Exception {
        FormListChartAct list = openList();
        // The ten summary options expected for an integer column, each with its label variant, in
        // layout order.
        String[] number = {"Total", "Total label", "Average", "Average label", "Max", "Max label", "Min",
                "Min label", "Value count", "Value count label"};
        Dialog options = columnOptions(list, "Qty");
        assertEquals("Qty", ((TextView) options.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals(String.join("|", number), shownOptions(options));
        // Ticking Total and Total label, then Done, adds a totals row to the list: 3 + 12 + 7
        // gives 22.
        Screen.tap(options.findViewById(R.id.totalCheck));
        Screen.tap(options.findViewById(R.id.totalLabelCheck));
        Screen.tap(options.findViewById(R.id.doneButton));
        // Polls for the 22 cell because the total is worked out in the background.
        for (int i = 0; i < 100 && find(root(list), x -> x instanceof TextView
                && "22".contentEquals(((TextView) x).getText())) == null; i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        text(root(list), "22");
        list.onBackPressed(); // the back key closes the column's menu, still open
        // The printed list makes the column as wide as its labelled total, which is wider than its values.
        String pdf = listPdf(list);
        // The printed page must carry the total together with its label.
        assertTrue(pdf, pdf.contains("Total: 22"));

        // A checkbox column offers counts of checked and unchecked values in place of the numeric
        // summaries.
        options = columnOptions(list, "Done");
        assertEquals("Done", ((TextView) options.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Value count|Value count label|Checked|Checked label|Not checked|Not checked label",
                shownOptions(options));
    }

    /**
     * Opens the column's menu from its header and taps its Total entry; the options dialog is then
     * the most recent dialog and must be showing.
     */
    private static Dialog columnOptions(FormListChartAct list, String column) {
        Screen.tap(find(root(list), x -> x.getParent() instanceof BtnRowView && x instanceof TextView
                && column.contentEquals(((TextView) x).getText())));
        tap(root(list), "Total");
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        return options;
    }

    /**
     * Joins with | the texts of the visible CheckBoxes that share totalCheck's parent, in child
     * order; boxes hidden for the column's type and children that are not CheckBoxes are skipped.
     */
    private static String shownOptions(Dialog options) {
        StringBuilder b = new StringBuilder();
        ViewGroup boxes = (ViewGroup) options.findViewById(R.id.totalCheck).getParent();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            View box = boxes.getChildAt(i);
            if (box instanceof CheckBox && box.getVisibility() == View.VISIBLE) {
                b.append(b.length() > 0 ? "|" : "").append(((CheckBox) box).getText());
            }
        }
        return b.toString();
    }

    /** The list saved as a text report, and the report opened from the saved reports. */
    private SendDelReportAct savedReport(FormListChartAct list) throws InterruptedException {
        // Export saves a text report in the background, and the loop waits up to 400 tries of 50
        // ms for a toast to show.
        ExportReportAct export = exportScreen(list);
        tap(root(export), "Export");
        giveBack(list, export);
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        // The export screen is opened again because its View export list button leads to the saved
        // reports.
        export = exportScreen(list);
        tap(root(export), "View export list");
        giveBack(list, export);
        // The saved reports screen is started without a result request, so it is read with
        // getNextStartedActivity instead of next.
        Intent saved = shadowOf(list).getNextStartedActivity();
        assertEquals(PickReportFileAct.class.getName(), saved.getComponent().getClassName());
        PickReportFileAct reports = Robolectric.buildActivity(PickReportFileAct.class, saved).setup().get();
        Screen.settle();
        // The first visible view tagged with a ReportEntry is the saved report's row, and tapping
        // it starts the report screen for a result.
        Screen.tap(find(root(reports), x -> x.getTag() instanceof ReportEntry));
        return next(reports, SendDelReportAct.class);
    }

    @Test
    public void viewReportShowsTheSavedReport() throws Exception {
        SendDelReportAct report = savedReport(openList());
        tap(root(report), "View report");
        // Viewing starts an ACTION_VIEW intent of type text/plain, and the path of its data URI is
        // read straight from disk.
        Intent view = shadowOf(report).getNextStartedActivity();
        assertNotNull("nothing shown", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        String text = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Apple") && text.contains("Pear") && text.contains("Plum"));
    }

    @Test
    public void sendMessageNamesTheForm() throws Exception {
        SendDelReportAct report = savedReport(openList());
        tap(root(report), "Send");
        // Send starts SendFileAct as a plain activity, not for a result.
        Intent started = shadowOf(report).getNextStartedActivity();
        assertEquals(SendFileAct.class.getName(), started.getComponent().getClassName());
        SendFileAct send = Robolectric.buildActivity(SendFileAct.class, started).setup().get();
        Screen.settle();
        String message = ((TextView) send.findViewById(R.id.message)).getText().toString();
        // Only the end of the prepared message is checked, and it must name the form Stock.
        assertTrue(message, message.endsWith(" report for the form Stock"));
    }

    /** A record printed on a PDF layout shows its timestamp as the list shows it. */
    @Test
    public void layoutPdfPrintsTheTimestampAsTheListShowsIt() throws Exception {
        // Creates a layout category named Sheet for the form, with both flags false and a callback
        // that does nothing, so the PDF layout picker has an entry to choose.
        FormDeleter.createCategory(context.groupAccess, GUID, "Sheet", false, false, item -> { });
        FormListChartAct list = openList();
        // Apple's Stamp cell is a child of a ListColumn whose ColumnField tag names Stamp and
        // whose column also holds the text Apple; the cast expects every ListColumn child to carry
        // a ColumnField tag.
        View appleStamp = find(root(list), x -> x.getParent() instanceof ListColumn
                && "Stamp".equals(((ColumnField) x.getTag()).getDbName())
                && find((View) x.getParent(), t -> t instanceof TextView && "Apple".contentEquals(((TextView) t).getText())) != null);
        String shown = ((TextView) appleStamp).getText().toString();
        ExportReportAct export = exportScreen(list);
        // Export pdf opens a layout picker dialog on the export screen, not a new screen.
        tap(root(export), "Export pdf");
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(picker, app.getString(R.string.tip_layouts)); // the first-time tip closes on a tap
        tap(picker, "Sheet");
        giveBack(list, export);
        // The toast marks the end of the background PDF save, waited for up to 400 tries of 50 ms.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        // Exactly one PDF must be in the form's report folder.
        File[] pdfs = new File(FormNames.reportPath(context.groupAccess.root, GUID)).listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        PdfReader reader = new PdfReader(pdfs[0].getAbsolutePath());
        String page = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        assertTrue(page, page.contains("Apple") && page.contains(shown));
        // Apple's raw stored seconds must not appear on the page, only the formatted stamp.
        assertFalse(page, page.contains(String.valueOf(new GregorianCalendar(2024, 0, 5, 9, 0).getTimeInMillis() / 1000)));
    }
    /** The list screen's export screen, from its menu. */
    private static ExportReportAct exportScreen(FormListChartAct list) {
        // The menu button, then its Save List as Report entry; the export screen is started for a
        // result.
        Screen.tap(list.findViewById(R.id.menuButton));
        tap(root(list), "Save List as Report");
        return next(list, ExportReportAct.class);
    }

    /** The text of the list's PDF export, on the page size offered. */
    private String listPdf(FormListChartAct list) throws Exception {
        // The page size screen is started for a result by the export screen, so its result goes to
        // export, which then finishes and, through exported, hands its choice to the list.
        ExportReportAct export = exportScreen(list);
        tap(root(export), "Export list pdf");
        PDFPageSizeAct sizes = next(export, PDFPageSizeAct.class);
        tap(root(sizes), "Done");
        giveBack(export, sizes);
        PdfReader reader = new PdfReader(exported(list, export, ".pdf").getAbsolutePath());
        String pdf = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        return pdf;
    }

    /** Runs the export the screen chose; the file it saved with the extension. */
    private File exported(FormListChartAct list, ExportReportAct export, String extension) throws InterruptedException {
        // Counts toasts before the export result is delivered and then waits for a new one, so a
        // toast from an earlier export in the same test does not end the wait early.
        int toasts = ShadowToast.shownToastCount();
        giveBack(list, export);
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        // Exactly one file with the extension must exist, so a second export of the same kind in
        // one test would fail here.
        File[] files = new File(FormNames.reportPath(context.groupAccess.root, GUID)).listFiles((d, n) -> n.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * The text, CSV and list PDF exports show a timestamp as the list shows it, not its seconds; the CSV
     * export imported back into its form, in place of its records, stores the same timestamps.
     */
    @Test
    public void exportsShowTheTimestampAsTheListShowsItAndTheCsvImportsBack() throws Exception {
        // The stored Stamp values before any export, compared after the import.
        String before = stamps();
        FormListChartAct list = openList();
        // The first visible Stamp cell, in Apple's row because openList has already checked that
        // Apple is listed first.
        String shown = ((TextView) find(root(list), x -> x.getParent() instanceof ListColumn
                && "Stamp".equals(((ColumnField) x.getTag()).getDbName()))).getText().toString();
        Screen.shot(list, "export-list-stamp");
        ExportReportAct export = exportScreen(list);
        tap(root(export), "Export");
        String text = new String(Files.readAllBytes(exported(list, export, ".txt").toPath()), StandardCharsets.UTF_8);
        export = exportScreen(list);
        tap(root(export), "Export csv");
        // Export csv asks for confirmation in an AlertDialog, and its positive button accepts.
        Screen.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        File csvFile = exported(list, export, ".csv");
        String csv = new String(Files.readAllBytes(csvFile.toPath()), StandardCharsets.UTF_8);
        String pdf = listPdf(list);
        // Apple's stamp as stored, in whole seconds.
        String seconds = String.valueOf(new GregorianCalendar(2024, 0, 5, 9, 0).getTimeInMillis() / 1000);
        // The text, CSV and PDF reports must each name Apple, show the formatted stamp and leave
        // out the raw seconds.
        for (String report : new String[]{text, csv, pdf}) {
            assertTrue(report, report.contains("Apple") && report.contains(shown) && !report.contains(seconds));
        }
        // Opens the import screen on the exported CSV, passing NONE and Comma as given.
        ImportAct act = Robolectric.buildActivity(ImportAct.class, ImportAct.createImportIntent(context, csvFile.getPath(),
                csvFile.getName(), "NONE", "Comma")).setup().get();
        Screen.shot(act, "import-exported-csv"); // the preview shows the timestamps as the list does
        tap(root(act), "Settings");
        // The extras are set on the still-queued intent before next builds the settings screen
        // from it: mode TRUNCATE_TO into the Stock form by name and GUID.
        shadowOf(act).peekNextStartedActivityForResult().intent.putExtra("ImportSettingsAct.mode", "TRUNCATE_TO")
                .putExtra("ImportSettingsAct.formName", "Stock").putExtra("formGuid", GUID);
        ImportSettingsAct settings = next(act, ImportSettingsAct.class);
        tap(root(settings), "Done");
        giveBack(act, settings);
        tap(root(act), "Import");
        StartImportAct start = next(act, StartImportAct.class);
        // Picks Backup, then confirms with Ok, and the import runs when the result is given back.
        tap(root(start), "Backup");
        tap(root(start), "Ok");
        giveBack(act, start);
        // Waits up to 100 tries for the import screen to finish.
        for (int i = 0; i < 100 && !act.isFinishing(); i++) {
            Thread.sleep(50);
            Screen.settle();
        }
        assertTrue(act.isFinishing());
        // Equal stored values after the import show that the formatted times in the CSV were
        // parsed back into the original seconds.
        assertEquals(before, stamps());
    }

    private static String stamps() {
        // Joins every Stamp value of the form's records with spaces; with no such values,
        // group_concat yields NULL and the method returns null.
        return DatabaseUtils.stringForQuery(DbManager.getInstance().db(), "SELECT group_concat(v.value, ' ') FROM records r"
                + " JOIN record_values v ON v.record_id = r._id WHERE r.form_guid = ? AND v.name = 'Stamp'", new String[]{GUID});
    }
}
