/*
 * Opens the app's SQLite databases, one SQLiteOpenHelper per file name, cached in a static map
 * that only synchronized methods touch. get reuses a cached helper while it belongs to the current
 * App and makes a new one otherwise. db opens the file, running SCHEMA on its first creation.
 * reload closes a database and drops it from the cache, so the next get reopens the file. flush
 * rolls back any transaction left open.
 */
package com.garvalio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvalio.App;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's SQLite database: one file per database name, created with its tables on first open.
 */
public class DbManager extends SQLiteOpenHelper {

    /**
     * DataContext uses this name when it is given none.
     */
    public static final String DEFAULT_NAME = "garvalio.db";
    /**
     * SQLiteOpenHelper runs onCreate only for a new file, so SCHEMA statements take effect on
     * fresh databases only.
     */
    private static final int VERSION = 1;
    /**
     * The helpers cached by database name, at most one per name.
     */
    private static final Map<String, DbManager> helpers = new HashMap<>();

    /**
     * Run in order by onCreate: the index on records comes after its table. Tables refer to each
     * other by guid text columns (form_guid, groupid). record_values keys on (record_id, name), so
     * a record holds one value per field name.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, title TEXT,"
                    + " password TEXT, icon TEXT, sort_order INTEGER DEFAULT 0, data TEXT)",
            "CREATE TABLE forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, groupid TEXT,"
                    + " title TEXT, flags INTEGER DEFAULT 0, data TEXT, sort_order INTEGER DEFAULT 0,"
                    + " front_order INTEGER DEFAULT -1, form_type INTEGER DEFAULT 0, definition TEXT, current_layout TEXT)",
            "CREATE TABLE layouts (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL,"
                    + " form_guid TEXT NOT NULL, title TEXT, pdf INTEGER DEFAULT 0, data TEXT)",
            "CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_guid TEXT NOT NULL, data TEXT,"
                    + " modified INTEGER)",
            "CREATE TABLE group_vars (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT NOT NULL, name TEXT,"
                    + " dataType TEXT, metaData TEXT, textValue TEXT, intValue INTEGER, realValue REAL,"
                    + " dateValue TEXT, blobValue BLOB)",
            "CREATE TABLE reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, groupid TEXT,"
                    + " form_guid TEXT, kind INTEGER DEFAULT 0, title TEXT, data TEXT, state INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 1)",
            "CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, form_guid TEXT, record_id INTEGER,"
                    + " item_name TEXT, query TEXT, time INTEGER, enabled INTEGER, ringtone TEXT, title TEXT,"
                    + " message TEXT)",
            "CREATE TABLE record_values (record_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT,"
                    + " PRIMARY KEY (record_id, name))",
            "CREATE TABLE report_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, name TEXT,"
                    + " path TEXT NOT NULL, created INTEGER)",
            "CREATE INDEX records_form ON records (form_guid)",
    };

    private final String name;
    private final Context context;

    private DbManager(Context context, String name) {
        super(context, name, null, VERSION);
        this.name = name;
        this.context = context;
    }

    /** The helper of the default database. */
    public static DbManager getInstance() {
        return get(DEFAULT_NAME);
    }

    public static synchronized DbManager get(String name) {
        DbManager helper = helpers.get(name);
        // A helper made for an earlier Application (tests start one each) is replaced.
        if (helper == null || helper.context != App.getInstance()) {
            // The helper holds the App context, so it outlives any screen that asked for it.
            helper = new DbManager(App.getInstance(), name);
            helpers.put(name, helper);
        }
        return helper;
    }

    /** Closes the named database, so the next use reopens its file as it is now. */
    public static synchronized void reload(String name) {
        // Removing before closing makes the next get build a new helper, which reads the file as
        // it is now.
        DbManager helper = helpers.remove(name);
        if (helper != null) {
            helper.close();
        }
    }

    /** Names of the databases open now, or null when none is. */
    public static synchronized String openNames() {
        // Names are joined with ", ", e.g. "garvalio.db, other.db", in the HashMap's order, which
        // is not fixed.
        StringBuilder b = new StringBuilder();
        for (DbManager helper : helpers.values()) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(helper.name);
        }
        return b.length() == 0 ? null : b.toString();
    }

    public SQLiteDatabase db() {
        // The first call opens the file, or creates it and runs onCreate; later calls return the
        // same open database.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Ends any transaction a screen left open on this database. */
    public void flush() {
        SQLiteDatabase db = getWritableDatabase();
        // An endTransaction without setTransactionSuccessful rolls the work back. The loop also
        // ends nested transactions, so none of their changes are kept.
        while (db.inTransaction()) {
            db.endTransaction();
        }
    }

    public RecordCursor openSession(GroupAccess group, FormOptions dataSet, FormOptions query, String tag) {
        // The call goes straight to RecordCursor; this helper's own database plays no part in it.
        return RecordCursor.open(group, dataSet, query, tag);
    }
}
