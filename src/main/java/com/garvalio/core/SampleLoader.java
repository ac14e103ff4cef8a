package com.garvalio.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Loads a sample form, an asset of the "samples" folder in BackupJob's format, into a group. */
public final class SampleLoader {

    private SampleLoader() {
    }

    /**
     * Adds the sample to the context's group in the background, without its records when empty;
     * done then runs on the UI thread. A sample that fails to load is told in a toast.
     */
    public static void loadSample(FormContext context, String fileName, boolean empty, Runnable done) {
        Context app = context.getContext().getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        BackgroundExecutor.getInstance().execute(() -> {
            boolean loaded = false;
            try (InputStream in = app.getAssets().open("samples/" + fileName)) {
                JSONObject form = new JSONObject(GroupImporter.readText(in));
                SQLiteDatabase db = context.groupAccess.getDb();
                Map<String, String> guids = new HashMap<>();
                GroupImporter.collectTaken(db, form, guids);
                db.beginTransaction();
                try {
                    GroupImporter.importForm(db, context.groupAccess,
                            new JSONObject(GroupImporter.replace(form.toString(), guids)), !empty);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                loaded = true;
            } catch (IOException | JSONException | android.database.SQLException e) {
                ViewUtils.logError("SampleLoader", e);
            }
            boolean ok = loaded;
            main.post(() -> {
                if (!ok && app instanceof GarvalioApp) {
                    ((GarvalioApp) app).showResource(StringIds.loadErrorMessage, 1);
                }
                done.run();
            });
        });
    }
}
