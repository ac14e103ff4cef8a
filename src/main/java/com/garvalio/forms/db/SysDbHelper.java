/*
 * Writes rows of the groups table through the db field DbAdapter holds, and reads single columns
 * of a group's row through the group's own database. insertGroup gives each new group a guid and
 * places it after the last group by sort_order. setGroupIcon goes through updateGroup. getTitle,
 * getPassword and getIconKey are static and need no open helper, only the GroupAccess.
 */
package com.garvalio.forms.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbAdapter;
import com.garvalio.forms.SysAccess;

import java.util.UUID;

/**
 * Adds and edits the rows of the groups table: title, password (a hash) and icon.
 */
public class SysDbHelper extends DbAdapter {

    private SysDbHelper(SysAccess access) {
        super(access);
    }

    public static SysDbHelper open(SysAccess access) {
        return new SysDbHelper(access);
    }

    /** Adds a group with these values, under guid or a new one when guid is null; returns its guid. */
    public String insertGroup(ContentValues values, String guid) {
        // Works on a copy, so the caller's values get no guid or sort_order added.
        ContentValues row = new ContentValues(values);
        String newGuid = guid != null ? guid : UUID.randomUUID().toString();
        row.put("guid", newGuid);
        // The new group goes last: orders 1, 2 and 5 give 6. On an empty table MAX is null,
        // COALESCE makes it 0 and the first group gets 1.
        row.put("sort_order", DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(sort_order), 0) + 1 FROM groups",
                null));
        // Throws an SQLException instead of returning -1 when the row can't be added.
        db.insertOrThrow("groups", null, row);
        return newGuid;
    }

    public int updateGroup(String guid, ContentValues values) {
        // The count of rows changed; 0 when no group has the guid.
        return db.update("groups", values, "guid = ?", new String[]{guid});
    }

    public void setGroupIcon(String guid, String icon) {
        ContentValues values = new ContentValues();
        values.put("icon", icon);
        updateGroup(guid, values);
    }

    public static String getTitle(GroupAccess group) {
        return read(group, "title");
    }

    public static String getPassword(GroupAccess group) {
        return read(group, "password");
    }

    public static String getIconKey(GroupAccess group) {
        return read(group, "icon");
    }

    private static String read(GroupAccess group, String column) {
        Cursor c = group.getDb().query("groups", new String[]{column}, "guid = ?", new String[]{group.guid},
                null, null, null);
        try {
            // null when no group row has the guid.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
