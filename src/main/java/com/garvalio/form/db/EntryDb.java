package com.garvalio.form.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.runtime.DataVariable;

import java.util.Collection;
import java.util.HashMap;

/**
 * The group_vars table: a group's variables, each with its name, type, metadata and value. The
 * value sits in the column of its storage type: textValue, intValue, realValue, dateValue or
 * blobValue (columns 5 to 9, as DataVariable reads them).
 */
public final class EntryDb {

    public interface RepositoryCallback {
        void onVariablesLoaded(HashMap<String, DataVariable> variables);
    }

    private static final String COLUMNS = "_id, groupid, name, dataType, metaData, textValue, intValue, realValue,"
            + " dateValue, blobValue";

    private EntryDb() {
    }

    /** The group's variables by name. */
    public static HashMap<String, DataVariable> loadVariables(GroupAccess group) {
        HashMap<String, DataVariable> variables = new HashMap<>();
        Cursor c = group.getDb().rawQuery("SELECT " + COLUMNS + " FROM group_vars WHERE groupid = ? ORDER BY _id",
                new String[]{group.guid});
        try {
            while (c.moveToNext()) {
                DataVariable variable = new DataVariable(c);
                variables.put(variable.getName(), variable);
            }
        } finally {
            c.close();
        }
        return variables;
    }

    /** Loads the variables on a background thread; the callback runs on that thread. */
    public static void loadVariablesAsync(final GroupAccess group, final RepositoryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onVariablesLoaded(loadVariables(group));
            }
        }, "loadVariables").start();
    }

    /** Writes each variable with its value: new ones (row id -1) are added and get their row id. */
    public static void saveVariables(FormContext context, Collection<DataVariable> variables) {
        SQLiteDatabase db = context.groupAccess.getDb();
        db.beginTransaction();
        try {
            for (DataVariable variable : variables) {
                ContentValues values = variable.toContentValues();
                variable.getNativeData().writeTo(values);
                if (variable.getRowId() < 0) {
                    values.put("groupid", context.groupAccess.guid);
                    variable.setRowId(db.insertOrThrow("group_vars", null, values));
                } else {
                    db.update("group_vars", values, "_id = ?", new String[]{Long.toString(variable.getRowId())});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the values into the variable's row. */
    public static void update(GroupAccess group, long rowId, ContentValues values) {
        if (rowId >= 0 && values.size() > 0) {
            group.getDb().update("group_vars", values, "_id = ? AND groupid = ?",
                    new String[]{Long.toString(rowId), group.guid});
        }
    }

    public static void deleteVariable(GroupAccess group, DataVariable variable) {
        group.getDb().delete("group_vars", "groupid = ? AND name = ?", new String[]{group.guid, variable.getName()});
    }
}
