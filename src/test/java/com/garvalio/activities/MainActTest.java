/*
 * Robolectric tests of the app's main screen. They prepare an install by writing the seen version
 * into preferences and importing group files from assets, then start MainAct and wait until its
 * lists exist. Lists are forced through a fixed-size layout so rows have bounds, then driven with
 * synthetic touch events. Popup entries are picked by their Integer tags. Each test checks which
 * screen starts next, what the lists show, or what is stored afterwards.
 */
package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.FormListAdapter;
import com.garvalio.common.ViewUtils;
import com.garvalio.core.GroupImporter;
import com.garvalio.data.Form;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.views.MaterialListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    /**
     * The Notes form that defaults/Notes.sfg brings in. Tests look it up by this id after
     * installing that file.
     */
    private static final String NOTES_FORM = "5a3e1c40-0b1d-4c9e-9f10-000000000004";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps and a looper idle in between, about 20 s in all.
        // It asserts once more so a timeout fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int versionCode() throws Exception {
        return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
    }

    /** An installed app whose version was seen before, holding the given groups. */
    private static void installed(String... assets) throws Exception {
        // Writing the current version code marks this version as already seen.
        // upgradeShowsTheReleaseNotes lowers it by one to take the upgrade path instead.
        app().getSharedPreferences("sailform_prefs", 0).edit().putInt("Version", versionCode())
                .putBoolean("Samples", true).commit();
        for (String asset : assets) {
            // The import name is the part after the last '/', so "test/TestGroup.sfg" imports as
            // "TestGroup.sfg".
            GroupImporter.importStream(app(), AppContext.getInstance().getDatabase(), app().getAssets().open(asset),
                    asset.substring(asset.lastIndexOf('/') + 1));
        }
    }

    private static ActivityController<MainAct> start() throws Exception {
        ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // groupListView is set only once the lists load, which the upgrade test shows can happen
        // after setup returns.
        waitFor(() -> c.get().groupListView != null);
        return c;
    }

    private static String titles(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Joins each item's toString with commas, for example "Notes,Test Group". It is empty
            // when the list has no adapter.
            b.append(b.length() > 0 ? "," : "").append(((FormListAdapter.FormItem) list.getAdapter().getItem(i)));
        }
        return b.toString();
    }

    private static void touch(View list, int action, View row, long down) {
        // Touches the middle of the row. Row bounds are relative to the list, which is the view
        // that receives the event.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, row.getLeft() + row.getWidth() / 2f,
                row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses the list's row at position until the long press fires. */
    private static long longPress(ListView list, int position) {
        layout(list);
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(position), down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return down;
    }

    private static void tap(ListView list, int position) {
        layout(list);
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(position), down);
        // Both events share one down time, so the list reads them as a single tap. Idling 1 s lets
        // the posted click handling run.
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(position), down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void layout(View v) {
        View root = v.getRootView();
        // Measures and lays out the whole window at 1080×1920, so the list creates its row
        // children and gives them real bounds to touch.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String splashText(SplashAct splash) {
        return ((TextView) ((ViewGroup) splash.findViewById(ResourceIds.splashView)).getChildAt(0)).getText().toString();
    }

    private static View popupItem(View view, int id) {
        // The clickable check skips views that carry the same tag but cannot be tapped.
        if (Integer.valueOf(id).equals(view.getTag()) && view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = popupItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void freshInstallShowsReleaseNotesDefaultGroupAndAddGroup() throws Exception {
        // No installed() call and no stored version, so the fresh-install path runs and the
        // welcome splash starts.
        MainAct main = start().get();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashAct.class.getName(), splash.getComponent().getClassName());
        SplashAct welcome = Robolectric.buildActivity(SplashAct.class, splash).setup().get();
        assertTrue(splashText(welcome).startsWith(app().getString(StringIds.newInstallHelp1)));
        // The history button opens a second splash with the upgrade notes and finishes the welcome
        // one.
        welcome.findViewById(ResourceIds.historyButton).performClick();
        SplashAct history = Robolectric.buildActivity(SplashAct.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        assertTrue(welcome.isFinishing());
        assertTrue(splashText(history).contains(app().getString(StringIds.engineUpgradeHelp1)));
        waitFor(() -> main.groupListView.getAdapter() != null && main.groupListView.getAdapter().getCount() > 0);
        assertEquals("Notes", titles(main.groupListView));
        // Only the default Notes group exists, and with no favorites the form list is hidden.
        assertEquals(View.GONE, main.findViewById(ViewIds.form_list).getVisibility());

        main.onTitlebarMenuClick(main.findViewById(ViewIds.exit_button));
        popupItem(main.findViewById(ViewIds.popup_layout), 1).performClick();
        assertEquals(FormGroupAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        installed("defaults/Notes.sfg");
        MainAct main = start().get();
        // For each of these menu tags the screen that starts is built, to prove it sets up without
        // throwing.
        for (int id : new int[] {1, 2, 3, 5, 7}) {
            main.onTitlebarMenuClick(main.findViewById(ViewIds.exit_button));
            popupItem(main.findViewById(ViewIds.popup_layout), id).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> screen = (Class<? extends android.app.Activity>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildActivity(screen, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savedFormsAreListedAndAFormOpens() throws Exception {
        installed("defaults/Notes.sfg", "test/TestGroup.sfg");
        Form notes = AppContext.getInstance().getDatabase().findForm(NOTES_FORM);
        // Making Notes a favorite that launches its form puts it in formListView, and a tap opens
        // FormRunAct directly.
        FormNames.setFavorite(notes, true, null);
        FormNames.setLaunchMode(notes, FormNames.LaunchMode.LAUNCH_FORM);
        MainAct main = start().get();
        waitFor(() -> main.formListView != null);
        assertEquals("Notes", titles(main.formListView));
        assertEquals("Notes,Test Group", titles(main.groupListView));

        // Row 1 is Test Group. Tapping a group starts MainRunAct.
        tap(main.groupListView, 1);
        assertEquals(MainRunAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main.formListView, 0);
        Intent run = shadowOf(main).getNextStartedActivity();
        assertEquals(FormRunAct.class.getName(), run.getComponent().getClassName());
        FormRunAct form = Robolectric.buildActivity(FormRunAct.class, run).setup().get();
        waitFor(() -> !form.isFinishing());
    }

    @Test
    public void favoritePopupSetsTheLaunchModeAndRemovesTheForm() throws Exception {
        installed("defaults/Notes.sfg");
        Form notes = AppContext.getInstance().getDatabase().findForm(NOTES_FORM);
        FormNames.setFavorite(notes, true, null);
        MainAct main = start().get();
        waitFor(() -> main.formListView != null);
        ((ViewGroup) main.formListView.getChildAt(0)).getChildAt(0).performClick();
        // Tag 5 sets the launch mode to open the form.
        popupItem(main.findViewById(ViewIds.popup_layout), 5).performClick();
        assertTrue(FormNames.launchesForm(notes));
        ((ViewGroup) main.formListView.getChildAt(0)).getChildAt(0).performClick();
        // Tag 1 removes the favorite, and the list hides once it has no favorites left.
        popupItem(main.findViewById(ViewIds.popup_layout), 1).performClick();
        waitFor(() -> main.findViewById(ViewIds.form_list).getVisibility() == View.GONE);
        assertFalse(FormNames.isFavorite(notes.group, NOTES_FORM));
    }

    @Test
    public void aFavoriteWithLaunchCommandsRunsThem() throws Exception {
        installed("defaults/Notes.sfg");
        Form notes = AppContext.getInstance().getDatabase().findForm(NOTES_FORM);
        FormNames.setFavorite(notes, true, null);
        ContentValues values = new ContentValues();
        values.put("flags", FormNames.FLAG_LAUNCH_CMDS | FormNames.FLAG_SHOW_FORM);
        values.put("data", "{\"EVENT_CMDS\":{\"ON_FAVORITE\":{\"command\":[{\"cmd\":\"GOTO_FORM_LIST\"}]}}}");
        // With a null where clause, every forms row gets the launch-command flags and an
        // ON_FAVORITE command going to the form list.
        AppContext.getInstance().getDatabase().getDb().update("forms", values, null, null);
        MainAct main = start().get();
        waitFor(() -> main.formListView != null);
        tap(main.formListView, 0);
        // peek waits without consuming the intent, so the next line can still take it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(FormListChartAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGroupWithAPasswordOpensOnlyWithIt() throws Exception {
        installed("defaults/Notes.sfg");
        ContentValues values = new ContentValues();
        // The group stores only the MD5 hash, which the typed password is checked against.
        values.put("password", ViewUtils.md5Hash("secret"));
        AppContext.getInstance().getDatabase().getDb().update("groups", values, null, null);
        MainAct main = start().get();
        // "wrong" starts nothing, and "secret" starts MainRunAct. The assertNull then shows that
        // exactly one screen was started.
        for (String typed : new String[] {"wrong", "secret"}) {
            tap(main.groupListView, 0);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(typed);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MainRunAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void groupPopup(MainAct main, int position, int item) {
        // Long press and release on the same row opens the group popup, then the item with the
        // given tag is clicked.
        long down = longPress(main.groupListView, position);
        touch(main.groupListView, MotionEvent.ACTION_UP, main.groupListView.getChildAt(position), down);
        popupItem(main.findViewById(ViewIds.popup_layout), item).performClick();
    }

    @Test
    public void groupPopupEditsExportsAndDeletesAfterAsking() throws Exception {
        installed("defaults/Notes.sfg", "test/TestGroup.sfg");
        MainAct main = start().get();
        for (int item : new int[] {2, 3}) {
            groupPopup(main, 1, item);
            Intent next = shadowOf(main).getNextStartedActivity();
            // Tag 2 starts FormGroupAct and tag 3 starts GroupBackupAct. Each is built to check
            // that its class really sets up.
            assertEquals(item == 2 ? FormGroupAct.class : GroupBackupAct.class,
                    Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(android.app.Activity.class), next).setup().get().getClass());
        }
        groupPopup(main, 1, 4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Tag 4 only asks for confirmation, so both groups stay listed until the positive button
        // is pressed.
        assertEquals("Notes,Test Group", titles(main.groupListView));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Notes".equals(titles(main.groupListView)));
    }

    @Test
    public void reorderIsKeptAfterRestart() throws Exception {
        installed("defaults/Notes.sfg", "test/TestGroup.sfg");
        ActivityController<MainAct> first = start();
        MaterialListView groups = first.get().groupListView;
        long down = longPress(groups, 0);
        // Releasing a long press on row 1 drags the first group below the second.
        touch(groups, MotionEvent.ACTION_UP, groups.getChildAt(1), down);
        assertEquals("Test Group,Notes", titles(groups));
        first.pause().stop().destroy();

        // A new MainAct reads the order back, so the swap must have been stored.
        assertEquals("Test Group,Notes", titles(start().get().groupListView));
    }

    @Test
    public void upgradeShowsTheReleaseNotes() throws Exception {
        installed("defaults/Notes.sfg");
        // Lowering the stored version by one makes this launch count as an upgrade.
        app().getSharedPreferences("sailform_prefs", 0).edit().putInt("Version", versionCode() - 1).commit();
        ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainAct main = c.get();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertTrue(splash.getBooleanExtra("com.garvalio.update", false));
        assertTrue(splash.getIntArrayExtra("bullets").length > 0);
        SplashAct notes = Robolectric.buildActivity(SplashAct.class, splash).setup().get();
        assertEquals(View.GONE, notes.findViewById(ResourceIds.historyButton).getVisibility());
        String shown = splashText(notes);
        assertTrue(shown, shown.contains(app().getString(splash.getIntArrayExtra("bullets")[0])));

        // The lists load when the notes are closed.
        assertNull(main.groupListView);
        notes.findViewById(ResourceIds.closeButton).performClick();
        c.pause();
        // The splash result is delivered between pause and resume, as it would be when the notes
        // screen closes.
        shadowOf(main).receiveResult(splash, 0, null);
        c.resume();
        waitFor(() -> main.groupListView != null && "Notes".equals(titles(main.groupListView)));
    }

    @Test
    public void userIdRefusesAnEmptyId() {
        UserIdAct screen = Robolectric.buildActivity(UserIdAct.class).setup().get();
        ((EditText) screen.findViewById(ResourceIds.userIdEdit)).setText("  ");
        // Goes from the content view's first child to its first child's first child, and clicks
        // that view.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick();
        // An id made only of blanks is refused with this toast.
        assertEquals("Please enter your assigned user id", ShadowToast.getTextOfLatestToast());
    }
}
