/*
 * Copies one form's records out of the group database and manages the form's process rows in the
 * reports table. Both export paths start from fieldNames, which reads the form's definition and
 * yields each field name once. Each record's JSON data column is then read field by field, so
 * output columns always follow that list's order. export writes a separate SQLite file inside one
 * transaction, while exportForm streams CSV text. The process methods insert and list reports rows
 * of DbLayoutDao.KIND_PROCESS, where STATE_DEFAULT marks the default process that createDefaults
 * adds only when none exists.
 */
package com.garvalio.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garvalio.StringIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.layout.LayoutItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A form's records out of the app (into a database file of their own, or as lines of a listing),
 * and the form's saved processes (LayoutItem): rows of the reports table of DbLayoutDao's kind,
 * among them one default process per form.
 */
public class FormExporter extends DbAdapter {

    /**
     * Receives the process list produced by loadLayouts, on the caller's thread before loadLayouts
     * returns.
     */
    public interface LayoutsListener {
        void onLayouts(List<LayoutItem> layouts);
    }

    /**
     * Receives the row id returned by the insert and the new process guid.
     */
    public interface CreateListener {
        void onCreated(long rowId, String layoutGuid);
    }

    public FormExporter(GroupAccess group) {
        super(group);
    }

    /**
     * Writes the form's records into the database file: table "records", a text column per field.
     * False, with the error in messages, when it fails.
     */
    public boolean export(FormContext context, String formGuid, String dbFilename, List<String> messages) {
        // Read before the output file is opened; an unknown form or unreadable definition gives an
        // empty list, and the table then holds only _id.
        List<String> fields = fieldNames(db, formGuid);
        File file = new File(dbFilename);
        // Creates any missing folders so openOrCreateDatabase can create the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase out = null;
        Cursor c = null;
        try {
            out = SQLiteDatabase.openOrCreateDatabase(file, null);
            out.beginTransaction();
            // Dropping inside the transaction means a failed run rolls back to the previous table
            // instead of leaving a half-written one.
            out.execSQL("DROP TABLE IF EXISTS records");
            StringBuilder sql = new StringBuilder("CREATE TABLE records (_id INTEGER PRIMARY KEY");
            for (String field : fields) {
                // Each field name is quoted as an identifier, so a name with spaces or a double
                // quote still forms one column, e.g. a"b becomes "a""b".
                sql.append(", ").append(quote(field)).append(" TEXT");
            }
            out.execSQL(sql.append(')').toString());
            // Reads from the adapter's own database, not from out; _id is copied so exported rows
            // keep their source ids.
            c = db.rawQuery("SELECT _id, data FROM records WHERE form_guid = ? ORDER BY _id", new String[]{formGuid});
            while (c.moveToNext()) {
                JSONObject data = parse(c.getString(1));
                ContentValues values = new ContentValues();
                values.put("_id", c.getLong(0));
                for (String field : fields) {
                    // The key is the same quoted name used in CREATE TABLE; a missing field or
                    // JSON null stores SQL NULL.
                    values.put(quote(field), valueText(data, field));
                }
                out.insertOrThrow("records", null, values);
            }
            // Marks success only after every row is inserted; the commit itself happens in
            // endTransaction in the finally block.
            out.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            // Only SQLite errors are reported through messages; any other exception propagates to
            // the caller.
            messages.add(context.getString(StringIds.reportWriteError) + " " + e.getMessage());
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (out != null) {
                // Without setTransactionSuccessful, endTransaction rolls back, so the file keeps
                // its earlier contents.
                if (out.inTransaction()) {
                    out.endTransaction();
                }
                out.close();
            }
        }
    }

    /** Writes the form's records: its name, a line of field names, then a line per record (CSV). */
    public static void exportForm(Context context, GroupAccess group, String formGuid, String formName,
                                  OutputStream out) throws IOException {
        SQLiteDatabase db = group.getDb();
        // Header and every record line come from this one list, so values line up under their
        // column names.
        List<String> fields = fieldNames(db, formGuid);
        ViewUtils.writeLine(out, 0, formName);
        ViewUtils.writeLine(out, 1, csvLine(fields));
        Cursor c = db.rawQuery("SELECT data FROM records WHERE form_guid = ? ORDER BY _id", new String[]{formGuid});
        try {
            while (c.moveToNext()) {
                JSONObject data = parse(c.getString(0));
                List<String> values = new ArrayList<>();
                for (String field : fields) {
                    String value = valueText(data, field);
                    // Missing and null values become empty fields so every line has as many
                    // columns as the header.
                    values.add(value == null ? "" : value);
                }
                ViewUtils.writeLine(out, 1, csvLine(values));
            }
        } finally {
            c.close();
        }
    }

    // Processes

