/*
 * Reads a form's saved processes from the reports table and rewrites the "code" key inside a
 * process's JSON. Each lookup matches the form guid, the process guid and this kind, so saved
 * lists and filters in the same table are left alone. A null process guid, a missing row or data
 * that cannot be parsed all read as no process, and writes then do nothing.
 */
package com.garvalio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.GroupAccess;
import com.garvalio.layout.LayoutItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form's saved list processes (LayoutItem), kept in the reports table as kind
 * {@link #KIND_PROCESS} with the process JSON as data.
 */
public final class DbLayoutDao {

    /**
     * The value stored in the kind column; it goes into queries through Integer.toString because
     * the query arguments are strings.
     */
    public static final int KIND_PROCESS = 2;

    private DbLayoutDao() {
    }

    public static LayoutItem find(GroupAccess group, String formGuid, String processGuid) {
        return find(group.getDb(), formGuid, processGuid);
    }

    /** The process, or null when the form has none with this guid. */
    public static LayoutItem find(SQLiteDatabase db, String formGuid, String processGuid) {
        JSONObject json = read(db, formGuid, processGuid);
        return json == null ? null : LayoutItem.fromJson(processGuid, json);
    }

    /** Sets the link (the JSON of its commands) of the process: the code it runs. */
    public static void setLink(GroupAccess group, String formGuid, String processGuid, String link) {
        writeLink(group.getDb(), formGuid, processGuid, link);
    }

    public static void clearLink(GroupAccess group, String formGuid, String processGuid) {
        writeLink(group.getDb(), formGuid, processGuid, null);
    }

    /**
     * Reads, edits and writes back the whole JSON, so keys other than code are kept; a null link
     * removes the key instead of storing a null.
     */
    private static void writeLink(SQLiteDatabase db, String formGuid, String processGuid, String link) {
        JSONObject json = read(db, formGuid, processGuid);
        if (json == null) {
            return;
        }
        try {
            if (link == null) {
                json.remove("code");
            } else {
                json.put("code", link);
            }
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, with the link as its message.
            throw new IllegalArgumentException(link, e);
        }
        ContentValues values = new ContentValues();
        values.put("data", json.toString());
        // The update repeats the three conditions of read, so it writes only the row that was
        // read.
        db.update("reports", values, "form_guid = ? AND guid = ? AND kind = ?",
                new String[]{formGuid, processGuid, Integer.toString(KIND_PROCESS)});
    }

    private static JSONObject read(SQLiteDatabase db, String formGuid, String processGuid) {
        if (processGuid == null) {
            return null;
        }
        Cursor c = db.rawQuery("SELECT data FROM reports WHERE form_guid = ? AND guid = ? AND kind = ?",
                new String[]{formGuid, processGuid, Integer.toString(KIND_PROCESS)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Data that is not a JSON object lands in the catch below and counts as no process.
            return new JSONObject(c.getString(0));
        } catch (JSONException e) {
            return null;
        } finally {
            c.close();
        }
    }
}
