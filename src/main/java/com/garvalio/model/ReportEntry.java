package com.garvalio.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved report file as listed in report_files: its row, its owner (a form's name or a group's
 * folder), its file name and its path.
 */
public class ReportEntry implements Parcelable {
    public final long entryId;
    public final String formName;
    public final String name;
    public final String path;
    /** The same path, under the name the report list uses. */
    public final String filePath;

    public ReportEntry(long entryId, String formName, String name, String path) {
        this.entryId = entryId;
        this.formName = formName;
        this.name = name;
        this.path = path;
        this.filePath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(entryId);
        dest.writeString(formName);
        dest.writeString(name);
        dest.writeString(path);
    }

    public static final Creator<ReportEntry> CREATOR = new Creator<ReportEntry>() {
        @Override
        public ReportEntry createFromParcel(Parcel in) {
            return new ReportEntry(in.readLong(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ReportEntry[] newArray(int size) {
            return new ReportEntry[size];
        }
    };
}
