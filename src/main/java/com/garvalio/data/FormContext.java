package com.garvalio.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvalio.model.appprefs.AppContext;
import com.garvalio.records.RecordTransaction;
import com.garvalio.runtime.CacheRegistry;
import com.garvalio.runtime.CommandSource;

import java.util.HashMap;
import java.util.Map;

/**
 * What a screen works in: its activity and the group of forms it shows, with the forms it has
 * loaded. Intents made here carry the group to the next screen.
 */
public class FormContext extends ScreenContext {

    public static final String EXTRA_GROUP = "groupAccess";
    private static final String TAG = "FormContext";

    /** The group, under the names the screens use for it. */
    public final GroupAccess groupAccess;
    public final GroupAccess context;
    public final GroupAccess db;
    public final GroupAccess database;
    public final GroupAccess data;
    public final GroupAccess access;
    public final GroupAccess storage;
    public final GroupAccess sessionId;
    /** The activity, as owner of the views and as the theme they are styled with. */
    public final Activity owner;
    public final Context theme;
    /** Forms (layout templates) loaded in this context, by name. */
    public final Map<String, Form> formCache;
    private final Map<String, CommandSource> openRecords = new HashMap<>();

    public FormContext(Context activity, GroupAccess groupAccess) {
        this(activity, groupAccess, new HashMap<String, Form>());
    }

    private FormContext(Context activity, GroupAccess groupAccess, Map<String, Form> formCache) {
        super(activity, groupAccess);
        this.groupAccess = groupAccess;
        this.context = groupAccess;
        this.db = groupAccess;
        this.database = groupAccess;
        this.data = groupAccess;
        this.access = groupAccess;
        this.storage = groupAccess;
        this.sessionId = groupAccess;
        this.owner = activity instanceof Activity ? (Activity) activity : null;
        this.theme = activity;
        this.formCache = formCache;
    }

    /** The group carried by the intent, or else the group of the intent's form. */
    public FormContext(Activity activity, Intent intent) {
        this(activity, groupOf(intent));
    }

    public FormContext(Activity activity, Form form) {
        this(activity, form.group);
    }

    /** Restores the forms stashed under stashIndex when stashed is set. */
    public FormContext(Activity activity, GroupAccess groupAccess, boolean stashed, int stashIndex, String tag) {
        this(activity, groupAccess, restore(stashed, stashIndex, tag));
    }

