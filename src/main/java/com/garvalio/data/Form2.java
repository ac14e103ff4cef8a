package com.garvalio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.core.model.FormDefinition;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A form as loaded from its row: title, flags, its items (a JSON array of FormDefinition), and its
 * records, each kept as a JSON object of field values.
 */
public class Form2 {

    public enum FormConvertMode {
        CONVERT_GUID_SETUP_REMOTES,
        CONVERT_GUID_NO_REMOTES
    }

    public enum FormErrorMode {
        APPEND_ERRORS,
        IGNORE_ERRORS,
        MAIN_SHOW_ERRORS
    }

    public static final String ID_COLUMN = "_id";

    protected final GroupAccess group;
    private final long rowId;
    private final String guid;
    private String title;
    private int flags;
    private String definition;
    private final String currentLayout;

    protected Form2(GroupAccess group, Cursor row) {
        this.group = group;
        this.rowId = row.getLong(row.getColumnIndexOrThrow("_id"));
        this.guid = row.getString(row.getColumnIndexOrThrow("guid"));
        this.title = row.getString(row.getColumnIndexOrThrow("title"));
        this.flags = row.getInt(row.getColumnIndexOrThrow("flags"));
        this.currentLayout = row.getString(row.getColumnIndexOrThrow("current_layout"));
        this.definition = row.getString(row.getColumnIndexOrThrow("definition"));
    }

    public String getGuid() {
        return guid;
    }

    public String getKey() {
        return guid;
    }

    public String getFormKey() {
        return guid;
    }

    public String getFormId() {
        return guid;
    }

    public long getRowId() {
        return rowId;
    }

    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    /** The name the form's records go under in messages and reports. */
    public String getTableName() {
        return title;
    }

    public String getIdColumn() {
        return ID_COLUMN;
    }

    public int getFlags() {
        return flags;
    }

    public GroupAccess getDb() {
        return group;
    }

    public GroupAccess getDatabaseKey() {
        return group;
    }

    /** The row id of the layout the form shows now, or -1 when it uses its default layout. */
    public long getLayoutId() {
        if (currentLayout == null) {
            return -1L;
        }
        Cursor c = db().rawQuery("SELECT _id FROM layouts WHERE guid = ?", new String[]{currentLayout});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    public String getReportFolder() {
        return group.root + "/" + guid;
    }

    /** The items of the form (fields, labels, linked controls) as saved. */
    public List<FormDefinition> getItems() {
        try {
            return FormDefinition.listFromJson(definition);
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /** Stores the form's items; they replace the ones saved before. */
    public void saveItems(List<FormDefinition> items) throws JSONException {
        String json = FormDefinition.listToJson(items);
        ContentValues values = new ContentValues();
        values.put("definition", json);
        db().update("forms", values, "guid = ?", new String[]{guid});
        definition = json;
    }

    SQLiteDatabase db() {
        return group.getDb();
    }

    // Records

    /** Writes a record: a new one for id -1 (its id is returned), else the one with that id. */
    public long saveRecord(long id, JSONObject values) {
        ContentValues cv = new ContentValues();
        cv.put("data", values.toString());
        cv.put("modified", System.currentTimeMillis());
        if (id < 0) {
            cv.put("form_guid", guid);
            return db().insertOrThrow("records", null, cv);
        }
        db().update("records", cv, "_id = ? AND form_guid = ?", new String[]{Long.toString(id), guid});
        return id;
    }

    /** The record's field values, or null when the form has no record with that id. */
    public JSONObject loadRecord(long id) {
        Cursor c = db().rawQuery("SELECT data FROM records WHERE _id = ? AND form_guid = ?",
                new String[]{Long.toString(id), guid});
        try {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    public boolean deleteRecord(long id) {
        return db().delete("records", "_id = ? AND form_guid = ?", new String[]{Long.toString(id), guid}) > 0;
    }

    /** All records of the form, oldest first: columns _id and data. */
    public Cursor queryRecords() {
        return db().rawQuery("SELECT _id, data FROM records WHERE form_guid = ? ORDER BY _id", new String[]{guid});
    }

    public int getRecordCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), "records", "form_guid = ?",
                new String[]{guid});
    }

    static JSONObject parse(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** True when the form has records that a reset would delete. */
    public static boolean canReset(GroupAccess group, String formGuid) {
        return android.database.DatabaseUtils.queryNumEntries(group.getDb(), "records", "form_guid = ?",
                new String[]{formGuid}) > 0;
    }

    /** Deletes all records of the form and its alarms; the form itself stays. */
    public static void resetForm(GroupAccess group, String formGuid) {
        SQLiteDatabase db = group.getDb();
        db.beginTransaction();
        try {
            db.delete("records", "form_guid = ?", new String[]{formGuid});
            db.delete("alarms", "form_guid = ?", new String[]{formGuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
