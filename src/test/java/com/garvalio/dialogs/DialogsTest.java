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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DialogsTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tapRow(Activity a, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0);
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** MainAct with its first-run sample group (Notes, holding the form Notes and one record). */
    private static MainAct startMain() throws InterruptedException {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        MaterialListView groups = main.findViewById(R.id.group_list);
        waitFor(() -> groups.getChildCount() > 0);
        // the first start shows the help screen
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    private static void answer(AlertDialog dialog, String typed) {
        EditText input = findInput(dialog.getWindow().getDecorView());
        input.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findInput(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findInput(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void passwordDialogGuardsTheGroup() throws Exception {
        MainAct main = startMain();
        MaterialListView groups = main.findViewById(R.id.group_list);
        String guid = groupGuid();
        ContentValues values = new ContentValues();
        values.put("password", ViewUtils.md5Hash("open sesame"));
        SysDbHelper.open(AppContext.getInstance().getDatabase()).updateGroup(guid, values);

        tapRow(main, groups.getChildAt(0));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof ConfirmDialog && asked.isShowing());
        answer(asked, "guess");
        assertNull(shadowOf(main).getNextStartedActivity());

        tapRow(main, groups.getChildAt(0));
        asked = (AlertDialog) ShadowDialog.getLatestDialog();
        answer(asked, " open sesame ");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainRunAct.class.getName(), started.getComponent().getClassName());
    }

    private static String groupGuid() {
        android.database.Cursor c = AppContext.getInstance().getDatabase().getDb()
                .rawQuery("SELECT guid FROM groups", null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void inputDialogRenamesTheButton() {
        Intent intent = new Intent().putExtra("alertParam", new RecordTransaction("Saved", "Done", "OK", "Cancel"));
        intent.setClassName("com.garvalio", AlertBuilderAct.class.getName());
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
        findInput(asked.getWindow().getDecorView()).setText("Other");
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Go ahead", primary.getText().toString());

        screen.findViewById(R.id.saveButton).performClick();
        RecordTransaction saved = shadowOf(screen).getResultIntent().getParcelableExtra("alertParam");
        assertEquals("Go ahead", saved.getOkText());
    }

    @Test
    public void searchFindsRecordsOfTheGroupAndOpensThePick() throws Exception {
        MainAct main = startMain();
        tapRow(main, ((MaterialListView) main.findViewById(R.id.group_list)).getChildAt(0));
        Intent run = shadowOf(main).getNextStartedActivity();
        MainRunAct screen = Robolectric.buildActivity(MainRunAct.class, run).setup().get();
        ScrollingEditText search = screen.findViewById(R.id.searchEdit);

        search.setText("nothing-like-it");
        waitFor(() -> search.getSearchBox().getResults() == null);
        search.setText("welc");
        waitFor(() -> search.getSearchBox().getResults() != null);
        ListPopupWindow shown = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(shown.isShowing());
        ListAdapter rows = shown.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, shown.getListView());
        assertTrue(text(row).contains("Welcome"));

        shown.performItemClick(0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(FormRunAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    /** The other edition's database service, serving the bytes given. */
    private static final class Source extends DbService.Stub {
        final ByteArrayInputStream in;
        boolean closed;

        Source(byte[] bytes) {
            in = new ByteArrayInputStream(bytes);
        }

        @Override
        public long getSize() {
            return in.available();
        }

        @Override
        public int read(byte[] buffer) {
            return in.read(buffer, 0, buffer.length);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void databaseCopyRunsBehindProgressToItsEnd() throws Exception {
        byte[] bytes = new byte[10000];
        new java.util.Random(7).nextBytes(bytes);
        Source source = new Source(bytes);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.garvalio.sailform", "com.garvalio.sailform.SFDBService"), source);
        SFDBLoad screen = Robolectric.buildActivity(SFDBLoad.class).setup().get();
        screen.onOk(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressRxDialog);
        Button action = progress.findViewById(R.id.actionButton);
        String finished = screen.getString(R.string.finishedButtonText);
        waitFor(() -> finished.contentEquals(action.getText()));
        assertTrue(source.closed);
        assertFalse(screen.isFinishing());

        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(progress.isShowing());
        assertArrayEquals(bytes, Files.readAllBytes(AppContext.getInstance().getDatabaseFile("com.garvalio.plus").toPath()));
    }
}
