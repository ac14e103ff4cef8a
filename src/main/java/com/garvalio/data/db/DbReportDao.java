/*
 * Manages a form's saved lists and saved filters in the reports table, found by the form's guid
 * and either a row's guid or its title. Most operations are static and take a GroupAccess for its
 * database; queryFilters and setState need an instance from open, which updateState and
 * loadFilters close after use. Changes to existing rows made by updateReport, save and saveFilter
 * go through update, which raises the row's version in the same transaction, while insert adds a
 * row under a random UUID. Names are resolved through findGuid first, so a guid and a title can be
 * passed to those calls alike.
 */
package com.garvalio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garvalio.data.DataContext;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.GroupAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reports table: a form's saved lists (kind {@link #KIND_REPORT}) and saved filters (kind
 * {@link #KIND_FILTER}), each with a title, its settings (JSON), a state and a version that grows
 * with every save. State {@link #STATE_DEFAULT} marks the one a form opens with.
 */
public class DbReportDao extends DbAdapter {

    /**
     * DbLayoutDao keeps its processes in this same table under kind 2.
     */
    public static final int KIND_REPORT = 0;
    public static final int KIND_FILTER = 1;
    /**
     * insert gives new saved lists STATE_SAVED; saveFilter sets no state.
     */
    public static final int STATE_SAVED = 3;
    public static final int STATE_DEFAULT = 4;

    /** What a saved list is, by its title and state. */
    public enum ReportType {
        /**
         * statusOf decides: a row in default state is NO_NAME_DEFAULT or NAMED_DEFAULT by whether
         * its title is empty, any other row with a title is NAMED_SAVED, and one without a title
         * is TEMPORARY.
         */
        TEMPORARY,
        NO_NAME_DEFAULT,
        NAMED_DEFAULT,
        NAMED_SAVED
    }

    /**
     * Has the same names as ReportType plus REPORT_NOT_FOUND; getType depends on the shared names
     * when it converts with valueOf.
     */
    public enum ReportStatus {
        REPORT_NOT_FOUND,
        TEMPORARY,
        NO_NAME_DEFAULT,
        NAMED_DEFAULT,
        NAMED_SAVED
    }

    /**
     * loadGroup calls it on the main thread with the loaded filters.
     */
    public interface LoadCallback {
        void onLoaded(List<FormLayout> items);
    }

    private final GroupAccess group;

    private DbReportDao(GroupAccess group) {
        super(group);
        this.group = group;
    }

    public static DbReportDao open(GroupAccess group) {
        return new DbReportDao(group);
    }

    /** The form's saved filters, by title. Columns: 0 _id, 1 guid, 2 form_guid, 3 title, 4 data. */
    public Cursor queryFilters(String formGuid) {
        // The caller closes the cursor returned.
        return db.rawQuery("SELECT _id, guid, form_guid, title, data FROM reports WHERE form_guid = ? AND kind = ?"
                + " ORDER BY title", new String[]{formGuid, Integer.toString(KIND_FILTER)});
    }

    public void setState(String formGuid, String reportGuid, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Changes the state only: unlike setDefault, this neither raises the version nor clears
        // another row's default.
        db.update("reports", values, "form_guid = ? AND guid = ?", new String[]{formGuid, reportGuid});
    }

    public static void updateState(GroupAccess group, String formGuid, String reportGuid, int state) {
        // The short-lived adapter is closed in finally, even when the update throws.
        DbReportDao dao = open(group);
        try {
            dao.setState(formGuid, reportGuid, state);
        } finally {
            dao.close();
        }
    }

    // Saved lists

    /** Saves the form's current list under a new title; returns the new list's guid. */
    public static String insertReport(GroupAccess group, String formGuid, String title) {
        // Copies the data of the form's current default list; when the form has no default list,
        // data is null and the new row stores no settings.
        String data = readData(group.getDb(), formGuid, defaultGuid(group.getDb(), formGuid));
        return insert(group, formGuid, KIND_REPORT, title, data, STATE_SAVED);
    }

    /** Gives the list reportGuid the title and the settings of the list sourceGuid. */
    public static void updateReport(GroupAccess group, String formGuid, String reportGuid, String sourceGuid,
                                    String title) {
        SQLiteDatabase db = group.getDb();
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Data is copied only from a different list; with a null or identical source just the
        // title changes, though update still raises the version.
        if (sourceGuid != null && !sourceGuid.equals(reportGuid)) {
            values.put("data", readData(db, formGuid, sourceGuid));
        }
        update(db, formGuid, reportGuid, values);
    }

    /** Saves the settings of the list source (guid or title) under the title: that list is updated, or a new one made. */
    public static void save(GroupAccess group, String formGuid, String title, String source) {
        SQLiteDatabase db = group.getDb();
        // source may be a guid or a title; when it names no row, or that row's data is null,
        // nothing is saved.
        String settings = readColumn(db, formGuid, source, "data");
        if (settings == null) {
            return;
        }
        // The title also goes through findGuid, so it can match a row of the form by guid or by
        // title, of any kind; that row's data is replaced, and only when nothing matches is a new
        // saved list inserted.
        String guid = findGuid(db, formGuid, title);
        if (guid == null) {
            insert(group, formGuid, KIND_REPORT, title, settings, STATE_SAVED);
        } else {
            ContentValues values = new ContentValues();
            values.put("data", settings);
            update(db, formGuid, guid, values);
        }
    }

    /** The form's default list, or null when it has none. */
    public static String getDefaultGuid(DataContext data, String formGuid) {
        return defaultGuid(data.getDb(), formGuid);
    }

    /** Makes the list (by guid or title) the one the form opens with. */
    public static void setDefault(GroupAccess group, String formGuid, String report) {
        SQLiteDatabase db = group.getDb();
        String guid = findGuid(db, formGuid, report);
        if (guid == null) {
            return;
        }
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("state", STATE_SAVED);
            // First every default list of the form goes back to saved, then the chosen row becomes
            // the default; the transaction makes both updates apply together or not at all.
            db.update("reports", values, "form_guid = ? AND kind = ? AND state = ?",
                    new String[]{formGuid, Integer.toString(KIND_REPORT), Integer.toString(STATE_DEFAULT)});
            values.put("state", STATE_DEFAULT);
            db.update("reports", values, "guid = ?", new String[]{guid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static String getTitle(GroupAccess group, String formGuid, String report) {
        return readColumn(group.getDb(), formGuid, report, "title");
    }

    /** The list's version, 0 when there is no such list. */
    public static int getVersion(GroupAccess group, String formGuid, String report) {
        String version = readColumn(group.getDb(), formGuid, report, "version");
        // The version comes back as text and is parsed; a missing row gives 0.
        return version == null ? 0 : Integer.parseInt(version);
    }

    public static ReportType getType(GroupAccess group, String formGuid, String report) {
        ReportStatus status = statusOf(group, formGuid, report);
        // A missing list counts as TEMPORARY; the other statuses map across by name.
        return status == ReportStatus.REPORT_NOT_FOUND ? ReportType.TEMPORARY : ReportType.valueOf(status.name());
    }

    public static ReportStatus statusOf(GroupAccess group, String formGuid, String report) {
        SQLiteDatabase db = group.getDb();
        String guid = findGuid(db, formGuid, report);
        if (guid == null) {
            return ReportStatus.REPORT_NOT_FOUND;
        }
        // named and isDefault each read the row again through readColumn; state is compared as
        // text, so the default state matches the string "4".
        boolean named = !TextUtils.isEmpty(readColumn(db, formGuid, guid, "title"));
        boolean isDefault = Integer.toString(STATE_DEFAULT).equals(readColumn(db, formGuid, guid, "state"));
        // For example, state 4 with title "Week" gives NAMED_DEFAULT, and state 3 with an empty
        // title gives TEMPORARY.
        if (isDefault) {
            return named ? ReportStatus.NAMED_DEFAULT : ReportStatus.NO_NAME_DEFAULT;
        }
        return named ? ReportStatus.NAMED_SAVED : ReportStatus.TEMPORARY;
    }

    /** The guid of the default list of the form with this title, or null. */
    public static String getReportDbName(GroupAccess group, String formTitle) {
        Cursor c = group.getDb().rawQuery("SELECT guid FROM forms WHERE title = ? AND groupid = ?",
                new String[]{formTitle == null ? "" : formTitle, group.guid});
        try {
            return c.moveToFirst() ? defaultGuid(group.getDb(), c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    // Saved filters

    /** Loads the form's saved filters in the background and hands them over on the main thread. */
    public static void loadGroup(final FormContext host, final String formGuid, final LoadCallback callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls loadGroup.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a new plain thread, so the database read stays off the main thread.
                final List<FormLayout> items = loadFilters(host.groupAccess, formGuid);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(items);
                    }
                });
            }
        }, "loadGroup").start();
    }

    public static List<FormLayout> loadFilters(GroupAccess group, String formGuid) {
        List<FormLayout> items = new ArrayList<>();
        DbReportDao dao = open(group);
        // Cursor columns follow queryFilters, and indexes 1 to 4 (guid, form_guid, title, data) go
        // to FormLayout in that order; _id at index 0 is not used.
        Cursor c = dao.queryFilters(formGuid);
        try {
            while (c.moveToNext()) {
                items.add(new FormLayout(c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } finally {
            // The cursor and the adapter are both closed even if reading a row throws.
            c.close();
            dao.close();
        }
        return items;
    }

    /** The saved filter, or null. */
    public static FormLayout loadFilter(GroupAccess group, String guid) {
        Cursor c = group.getDb().rawQuery("SELECT guid, form_guid, title, data FROM reports WHERE guid = ? AND kind = ?",
                new String[]{guid, Integer.toString(KIND_FILTER)});
        try {
            return c.moveToFirst() ? new FormLayout(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) : null;
        } finally {
            c.close();
        }
    }

    /** Writes the filter: its row is replaced, or added when it is new. */
    public static void saveFilter(GroupAccess group, FormLayout filter) {
        SQLiteDatabase db = group.getDb();
        ContentValues values = new ContentValues();
        values.put("title", filter.getTitle());
        values.put("data", filter.getData());
        // Existence is checked by guid alone; the update then also needs form_guid to equal the
        // filter's group key.
        if (DatabaseUtils.queryNumEntries(db, "reports", "guid = ?", new String[]{filter.getId()}) > 0) {
            update(db, filter.getGroupKey(), filter.getId(), values);
        } else {
            // A new row takes the filter's own id as its guid, along with the group, the form and
            // KIND_FILTER.
            values.put("guid", filter.getId());
            values.put("groupid", group.guid);
            values.put("form_guid", filter.getGroupKey());
            values.put("kind", KIND_FILTER);
            // insertOrThrow raises an SQLException when the insert fails, instead of returning -1.
            db.insertOrThrow("reports", null, values);
        }
    }

    public static void delete(GroupAccess group, String formGuid, String guid) {
        // Deletes by form and guid whatever the row's kind, so deleteReport is this same call.
        group.getDb().delete("reports", "form_guid = ? AND guid = ?", new String[]{formGuid, guid});
    }

    public static void deleteReport(GroupAccess group, String formGuid, String reportGuid) {
        delete(group, formGuid, reportGuid);
    }

    // Helpers

    private static String insert(GroupAccess group, String formGuid, int kind, String title, String data, int state) {
        // A random UUID string becomes the new row's guid and is returned, so the caller can refer
        // to the row.
        String guid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("groupid", group.guid);
        values.put("form_guid", formGuid);
        values.put("kind", kind);
        values.put("title", title);
        values.put("data", data);
        values.put("state", state);
        group.getDb().insertOrThrow("reports", null, values);
        return guid;
    }

    /** Updates the row and raises its version. */
    private static void update(SQLiteDatabase db, String formGuid, String guid, ContentValues values) {
        // Both statements run in one transaction so the data and the version change together; for
        // example, a row at version 2 is at version 3 after one save.
        db.beginTransaction();
        try {
            db.update("reports", values, "form_guid = ? AND guid = ?", new String[]{formGuid, guid});
            db.execSQL("UPDATE reports SET version = version + 1 WHERE form_guid = ? AND guid = ?",
                    new Object[]{formGuid, guid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String defaultGuid(SQLiteDatabase db, String formGuid) {
        // Only the first row returned is used.
        Cursor c = db.rawQuery("SELECT guid FROM reports WHERE form_guid = ? AND kind = ? AND state = ?",
                new String[]{formGuid, Integer.toString(KIND_REPORT), Integer.toString(STATE_DEFAULT)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The guid of the form's row whose guid or title is report, or null. */
    private static String findGuid(SQLiteDatabase db, String formGuid, String report) {
        // A null or empty name finds nothing, so every caller that resolves it returns null or
        // does nothing.
        if (TextUtils.isEmpty(report)) {
            return null;
        }
        Cursor c = db.rawQuery("SELECT guid FROM reports WHERE form_guid = ? AND (guid = ? OR title = ?)"
                + " ORDER BY guid = ? DESC", new String[]{formGuid, report, report, report});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String readColumn(SQLiteDatabase db, String formGuid, String report, String column) {
        String guid = findGuid(db, formGuid, report);
        if (guid == null) {
            return null;
        }
        // The column is read as text from the row found by guid, so getString gives an integer
        // column such as version as its decimal digits.
        Cursor c = db.query("reports", new String[]{column}, "guid = ?", new String[]{guid}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String readData(SQLiteDatabase db, String formGuid, String guid) {
        // A null guid, as when a form has no default list, gives null without running a query.
        return guid == null ? null : readColumn(db, formGuid, guid, "data");
    }
}
