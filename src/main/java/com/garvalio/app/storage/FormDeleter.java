package com.garvalio.app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.App;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbAdapter;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.model.layout.FormRepository;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The layouts table: a form's screen and PDF layouts (CategoryItem), the one the form uses now,
 * and the removal of a form with its files.
 */
public class FormDeleter extends DbAdapter {

    public interface SaveCallback {
        void onSaved(CategoryItem item);
    }

    public interface LoadCallback {
        void onLoaded(List<CategoryItem> items);
    }

    private final GroupAccess group;

    public FormDeleter(GroupAccess group) {
        super(group);
        this.group = group;
    }

    /** The layouts of the form whose report folder is reportPath (see FormNames.reportPath). */
    public List<CategoryItem> listReports(String reportPath, boolean pdf) {
        String formGuid = new File(reportPath).getParentFile().getName();
        return loadCategoryList(group, formGuid, pdf);
    }

    /** The form's layouts of the kind (PDF or screen), by title. */
    public static List<CategoryItem> loadCategoryList(GroupAccess group, String formGuid, boolean pdf) {
        List<CategoryItem> items = new ArrayList<>();
        Cursor c = group.getDb().rawQuery("SELECT guid, data FROM layouts WHERE form_guid = ? AND pdf = ? ORDER BY title",
                new String[]{formGuid, pdf ? "1" : "0"});
        try {
            while (c.moveToNext()) {
                items.add(CategoryItem.fromJson(c.getString(0), formGuid, parse(c.getString(1))));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Loads the layouts in the background (the app's io scheduler); the callback runs on that thread. */
    public static void loadCategories(final GroupAccess group, final String formGuid, final boolean pdf,
                                      final LoadCallback callback) {
        Schedulers.io().scheduleDirect(() -> callback.onLoaded(loadCategoryList(group, formGuid, pdf)));
    }

    /** The layout with this key, or null. */
    public static CategoryItem findCategory(GroupAccess group, String formGuid, String key) {
        if (key == null) {
            return null;
        }
        Cursor c = group.getDb().rawQuery("SELECT data FROM layouts WHERE form_guid = ? AND guid = ?",
                new String[]{formGuid, key});
        try {
            return c.moveToFirst() ? CategoryItem.fromJson(key, formGuid, parse(c.getString(0))) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Adds a layout of the form named title, laid out for the current page size; current makes it
     * the one the form uses; screen makes a screen layout, else a PDF one. The callback gets the new
     * layout, or null when there is no such form.
     */
    public static void createCategory(GroupAccess group, String formGuid, String title, boolean current, boolean screen,
                                      SaveCallback callback) {
        Form2 form = FormLoader.getInstance().find(new FormContext(App.getInstance(), group), formGuid);
        CategoryItem item = null;
        if (form != null) {
            item = CategoryItem.create(App.getInstance(), form, FormRepository.getInstance().getPageSize(), null, !screen);
            item.setName(group, title);
            if (current) {
                setCurrentCategory(group, formGuid, item.getKey());
            }
        }
        callback.onSaved(item);
    }

    /** Writes the layout: its row is replaced, or added when it is new. */
    public static void saveCategory(GroupAccess group, CategoryItem item) {
        ContentValues values = new ContentValues();
        values.put("guid", item.getKey());
        values.put("form_guid", item.getFormGuid());
        values.put("title", item.getTitle());
        values.put("pdf", item.isPdf() ? 1 : 0);
        try {
            values.put("data", item.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Layout " + item.getKey() + " cannot be written", e);
        }
        SQLiteDatabase db = group.getDb();
        if (db.update("layouts", values, "guid = ?", new String[]{item.getKey()}) == 0) {
            db.insertOrThrow("layouts", null, values);
        }
    }

    public static void deleteCategory(GroupAccess group, CategoryItem item) {
        SQLiteDatabase db = group.getDb();
        db.beginTransaction();
        try {
            db.delete("layouts", "guid = ?", new String[]{item.getKey()});
            ContentValues values = new ContentValues();
            values.putNull("current_layout");
            db.update("forms", values, "guid = ? AND current_layout = ?", new String[]{item.getFormGuid(), item.getKey()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Makes the layout with this key the one the form uses. */
    public static void setCurrentCategory(GroupAccess group, String formGuid, String key) {
        ContentValues values = new ContentValues();
        values.put("current_layout", key);
        group.getDb().update("forms", values, "guid = ?", new String[]{formGuid});
    }

    /** Deletes the form with its rows and the files in its folder. */
    public static void deleteForm(GroupAccess group, String formGuid) {
        FormNames.deleteForm(group, formGuid);
        deleteTree(new File(group.root, formGuid));
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
