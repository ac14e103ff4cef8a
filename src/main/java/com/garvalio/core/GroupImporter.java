/*
 * Unpacks a group backup zip and writes its forms into the database, and separately turns CSV or
 * tab-separated rows into records of one form. importAll reads every zip entry into memory, takes
 * the manifest out, and then parses the form entries twice: first to collect which of their guids
 * already exist, then to insert each form with those guids rewritten. collectTaken, replace and
 * importForm are static so that SampleLoader can run the same steps for one form. importRecords,
 * readRows, stored and findRecord form a separate path that uses no instance state.
 */
package com.garvalio.core;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.activities.ImportSettingsAct;
import com.garvalio.activities.ZipHelper;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.FormNames;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.field.FieldFormat;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.runtime.NativeData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads a group backup (the zip ZipHelper writes) into the database: its forms, with their
 * layouts, reports and, unless loaded empty, records, into a new group (or the target group). Guids
 * the database already has are replaced by new ones. Also adds the rows of a CSV or text file to a
 * form as records.
 */
public class GroupImporter {

    /**
     * Exactly one of file and input is set, depending on which public constructor was used;
     * importAll opens the file itself or reads the stream as given.
     */
    private final Context context;
    private final SysAccess database;
    private final File file;
    private final InputStream input;
    private final ProgressDialog progress;
    /**
     * When false, importForm skips each form's "records" array, so only the structure of the forms
     * is created.
     */
    private final boolean withRecords;
    private final String groupName;
    /**
     * When null, importAll creates a new group and afterwards stores the manifest's group
     * variables on it; otherwise the forms go into this group and its stored data is left
     * unchanged.
     */
    private final GroupAccess target;

    public GroupImporter(Context context, SysAccess database, InputStream input, ProgressDialog progress,
                         boolean withRecords, String groupName, GroupAccess target) {
        this(context, database, null, input, progress, withRecords, groupName, target);
    }

    public GroupImporter(Context context, SysAccess database, File file, ProgressDialog progress,
                         boolean withRecords, String groupName, GroupAccess target) {
        this(context, database, file, null, progress, withRecords, groupName, target);
    }

    private GroupImporter(Context context, SysAccess database, File file, InputStream input, ProgressDialog progress,
                          boolean withRecords, String groupName, GroupAccess target) {
        this.context = context;
        this.database = database;
        this.file = file;
        this.input = input;
        this.progress = progress;
        this.withRecords = withRecords;
        this.groupName = groupName;
        this.target = target;
    }

    /** Imports the whole stream, with records, into a new group, on the calling thread. */
    public static ArrayList<String> importStream(Context context, SysAccess database, InputStream input, String name)
            throws IOException {
        // No progress dialog is passed, so nothing is dismissed, and IOException reaches the
        // caller directly.
        return new GroupImporter(context, database, input, null, true, name, null).importAll();
    }

    /**
     * The import, run in the background: one list of messages (empty when all went well), or the
     * error backupReadError for a file that is no backup. The progress dialog is dismissed at the end.
     */
    public Observable<ArrayList<String>> start() {
        // fromCallable runs importAll on an io thread; doFinally dismisses the dialog after
        // success, after an error and after disposal alike.
        return Observable.fromCallable(this::importAll).subscribeOn(Schedulers.io()).doFinally(() -> {
            if (progress != null) {
                progress.dismiss();
            }
        });
    }

    public Observable<ArrayList<String>> run() {
        return start();
    }

