/*
 * Robolectric tests that walk the report screens by hand: the list screen's menu opens the export
 * screen, exports are written to files, and the saved reports screen lists, sends and deletes
 * them. No screen is launched by the framework here: next() builds each activity from the intent
 * its caller started, and giveBack() passes a finished screen's result back to that caller. next()
 * only peeks at the started intent and giveBack() takes it off the queue, so giveBack must follow
 * the next() for the same screen. Tests wait for the toast that ends an export before they read
 * the file it wrote. setUp stores a Stock form with three records, each with Qty 1.
 */
package com.garvalio.activities;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.model.ReportEntry;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.pdf.PageSize;
import com.lowagie.text.pdf.PdfReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import io.reactivex.plugins.RxJavaPlugins;

/** A list exported as a report, found among the saved reports, sent and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
    private static final String GROUP = "9e7a5c84-4f5b-4a3c-9d54-000000000091";
    private static final String GUID = "9e7a5c84-4f5b-4a3c-9d54-000000000092";
    private Application app;
    private FormContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestForms.emptyDatabase();
        // The database handle lets records be written directly, without going through any screen.
        SQLiteDatabase db = DbManager.getInstance().db();
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Stock", 4, "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"}]");
        // Three records, Apple, Pear and Plum, each with Qty 1; the exports below expect exactly
        // these three.
        for (String name : new String[]{"Apple", "Pear", "Plum"}) {
            Form2.writeRecord(db, GUID, -1, new JSONObject().put("Name", name).put("Qty", "1"));
        }
        // The context is built on the stored form's group, so it needs the form written above.
        context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
    }

    @After
    public void tearDown() {
        // Clears RxJava's global hooks so that overrides made during a test don't leak into the
        // next one.
        RxJavaPlugins.reset();
    }

    private static void idle() {
        // Runs everything due on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        // Depth-first search that returns the first visible view passing the test; a hidden group
        // is not matched itself, but its children are still searched.
        if (v.getVisibility() == View.VISIBLE && p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void click(Activity act, String text) {
        // Matches a view's whole text exactly, not a part of it.
        View v = find(act.getWindow().getDecorView(),
                x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Starts the next screen the activity asked for, and returns its result to it once done. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Peeks without removing the started intent, so giveBack can later take the same entry
        // when it delivers the result.
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T act = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return act;
    }

    private static void giveBack(Activity from, Activity done) {
        ShadowActivity s = shadowOf(done);
        // Requires that the screen has closed with its result set before that result is handed
        // back.
        assertTrue(done.isFinishing());
        // Takes the caller's oldest pending for-result intent and delivers the finished screen's
        // code and data as the result of that request.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, s.getResultCode(),
                s.getResultIntent());
        idle();
    }

    /** The list screen, with the export screen opened over it from its menu. */
    private FormListChartAct listWithExport() {
        // Opens the list of this form's records, then the export screen over it.
        FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, GUID, false)).setup().get();
        idle();
        openExport(list);
        return list;
    }

    private static void openExport(FormListChartAct list) {
        // The menu button shows a menu, and its "Save List as Report" entry opens the export
        // screen for result.
        list.findViewById(com.garvalio.R.id.menuButton).performClick();
        idle();
        click(list, "Save List as Report");
    }

    /** Chooses the export screen's button, returns the choice to the list and waits for its toast. */
    private static void export(FormListChartAct list, String button) throws InterruptedException {
        ExportReportAct export = next(list, ExportReportAct.class);
        click(export, button);
        giveBack(list, export);
        // Waits up to 400 rounds of 50 ms, about 20 seconds, and idles the main looper each round
        // so work posted back to it can run; the wait ends as soon as any toast has been shown.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The saved reports screen, opened from the export screen's button. */
    private PickReportFileAct savedReports(FormListChartAct list) {
        // The export screen is opened again from the list each time; its "View export list" result
        // makes the list start PickReportFileAct directly, not for result.
        openExport(list);
        ExportReportAct export = next(list, ExportReportAct.class);
        click(export, "View export list");
        giveBack(list, export);
        Intent pickIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PickReportFileAct.class.getName(), pickIntent.getComponent().getClassName());
        PickReportFileAct pick = Robolectric.buildActivity(PickReportFileAct.class, pickIntent).setup().get();
        idle();
        return pick;
    }

    private static View reportRow(PickReportFileAct pick) {
        // A report row is recognised by its ReportEntry tag, whose path names the saved file.
        View row = find(pick.getWindow().getDecorView(), x -> x.getTag() instanceof ReportEntry);
        assertNotNull(row);
        return row;
    }

    @Test
    public void exportedListIsSavedListedAndDeletedAfterConfirm() throws Exception {
        FormListChartAct list = listWithExport();
        export(list, "Export");
        // The toast counts the exported records, here the three from setUp.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("3 records saved to"));

        PickReportFileAct pick = savedReports(list);
        View row = reportRow(pick);
        File file = new File(((ReportEntry) row.getTag()).path);
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.contains("Apple") && text.contains("Pear") && text.contains("Plum"));

        // Tapping the row opens the send-or-delete screen for that report.
        row.performClick();
        idle();
        SendDelReportAct detail = next(pick, SendDelReportAct.class);
        click(detail, "Delete");
        // Delete asks for confirmation first, and the file is still there while the confirmation
        // screen is open.
        next(detail, AlertAct.class);
        assertTrue(file.exists());
        // Returns RESULT_OK from the confirmation screen, as if the user had agreed to the delete.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        idle();
        // Once the detail screen's result reaches the reports screen, the file has been removed
        // and the list shows no rows.
        giveBack(pick, detail);
        assertFalse(file.exists());
        assertEquals(0, ((ListView) find(pick.getWindow().getDecorView(), x -> x instanceof ListView))
                .getAdapter().getCount());
    }

    @Test
    public void pdfIsWrittenOnTheChosenPageSizeAndOrientation() throws Exception {
        FormListChartAct list = listWithExport();
        ExportReportAct export = next(list, ExportReportAct.class);
        click(export, "Export list pdf");
        PDFPageSizeAct sizes = next(export, PDFPageSizeAct.class);
        ListView pages = (ListView) find(sizes.getWindow().getDecorView(), x -> x instanceof ListView);
        pages.getAdapter().getView(PageSize.A5.ordinal(), null, pages).performClick(); // the A5 row
        // A5 is 420 × 595 points, and landscape swaps the sides, so the checks below expect a page
        // 595 wide and 420 high.
        click(sizes, "Landscape");
        click(sizes, "Done");
        // Results go back in reverse order: first from the size screen to the export screen, then
        // from the export screen to the list.
        giveBack(export, sizes);
        giveBack(list, export);
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        File file = new File(((ReportEntry) reportRow(savedReports(list)).getTag()).path);
        assertTrue(file.getName(), file.getName().endsWith(".pdf"));
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        assertEquals(595f, reader.getPageSize(1).getWidth(), 1f);
        assertEquals(420f, reader.getPageSize(1).getHeight(), 1f);
        // The text taken from page 1 must contain record names, so the records were drawn on the
        // page.
        String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("Apple") && text.contains("Plum"));
        reader.close();
    }

    @Test
    public void pdfLayoutDesignedOnAPageSizeIsExportedOnItWithItsItems() throws Exception {
        // Opening the editor shows a dialog that asks for a layout name; the name Labels is used
        // later to pick this layout in the export dialog.
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context, GUID, true)).setup().get();
        idle();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(com.garvalio.R.id.nameInput)).setText("Labels");
        picker.findViewById(com.garvalio.R.id.submitButton).performClick();
        idle();
        com.garvalio.views.FormEditorView page = editor.findViewById(com.garvalio.R.id.formEditor);
        // The first field's rectangle on the editor page gives the point to touch.
        android.graphics.Rect name = page.getFields().get(0).getViewRect();
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{0, 1, 0, 1}) { // a double tap on the Name item
            // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, and each event comes 50 ms after the
            // last, quickly enough to count as a double tap.
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t += 50, action, name.centerX(), name.centerY(), 0);
            page.dispatchTouchEvent(e);
            e.recycle();
        }
        // The double tap opens the item's property screen for result, and the test checks that its
        // request code is 4.
        PDFPropertyAct props = next(editor, PDFPropertyAct.class);
        assertEquals(4, shadowOf(editor).peekNextStartedActivityForResult().requestCode);
        // Calls the title bar action directly with no view, which closes the property screen, as
        // giveBack then checks.
        props.onTitlebarActionClick(null);
        giveBack(editor, props);
        ((com.garvalio.common.PopupViewLayout) editor.findViewById(com.garvalio.R.id.tipsA)).dismiss();
        editor.findViewById(com.garvalio.R.id.titlebarButtonF).performClick();
        ((View) editor.findViewById(com.garvalio.R.id.tipsA)).findViewWithTag(10).performClick();
        PDFPageSizeAct sizes = next(editor, PDFPageSizeAct.class);
        ListView pages = (ListView) find(sizes.getWindow().getDecorView(), x -> x instanceof ListView);
        // A5 again, and this time no orientation is chosen.
        pages.getAdapter().getView(PageSize.A5.ordinal(), null, pages).performClick();
        click(sizes, "Done");
        giveBack(editor, sizes);
        editor.onBackPressed(); // closes the cut and paste panel the tapped item showed
        // Moving the main looper half a second ahead lets delayed work from closing the panel
        // finish before the second back press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        editor.onBackPressed();
        // The second back press raises an alert dialog, which is accepted with its positive
        // button; the export below needs the Labels layout to be there afterwards.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        FormListChartAct list = listWithExport();
        ExportReportAct export = next(list, ExportReportAct.class);
        click(export, "Export pdf");
        // Export pdf asks for a layout in a dialog, and the row holding the text Labels is clicked
        // through its nearest clickable ancestor.
        View row = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                x -> x instanceof TextView && "Labels".contentEquals(((TextView) x).getText()));
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        giveBack(list, export);
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        PdfReader reader = new PdfReader(((ReportEntry) reportRow(savedReports(list)).getTag()).path);
        // The checks expect three pages for the three records, each page 420 wide and 595 high (A5
        // portrait); page 1 must contain a record name and must not contain the word Value.
        assertEquals(3, reader.getNumberOfPages());
        assertEquals(420f, reader.getPageSize(1).getWidth(), 1f);
        assertEquals(595f, reader.getPageSize(1).getHeight(), 1f);
        String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("Apple") && !text.contains("Value"));
        reader.close();
    }

    @Test
    public void renamedReportIsSentAsACopyThroughTheChooser() throws Exception {
        FormListChartAct list = listWithExport();
        export(list, "Export");
        PickReportFileAct pick = savedReports(list);
        View row = reportRow(pick);
        File file = new File(((ReportEntry) row.getTag()).path);
        row.performClick();
        idle();
        SendDelReportAct detail = next(pick, SendDelReportAct.class);
        // Send starts SendFileAct, which asks for a file name before it shares the report.
        click(detail, "Send");
        Intent sendIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SendFileAct.class.getName(), sendIntent.getComponent().getClassName());
        SendFileAct send = Robolectric.buildActivity(SendFileAct.class, sendIntent).setup().get();
        ((EditText) send.findViewById(com.garvalio.R.id.file_name)).setText("stock.txt");
        send.findViewById(com.garvalio.R.id.titlebar_action).performClick();
        idle();
        Intent chooser = shadowOf(send).getNextStartedActivity();
        // The share goes through a chooser that wraps an ACTION_SEND whose stream URI ends with
        // the new name, while the saved report file stays where it was.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        android.net.Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(stream), String.valueOf(stream).endsWith("stock.txt"));
        assertTrue(file.exists());
    }

    @Test
    public void exportWithNoRecordsSaysSo() throws Exception {
        // Deletes every row of the records table, including the three from setUp, so the export
        // has nothing to write.
        DbManager.getInstance().db().delete("records", null, null);
        FormListChartAct list = listWithExport();
        export(list, "Export");
        assertEquals("There are no records to export", ShadowToast.getTextOfLatestToast());
    }
}
