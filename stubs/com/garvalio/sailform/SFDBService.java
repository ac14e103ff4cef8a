package com.garvalio.sailform;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;

import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stand-in for the database service of the app's other edition (com.garvalio.sailform), a host
 * this machine lacks. It serves, through DbService, a database made for the run: the app's tables
 * with one group holding one form and its record, for SFDBLoad to copy.
 */
public class SFDBService extends Service {

    static final String DB_NAME = "sfdb-standin.db";

    @Override
    public IBinder onBind(Intent intent) {
        File file = makeDatabase();
        return new com.garvalio.service.DbService.Stub() {
            private InputStream in;

            @Override
            public long getSize() {
                return file.length();
            }

            @Override
            public int read(byte[] buffer) throws RemoteException {
                try {
                    if (in == null) {
                        in = new FileInputStream(file);
                    }
                    return in.read(buffer);
                } catch (IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            @Override
            public void close() {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // nothing left to read either way
                }
                in = null;
            }
        };
    }

    private File makeDatabase() {
        deleteDatabase(DB_NAME);
        SQLiteDatabase db = DbManager.get(DB_NAME).db();
        String group = UUID.randomUUID().toString();
        String form = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("guid", group);
        values.put("title", "Transferred");
        db.insertOrThrow("groups", null, values);
        values = new ContentValues();
        values.put("guid", form);
        values.put("groupid", group);
        values.put("title", "Notes");
        values.put("definition", "[{\"name\":\"Note\",\"kind\":0,\"code\":0,\"format\":\"FORMAT_TEXT\"}]");
        db.insertOrThrow("forms", null, values);
        try {
            Form2.writeRecord(db, form, -1, new JSONObject().put("Note", "Moved from the other edition"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        DbManager.reload(DB_NAME);
        return getDatabasePath(DB_NAME);
    }
}
