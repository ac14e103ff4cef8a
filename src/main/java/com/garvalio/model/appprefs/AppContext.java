package com.garvalio.model.appprefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.garvalio.App;
import com.garvalio.data.DataContext;
import com.garvalio.data.DbManager;
import com.garvalio.forms.SysAccess;

import java.io.File;
import java.util.ArrayDeque;

/**
 * The app's databases: the main one and the upgrade's, and a log of what was opened when.
 */
public class AppContext {

    public static final String PLUS_PACKAGE = "com.garvalio.plus";
    private static final String TAG = "AppContext";
    private static AppContext instance;

    private final Monitor monitor = new Monitor();
    private SysAccess database = new SysAccess(DbManager.DEFAULT_NAME);

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /** The database kept by the upgrade's package. */
    public static SysAccess getPlusDatabase() {
        return new SysAccess(dbNameFor(PLUS_PACKAGE));
    }

    /** This app's own package (the manifest's) keeps the main database; another package its own file. */
    private static String dbNameFor(String packageName) {
        return App.getInstance().getPackageName().equals(packageName) ? DbManager.DEFAULT_NAME : packageName + ".db";
    }

    public SysAccess getDatabase() {
        return database;
    }

    public SysAccess getSysAccess() {
        return database;
    }

    public SysAccess getForms() {
        return database;
    }

    public DataContext getDataContext() {
        return database;
    }

    /** The package's database file, its database closed first so that the file can be replaced whole. */
    public File getDatabaseFile(String packageName) {
        DbManager.reload(dbNameFor(packageName));
        File file = App.getInstance().getDatabasePath(dbNameFor(packageName));
        file.getParentFile().mkdirs();
        return file;
    }

    /** Reopens the package's database from its file, after the file was replaced. */
    public void reloadDatabase(String packageName) {
        String name = dbNameFor(packageName);
        DbManager.reload(name);
        database = new SysAccess(database.dbName);
        logState("reloaded " + name);
    }

    /** True when the main database opens. */
    public boolean isReady() {
        try {
            database.getDb();
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "database not ready", e);
            return false;
        }
    }

    public String getOpenDbs() {
        return DbManager.openNames();
    }

    public void logState(String where) {
        monitor.mark(where + ": open " + getOpenDbs());
    }

    public Monitor getMonitor() {
        return monitor;
    }

    /** The last marks set while the app runs. */
    public static class Monitor {
        private static final int SIZE = 50;
        private final ArrayDeque<String> marks = new ArrayDeque<>();

        public synchronized void mark(String text) {
            if (marks.size() == SIZE) {
                marks.removeFirst();
            }
            marks.addLast(text);
            Log.d(TAG, text);
        }

        public synchronized String dump() {
            StringBuilder b = new StringBuilder();
            for (String m : marks) {
                b.append(m).append('\n');
            }
            return b.toString();
        }

        public void show(Activity activity) {
            new AlertDialog.Builder(activity).setTitle(TAG).setMessage(dump())
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
