package com.garvalio.data.db;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.DataContext;
import com.garvalio.model.appprefs.AppContext;

/**
 * Base of the table adapters: the open database of a data context, marked on the app's monitor.
 */
public class DbAdapter {

    protected final SQLiteDatabase db;
    private AppContext.Monitor monitor;
    private boolean closed;

    protected DbAdapter(DataContext context) {
        this.db = context.getDb();
    }

    public void attachMonitor(AppContext.Monitor monitor) {
        this.monitor = monitor;
        monitor.mark(getClass().getSimpleName() + " open");
    }

    public boolean isClosed() {
        return closed;
    }

    /** The database itself stays open for the app; the adapter is done. */
    public void close() {
        if (!closed && monitor != null) {
            monitor.mark(getClass().getSimpleName() + " close");
        }
        closed = true;
    }
}
