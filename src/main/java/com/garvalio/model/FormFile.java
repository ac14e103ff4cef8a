package com.garvalio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.App;
import com.garvalio.StringIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.FormNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A form kept in a file: JSON with the form's "title", "description", "definition" (its items)
 * and "records" (each a JSON object of field values).
 */
public class FormFile {

    private JSONObject content;
    private String formPath;

    /** The file of this name: the path itself when absolute, else in the app's forms folder, else in its backup folder. */
    public static File getFile(String name) {
        File file = new File(name);
        File local = new File(new File(App.getInstance().getFilesDir(), "forms"), name);
        return file.isAbsolute() ? file : local.exists() ? local : ViewUtils.getSdFile("garvalio/" + name);
    }

    /** Reads the file; false when it is missing or holds no form. */
    public boolean load(String name) {
        content = null;
        if (name == null) {
            return false;
        }
        File file = getFile(name);
        if (!file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            if (!json.has("definition")) {
                return false;
            }
            content = json;
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public String getDescription(Context context) {
        String description = content.optString("description", "");
        return description.isEmpty() ? content.optString("title", "") : description;
    }

    /**
     * Adds the form to the context's group, with its records when withRecords. A form imported
     * alone (not isGroup) whose title is taken gets a numbered title. 0 when done, else the
     * message's string id.
     */
    public int importForm(FormContext context, boolean isGroup, boolean withRecords, List<String> messages) {
        GroupAccess group = context.groupAccess;
        SQLiteDatabase db = group.getDb();
        String title = content.optString("title", "");
        if (!isGroup) {
            String base = title;
            for (int n = 2; DatabaseUtils.queryNumEntries(db, "forms", "groupid = ? AND title = ?",
                    new String[]{group.guid, title}) > 0; n++) {
                title = base + " (" + n + ")";
            }
        }
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("definition", content.getJSONArray("definition").toString());
            String guid = new FormNames(group).insert(values, title, group.guid);
            if (withRecords) {
                JSONArray records = content.optJSONArray("records");
                for (int i = 0; records != null && i < records.length(); i++) {
                    Form2.writeRecord(db, guid, -1, records.getJSONObject(i));
                }
            }
            db.setTransactionSuccessful();
            formPath = guid;
            return 0;
        } catch (JSONException e) {
            if (messages != null) {
                messages.add(e.getMessage());
            }
            return StringIds.import_failed_error;
        } finally {
            db.endTransaction();
        }
    }

    /** The guid of the form made by importForm. */
    public String getFormPath() {
        return formPath;
    }

    /** Adds the file's records to the form. 0 when done, else the message's string id. */
    public int append(Context context, Form2 form) {
        JSONArray records = content.optJSONArray("records");
        try {
            for (int i = 0; records != null && i < records.length(); i++) {
                form.saveRecord(-1, records.getJSONObject(i));
            }
            return 0;
        } catch (JSONException e) {
            return StringIds.import_failed_error;
        }
    }

    public void close() {
        content = null;
    }
}
