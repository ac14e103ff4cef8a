package com.garvalio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The records a form screen pages through: a cursor over the records its options select, shared by
 * the views that hold it (acquire / release) and closed when the last lets go.
 */
public class RecordCursor {

    private static final String TAG = "RecordCursor";

    private final GroupAccess group;
    private FormOptions options;
    private final FormOptions query;
    private Cursor cursor;
    private int users;
    private boolean closed;

    private RecordCursor(GroupAccess group, FormOptions options, FormOptions query) {
        this.group = group;
        this.options = options;
        this.query = query;
        this.cursor = read();
    }

    /** Opens the records of the data set's form, selected by query when it is given. */
    public static RecordCursor open(GroupAccess group, FormOptions dataSet, FormOptions query, String tag) {
        Log.d(TAG, "open " + tag);
        return new RecordCursor(group, dataSet, query);
    }

    private Cursor read() {
        FormOptions selection = query != null ? query : options;
        if (query != null && query.getFormGuid() == null && options != null) {
            query.setFormGuid(options.getFormGuid());
        }
        Cursor c = selection.query(group);
        c.getCount();
        return c;
    }

    public SQLiteDatabase getDatabase() {
        return group.getDb();
    }

    public synchronized void acquire() {
        users++;
    }

    /** Lets go of the cursor; the last user to let go closes it. */
    public synchronized void release() {
        if (users > 0) {
            users--;
        }
        if (users == 0 && !closed) {
            cursor.close();
            closed = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Cursor getCursor(String tag) {
        return cursor;
    }

    public int getCount() {
        return closed ? 0 : cursor.getCount();
    }

    public void setPosition(int position) {
        moveTo(position);
    }

    /** Moves to the record at this position; false when there is none. */
    public boolean moveTo(int position) {
        return !closed && cursor.moveToPosition(position);
    }

    public boolean moveToFormPosition(int position) {
        return moveTo(position);
    }

    /** The id of the record at the cursor's position, or -1 when it is on none. */
    public long getCurrentId(String tag) {
        if (closed || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return -1;
        }
        return cursor.getLong(0);
    }

    public long getRecordId(String tag) {
        return getCurrentId(tag);
    }

    /** Reads the records again and stays on the record that was current, if it is still there. */
    public void requery(String tag) {
        select(options, getCurrentId(tag), tag);
    }

    /** Reads the records of these options and moves to the record with this id (or the first). */
    public synchronized void select(FormOptions newOptions, long recordId, String tag) {
        if (!closed) {
            cursor.close();
        }
        options = newOptions;
        cursor = read();
        closed = false;
        cursor.moveToFirst();
        if (recordId >= 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if (cursor.getLong(0) == recordId) {
                    return;
                }
            }
            cursor.moveToFirst();
        }
    }
}
