/*
 * Keeps per-record alarms in the alarms table and mirrors them in the AlarmManager. AlarmRecord
 * holds one row, and read maps a cursor row into it. init reads the enabled alarms still to come
 * and schedules each. save inserts or updates the row and then schedules or cancels it. delete
 * cancels before removing the row. Each system alarm is keyed by the row id, so scheduling,
 * rescheduling and cancelling the same alarm all refer to one PendingIntent.
 */
package com.garvalio.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garvalio.activities.AlertAct;
import com.garvalio.model.appprefs.AppContext;

/**
 * Opens the database on start and keeps the records' alarms: stored in the alarms table and set
 * with the AlarmManager, which shows the alarm's message when its time comes.
 */
public final class DataInitializer {

    /**
     * read takes values by position, so this order must match its indexes 0 to 9: _id at 0 through
     * message at 9.
     */
    private static final String COLUMNS = "_id, time, form_guid, item_name, query, record_id, enabled, ringtone,"
            + " title, message";

    private DataInitializer() {
    }

    /** An alarm set on one record of a form. */
    public static class AlarmRecord {
        /**
         * -1 marks an alarm not stored yet; save inserts it then and keeps the new row id here.
         */
        private long id = -1;
        private long time;
        private final String form;
        private final String itemName;
        private String query;
        private final long recordId;
        private boolean enabled;
        private Uri ringtoneUri;
        private String title;
        private String message;

        public AlarmRecord(long time, String form, String itemName, String query, long recordId, boolean enabled,
                           Uri ringtoneUri, String title, String message) {
            this.time = time;
            this.form = form;
            this.itemName = itemName;
            this.recordId = recordId;
            // The constructor goes through update, so it sets these five fields the same way later
            // edits do.
            update(query, enabled, ringtoneUri, title, message);
        }

        public void update(String query, boolean enabled, Uri ringtoneUri, String title, String message) {
            this.query = query;
            this.enabled = enabled;
            this.ringtoneUri = ringtoneUri;
            this.title = title;
            this.message = message;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Uri getRingtoneUri() {
            return ringtoneUri;
        }

        /** The title of the ringtone. */
        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Opens the database and sets the enabled alarms that are still to come. */
    public static void init(Context context) {
        // When the app's context is not ready, nothing is read and no alarm is set.
        if (!AppContext.getInstance().isReady()) {
            return;
        }
        // Disabled and past alarms are skipped. time is in epoch milliseconds, the clock
        // RTC_WAKEUP uses, so an alarm whose time equals now is left out.
        Cursor c = db().rawQuery("SELECT " + COLUMNS + " FROM alarms WHERE enabled = 1 AND time > ?",
                new String[]{Long.toString(System.currentTimeMillis())});
        try {
            while (c.moveToNext()) {
                schedule(context, read(c));
            }
        } finally {
            c.close();
        }
    }

    /** The alarm of the record's item, or null when none is saved. */
    public static AlarmRecord load(Context context, long recordId, String form, String itemName) {
        Cursor c = db().rawQuery("SELECT " + COLUMNS + " FROM alarms WHERE record_id = ? AND form_guid = ?"
                + " AND item_name = ?", new String[]{Long.toString(recordId), form, itemName});
        try {
            // When several rows match, only the first one is returned.
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }

    /** Writes the alarm and sets it, or cancels it when it is disabled. */
    public static void save(Context context, AlarmRecord alarm) {
        ContentValues values = new ContentValues();
        values.put("time", alarm.time);
        values.put("form_guid", alarm.form);
        values.put("item_name", alarm.itemName);
        values.put("query", alarm.query);
        values.put("record_id", alarm.recordId);
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("ringtone", alarm.ringtoneUri == null ? null : alarm.ringtoneUri.toString());
        values.put("title", alarm.title);
        values.put("message", alarm.message);
        // An insert gives the alarm its row id before schedule runs, so the PendingIntent gets the
        // stored id as its request code.
        if (alarm.id < 0) {
            alarm.id = db().insertOrThrow("alarms", null, values);
        } else {
            db().update("alarms", values, "_id = ?", new String[]{Long.toString(alarm.id)});
        }
        // Saving a disabled alarm also removes any system alarm set for it earlier.
        if (alarm.enabled) {
            schedule(context, alarm);
        } else {
            cancel(context, alarm);
        }
    }

    public static void delete(Context context, AlarmRecord alarm) {
        // The system alarm is cancelled first; the row is deleted only when the alarm was stored
        // (id 0 or more).
        cancel(context, alarm);
        if (alarm.id >= 0) {
            db().delete("alarms", "_id = ?", new String[]{Long.toString(alarm.id)});
        }
    }

    private static SQLiteDatabase db() {
        return AppContext.getInstance().getDatabase().getDb();
    }

    private static AlarmRecord read(Cursor c) {
        String ringtone = c.getString(7);
        // Indexes follow COLUMNS. enabled is true for any nonzero value, and a null ringtone stays
        // a null Uri.
        AlarmRecord alarm = new AlarmRecord(c.getLong(1), c.getString(2), c.getString(3), c.getString(4),
                c.getLong(5), c.getInt(6) != 0, ringtone == null ? null : Uri.parse(ringtone), c.getString(8),
                c.getString(9));
        // The constructor leaves id at -1, so the stored id is set afterwards.
        alarm.id = c.getLong(0);
        return alarm;
    }

    private static PendingIntent pendingIntent(Context context, AlarmRecord alarm) {
        Intent intent = AlertAct.createIntent(context, alarm.itemName, alarm.message, AlertAct.CancelMode.NONE);
        // The request code is the row id cut to int, e.g. id 42 gives 42. The same id therefore
        // yields a matching PendingIntent, so set replaces an earlier alarm and cancel finds it.
        // FLAG_UPDATE_CURRENT refreshes the extras with the latest message.
        return PendingIntent.getActivity(context, (int) alarm.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context context, AlarmRecord alarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // set is inexact on current Android, so the system may fire the alarm somewhat after
            // alarm.time.
            manager.set(AlarmManager.RTC_WAKEUP, alarm.time, pendingIntent(context, alarm));
        }
    }

    private static void cancel(Context context, AlarmRecord alarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(pendingIntent(context, alarm));
        }
    }
}
