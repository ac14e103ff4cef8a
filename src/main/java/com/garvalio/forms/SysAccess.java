/*
 * Looks up groups and forms in the database named by dbName, through the connection DataContext
 * gives. getGroup reads one groups row into a GroupAccess, and findForm reads a form's groupid and
 * pairs the form guid with that group. getGroupAccess, findGroup and find only forward to these
 * two. Only dbName travels in a Parcel, so a SysAccess rebuilt by CREATOR reopens the same
 * database by name.
 */
package com.garvalio.forms;

import android.database.Cursor;
import android.os.Parcel;

import com.garvalio.data.DataContext;
import com.garvalio.data.Form;
import com.garvalio.data.GroupAccess;

/**
 * The whole database: its groups and all their forms.
 */
public class SysAccess extends DataContext {

    public SysAccess(String dbName) {
        super(dbName);
    }

    /** The group with this guid, or null when there is none. */
    public GroupAccess getGroup(String groupGuid) {
        if (groupGuid == null) {
            return null;
        }
        Cursor c = getDb().rawQuery("SELECT guid, title, password, icon FROM groups WHERE guid = ?",
                new String[]{groupGuid});
        try {
            // No row with the guid gives null; columns 0 to 3 go to GroupAccess in the order the
            // SELECT names them: guid, title, password, icon.
            return c.moveToFirst() ? new GroupAccess(dbName, c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3)) : null;
        } finally {
            // Closes the cursor on both the found and the not-found path.
            c.close();
        }
    }

    public GroupAccess getGroupAccess(String groupGuid) {
        return getGroup(groupGuid);
    }

    public GroupAccess findGroup(String groupGuid) {
        return getGroup(groupGuid);
    }

    /** The form with this guid in this database, or null. */
    public Form findForm(String formGuid) {
        if (formGuid == null) {
            return null;
        }
        Cursor c = getDb().rawQuery("SELECT groupid FROM forms WHERE guid = ?", new String[]{formGuid});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // A groupid with no groups row still gives a Form, on a GroupAccess built from the
            // groupid alone with null title, password and icon.
            GroupAccess group = getGroup(c.getString(0));
            return new Form(group != null ? group : new GroupAccess(dbName, c.getString(0), null, null, null),
                    formGuid);
        } finally {
            c.close();
        }
    }

    public Form find(String formGuid) {
        return findForm(formGuid);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads back exactly this one string, so the write and the read must stay
        // in step.
        out.writeString(dbName);
    }

    public static final Creator<SysAccess> CREATOR = new Creator<SysAccess>() {
        @Override
        public SysAccess createFromParcel(Parcel in) {
            return new SysAccess(in.readString());
        }

        @Override
        public SysAccess[] newArray(int size) {
            return new SysAccess[size];
        }
    };
}