    /** The form's processes by title; with savedOnly, without its default one. */
    public List<LayoutItem> listProcesses(String formGuid, boolean savedOnly) {
        List<LayoutItem> items = new ArrayList<>();
        String[] args = {formGuid, Integer.toString(DbLayoutDao.KIND_PROCESS), Integer.toString(DbReportDao.STATE_DEFAULT)};
        // The second query has only two placeholders, so only the first two arguments are bound;
        // bind arguments must match the placeholders in number.
        Cursor c = savedOnly
                ? db.rawQuery("SELECT guid, data FROM reports WHERE form_guid = ? AND kind = ? AND state <> ? ORDER BY title", args)
                : db.rawQuery("SELECT guid, data FROM reports WHERE form_guid = ? AND kind = ? ORDER BY title",
                        new String[]{args[0], args[1]});
        try {
            while (c.moveToNext()) {
                items.add(LayoutItem.fromJson(c.getString(0), parse(c.getString(1))));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public static LayoutItem loadProcess(GroupAccess group, String formGuid, String processGuid) {
        return DbLayoutDao.find(group, formGuid, processGuid);
    }

    /** Makes the form's default process when it has none. */
    public static void refreshProcesses(FormContext context, String formGuid, String path) {
        // The form is looked up by path in the context's group; a path that yields no form leaves
        // everything unchanged.
        createDefaults(context, context.groupAccess.getForm(path), formGuid);
    }

    public static void createDefaults(FormContext context, Form form, String formGuid) {
        // Counting default rows first means a repeated call finds the existing default and adds
        // nothing.
        if (form == null || DatabaseUtils.queryNumEntries(form.group.getDb(), "reports",
                "form_guid = ? AND kind = ? AND state = ?", new String[]{formGuid,
                        Integer.toString(DbLayoutDao.KIND_PROCESS), Integer.toString(DbReportDao.STATE_DEFAULT)}) > 0) {
            return;
        }
        // The default gets a fresh random guid and the localized default title.
        insertProcess(form.group, formGuid, UUID.randomUUID().toString(), context.getString(StringIds.defaultLayoutTitle),
                DbReportDao.STATE_DEFAULT);
    }

    /** Lists the form's processes (savedOnly: without the default) to the listener, at once. */
    public static void loadLayouts(GroupAccess group, String formGuid, boolean savedOnly, LayoutsListener listener) {
        // A short-lived adapter for this call only; it is closed after the listener returns, even
        // when the listener throws.
        FormExporter exporter = new FormExporter(group);
        try {
            listener.onLayouts(exporter.listProcesses(formGuid, savedOnly));
        } finally {
            exporter.close();
        }
    }

    public static void reloadLayouts(GroupAccess group, String formGuid, boolean savedOnly, LayoutsListener listener) {
        loadLayouts(group, formGuid, savedOnly, listener);
    }

    /** Adds a process without commands, the form's default one when isDefault. */
    public static void createLayout(GroupAccess group, String formGuid, String title, boolean isDefault,
                                    CreateListener listener) {
        String guid = UUID.randomUUID().toString();
        // Unlike createDefaults, this inserts without counting existing default rows.
        long rowId = insertProcess(group, formGuid, guid, title,
                isDefault ? DbReportDao.STATE_DEFAULT : DbReportDao.STATE_SAVED);
        // Reached only after a successful insert; an insert failure throws before the listener is
        // called.
        listener.onCreated(rowId, guid);
    }

    private static long insertProcess(GroupAccess group, String formGuid, String guid, String title, int state) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("groupid", group.guid);
        values.put("form_guid", formGuid);
        values.put("kind", DbLayoutDao.KIND_PROCESS);
        values.put("title", title);
        values.put("state", state);
        try {
            // The data column holds the LayoutItem JSON, with the title passed in both title
            // positions and no commands.
            values.put("data", new LayoutItem(guid, title, title, null).toJson().toString());
        } catch (JSONException e) {
            // Wrapped as an unchecked exception carrying the title, so callers need no
            // JSONException handling.
            throw new IllegalArgumentException(title, e);
        }
        // Returns the new row id; a failed insert throws instead of returning -1.
        return group.getDb().insertOrThrow("reports", null, values);
    }

    // Helpers

    /** The names of the form's fields, each once (SQLite column names ignore case). */
    private static List<String> fieldNames(SQLiteDatabase db, String formGuid) {
        List<String> names = new ArrayList<>();
        // Case-insensitive set seeded with _id: a field named _ID, or Name after name, is skipped,
        // keeping the first spelling, since SQLite rejects column names that differ only in case.
        Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        seen.add("_id");
        Cursor c = db.rawQuery("SELECT definition FROM forms WHERE guid = ?", new String[]{formGuid});
        try {
            if (c.moveToFirst()) {
                for (FormDefinition item : FormDefinition.listFromJson(c.getString(0))) {
                    // Definition items of other kinds are not columns.
                    if (item.getKind() == FormDefinition.KIND_FIELD && seen.add(item.getName())) {
                        names.add(item.getName());
                    }
                }
            }
        } catch (JSONException e) {
            // A bad definition is logged and the names gathered so far are returned rather than
            // failing the export.
            ViewUtils.logError("FormExporter", e);
        } finally {
            c.close();
        }
        return names;
    }

    private static String valueText(JSONObject data, String field) {
        Object value = data.opt(field);
        // JSONObject.NULL counts as absent; other values use toString, so 3.5 becomes "3.5" and a
        // nested object its JSON text.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static String quote(String name) {
        // Doubles each embedded quote and wraps the whole, so a"b becomes "a""b"; SQL identifiers
        // and CSV fields escape quotes the same way.
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String csvLine(List<String> values) {
        StringBuilder line = new StringBuilder();
        for (String value : values) {
            if (line.length() > 0) {
                line.append(',');
            }
            // Only values with a comma, a double quote or a newline are quoted; e.g. values x and
            // y,z give x,"y,z".
            boolean quoted = value.contains(",") || value.contains("\"") || value.contains("\n");
            line.append(quoted ? quote(value) : value);
        }
        return line.toString();
    }

    private static JSONObject parse(String json) {
        try {
            // Null or malformed JSON yields an empty object, so every field of that record reads
            // as missing instead of aborting.
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
