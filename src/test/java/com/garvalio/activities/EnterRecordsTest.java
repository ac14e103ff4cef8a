package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.garvalio.ResourceIds2;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Records typed, saved, browsed and deleted through the run screen, as a user enters them. */
@RunWith(RobolectricTestRunner.class)
public class EnterRecordsTest {
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000019";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000020";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DbManager.reload(DbManager.DEFAULT_NAME);
        app.deleteDatabase(DbManager.DEFAULT_NAME);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private SQLiteDatabase db() {
        return DbManager.getInstance().db();
    }

    private void form(String definition) {
        ContentValues group = new ContentValues();
        group.put("guid", GROUP);
        group.put("title", "Tests");
        db().insert("groups", null, group);
        ContentValues form = new ContentValues();
        form.put("guid", GUID);
        form.put("groupid", GROUP);
        form.put("title", "Entries");
        form.put("flags", 4);
        form.put("definition", definition);
        db().insert("forms", null, form);
    }

    private FormRunAct open(Intent intent) {
        FormRunAct act = Robolectric.buildActivity(FormRunAct.class, intent).setup().get();
        idle();
        return act;
    }

    private FormRunAct openNew() {
        Form form = AppContext.getInstance().getDatabase().findForm(GUID);
        return open(FormRunAct.noRecordIntent(new FormContext(app, form.group), GUID, false, FormRunAct.NONE));
    }

    /** The field's box, focused as a tap focuses it. */
    private static EditText field(FormRunAct act, String name) {
        EditText edit = act.controlView.findViewWithTag(name);
        assertNotNull(name, edit);
        edit.requestFocus();
        return edit;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String records() {
        StringBuilder b = new StringBuilder();
        try (android.database.Cursor c = db().rawQuery("SELECT data FROM records WHERE form_guid = ? ORDER BY _id",
                new String[]{GUID})) {
            while (c.moveToNext()) {
                b.append(c.getString(0)).append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void newRecordIsSavedAndShownAgain() {
        form("[{\"name\":\"Name\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FormRunAct act = openNew();
        field(act, "Name").setText("Alice");
        act.findViewById(ResourceIds2.primaryButton).performClick();
        idle();
        assertTrue(records(), records().contains("Alice"));
    }
}
