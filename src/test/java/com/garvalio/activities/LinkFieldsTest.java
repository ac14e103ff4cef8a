package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvalio.R;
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

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Links from a field of one form to another form, edited from the form designer. */
@RunWith(RobolectricTestRunner.class)
public class LinkFieldsTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000027";
    private static final String ORDERS = "5a1f0c00-1c2e-4d0f-8a21-000000000028";
    private static final String PRODUCTS = "5a1f0c00-1c2e-4d0f-8a21-000000000029";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DbManager.reload(DbManager.DEFAULT_NAME);
        app.deleteDatabase(DbManager.DEFAULT_NAME);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ContentValues group = new ContentValues();
        group.put("guid", GROUP);
        group.put("title", "Shop");
        DbManager.getInstance().db().insert("groups", null, group);
        form(PRODUCTS, "Products", "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Price\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        form(ORDERS, "Orders", "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Price\",\"kind\":2,\"format\":\"REMOTE_FIELD\"}]");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static void form(String guid, String title, String definition) {
        ContentValues form = new ContentValues();
        form.put("guid", guid);
        form.put("groupid", GROUP);
        form.put("title", title);
        form.put("definition", definition);
        DbManager.getInstance().db().insert("forms", null, form);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a field to Orders in the designer and turns its properties screen to the link tab. */
    private FieldPropertiesAct addLinkField(String name) {
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context, ORDERS, false)).setup().get();
        idle();
        editor.findViewById(R.id.titlebarButtonF).performClick();
        ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, open.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText(name);
        ViewGroup tabs = props.findViewById(R.id.pageTabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        return props;
    }

    @Test
    public void linkWithoutConnectionFieldIsRefused() {
        FieldPropertiesAct props = addLinkField("Price");
        props.findViewById(R.id.linkMessageText).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(props).getNextStartedActivityForResult();
        assertEquals(ConnectionValuesAct.class.getName(), pick.intent.getComponent().getClassName());
        ConnectionValuesAct connection = Robolectric.buildActivity(ConnectionValuesAct.class, pick.intent).setup().get();
        connection.onBackPressed();
        assertFalse(connection.isFinishing());
        Intent refusal = shadowOf(connection).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), refusal.getComponent().getClassName());
    }
}
