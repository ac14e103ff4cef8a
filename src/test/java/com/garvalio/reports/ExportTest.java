/*
 * Exports three records of a small two-field form and checks the file that ExportRunner writes.
 * setUp builds a fresh database with one group, one form and three records, then loads the form
 * under an activity context. export runs ExportRunner with a choice intent, idles the main looper
 * until the Single reports a job, and fails the test on any error.
 */
package com.garvalio.reports;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.reports.export.ExportJob;
import com.garvalio.reports.export.ExportRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

/** Three records of a form exported as CSV, as the list screen does after the export screen's choice. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String GROUP = "7c5e3a62-2d3f-4e1a-9b32-000000000071";
    private static final String GUID = "7c5e3a62-2d3f-4e1a-9b32-000000000072";
    private FormContext context;
    private Form2 form;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test starts from an empty database, so only the three records below exist.
        TestForms.emptyDatabase();
        SQLiteDatabase db = DbManager.getInstance().db();
        TestForms.group(GROUP, "Tests");
        TestForms.form(GROUP, GUID, "Stock", 4, "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"}]");
        // "Pear, green" contains the separator, so the CSV must quote it, as csvHoldsTheRecords
        // checks.
        for (String[] r : new String[][]{{"Apple", "3"}, {"Pear, green", "12"}, {"Plum", "7"}}) {
            Form2.writeRecord(db, GUID, -1, new org.json.JSONObject().put("Name", r[0]).put("Qty", r[1]));
        }
        // A started activity is the context the form is loaded against.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new FormContext(activity, AppContext.getInstance().getDatabase().findForm(GUID).group);
        form = FormLoader.getInstance().load(context, GUID, FormLoader.LoadMode.DONT_SHOW, null,
                Form2.FormErrorMode.APPEND_ERRORS, new ArrayList<>());
    }

    @After
    public void tearDown() {
        // Returns RxJava's global hooks to their defaults, so nothing set during one test carries
        // into the next.
        RxJavaPlugins.reset();
    }

    /** Runs the export the export screen's result asks for, as FormListChartAct does. */
    private ExportJob export(Intent choice) {
        AtomicReference<ExportJob> done = new AtomicReference<>();
        // The export's result arrives through a Single; onError turns any failure into a test
        // failure.
        ExportRunner.export(context, choice, form, null, null, null).then(new SingleObserver<ExportJob>() {
            public void onSubscribe(Disposable d) { }
            public void onSuccess(ExportJob job) { done.set(job); }
            public void onError(Throwable e) { throw new AssertionError(e); }
        });
        // Idles at most 400 times and leaves the loop as soon as the job arrives; the assert below
        // fails if it never did.
        for (int i = 0; i < 400 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(done.get());
        // A job can arrive and still carry an error, so that is checked too.
        assertEquals(null, done.get().getError());
        return done.get();
    }

    @Test
    public void csvHoldsTheRecords() throws Exception {
        // These extras mirror what the export screen returns: a format code, the default encoding
        // and comma separators.
        Intent choice = new Intent().putExtra("reportFormat", 3).putExtra("encoding", "DEFAULT")
                .putExtra("separatorType", "Comma");
        ExportJob job = export(choice);
        // All three records are counted.
        assertEquals(3, job.getRecordCount());
        File file = job.getFile();
        assertTrue(file.getName().endsWith(".csv"));
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Name,Qty"));
        assertTrue(csv, csv.contains("Apple,3"));
        // The comma inside the value forces quoting, while the other rows appear unquoted.
        assertTrue(csv, csv.contains("\"Pear, green\",12"));
        assertTrue(csv, csv.contains("Plum,7"));
    }
}
