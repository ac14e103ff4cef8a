package com.garvalio.data;

import android.database.DatabaseUtils;
import android.os.Parcel;

import com.garvalio.App;
import com.garvalio.forms.SysAccess;

import java.io.File;

/**
 * One group of forms in a database: its guid, title, password and icon, and its folder for files.
 */
public class GroupAccess extends SysAccess {

    public final String guid;
    /** The same guid, under the names the screens use. */
    public final String id;
    public final String groupGuid;
    public final String name;
    public final String password;
    public final String icon;
    /** The database the group is in. */
    public final SysAccess database;
    public final SysAccess db;
    public final SysAccess group;
    public final SysAccess sysAccess;
    /** Folder of the group's files (exports, reports). */
    public final String root;
    public final String location;

    public GroupAccess(String dbName, String guid, String name, String password, String icon) {
        super(dbName);
        this.guid = guid;
        this.id = guid;
        this.groupGuid = guid;
        this.name = name;
        this.password = password;
        this.icon = icon;
        this.database = new SysAccess(dbName);
        this.db = database;
        this.group = database;
        this.sysAccess = database;
        File dir = new File(App.getInstance().getFilesDir(), "groups" + File.separator + guid);
        this.root = dir.getAbsolutePath();
        this.location = root;
    }

    /** The form with this guid if it is in this group, else null. */
    public Form getForm(String formGuid) {
        if (formGuid == null || findPath(formGuid) == null) {
            return null;
        }
        return new Form(this, formGuid);
    }

    public Form getKey(String formGuid) {
        return getForm(formGuid);
    }

    /** The key under which the form's lists and files are kept, or null when the group lacks the form. */
    public String findPath(String formGuid) {
        long n = DatabaseUtils.queryNumEntries(getDb(), "forms", "guid = ? AND groupid = ?",
                new String[]{formGuid, guid});
        return n > 0 ? formGuid : null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(dbName);
        out.writeString(guid);
        out.writeString(name);
        out.writeString(password);
        out.writeString(icon);
    }

    public static final Creator<GroupAccess> CREATOR = new Creator<GroupAccess>() {
        @Override
        public GroupAccess createFromParcel(Parcel in) {
            return new GroupAccess(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public GroupAccess[] newArray(int size) {
            return new GroupAccess[size];
        }
    };
}
