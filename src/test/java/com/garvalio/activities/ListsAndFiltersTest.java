package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** A form's records listed, sorted, searched and filtered in the list screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndFiltersTest {
    private static final String GROUP = "8d6f4b73-3e4a-4f2b-8c43-000000000081";
    private static final String GUID = "8d6f4b73-3e4a-4f2b-8c43-000000000082";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DbManager.reload(DbManager.DEFAULT_NAME);
        app.deleteDatabase(DbManager.DEFAULT_NAME);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        SQLiteDatabase db = DbManager.getInstance().db();
        ContentValues group = new ContentValues();
        group.put("guid", GROUP);
        group.put("title", "Tests");
        db.insert("groups", null, group);
        ContentValues cv = new ContentValues();
        cv.put("guid", GUID);
        cv.put("groupid", GROUP);
        cv.put("title", "Stock");
        cv.put("flags", 4);
        cv.put("definition", "[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Day\",\"kind\":0,\"format\":\"FORMAT_DATE\"},"
                + "{\"name\":\"Done\",\"kind\":0,\"format\":\"FORMAT_CHECKBOX\"}]");
        db.insert("forms", null, cv);
        record(db, "Apple", "3", "2024-01-05", "Y");
        record(db, "Pear", "12", "2024-03-10", "N");
        record(db, "Plum", "7", "2024-06-20", "Y");
    }

    private static void record(SQLiteDatabase db, String name, String qty, String day, String done) throws Exception {
        ContentValues rec = new ContentValues();
        rec.put("form_guid", GUID);
        rec.put("data", new JSONObject().put("Name", name).put("Qty", qty).put("Day", day).put("Done", done).toString());
        db.insert("records", null, rec);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FormListChartAct openList() {
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        FormListChartAct act = Robolectric.buildActivity(FormListChartAct.class,
                FormListChartAct.makeIntent(context, GUID, false)).setup().get();
        idle();
        return act;
    }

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

    @Test
    public void listShowsRecords() {
        FormListChartAct act = openList();
        String s = shown(act);
        System.out.println("SHOWN: " + s);
        assertTrue(s, s.contains("Apple") && s.contains("Pear") && s.contains("Plum"));
    }
}
