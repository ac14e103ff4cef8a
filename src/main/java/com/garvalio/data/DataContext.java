/*
 * Names one SQLite database so it can travel in a Parcel; each getDb call asks DbManager for the
 * helper of that name and returns its writable database.
 */
package com.garvalio.data;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Access to one database by its name; it travels in intents.
 */
public class DataContext implements Parcelable {

    public final String dbName;

    public DataContext(String dbName) {
        // A null name, including one read back from a Parcel, falls back to the default database.
        this.dbName = dbName == null ? DbManager.DEFAULT_NAME : dbName;
    }

    public SQLiteDatabase getDb() {
        return DbManager.get(dbName).db();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the name is written; createFromParcel rebuilds the object through the constructor.
        out.writeString(dbName);
    }

    public static final Creator<DataContext> CREATOR = new Creator<DataContext>() {
        @Override
        public DataContext createFromParcel(Parcel in) {
            return new DataContext(in.readString());
        }

        @Override
        public DataContext[] newArray(int size) {
            return new DataContext[size];
        }
    };
}
