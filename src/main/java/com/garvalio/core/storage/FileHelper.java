package com.garvalio.core.storage;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.garvalio.model.ReportEntry;
import com.garvalio.model.appprefs.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Saved report files: each is kept in its owner's folder and listed in the report_files table
 * under the owner (a form's name or a group's folder).
 */
public final class FileHelper {

    private static final int PERMISSION_REQUEST = 41;

    private FileHelper() {
    }

    private static SQLiteDatabase db() {
        return AppContext.getInstance().getDatabase().getDb();
    }

    /** Keeps the file in the owner's folder (copying it there when it is elsewhere) and lists it. */
    public static ReportEntry exportFile(String owner, File file) {
        File dir = new File(owner);
        File target = file;
        if (dir.isAbsolute() && !dir.equals(file.getParentFile())) {
            dir.mkdirs();
            target = new File(dir, file.getName());
            try {
                copy(file, target);
            } catch (IOException e) {
                target = file;
            }
        }
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("name", target.getName());
        values.put("path", target.getAbsolutePath());
        values.put("created", System.currentTimeMillis());
        long id = db().insertOrThrow("report_files", null, values);
        return new ReportEntry(id, owner, target.getName(), target.getAbsolutePath());
    }

    /** The owner's saved reports, newest first, read in the background. */
    public static Observable<List<ReportEntry>> loadReports(final String owner) {
        return Observable.fromCallable(() -> {
            List<ReportEntry> entries = new ArrayList<>();
            Cursor c = db().rawQuery("SELECT _id, owner, name, path FROM report_files WHERE owner = ?"
                    + " ORDER BY created DESC, _id DESC", new String[]{owner == null ? "" : owner});
            try {
                while (c.moveToNext()) {
                    entries.add(new ReportEntry(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
                }
            } finally {
                c.close();
            }
            return entries;
        }).subscribeOn(Schedulers.io());
    }

    public static void removeDbEntry(long entryId) {
        db().delete("report_files", "_id = ?", new String[]{Long.toString(entryId)});
    }

    /**
     * True when the report files may be read: always for the app's own storage (Android 10 on),
     * else when the storage permission is granted; otherwise it is asked for and the answer is false.
     */
    public static Single<Boolean> checkPermission(final Activity activity) {
        return Single.fromCallable(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return true;
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
            return false;
        });
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
