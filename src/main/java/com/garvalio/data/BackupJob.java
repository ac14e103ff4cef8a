package com.garvalio.data;

import android.content.Context;

import com.garvalio.StringIds;
import com.garvalio.activities.ZipHelper;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.db.DbHelper;
import com.garvalio.dialogs.progressRx.ProgressEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import io.reactivex.subjects.Subject;

/**
 * Backs one form up into a file of its own, name.xml in the app's folder: the JSON of
 * ZipHelper.readForm (row, definition, layouts, reports, records) with the app's version, as
 * BackupReader and FormFile read it back.
 */
public class BackupJob {

    private final File folder;
    private File file;
    private JSONObject content;
    private boolean saved;

    /** folder: where the file goes; null for the app's backup folder. */
    public BackupJob(File folder) {
        this.folder = folder;
    }

    /** Picks the file name.xml, numbered when taken; false when the storage is not available. */
    public boolean prepare(String name) {
        File dir = folder;
        if (dir == null) {
            File backup = ViewUtils.getBackupFile(name, true);
            if (backup == null) {
                return false;
            }
            dir = backup.getParentFile();
        }
        file = new File(dir, name + ".xml");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name + "_" + n + ".xml");
        }
        return true;
    }

    public String getFileName() {
        return file == null ? null : file.getName();
    }

    public void begin(Context context, GroupAccess group, Form2 form) {
        if (file == null) {
            throw new IllegalStateException("BackupJob: no file prepared");
        }
        content = new JSONObject();
        saved = false;
        try {
            content.put("app", context.getPackageName());
            content.put("version", DbHelper.getAppVersion(group));
            content.put("description", form.getTitle());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds the form and its records; progress, when given, hears 4 at the start and 10 when done. */
    public boolean writeData(Form2 form, GroupAccess group, Subject<ProgressEvent> progress) {
        if (progress != null) {
            progress.onNext(new ProgressEvent(4));
        }
        try {
            JSONObject data = ZipHelper.readForm(group, form.getGuid());
            if (data == null) {
                return false;
            }
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                content.put(key, data.get(key));
            }
        } catch (JSONException e) {
            return false;
        }
        if (progress != null) {
            progress.onNext(new ProgressEvent(10, StringIds.backupDoneTitle));
        }
        return true;
    }

    /** Writes the backup of the form formGuid to its file. */
    public boolean writeFiles(GroupAccess group, String formGuid) throws IOException {
        if (content == null || !formGuid.equals(content.optString("guid"))) {
            throw new IllegalStateException("BackupJob: no data of " + formGuid);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.toString().getBytes(StandardCharsets.UTF_8));
        }
        saved = true;
        return true;
    }

    public boolean isSaved() {
        return saved;
    }
}
