/*
 * Robolectric tests that drive the app's screens in a tall 480x1600dp configuration. They start
 * activities, run the main looper by hand, and click or touch views found by text, tag or class.
 * They then check popups, started intents, result intents and database rows. Shared helpers do the
 * main-looper idling, the depth-first view searches, the touches sent through the window and the
 * polling of the database. Tests needing the sample group and form start MainAct first, then read
 * their guids back from the database.
 */
package com.garvalio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvalio.R;
import com.garvalio.activities.FormGroupAct;
import com.garvalio.activities.ListValuesAct;
import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.MainAct;
import com.garvalio.activities.SaveLoadListsAct;
import com.garvalio.data.db.DbQuery;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.common.EntryType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PopupAndListTest {

    /**
     * Runs every task already queued on the main looper, so work posted by setup or a click has
     * happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView, Buttons included since they extend it, whose text
     * equals the string exactly; contentEquals compares against the CharSequence, so styled text
     * matches too. Gives null when nothing matches.
     */
    private static View findButton(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findButton(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void mainMenuPopupPicksItem() {
        Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
        idle();
        PopupViewLayout popups = main.findViewById(R.id.popup_layout);
        findButton(main.getWindow().getDecorView(), "Menu").performClick();
        idle();
        assertTrue(popups.isShowing());
        // findViewWithTag compares with equals, so the tag must be the boxed Integer 1; a String
        // "1" would not match.
        View addGroup = popups.findViewWithTag(1);
        assertNotNull(addGroup);
        addGroup.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FormGroupAct.class.getName(), started.getComponent().getClassName());
        assertFalse(popups.isShowing());
    }

    /**
     * Builds the values screen for a group "g-1" with no database behind it; the values arrive as
     * JSON under "listvalues", each entry a name N and a default flag D.
     */
    private ListValuesAct openValues(String values) {
        GroupAccess group = new GroupAccess(null, "g-1", "Group", null, null);
        Intent intent = ListValuesAct.createEditIntent(new FormContext(RuntimeEnvironment.getApplication(), group),
                EntryType.FORMAT_TEXT, "Colours", false, true, true, false);
        intent.putExtra("listvalues", values);
        ActivityController<ListValuesAct> c = Robolectric.buildActivity(ListValuesAct.class, intent).setup();
        idle();
        return c.get();
    }

    /** A touch on the middle of the row, in screen coordinates, through the window as a finger gives it. */
    private static void touch(Activity a, View row, int action, long down) {
        // getLocationOnScreen gives the row's top-left corner, so half its width and height are
        // added to hit its middle; dispatching through the decor view lets the list intercept the
        // event as it would a real finger.
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched and must not be used again.
        e.recycle();
    }

    @Test
    public void tapAndLongPressOnValueRowReachTheScreen() throws Exception {
        // Three rows in order red, green, blue, with only green marked as default.
        ListValuesAct screen = openValues("[{\"N\":\"red\",\"D\":false},{\"N\":\"green\",\"D\":true},{\"N\":\"blue\",\"D\":false}]");
        MaterialListView list = screen.findViewById(R.id.valueList);
        assertEquals(3, list.getChildCount());
        // the tip on reordering shows first; back closes it and leaves the screen open
        PopupViewLayout popups = screen.findViewById(R.id.popupLayout);
        assertTrue(popups.isShowing());
        screen.onBackPressed();
        assertFalse(popups.isShowing() || screen.isFinishing());

        // a long press picks "red" up, and the release on "blue" drops it after it
        long t = SystemClock.uptimeMillis();
        touch(screen, list.getChildAt(0), MotionEvent.ACTION_DOWN, t);
        // Holds the finger down for a simulated second, taken as longer than the long-press delay,
        // so the list starts dragging without any move.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(list.isDragging());
        // Move and release share the first DOWN's time, so the list sees them as one gesture;
        // dropping red after blue leaves green, blue, red.
        touch(screen, list.getChildAt(2), MotionEvent.ACTION_MOVE, t);
        touch(screen, list.getChildAt(2), MotionEvent.ACTION_UP, t);
        assertFalse(list.isDragging());
        idle();

        // a tap on "green" moves it back into the input and out of the list
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        touch(screen, list.getChildAt(0), MotionEvent.ACTION_DOWN, t);
        // DOWN and UP with no time between make a tap, not a long press; child 0 is now green
        // after the drop.
        touch(screen, list.getChildAt(0), MotionEvent.ACTION_UP, t);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("green", ((EditText) screen.findViewById(R.id.valueInput)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.defaultCheck)).isChecked());
        idle();
        assertEquals(2, list.getChildCount());

        findButton(screen.getWindow().getDecorView(), "Done").performClick();
        // Worked trace: after the drag the order is green, blue, red, and the tap leaves blue,
        // red. Done then yields blue, red, green, so the value still in the input is appended last
        // with its default flag.
        assertEquals("[{\"N\":\"blue\",\"D\":false},{\"N\":\"red\",\"D\":false},{\"N\":\"green\",\"D\":true}]",
                shadowOf(screen).getResultIntent().getStringExtra("listvalues"));
    }

    /**
     * Same depth-first order as findButton but matched by class; the loop condition folds in the
     * ViewGroup check, so a leaf view ends the loop at once.
     */
    private static View findInstance(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findInstance(((ViewGroup) v).getChildAt(i), type);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and then running the main looper each round (about
     * five seconds), until the table has a row. Returns that row's guid and throws AssertionError
     * if the table stays empty. Only fixed table names are concatenated into the SQL here.
     */
    private static String firstGuid(String table) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Cursor c = AppContext.getInstance().getDatabase().getDb().rawQuery("SELECT guid FROM " + table, null)) {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + table);
    }

    @Test
    public void titleBarShowsTitleAndCallsTheScreen() throws Exception {
        // the first start imports the sample group Notes with its form Notes
        Robolectric.buildActivity(MainAct.class).setup();
        GroupAccess group = AppContext.getInstance().getDatabase().findGroup(firstGuid("groups"));
        String form = firstGuid("forms");
        Intent intent = SaveLoadListsAct.createIntent(new FormContext(RuntimeEnvironment.getApplication(), group),
                form, "report", null);
        SaveLoadListsAct screen = Robolectric.buildActivity(SaveLoadListsAct.class, intent).setup().get();
        ViewGroup bar = screen.findViewById(R.id.titleBar);
        // The title string must be a visible text view somewhere inside the title bar.
        assertTrue(findButton(bar, screen.getString(R.string.saveLoadListsTitle)).isShown());

        // The save action is taken as the title bar's last child.
        View save = bar.getChildAt(bar.getChildCount() - 1);
        ((EditText) findInstance(screen.findViewById(R.id.list), EditText.class)).setText("By date");
        save.performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("By date", result.getStringExtra("reportTitle"));
        // Reads the title back from the database under the guid the result reports, proving save
        // wrote it and did not only return it.
        assertEquals("By date", DbReportDao.getTitle(group, form, result.getStringExtra("reportGuid")));
    }

    /** The properties of a new field of the sample form Notes, as the form editor opens them. */
    private static FieldPropertiesAct newField(int flags) throws InterruptedException {
        Robolectric.buildActivity(MainAct.class).setup();
        GroupAccess group = AppContext.getInstance().getDatabase().findGroup(firstGuid("groups"));
        // Both formguid and formDbName carry the first form's guid.
        Intent intent = new FormContext(RuntimeEnvironment.getApplication(), group).newIntent(FieldPropertiesAct.class)
                .putExtra("item.displayName", "Colour").putExtra("formguid", firstGuid("forms"))
                .putExtra("formDbName", firstGuid("forms")).putExtra("formname", "Notes").putExtra("com.sailform.flags", flags);
        return Robolectric.buildActivity(FieldPropertiesAct.class, intent).setup().get();
    }

    @Test
    public void tabSwitchesPageAndTellsTheScreen() throws Exception {
        FieldPropertiesAct screen = newField(0);
        ViewGroup tabs = screen.findViewById(R.id.pageTabs);
        ViewGroup tabRow = (ViewGroup) tabs.getChildAt(0);
        // The tab row is child 0 of pageTabs and the pages follow it, so the first page is child
        // 1.
        assertTrue(tabs.getChildAt(1).isShown());

        // Tab i shows page child i+1: tapping tab 2 hides child 1 and shows child 3.
        tabRow.getChildAt(2).performClick();
        assertFalse(tabs.getChildAt(1).isShown());
        assertTrue(tabs.getChildAt(3).isShown());
        ((EditText) screen.findViewById(R.id.labelTextEdit)).setText("Heading");
        findButton(screen.getWindow().getDecorView(), "Done").performClick();
        // -1 is the fallback for a missing extra, so reading 1 shows the screen set the type after
        // the page switch.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("com.sailform.type", -1));
    }

    @Test
    public void listValuesOpenWithTheFieldsOptions() throws Exception {
        // Sets the multi-select bit into otherwise empty flags.
        FieldPropertiesAct screen = newField(DbQuery.setMultiSelect(true, 0));
        screen.findViewById(R.id.listValuesButton).performClick();
        Intent values = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListValuesAct.class.getName(), values.getComponent().getClassName());
        assertTrue(values.getBooleanExtra("multiSelect", false));
        // The fallback for lastDefault is true, so reading false proves the extra was set to
        // false.
        assertFalse(values.getBooleanExtra("lastDefault", true));
    }
}
