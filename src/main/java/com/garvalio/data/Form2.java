package com.garvalio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.common.ViewUtils;
import com.garvalio.model.FormInfo;
import com.garvalio.runtime.CommandSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A form as loaded from its row: title, flags, its items (a JSON array of FormDefinition), and its
 * records, each kept as a JSON object of field values.
 */
public class Form2 implements FormInfo {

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
    private final String guid;
    private String title;
    private int flags;
    private String definition;
    private final String currentLayout;
    private final List<FormDefinition> removedItems = new ArrayList<>();

    protected Form2(GroupAccess group, Cursor row) {
        this.group = group;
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

    /** The guid of the layout the form shows now, or null for its default layout. */
    @Override
    public String getLayoutName() {
        return currentLayout;
    }

    public String getReportFolder() {
        return group.root + "/" + guid;
    }

    /** The items as saved: a JSON array of {@link FormDefinition}, or null for a form without any. */
    public String getDefinitionJson() {
        return definition;
    }

    @Override
    public List<FormDefinition> getItems() {
        try {
            return FormDefinition.listFromJson(definition);
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /** Items deleted in the editor: the next {@link #saveItems} drops their values from the records. */
    public void setRemovedItems(List<FormDefinition> items) {
        removedItems.clear();
        removedItems.addAll(items);
    }

    /** Stores the form's items, replacing the ones saved before, in one transaction with the removals. */
    public void saveItems(List<FormDefinition> items) throws JSONException {
        String json = FormDefinition.listToJson(items);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("definition", json);
            db.update("forms", values, "guid = ?", new String[]{guid});
            if (!removedItems.isEmpty()) {
                dropValues(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        definition = json;
        removedItems.clear();
    }

    /** Takes the values of the removed items out of every record of the form. */
    private void dropValues(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT _id, data FROM records WHERE form_guid = ?", new String[]{guid});
        try {
            while (c.moveToNext()) {
                JSONObject data = parse(c.getString(1));
                for (FormDefinition removed : removedItems) {
                    data.remove(removed.getName());
                    db.delete("record_values", "record_id = ? AND name = ?",
                            new String[]{c.getString(0), removed.getName()});
                }
                ContentValues values = new ContentValues();
                values.put("data", data.toString());
                db.update("records", values, "_id = ?", new String[]{c.getString(0)});
            }
        } finally {
            c.close();
        }
    }

    // Opening the form's data set on a screen

    public CommandSource open(FormContext context, CommandSource.RunMode mode, List<String> errors, String tag) {
        return new CommandSource(context, this, mode, errors, tag);
    }

    public CommandSource openForSession(FormContext context, CommandSource.RunMode mode, List<String> errors,
                                        String tag) {
        return open(context, mode, errors, tag);
    }

    public CommandSource createSource(FormContext context, CommandSource.RunMode mode, List<?> errors, String tag) {
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) errors;
        return open(context, mode, messages, tag);
    }

    public CommandSource buildCommandSource(FormContext context, CommandSource.RunMode mode, List<String> errors,
                                            String tag) {
        return open(context, mode, errors, tag);
    }

    /** Writes the form's title and its items, one line each, as plain text. */
    public void writeDocumentation(Context context, GroupAccess group, OutputStream out, List<String> messages)
            throws IOException {
        ViewUtils.writeLine(out, 0, "Form " + title);
        for (FormDefinition item : getItems()) {
            StringBuilder line = new StringBuilder(item.getName());
            if (item.getKind() == FormDefinition.KIND_FIELD) {
                line.append(" (").append(item.getEntryType()).append(item.isRequired() ? ", required)" : ")");
            } else if (item.getKind() == FormDefinition.KIND_CONTROL) {
                line.append(" (").append(item.getControlType()).append(')');
            } else if (item.getText() != null) {
                line.append(": ").append(item.getText());
            }
            ViewUtils.writeLine(out, 1, line.toString());
        }
        ViewUtils.writeLine(out, 0, getRecordCount() + " records");
    }

    SQLiteDatabase db() {
        return group.getDb();
    }

    // Records

    /**
     * Writes a record: a new one for id -1 (its id is returned), else the one with that id (-1 is
     * returned and nothing is written when the form has no record with that id). Each
     * value is also kept as text in record_values, where filters and sorting read it.
     */
    public long saveRecord(long id, JSONObject values) {
        return writeRecord(db(), guid, id, values);
    }

    /** Writes a record of the form formGuid, as {@link #saveRecord} does (for imports). */
    public static long writeRecord(SQLiteDatabase db, String guid, long id, JSONObject values) {
        ContentValues cv = new ContentValues();
        cv.put("data", values.toString());
        cv.put("modified", System.currentTimeMillis());
        db.beginTransaction();
        try {
            if (id < 0) {
                cv.put("form_guid", guid);
                id = db.insertOrThrow("records", null, cv);
            } else {
                if (db.update("records", cv, "_id = ? AND form_guid = ?",
                        new String[]{Long.toString(id), guid}) == 0) {
                    return -1L;
                }
                db.delete("record_values", "record_id = ?", new String[]{Long.toString(id)});
            }
            Iterator<String> names = values.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object value = values.opt(name);
                ContentValues row = new ContentValues();
                row.put("record_id", id);
                row.put("name", name);
                row.put("value", value == null || value == JSONObject.NULL ? null : value.toString());
                db.insertOrThrow("record_values", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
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
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            boolean deleted = db.delete("records", "_id = ? AND form_guid = ?",
                    new String[]{Long.toString(id), guid}) > 0;
            if (deleted) {
                db.delete("record_values", "record_id = ?", new String[]{Long.toString(id)});
            }
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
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
            db.delete("record_values", "record_id IN (SELECT _id FROM records WHERE form_guid = ?)",
                    new String[]{formGuid});
            db.delete("records", "form_guid = ?", new String[]{formGuid});
            db.delete("alarms", "form_guid = ?", new String[]{formGuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