    /**
     * Runs the whole import. A bad zip, a missing manifest, a malformed manifest and database
     * errors all become an IOException carrying the backupReadError text. A form entry that is not
     * valid JSON is only reported in the returned messages.
     */
    ArrayList<String> importAll() throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        JSONObject manifest;
        // Try-with-resources closes the caller's stream too, so input cannot be reused after an
        // import.
        try (InputStream in = file != null ? new FileInputStream(file) : input;
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry is read fully into memory. If two entries share a name, the later
                // text replaces the earlier one.
                entries.put(entry.getName(), readText(zip));
            }
            // The manifest is removed from the map so the form loop below never sees it.
            String text = entries.remove(ZipHelper.MANIFEST);
            if (text == null) {
                throw new IOException(ZipHelper.MANIFEST);
            }
            manifest = new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new IOException(context.getString(StringIds.backupReadError), e);
        }

        ArrayList<String> messages = new ArrayList<>();
        SQLiteDatabase db = database.getDb();
        GroupAccess group = target;
        // All forms of the backup are inserted in one transaction, so a failure on any of them
        // leaves no new group and no partial forms behind.
        db.beginTransaction();
        try {
            if (group == null) {
                String title = manifest.optString("group", "");
                if (title.isEmpty() && groupName != null) {
                    // The file name is used as the title when the manifest has none. For example,
                    // "Sales.zip" becomes "Sales", while "Sales.tar" stays unchanged.
                    title = groupName.replaceFirst("\\.(sfg|zip)$", "");
                }
                group = insertGroup(db, title);
            }
            Map<String, String> guids = new HashMap<>();
            List<String> forms = new ArrayList<>();
            // Entries outside the form folder are ignored. Every form is checked against the
            // database before any form is inserted, so a guid one form shares with another is
            // mapped to the same new guid in both.
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                JSONObject form = entry.getKey().startsWith(ZipHelper.FORM_FOLDER)
                        ? parse(entry.getValue(), entry.getKey(), messages) : null;
                if (form != null) {
                    forms.add(entry.getValue());
                    collectTaken(db, form, guids);
                }
            }
            for (String form : forms) {
                // Each form is parsed again from its rewritten text, because the guid replacement
                // works on the raw JSON text.
                importForm(db, group, new JSONObject(replace(form, guids)), withRecords);
            }
            db.setTransactionSuccessful();
        } catch (JSONException | android.database.SQLException e) {
            throw new IOException(context.getString(StringIds.backupReadError), e);
        } finally {
            db.endTransaction();
        }
        // This runs after the transaction has ended, with the group that was just created or the
        // target group.
        String data = GroupVarManager.INSTANCE.extractGroupVars(new FormContext(context, group),
                manifest.optString("data", null));
        if (target == null) {
            ContentValues values = new ContentValues();
            values.put("data", data);
            // The group's data column is written only for a group made by this import, and outside
            // the transaction.
            db.update("groups", values, "guid = ?", new String[]{group.guid});
        }
        return messages;
    }

    private GroupAccess insertGroup(SQLiteDatabase db, String title) {
        ContentValues values = new ContentValues();
        values.put("guid", UUID.randomUUID().toString());
        values.put("title", title);
        // The new group sorts after all others: with sort orders 1 and 4 present it gets 5, and in
        // an empty table it gets 1.
        values.put("sort_order", DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(sort_order), 0) + 1 FROM groups",
                null));
        db.insertOrThrow("groups", null, values);
        return new GroupAccess(database.dbName, values.getAsString("guid"), title, null, null);
    }

    private static JSONObject parse(String text, String name, List<String> messages) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            messages.add(name + ": " + e.getMessage());
            return null;
        }
    }

    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reading stops as soon as read returns 0 or -1. The bytes are then decoded as UTF-8 in
        // one step, so multi-byte characters split across buffers stay intact.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Puts a new guid in guids for each guid of the form (its own, its layouts', its reports') the database has. */
    static void collectTaken(SQLiteDatabase db, JSONObject form, Map<String, String> guids) {
        checkTaken(db, "forms", form.optString("guid"), guids);
        for (String table : new String[]{"layouts", "reports"}) {
            JSONArray rows = form.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // A missing or non-object row gives a null guid, which checkTaken ignores.
                checkTaken(db, table, row == null ? null : row.optString("guid"), guids);
            }
        }
    }

    private static void checkTaken(SQLiteDatabase db, String table, String guid, Map<String, String> guids) {
        // Empty guids are skipped. A guid is marked as taken only if its own table already holds a
        // row with it.
        if (!TextUtils.isEmpty(guid)
                && DatabaseUtils.queryNumEntries(db, table, "guid = ?", new String[]{guid}) > 0) {
            // If the same guid is seen twice, it is mapped again to a fresh value; the replacement
            // is still consistent because nothing has been rewritten yet.
            guids.put(guid, UUID.randomUUID().toString());
        }
    }

    /** The text with each taken guid replaced, so links between the forms follow. */
    static String replace(String text, Map<String, String> guids) {
        for (Map.Entry<String, String> e : guids.entrySet()) {
            // This is a plain substring replacement over the whole JSON text, so the guid changes
            // wherever it occurs: in the form's own fields and in any reference inside
            // definitions, layouts or reports.
            text = text.replace(e.getKey(), e.getValue());
        }
        return text;
    }

    /** Adds a backed-up form (ZipHelper.readForm) to the group; returns its guid. */
    public static String importForm(SQLiteDatabase db, GroupAccess group, JSONObject form, boolean withRecords)
            throws JSONException {
        // A form without a guid gets a random one, so its layouts and reports still have a
        // form_guid to point to.
        String guid = form.optString("guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
        }
        // Only the listed columns are copied. Then guid and groupid are set, which overrides any
        // values the backup had for them.
        ContentValues values = values(form, ZipHelper.FORM_COLUMNS);
        values.put("guid", guid);
        values.put("groupid", group.guid);
        JSONArray definition = form.optJSONArray("definition");
        // The definition is stored as JSON text, and as "[]" when the backup has none.
        values.put("definition", definition == null ? "[]" : definition.toString());
        db.insertOrThrow("forms", null, values);

        JSONArray layouts = form.optJSONArray("layouts");
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            // A layout element that is not an object throws JSONException, which makes the caller
            // roll back the transaction.
            values = values(layouts.getJSONObject(i), ZipHelper.LAYOUT_COLUMNS);
            values.put("form_guid", guid);
            db.insertOrThrow("layouts", null, values);
        }
        JSONArray reports = form.optJSONArray("reports");
        for (int i = 0; reports != null && i < reports.length(); i++) {
            values = values(reports.getJSONObject(i), ZipHelper.REPORT_COLUMNS);
            values.put("form_guid", guid);
            values.put("groupid", group.guid);
            db.insertOrThrow("reports", null, values);
        }
        JSONArray records = form.optJSONArray("records");
        for (int i = 0; withRecords && records != null && i < records.length(); i++) {
            // Records are written with id -1, as importRecords also does for a row that matched no
            // record.
            Form2.writeRecord(db, guid, -1, records.getJSONObject(i));
        }
        return guid;
    }

    private static ContentValues values(JSONObject json, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            Object value = json.opt(column);
            // Whole numbers are stored as long and other numbers as double; for example, 3 becomes
            // 3L and 2.5 stays a double. Booleans and strings are stored as their text. Absent
            // columns and JSON null are left out of the insert.
            if (value instanceof Integer || value instanceof Long) {
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value != null && value != JSONObject.NULL) {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /**
     * Adds the rows of a CSV file (a text file when its name does not end in .csv: tab separated)
     * to a form as records; the first row names the fields. CREATE_NEW makes a form of text fields
     * titled newTitle, COPY_FROM one with formGuid's items; TRUNCATE_TO first deletes formGuid's
     * records; REPLACE_TO updates the record whose matchField has the row's value, if any. Returns
     * the guid of the form the rows went to.
     */
    public static String importRecords(GroupAccess group, InputStream in, String fileName,
                                       ImportSettingsAct.ImportMode mode, String formGuid, String matchField,
                                       String newTitle) throws IOException, JSONException {
        // The separator is a comma when the name ends in .csv in any letter case, for example
        // "data.CSV". Otherwise, including when the name is null, it is a tab.
        char separator = fileName != null && fileName.toLowerCase().endsWith(".csv") ? ',' : '\t';
        List<List<String>> rows = readRows(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), separator);
        // A file with no rows changes nothing and returns formGuid as passed, which may be null in
        // CREATE_NEW mode.
        if (rows.isEmpty()) {
            return formGuid;
        }
        List<String> header = rows.remove(0);
        SQLiteDatabase db = group.getDb();
        db.beginTransaction();
        try {
            // Both of these modes create a new form, and formGuid is reassigned to that form, so
            // every later step writes there.
            if (mode == ImportSettingsAct.ImportMode.CREATE_NEW || mode == ImportSettingsAct.ImportMode.COPY_FROM) {
                String definition;
                if (mode == ImportSettingsAct.ImportMode.COPY_FROM) {
                    definition = DatabaseUtils.stringForQuery(db, "SELECT definition FROM forms WHERE guid = ?",
                            new String[]{formGuid});
                } else {
                    List<FormDefinition> items = new ArrayList<>();
                    for (String name : header) {
                        // Each header name becomes a text field, including empty and repeated
                        // names.
                        items.add(new FormDefinition(name, FormDefinition.KIND_FIELD, 0,
                                FieldFormat.FORMAT_TEXT.name(), null, null, false, null, 0, 0));
                    }
                    definition = FormDefinition.listToJson(items);
                }
                ContentValues values = new ContentValues();
                values.put("definition", definition);
                FormNames names = new FormNames(group);
                try {
                    // When newTitle is empty and a file name is given, the title is the name
                    // without its last extension: "orders.backup.csv" becomes "orders.backup".
                    formGuid = names.insert(values, TextUtils.isEmpty(newTitle) && fileName != null
                            ? fileName.replaceFirst("\\.[^.]*$", "") : newTitle, group.guid);
                } finally {
                    names.close();
                }
            } else if (mode == ImportSettingsAct.ImportMode.TRUNCATE_TO) {
                Form2.resetForm(group, formGuid);
            }
            // A value is read as its field shows it (as a CSV export writes it) and kept as the field stores it.
            Map<String, NativeData> readers = new HashMap<>();
            // The readers come from the definition of the form that receives the rows, so in
            // COPY_FROM mode the copied field formats apply.
            for (FormDefinition item : FormDefinition.listFromJson(DatabaseUtils.stringForQuery(db,
                    "SELECT definition FROM forms WHERE guid = ?", new String[]{formGuid}))) {
                if (item.getKind() == FormDefinition.KIND_FIELD) {
                    readers.put(item.getName(), ColumnSettings.formatOf(item).createNativeData(item.getName()));
                }
            }
            for (List<String> row : rows) {
                JSONObject record = new JSONObject();
                // Cells beyond the header's length are dropped, and a short row leaves its missing
                // fields out. Columns with an empty header are ignored. With a repeated header
                // name, the later column wins.
                for (int i = 0; i < header.size() && i < row.size(); i++) {
                    if (!header.get(i).isEmpty()) {
                        record.put(header.get(i), stored(readers.get(header.get(i)), row.get(i)));
                    }
                }
                long id = -1;
                // A row matches only in REPLACE_TO mode and only when it has a value for
                // matchField.
                if (mode == ImportSettingsAct.ImportMode.REPLACE_TO && record.has(matchField)) {
                    id = findRecord(db, formGuid, matchField, record.getString(matchField));
                }
                if (id >= 0) {
                    JSONObject old = new JSONObject(DatabaseUtils.stringForQuery(db,
                            "SELECT data FROM records WHERE _id = ?", new String[]{Long.toString(id)}));
                    // Only fields named in the header are overwritten, so fields the file lacks
                    // keep their old values in the updated record.
                    for (String name : header) {
                        if (record.has(name)) {
                            old.put(name, record.get(name));
                        }
                    }
                    record = old;
                }
                Form2.writeRecord(db, formGuid, id, record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return formGuid;
    }

    /** The value as the field stores it; as given without a field or when it does not read as the field's. */
    private static String stored(NativeData reader, String value) {
        // When reading fails and the value string comes back empty, the raw text is kept instead;
        // for example, "abc" for a number field is stored as "abc".
        if (reader == null) {
            return value;
        }
        reader.setFromString(value, false);
        String stored = reader.getValueString();
        return stored.isEmpty() ? value : stored;
    }

    private static long findRecord(SQLiteDatabase db, String formGuid, String field, String value) {
        // If several records hold the value, ORDER BY makes the one with the lowest _id win; -1 is
        // returned when none does.
        Cursor c = db.rawQuery("SELECT r._id FROM records r JOIN record_values v ON v.record_id = r._id"
                + " WHERE r.form_guid = ? AND v.name = ? AND v.value = ? ORDER BY r._id", new String[]{formGuid, field, value});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Rows of separated values; a quoted value may hold separators, line breaks and doubled quotes. */
    public static List<List<String>> readRows(BufferedReader reader, char separator) throws IOException {
        // This is a character-by-character state machine. The quoted flag switches on at any
        // quote, even in the middle of a value, and off at a single quote. The any flag records
        // whether the current line has content, so blank lines are dropped while a line holding
        // only "," yields two empty values. For example, a,"b,""c""" reads as [a, b,"c"].
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int c;
        while ((c = reader.read()) >= 0) {
            if (quoted) {
                if (c != '"') {
                    value.append((char) c);
                } else {
                    // The reader peeks one character: a doubled quote adds one quote, and anything
                    // else is pushed back and closes the quoted part.
                    reader.mark(1);
                    if (reader.read() == '"') {
                        value.append('"');
                    } else {
                        reader.reset();
                        quoted = false;
                    }
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == separator) {
                row.add(value.toString());
                value.setLength(0);
                any = true;
            } else if (c == '\n') {
                if (any || value.length() > 0) {
                    row.add(value.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                value.setLength(0);
                any = false;
            } else if (c != '\r' && c != '\uFEFF') {
                value.append((char) c);
                any = true;
            }
        }
        // Saves the last line when the text does not end with a line break.
        if (any || value.length() > 0) {
            row.add(value.toString());
            rows.add(row);
        }
        return rows;
    }
}
