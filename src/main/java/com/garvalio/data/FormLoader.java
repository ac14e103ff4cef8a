package com.garvalio.data;

import android.database.Cursor;

import com.garvalio.core.model.FormDefinition;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads forms from the forms table: at once, or in the background with the result on the main
 * thread. Problems found while loading go to the caller's error list, as the error mode says.
 */
public final class FormLoader {

    /** Whether the screen shows the load as it happens. */
    public enum LoadMode {
        SHOW,
        DONT_SHOW
    }

    /**
     * The two steps of a background load: prepare runs in the background with the loaded form,
     * onLoaded on the main thread with the form (null when it failed to load) and prepare's result.
     */
    public interface LoadCallback {
        Object prepare(Form2 form);

        void onLoaded(Form2 form, Object result);
    }

    /** Errors of loads whose caller does not keep its own list. */
    public static final List<String> errors = new ArrayList<>();
    public static final List<String> DEFAULT_OPTIONS = new ArrayList<>();

    private static final FormLoader INSTANCE = new FormLoader();
    private final Map<String, FormDb> cache = new HashMap<>();

    private FormLoader() {
    }

    public static FormLoader getInstance() {
        return INSTANCE;
    }

    /** Loads the form now; null when the group's database has no form with this guid. */
    public FormDb load(FormContext context, String formGuid, LoadMode mode, Form2.FormConvertMode convert,
                       Form2.FormErrorMode errorMode, List<String> messages) {
        FormDb form = read(context.groupAccess, "guid = ?", formGuid);
        if (form != null) {
            check(form, errorMode, messages);
            synchronized (cache) {
                cache.put(form.getGuid(), form);
            }
        }
        return form;
    }

    /** Loads the form with this row id now, or null. */
    public FormDb loadById(FormContext context, long rowId, LoadMode mode, Form2.FormConvertMode convert,
                           Form2.FormErrorMode errorMode, List<String> messages) {
        FormDb form = read(context.groupAccess, "_id = ?", Long.toString(rowId));
        if (form != null) {
            check(form, errorMode, messages);
        }
        return form;
    }

    /** The form as loaded before, else loaded now; null when there is no such form. */
    public FormDb find(FormContext context, String formGuid) {
        synchronized (cache) {
            FormDb form = cache.get(formGuid);
            if (form != null) {
                return form;
            }
        }
        return load(context, formGuid, LoadMode.DONT_SHOW, Form2.FormConvertMode.CONVERT_GUID_NO_REMOTES,
                Form2.FormErrorMode.IGNORE_ERRORS, errors);
    }

    /** Loads in the background; emits the form, or fails when there is no such form. */
    public Observable<Form2> load(final FormContext context, final String formGuid, LoadMode mode) {
        return Observable.fromCallable(() -> (Form2) require(load(context, formGuid, mode,
                Form2.FormConvertMode.CONVERT_GUID_SETUP_REMOTES, Form2.FormErrorMode.IGNORE_ERRORS, errors), formGuid))
                .subscribeOn(Schedulers.io());
    }

    public Observable<Form2> load(FormContext context, String formGuid) {
        return load(context, formGuid, LoadMode.DONT_SHOW);
    }

    /** Loads in the background; progress completes when the load ends. */
    public Observable<FormDb> load(final FormContext context, final String formGuid, final Observer<?> progress,
                                   final Form2.FormConvertMode convert, final Form2.FormErrorMode errorMode,
                                   final List<String> messages) {
        return Observable.fromCallable(() -> require(load(context, formGuid, LoadMode.SHOW, convert, errorMode, messages),
                formGuid))
                .subscribeOn(Schedulers.io())
                .doFinally(() -> {
                    if (progress != null) {
                        progress.onComplete();
                    }
                });
    }

    /** Loads in the background and hands the form to the callback's two steps. */
    public void load(final FormContext context, final String formGuid, final LoadMode mode,
                     final Form2.FormConvertMode convert, final Form2.FormErrorMode errorMode,
                     final List<String> messages, final LoadCallback callback) {
        Observable.fromCallable(() -> {
            Object[] result = new Object[2];
            result[0] = load(context, formGuid, mode, convert, errorMode, messages);
            result[1] = result[0] != null ? callback.prepare((Form2) result[0]) : null;
            return result;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> callback.onLoaded((Form2) result[0], result[1]),
                        error -> {
                            messages.add(String.valueOf(error.getMessage()));
                            callback.onLoaded(null, null);
                        });
    }

    public void showForm(FormContext context, String formGuid, LoadMode mode, Form2.FormConvertMode convert,
                         Form2.FormErrorMode errorMode, List<String> messages, LoadCallback callback) {
        load(context, formGuid, mode, convert, errorMode, messages, callback);
    }

    /** Titles of the other forms of the group, which a field of this form can link to. */
    public ArrayList<String> linkedFormsFor(FormContext context, String formGuid) {
        ArrayList<String> names = new ArrayList<>();
        Cursor c = context.groupAccess.getDb().rawQuery("SELECT title FROM forms WHERE groupid = ? AND guid <> ?"
                + " ORDER BY title", new String[]{context.groupAccess.guid, formGuid == null ? "" : formGuid});
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return names;
    }

    /** Forgets the forms loaded before, so the next find reads them again. */
    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public void releaseCache() {
        clearCache();
    }

    /** Drops the loaded copy of one form. */
    public void release(String formGuid) {
        synchronized (cache) {
            cache.remove(formGuid);
        }
    }

    /** Drops the loaded forms with any changes not saved, so they are read from the database again. */
    public void discard() {
        clearCache();
    }

    private static FormDb read(GroupAccess group, String selection, String arg) {
        if (arg == null) {
            return null;
        }
        Cursor c = group.getDb().query("forms", null, selection, new String[]{arg}, null, null, null);
        try {
            return c.moveToFirst() ? new FormDb(group, c) : null;
        } finally {
            c.close();
        }
    }

    private static <T> T require(T form, String formGuid) {
        if (form == null) {
            throw new IllegalStateException("No form " + formGuid);
        }
        return form;
    }

    /** Reports the form's items that cannot be read, unless errors are ignored. */
    private static void check(Form2 form, Form2.FormErrorMode errorMode, List<String> messages) {
        if (errorMode == Form2.FormErrorMode.IGNORE_ERRORS || messages == null) {
            return;
        }
        try {
            FormDefinition.listFromJson(form.getDefinitionJson());
        } catch (JSONException e) {
            messages.add("The fields of form " + form.getName() + " cannot be read: " + e.getMessage());
        }
    }
}
