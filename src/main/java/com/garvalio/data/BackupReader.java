package com.garvalio.data;

import android.content.Context;

import com.garvalio.core.GroupImporter;
import com.garvalio.model.FormFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a one-form backup file (BackupJob's), named as PickFileAct lists it. */
public class BackupReader {

    private JSONObject content;

    /** True when the file is there and holds a form backup. */
    public boolean exists(String fileName) {
        content = null;
        try (InputStream in = new FileInputStream(FormFile.getFile(fileName))) {
            JSONObject json = new JSONObject(GroupImporter.readText(in));
            if (json.has("definition")) {
                content = json;
            }
        } catch (IOException | JSONException e) {
            content = null;
        }
        return content != null;
    }

    /** The guid the form had when backed up, or null. */
    public String readFormGuid(Context context) {
        return content == null ? null : content.optString("guid", null);
    }

    public void close() {
        content = null;
    }
}
