package com.garvalio;

import android.content.ContentValues;
import android.content.Intent;

import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.RunActState;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The rows the tests start from, written to the app's database as the app keeps them. */
public final class TestForms {
    private TestForms() {
    }

    /** An empty app database, with the app's background work run at once on the calling thread. */
    public static void emptyDatabase() {
        DbManager.reload(DbManager.DEFAULT_NAME);
        RuntimeEnvironment.getApplication().deleteDatabase(DbManager.DEFAULT_NAME);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    /** A group; a null title leaves it untitled. */
    public static void group(String guid, String title) {
        ContentValues group = new ContentValues();
        group.put("guid", guid);
        group.put("title", title);
        DbManager.getInstance().db().insert("groups", null, group);
    }

    /** A form of the group with its definition and flags. */
    public static void form(String group, String guid, String title, int flags, String definition) {
        ContentValues form = new ContentValues();
        form.put("guid", guid);
        form.put("groupid", group);
        form.put("title", title);
        form.put("flags", flags);
        form.put("definition", definition);
        DbManager.getInstance().db().insert("forms", null, form);
    }

    /** A record of the form holding the data (JSON); its row id. */
    public static long record(String form, String data) {
        ContentValues record = new ContentValues();
        record.put("form_guid", form);
        record.put("data", data);
        return DbManager.getInstance().db().insert("records", null, record);
    }

    /** The run screen's intent for a saved record of the form, as the form's list opens it, the form read afresh. */
    public static Intent recordIntent(FormContext context, String form, long id) {
        return FormRunAct.buildIntent(context, form, true, RunActState.forRecord(context, FormLoader.getInstance().load(
                context, form, FormLoader.LoadMode.DONT_SHOW, Form2.FormConvertMode.CONVERT_GUID_NO_REMOTES,
                Form2.FormErrorMode.IGNORE_ERRORS, null), id, "test"), "test");
    }
}