    private static GroupAccess groupOf(Intent intent) {
        GroupAccess group = intent.getParcelableExtra(EXTRA_GROUP);
        if (group != null) {
            return group;
        }
        Form form = AppContext.getInstance().getDatabase().findForm(intent.getStringExtra("formGuid"));
        if (form != null) {
            return form.group;
        }
        throw new IllegalArgumentException("The intent carries no group");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Form> restore(boolean stashed, int stashIndex, String tag) {
        Map<String, Form> cache = new HashMap<>();
        if (stashed) {
            Object held = CacheRegistry.getInstance().get(stashIndex);
            if (held instanceof Map) {
                cache.putAll((Map<String, Form>) held);
            }
            Log.d(TAG, "restored " + stashIndex + " for " + tag);
        }
        return cache;
    }

    /** The context for a form screen, or null when the form is not in the intent's group. */
    public static FormContext create(Activity activity, Intent intent, String formGuid, boolean restore, int cacheId) {
        GroupAccess group;
        try {
            group = groupOf(intent);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (formGuid == null || group.getForm(formGuid) != null) {
            return new FormContext(activity, group, restore(restore, cacheId, "create " + formGuid));
        }
        return null;
    }

    public static FormContext obtain(Activity activity, Intent intent, String formGuid, boolean restore, int cacheId) {
        return create(activity, intent, formGuid, restore, cacheId);
    }

    /** A new context on the same activity and group, with a copy of the loaded forms. */
    public static FormContext copyOf(FormContext other) {
        return new FormContext(other.appContext, other.groupAccess, new HashMap<>(other.formCache));
    }

    public static FormContext copy(FormContext other) {
        return copyOf(other);
    }

    public Context getContext() {
        return appContext;
    }

    public String getString(int resId) {
        return appContext.getString(resId);
    }

    public GroupAccess getGroupAccess() {
        return groupAccess;
    }

    public String getGroupId() {
        return groupAccess.guid;
    }

    public String getGroupGuid() {
        return groupAccess.guid;
    }

    // Intents to the next screen

    public Intent newIntent(Class<? extends Activity> screen) {
        Intent intent = new Intent(appContext, screen);
        intent.putExtra(EXTRA_GROUP, groupAccess);
        return intent;
    }

    public Intent intentFor(Class<? extends Activity> screen) {
        return newIntent(screen);
    }

    public Intent createIntent(Class<? extends Activity> screen) {
        return newIntent(screen);
    }

    /** An intent to the screen; internal marks a start from inside the app, callerId names who asked. */
    public Intent makeIntent(Class<? extends Activity> screen, boolean internal, String callerId) {
        return prepareIntent(new Intent(appContext, screen), internal, callerId);
    }

    public Intent prepareIntent(Intent intent, boolean internal, String callerId) {
        intent.putExtra(EXTRA_GROUP, groupAccess);
        intent.putExtra("internal", internal);
        intent.putExtra("callerId", callerId);
        return intent;
    }

    // Keeping the loaded forms across a screen's restart

    /** Holds the loaded forms under a number, for the restarted screen to take back. */
    public int cache(String tag) {
        return CacheRegistry.getInstance().put(new HashMap<>(formCache), tag);
    }

    public int stash(String tag) {
        return cache(tag);
    }

    public int store(String tag) {
        return cache(tag);
    }

    /** Drops the loaded forms; the screen is done with them. */
    public void release(String tag) {
        Log.d(TAG, "release " + tag);
        formCache.clear();
    }

    public void touch(String tag) {
        AppContext.getInstance().getMonitor().mark(tag + " " + groupAccess.guid);
    }

    public void resetState() {
        formCache.clear();
        openRecords.clear();
    }

    // Records opened in this context

    /** Opens a record of the form with its values loaded. */
    public RecordTransaction openRecord(Form2 form, long recordId, CommandSource.LoadMode mode, int flags, String tag) {
        return new RecordTransaction(this, form, recordId, mode, tag);
    }

    /**
     * The record of the form that linked changes go to: the one opened here before when it is the
     * same record, else the record opened now. The changes are written by {@link #writeRecord}.
     */
    public CommandSource beginTransaction(Form2 form, long recordId, int formId, String tag) {
        return openTransaction(form, formId, CommandSource.LoadMode.LOAD_ALL_FIELDS, recordId, 0, tag);
    }

    /** As {@link #beginTransaction}, loading the record's values in the mode when it is opened now. */
    public CommandSource openTransaction(Form2 form, int formId, CommandSource.LoadMode mode, long recordId, int queryId,
                                         String tag) {
        CommandSource source = openRecords.get(form.getGuid());
        if (source == null || source.getRecordId() != recordId) {
            source = CommandSource.openRecord(this, form, recordId, mode, tag);
            openRecords.put(form.getGuid(), source);
        }
        return source;
    }

    /** Writes the changes made to the form's record opened by {@link #beginTransaction}. */
    public void writeRecord(Form2 form, int formId, int queryId, String tag) {
        CommandSource source = openRecords.get(form.getGuid());
        if (source != null) {
            source.saveTo(this);
        }
    }

    // Changes made together

    /** Starts a change of several rows; {@link #endUpdate} commits them all. */
    public void beginUpdate(String tag) {
        groupAccess.getDb().beginTransaction();
    }

    public void endUpdate(String tag) {
        SQLiteDatabase db = groupAccess.getDb();
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            Log.w(TAG, "endUpdate without beginUpdate: " + tag);
        }
    }
}
