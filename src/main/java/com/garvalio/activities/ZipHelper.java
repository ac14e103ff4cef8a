/*
 * Writes a group backup into a zip stream, or one backup file per form when no stream is given.
 * backupGroup writes the manifest, then calls backupForm for each of the group's forms in
 * sort_order then title order, stopping at the first error and always closing the stream.
 * backupForm turns a form into JSON through readForm, which gathers the form's row, layouts and
 * reports through rows, plus its records. run is the command-chain entry: it opens the backup
 * file, calls backupGroup and sends one result.
 */
package com.garvalio.activities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;
import com.garvalio.command.CommandStatus;
import com.garvalio.command.FormRunJob;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.BackupJob;
import com.garvalio.data.Form2;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbHelper;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.params.OverwriteCommand;
import com.garvalio.params.StringBackupCommand;
import com.garvalio.runtime.GroupVarManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Group backups: a zip with the entry {@link #MANIFEST} (app, version, group title and the group's
 * data with its variables), then one entry "forms/guid.json" per form: the form's row, its
 * definition, layouts, reports and records, as {@link #readForm} makes it. Error codes are string
 * resources; 0 is success.
 */
public final class ZipHelper {

    public static final String MANIFEST = "manifest.json";
    public static final String FORM_FOLDER = "forms/";
    /** The columns kept of each table, besides guid and the form's definition. */
    public static final String[] FORM_COLUMNS = {"title", "flags", "data", "sort_order", "front_order", "form_type",
            "current_layout"};
    /**
     * Columns are selected by these names and become the keys of each layout object; a column that
     * is NULL in a row gets no key.
     */
    public static final String[] LAYOUT_COLUMNS = {"guid", "title", "pdf", "data"};
    public static final String[] REPORT_COLUMNS = {"guid", "kind", "title", "data", "state", "version"};

    private ZipHelper() {
    }

    /**
     * code is one of the string resource ids this class returns as errors; the message is that
     * resource's text.
     */
    public static String getErrorMessage(Context context, int code) {
        return context.getString(code);
    }

    public static JSONObject createManifest(String appVersion, String appPkg, String groupName, String groupData) {
        // Android's JSONObject.put with a null value leaves the key out, so a null groupData gives
        // a manifest without "data".
        JSONObject json = new JSONObject();
        try {
            json.put("app", appPkg);
            json.put("version", appVersion);
            json.put("group", groupName);
            json.put("data", groupData);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** False when the stream fails, or is null (forms backed up one file each); the form entries written next then report the error. */
    public static boolean writeManifest(ZipOutputStream out, JSONObject manifest) {
        // A null stream means the group's forms go to files of their own, so there is no manifest
        // to write.
        if (out == null) {
            return false;
        }
        try {
            // Called before any form entry, the manifest is the zip's first entry.
            writeEntry(out, MANIFEST, manifest);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds the form to the zip, or with no zip writes it to a backup file of its own (BackupJob's);
     * progress hears 4 at the start, 10 when done and 12 on failure.
     */
    public static int backupForm(FormContext context, ZipOutputStream out, String formGuid,
                                 Subject<ProgressEvent> progress) {
        // No zip: the form becomes a backup file of its own, and the progress events come from
        // backupToFile instead.
        if (out == null) {
            return backupToFile(context, formGuid, progress);
        }
        progress.onNext(new ProgressEvent(4));
        try {
            JSONObject form = readForm(context.groupAccess, formGuid);
            // readForm gives null when no forms row has this guid.
            if (form == null) {
                progress.onNext(new ProgressEvent(12, formGuid));
                return StringIds.backupFailed;
            }
            // For guid "abc" the entry is "forms/abc.json".
            writeEntry(out, FORM_FOLDER + formGuid + ".json", form);
            progress.onNext(new ProgressEvent(10, StringIds.backupDoneTitle));
            return 0;
        } catch (IOException | JSONException e) {
            // String.valueOf makes a null exception message the text "null".
            progress.onNext(new ProgressEvent(12, String.valueOf(e.getMessage())));
            return StringIds.backupFailed;
        }
    }

    private static int backupToFile(FormContext context, String formGuid, Subject<ProgressEvent> progress) {
        Form2 form = FormLoader.getInstance().find(context, formGuid);
        BackupJob job = new BackupJob(null);
        // The file name comes from the form's title made file-safe; prepare failing means no
        // storage to write to.
        if (form == null || !job.prepare(ViewUtils.safeFileName(form.getTitle(), new StringBuilder()))) {
            progress.onNext(new ProgressEvent(12, form == null ? formGuid : context.getString(StringIds.storageUnavailableMessage)));
            // A missing form reports backupFailed, while a failed prepare reports
            // storageUnavailableMessage.
            return form == null ? StringIds.backupFailed : StringIds.storageUnavailableMessage;
        }
        job.begin(context.getContext(), context.groupAccess, form);
        try {
            // Because of the &&, the form's files are written only after its data was written.
            if (job.writeData(form, context.groupAccess, progress) && job.writeFiles(context.groupAccess, formGuid)) {
                return 0;
            }
        } catch (IOException e) {
            ViewUtils.logError("ZipHelper", e);
        }
        // Every failure after begin ends here, including an IOException, which is logged first.
        progress.onNext(new ProgressEvent(12, job.getFileName()));
        return StringIds.backupFailed;
    }

    /** Writes every form of the context's group into the zip and closes it. */
    public static int backupGroup(FormContext context, ZipOutputStream out) {
        GroupAccess group = context.groupAccess;
        try {
            // The group's variables are merged into the group data kept in the manifest.
            String data = GroupVarManager.INSTANCE.injectGroupVars(group, DbHelper.getVarsPath(group));
            // writeManifest's result is not checked, so the form entries are still written after a
            // failed manifest write.
            writeManifest(out, createManifest(DbHelper.getAppVersion(group), DbHelper.getAppPackage(group),
                    DbHelper.getTitle(group), data));
            for (String guid : formGuids(group)) {
                // A fresh subject with no subscribers drops the progress events; backupGroup
                // reports only through its return value.
                int error = backupForm(context, out, guid, PublishSubject.<ProgressEvent>create());
                if (error != 0) {
                    // The forms after the failed one are left out, and the finally block still
                    // closes the stream.
                    return error;
                }
            }
            return 0;
        } finally {
            try {
                // The stream is closed here, so callers hand over their stream and must not write
                // to it afterwards.
                out.close();
            } catch (IOException e) {
                ViewUtils.logError("ZipHelper", e);
            }
        }
    }

    /**
     * The backup step of a command chain: the job's group into the file its STRING_BKUP_FILE
     * names, replaced when the command has OVERWRITE_FILE. The subject gets one result.
     */
    public static void run(FormRunJob job, Command command, Subject<CommandResult> subject) {
        StringBackupCommand name = command.findParam(StringBackupCommand.class);
        boolean overwrite = command.findParam(OverwriteCommand.class) != null;
        // With no STRING_BKUP_FILE the file is named "GroupBackup"; the mere presence of
        // OVERWRITE_FILE asks for replacing.
        File file = ViewUtils.getBackupFile(name != null ? name.getValue() : "GroupBackup", overwrite);
        // Starting with this code makes a null file report that storage is unavailable.
        int error = StringIds.storageUnavailableMessage;
        if (file != null) {
            try {
                error = backupGroup(job.getFormContext(),
                        new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file))));
            } catch (IOException e) {
                // Opening the FileOutputStream can throw, which counts as a failed backup.
                error = StringIds.backupFailed;
            }
        }
        subject.onNext(error == 0 ? job.resultOf(CommandStatus.DONE, command, file.getName())
                : job.failWith(command, getErrorMessage(job.getContext(), error)));
        // The subject always gets exactly one result, then completes.
        subject.onComplete();
    }

    /** The form as backed up, or null when the database has no such form. */
    public static JSONObject readForm(GroupAccess group, String formGuid) throws JSONException {
        SQLiteDatabase db = group.getDb();
        String[] args = {formGuid};
        // The query reads guid, then the FORM_COLUMNS in order, then definition, from the one
        // forms row with this guid.
        JSONArray rows = rows(db, "SELECT guid, " + TextUtils.join(", ", FORM_COLUMNS)
                + ", definition FROM forms WHERE guid = ?", args);
        if (rows.length() == 0) {
            return null;
        }
        JSONObject form = rows.getJSONObject(0);
        // A NULL definition column gets no key in the row, so optString's default "" covers it;
        // empty text becomes an empty array.
        String definition = form.optString("definition", "");
        form.put("definition", new JSONArray(definition.isEmpty() ? "[]" : definition));
        form.put("layouts", rows(db, "SELECT " + TextUtils.join(", ", LAYOUT_COLUMNS)
                + " FROM layouts WHERE form_guid = ?", args));
        form.put("reports", rows(db, "SELECT " + TextUtils.join(", ", REPORT_COLUMNS)
                + " FROM reports WHERE form_guid = ?", args));
        JSONArray records = new JSONArray();
        // Only each record's data column is kept, in _id order.
        Cursor c = db.rawQuery("SELECT data FROM records WHERE form_guid = ? ORDER BY _id", args);
        try {
            while (c.moveToNext()) {
                // A NULL data column becomes an empty object; text that is not a JSON object
                // throws JSONException, which backupForm treats as a failed backup.
                records.put(new JSONObject(c.isNull(0) ? "{}" : c.getString(0)));
            }
        } finally {
            c.close();
        }
        form.put("records", records);
        return form;
    }

    private static List<String> formGuids(GroupAccess group) {
        List<String> guids = new ArrayList<>();
        // The group's forms are matched by their groupid column, taken from the group's guid.
        Cursor c = group.getDb().rawQuery("SELECT guid FROM forms WHERE groupid = ? ORDER BY sort_order, title",
                new String[]{group.guid});
        try {
            while (c.moveToNext()) {
                guids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return guids;
    }

    /** Each row as an object of its columns that are not null. */
    private static JSONArray rows(SQLiteDatabase db, String sql, String[] args) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Integers are kept as longs, floats as doubles and text as strings; NULL and
                    // BLOB columns fall to default and are left out of the row.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(c.getColumnName(i), c.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                // A row whose columns are all NULL is still added, as an empty object.
                rows.put(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    private static void writeEntry(ZipOutputStream out, String name, JSONObject json) throws IOException {
        // Each entry holds one JSON text in UTF-8, and it is closed before the next entry can
        // begin.
        out.putNextEntry(new ZipEntry(name));
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
