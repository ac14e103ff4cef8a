/*
 * Reads and changes the groups table of one database, and removes a group together with everything
 * stored under it. Instances come from the open factories and query the adapter's database. The
 * static helpers instead reach the database through a GroupAccess, or through the app context for
 * updateIcons, so they need no open adapter. Methods that return a cursor leave closing it to the
 * caller, while readColumn closes its own.
 */
package com.garvalio.data.db;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.App;
import com.garvalio.data.DataContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.appprefs.AppContext;

import java.util.Map;

/**
 * The groups table: the list of groups, their titles, icons, order and data.
 */
public class DbHelper extends DbAdapter {

    private DbHelper(DataContext context) {
        super(context);
    }

    /**
     * The SysAccess is passed straight in as the data context, so the adapter works on that
     * database's connection.
     */
    public static DbHelper open(SysAccess database) {
        return new DbHelper(database);
    }

    public static DbHelper open(String dbName) {
        return new DbHelper(new SysAccess(dbName));
    }

    /** Rows: 0 _id, 1 guid, 2 title, 3 password, 4 icon, 5 sort_order. */
    public Cursor queryGroups() {
        // Groups come by sort_order, and groups with equal sort_order by title; the column
        // positions match the list above, so callers may read by index.
        return db.rawQuery("SELECT _id, guid, title, password, icon, sort_order FROM groups ORDER BY sort_order, title",
                null);
    }

    public Cursor queryGroup(String groupGuid) {
        // Same columns as queryGroups; a guid that matches no group gives an empty cursor, which
        // the caller still has to close.
        return db.rawQuery("SELECT _id, guid, title, password, icon, sort_order FROM groups WHERE guid = ?",
                new String[]{groupGuid});
    }

    public static String getIcon(Cursor cursor) {
        // getColumnIndex gives -1 when the cursor has no icon column, so a cursor of any shape can
        // be passed and then yields null.
        int i = cursor.getColumnIndex("icon");
        return i < 0 ? null : cursor.getString(i);
    }

    public int updateByName(String groupGuid, ContentValues values) {
        return db.update("groups", values, "guid = ?", new String[]{groupGuid});
    }

    /** Deletes the group, its forms with their records and layouts, and its variables and lists. */
    public void deleteGroup(String groupGuid) {
        db.beginTransaction();
        try {
            String[] arg = {groupGuid};
            // Child rows go first: record_values are found by joining records to forms, so they
            // have to be deleted while those records and forms rows still exist; if forms were
            // deleted earlier, this and the next three subqueries would match nothing.
            db.delete("record_values", "record_id IN (SELECT r._id FROM records r JOIN forms f"
                    + " ON r.form_guid = f.guid WHERE f.groupid = ?)", arg);
            db.delete("records", "form_guid IN (SELECT guid FROM forms WHERE groupid = ?)", arg);
            db.delete("layouts", "form_guid IN (SELECT guid FROM forms WHERE groupid = ?)", arg);
            db.delete("alarms", "form_guid IN (SELECT guid FROM forms WHERE groupid = ?)", arg);
            db.delete("forms", "groupid = ?", arg);
            db.delete("group_vars", "groupid = ?", arg);
            db.delete("reports", "groupid = ?", arg);
            db.delete("groups", "guid = ?", arg);
            // Without this mark, endTransaction rolls back, so an exception in any delete leaves
            // the group as it was.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The group's title, or its guid when it has none. */
    public static String getDisplayName(GroupAccess group) {
        String title = getTitle(group);
        // TextUtils.isEmpty treats both a missing row (null) and an empty title as no title.
        return TextUtils.isEmpty(title) ? group.guid : title;
    }

    public static String getTitle(GroupAccess group) {
        return readColumn(group, "title");
    }

    /** The group's data (JSON), where its variables are kept for backups. */
    public static String getVarsPath(GroupAccess group) {
        String data = readColumn(group, "data");
        // A missing group or empty data becomes "{}", an empty JSON object, so callers get an
        // object rather than null.
        return TextUtils.isEmpty(data) ? "{}" : data;
    }

    public static String getAppPackage(GroupAccess group) {
        return App.getInstance().getPackageName();
    }

    public static String getAppVersion(GroupAccess group) {
        try {
            return App.getInstance().getPackageManager()
                    .getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Sets each group's icon from the map of old icon name to new one. */
    public static void updateIcons(Map<String, String> icons) {
        SQLiteDatabase db = AppContext.getInstance().getDatabase().getDb();
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> e : icons.entrySet()) {
            // One ContentValues is cleared and refilled for each entry. The updates run in the
            // map's iteration order, so they can chain: with a→b applied before b→c, a group whose
            // icon was a ends with c.
            values.clear();
            values.put("icon", e.getValue());
            db.update("groups", values, "icon = ?", new String[]{e.getKey()});
        }
    }

    private static String readColumn(GroupAccess group, String column) {
        // The first row's value, or null when the group has no row; finally closes the cursor even
        // if reading throws.
        Cursor c = group.getDb().query("groups", new String[]{column}, "guid = ?", new String[]{group.guid},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
