package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.garvalio.R;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Designing a form in FormEditorAct: fields added through their properties screen and saved. */
@RunWith(RobolectricTestRunner.class)
public class FormDesignerTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000017";
    private static final String GUID = "5a1f0c00-1c2e-4d0f-8a21-000000000018";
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

    private static SQLiteDatabase db() {
        return DbManager.getInstance().db();
    }

    private static void form(String definition) {
        ContentValues group = new ContentValues();
        group.put("guid", GROUP);
        group.put("title", "Tests");
        db().insert("groups", null, group);
        ContentValues form = new ContentValues();
        form.put("guid", GUID);
        form.put("groupid", GROUP);
        form.put("title", "Items");
        form.put("definition", definition);
        db().insert("forms", null, form);
    }

    private static String definition() {
        try (Cursor c = db().rawQuery("SELECT definition FROM forms WHERE guid = ?", new String[]{GUID})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private FormContext context() {
        return new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FormEditorAct openEditor() {
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), GUID, false)).setup().get();
        idle();
        return editor;
    }

    @Test
    public void fieldAddedInDesignerIsSavedAndShownInRunScreen() {
        form("[]");
        FormEditorAct editor = openEditor();
        editor.findViewById(R.id.titlebarButtonF).performClick();
        ShadowActivity.IntentForResult add = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(FieldPropertiesAct.class.getName(), add.intent.getComponent().getClassName());
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, add.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText("Price");
        props.onTitlebarActionClick(null);
        assertTrue(props.isFinishing());
        shadowOf(editor).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        // the first field's tip shows over the page; a tap closes it, then back asks to save
        ((PopupViewLayout) editor.findViewById(R.id.tipsA)).dismiss();
        editor.onBackPressed();
        System.out.println("DBG fin=" + editor.isFinishing() + " dlg=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " tip=" + ((PopupViewLayout) editor.findViewById(R.id.tipsA)).isShowing() + " def=" + definition());
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertTrue(definition(), definition().contains("\"name\":\"Price\""));

        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(context(), GUID, false, FormRunAct.NONE)).setup().get();
        idle();
        assertNotNull(run.controlView.findViewWithTag("Price"));
    }
}
