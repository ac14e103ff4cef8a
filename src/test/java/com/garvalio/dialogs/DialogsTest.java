/*
 * Drives the app's dialogs through Robolectric the way a user would: it taps rows, types into
 * inputs and presses dialog buttons, then checks what was started or stored. Shared helpers do the
 * plumbing: waitFor polls while idling the main looper, tapRow sends a real touch pair, and find
 * walks the view tree depth-first for the first view a predicate accepts. The copy tests bind a
 * Source stub whose reads block on a latch, so each test decides when bytes flow and can act on
 * the progress dialog while the copy is held. Tests that use startMain rely on its first-run
 * sample group and on its draining of the activities that start queued.
 */
package com.garvalio.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.activities.AlertBuilderAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.MainAct;
import com.garvalio.activities.MainRunAct;
import com.garvalio.common.ViewUtils;
import com.garvalio.forms.db.SysDbHelper;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.model.params.RecordTransaction;
import com.garvalio.plus.activities.SFDBLoad;
import com.garvalio.service.DbService;
import com.garvalio.dialogs.progressRx.ProgressRxDialog;
import com.garvalio.views.MaterialListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DialogsTest {

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds in all, and idles the main looper
     * on each pass so callbacks posted by background work get to run; the final assert fails the
     * test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends a DOWN then an UP at the row's centre in screen coordinates through the decor view, so
     * the list's own touch handling sees a tap; a row at x 0, y 200 that is 480 by 100 is tapped
     * at 240, 250.
     */
    private static void tapRow(Activity a, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0);
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Advances the main looper one second so click callbacks the list posts with a delay run
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** MainAct with its first-run sample group (Notes, holding the form Notes and one record). */
    private static MainAct startMain() throws InterruptedException {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        MaterialListView groups = main.findViewById(R.id.group_list);
        // Waits for the sample group's row; the loop below then empties the queue of started
        // activities, so later getNextStartedActivity calls see only what the test itself starts.
        waitFor(() -> groups.getChildCount() > 0);
        // the first start shows the help screen
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    /**
     * Types into the dialog's first EditText, presses the positive button and idles, so the
     * dialog's handler has run before the caller asserts.
     */
    private static void answer(AlertDialog dialog, String typed) {
        EditText input = findInput(dialog.getWindow().getDecorView());
        input.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and the first
     * match wins; returns null when nothing in the subtree matches.
     */
    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText findInput(View v) {
        return (EditText) find(v, x -> x instanceof EditText);
    }

    private static View withText(View v, String text) {
        // contentEquals compares the CharSequence by its characters, so styled text matches too.
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    @Test
    public void passwordDialogGuardsTheGroup() throws Exception {
        MainAct main = startMain();
        MaterialListView groups = main.findViewById(R.id.group_list);
        String guid = groupGuid();
        ContentValues values = new ContentValues();
        // Stores the hash of the password in the group's row, which makes opening the group ask
        // for it.
        values.put("password", ViewUtils.md5Hash("open sesame"));
        SysDbHelper.open(AppContext.getInstance().getDatabase()).updateGroup(guid, values);

        tapRow(main, groups.getChildAt(0));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both parts matter: the dialog must be the app's ConfirmDialog and it must be on screen,
        // not only created.
        assertTrue(asked instanceof ConfirmDialog && asked.isShowing());
        answer(asked, "guess");
        // A wrong answer must start nothing, so the group stays closed.
        assertNull(shadowOf(main).getNextStartedActivity());

        tapRow(main, groups.getChildAt(0));
        asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // The padded answer still opens the group, so the test expects the spaces around the typed
        // text to be ignored.
        answer(asked, " open sesame ");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainRunAct.class.getName(), started.getComponent().getClassName());
    }

    private static String groupGuid() {
        // Reads the guid from whichever groups row the query returns first; the assert fails the
        // test if the table is empty.
        try (Cursor c = AppContext.getInstance().getDatabase().getDb().rawQuery("SELECT guid FROM groups", null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void inputDialogRenamesTheButton() {
        // The third argument is the label the input dialog starts with, as the next asserts show,
        // and the label returned by getOkText after saving.
        Intent intent = new Intent().putExtra("alertParam", new RecordTransaction("Saved", "Done", "OK", "Cancel"));
        AlertBuilderAct screen = Robolectric.buildActivity(AlertBuilderAct.class, intent).setup().get();
        Button primary = screen.findViewById(R.id.okButton);
        primary.performClick();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof InputDialog);
        assertEquals("OK", findInput(asked.getWindow().getDecorView()).getText().toString());
        answer(asked, "Go ahead");
        assertEquals("Go ahead", primary.getText().toString());

        // cancel keeps the label
        primary.performClick();
        asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed text stays in the field and the negative button is pressed, so only the cancel
        // keeps "Other" from becoming the label.
        findInput(asked.getWindow().getDecorView()).setText("Other");
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Go ahead", primary.getText().toString());

        screen.findViewById(R.id.saveButton).performClick();
        // Save returns the edited transaction in the result intent, under the same extra the
        // screen was opened with.
        RecordTransaction saved = shadowOf(screen).getResultIntent().getParcelableExtra("alertParam");
        assertEquals("Go ahead", saved.getOkText());
    }

    @Test
    public void searchFindsRecordsOfTheGroupAndOpensThePick() throws Exception {
        MainAct main = startMain();
        // Opening the sample group starts MainRunAct; that intent is replayed to build the screen.
        tapRow(main, ((MaterialListView) main.findViewById(R.id.group_list)).getChildAt(0));
        Intent run = shadowOf(main).getNextStartedActivity();
        MainRunAct screen = Robolectric.buildActivity(MainRunAct.class, run).setup().get();
        ScrollingEditText search = screen.findViewById(R.id.searchEdit);

        // A query that matches nothing must end with no results before the matching one is typed,
        // so the non-null results awaited next come from "welc".
        search.setText("nothing-like-it");
        waitFor(() -> search.getSearchBox().getResults() == null);
        search.setText("welc");
        waitFor(() -> search.getSearchBox().getResults() != null);
        // Results appear in a ListPopupWindow; exactly one row is expected, the sample record,
        // whose text holds "Welcome".
        ListPopupWindow shown = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(shown.isShowing());
        ListAdapter rows = shown.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        assertNotNull(find(rows.getView(0, null, shown.getListView()),
                x -> x instanceof TextView && ((TextView) x).getText().toString().contains("Welcome")));

        shown.performItemClick(0);
        // peekNextStartedActivity leaves the intent queued, so the assert below can still take it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(FormRunAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The other edition's database service, serving the bytes given. */
    private static final class Source extends DbService.Stub {
        /**
         * The bytes the service serves; available() on this stream gives the count still unread.
         */
        final ByteArrayInputStream in;
        /**
         * Held at one until the test counts it down, so every read blocks and the copy stalls at
         * its first read.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * These flags are volatile because whichever thread calls the stub sets them while the
         * test thread reads them as it polls.
         */
        volatile boolean started;
        volatile boolean closed;
        volatile boolean ended;

        Source(byte[] bytes) {
            in = new ByteArrayInputStream(bytes);
        }

        @Override
        public long getSize() {
            // Marks that the copy has begun asking for data; pausedCopyCanBeCancelled waits on
            // this.
            started = true;
            // Before any read this is the full length, 10000 for the non-empty arrays the tests
            // pass.
            return in.available();
        }

        @Override
        public int read(byte[] buffer) {
            try {
                // If the waiting thread is interrupted, its interrupt flag is restored and the
                // read goes on.
                reading.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // ByteArrayInputStream returns -1 once it is exhausted, so the empty source's first
            // read returns -1 and ended records that.
            int count = in.read(buffer, 0, buffer.length);
            ended = count <= 0;
            return count;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** SFDBLoad's Ok binds the other edition's service and starts the copy behind its progress dialog. */
    private static SFDBLoad startCopy(Source source) {
        // Binding the other edition's database service component now hands back this stub, so the
        // screen talks to it in-process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.garvalio.sailform", "com.garvalio.sailform.SFDBService"), source);
        SFDBLoad screen = Robolectric.buildActivity(SFDBLoad.class).setup().get();
        // The button is found by its text "Ok", not by an id.
        withText(screen.getWindow().getDecorView(), "Ok").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy must already be running behind the ProgressRxDialog before the caller goes on.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressRxDialog);
        return screen;
    }

    @Test
    public void databaseCopyRunsBehindProgressToItsEnd() throws Exception {
        byte[] bytes = new byte[10000];
        // Seed 7 makes the 10000 bytes the same on every run, so a failure repeats.
        new java.util.Random(7).nextBytes(bytes);
        Source source = new Source(bytes);
        SFDBLoad screen = startCopy(source);
        Dialog progress = ShadowDialog.getLatestDialog();
        Button action = progress.findViewById(R.id.actionButton);
        // Releasing the latch lets every read proceed; until this point the copy is held.
        source.reading.countDown();
        String finished = screen.getString(R.string.finishedStatus);
        // Waits until the finished status text appears in the progress dialog.
        waitFor(() -> withText(progress.getWindow().getDecorView(), finished) != null);
        assertTrue(withText(progress.getWindow().getDecorView(), finished).isShown());
        assertTrue(source.closed);
        // A finished copy leaves the screen open; only the action button closes it.
        assertFalse(screen.isFinishing());

        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(progress.isShowing());
        // The copied database file must match the served bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(AppContext.getInstance().getDatabaseFile("com.garvalio.plus").toPath()));
    }

    @Test
    public void anEmptyDatabaseOfTheOtherEditionLeavesOursAsItWas() throws Exception {
        startMain(); // the first run fills our database with its sample group
        java.nio.file.Path ours = AppContext.getInstance().getDatabaseFile("com.garvalio.plus").toPath();
        byte[] before = Files.readAllBytes(ours);
        // The file is non-empty beforehand, so finding it unchanged shows the failed copy wrote
        // nothing over it.
        assertTrue(before.length > 0);
        Source source = new Source(new byte[0]);
        SFDBLoad screen = startCopy(source);
        Dialog progress = ShadowDialog.getLatestDialog();
        String unable = screen.getString(R.string.unableToOpenDb);
        // An empty source ends in the unableToOpenDb message rather than the finished status.
        waitFor(() -> withText(progress.getWindow().getDecorView(), unable) != null);
        // The service is closed on this path as well.
        assertTrue(source.closed);
        assertArrayEquals(before, Files.readAllBytes(ours));
    }

    @Test
    public void pausedCopyCanBeCancelled() throws Exception {
        Source source = new Source(new byte[10000]);
        SFDBLoad screen = startCopy(source);
        // Waits until getSize has run, so the copy is live and blocked on the latch when the
        // buttons are pressed.
        waitFor(() -> source.started);
        Dialog progress = ShadowDialog.getLatestDialog();
        Button action = progress.findViewById(R.id.actionButton);
        // The first press pauses: the secondary button shows and the screen stays open.
        action.performClick();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.secondaryButton).getVisibility());
        assertFalse(screen.isFinishing());
        // The second press cancels, finishing the screen and dismissing the dialog.
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(progress.isShowing());
        // The latch is released last so the read still waiting on it returns and the copy's thread
        // is not left blocked.
        source.reading.countDown();
    }
}
