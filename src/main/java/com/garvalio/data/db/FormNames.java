/*
 * Reads and writes the forms table for a group or for the main database. Instance methods use the
 * adapter's db, while most static helpers take a GroupAccess, SysAccess or Form and go through
 * readColumn, which fetches one column of one form as text by guid. Flags is a bit set handled by
 * the is/set pairs; the data column is JSON holding the icon and an EVENT_CMDS object that maps
 * event names to command objects. A front_order of 0 or more puts a form on the front page and -1
 * takes it off. A form's password is its group's password, found by joining forms to groups.
 */
package com.garvalio.data.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.data.Form;
import com.garvalio.data.FormHandle;
import com.garvalio.data.FormRecord;
import com.garvalio.data.GroupAccess;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.forms.SysAccess;
import com.garvalio.model.appprefs.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The forms table: each form's guid, group, title, flags, order on the lists, and its data (JSON
 * with the icon and the command sets run on events).
 */
public class FormNames extends DbAdapter {

    /**
     * Chooses whether setLaunchMode sets or clears FLAG_SHOW_FORM.
     */
    public enum LaunchMode {
        LAUNCH_FORM,
        LAUNCH_LIST
    }

    /**
     * Each flag is a distinct power of two so several share the flags column, e.g. PRO and
     * SHOW_FORM together are 5.
     */
    public static final int FLAG_PRO = 1;
    public static final int FLAG_GROUPED = 2;
    public static final int FLAG_SHOW_FORM = 4;
    public static final int FLAG_LAUNCH_CMDS = 8;
    public static final int FLAG_SHOW_ON_PARENT = 16;
    public static final int FLAG_ADD_RECORD = 32;

    /**
     * Key in the data JSON of the object holding per-event command sets.
     */
    private static final String EVENT_CMDS = "EVENT_CMDS";
    /**
     * Column 6 is a correlated count of the form's records, computed per row; both list queries
     * append only their WHERE and ORDER BY.
     */
    private static final String LIST_QUERY = "SELECT f._id, f.guid, f.groupid, f.title, f.flags, f.data,"
            + " (SELECT COUNT(*) FROM records r WHERE r.form_guid = f.guid), f.sort_order, f.front_order, f.form_type"
            + " FROM forms f";
    /**
     * Indexed by form type; see iconNameFor.
     */
    private static final String[] FORM_ICONS = {"form", "list", "chart"};

    /**
     * Kept besides the superclass copy so findFormGuid can tell a group access from any other.
     */
    private final SysAccess access;

    public FormNames(SysAccess access) {
        super(access);
        this.access = access;
    }

    // The lists

    /** Forms on the front page, in their order: the columns of {@link #queryForms}. */
    public Cursor queryFrontForms() {
        // Only forms with front_order 0 or more; equal orders fall back to title order.
        return db.rawQuery(LIST_QUERY + " WHERE f.front_order >= 0 ORDER BY f.front_order, f.title", null);
    }

    /**
     * A group's forms in their order. Columns: 0 _id, 1 guid, 2 groupid, 3 title, 4 flags, 5 data,
     * 6 record count, 7 sort_order, 8 front_order, 9 form_type.
     */
    public Cursor queryForms(String groupGuid) {
        return db.rawQuery(LIST_QUERY + " WHERE f.groupid = ? ORDER BY f.sort_order, f.title", new String[]{groupGuid});
    }

    public int update(String formGuid, ContentValues values) {
        // Returns the number of rows changed, 0 when no form has that guid.
        return db.update("forms", values, "guid = ?", new String[]{formGuid});
    }

    public int updateByName(String formGuid, ContentValues values) {
        return update(formGuid, values);
    }

    public int updateOrder(String formGuid, ContentValues values) {
        return update(formGuid, values);
    }

    /** Adds a form with these values to the group; returns its new guid. */
    public String insert(ContentValues values, String title, String groupGuid) {
        String guid = UUID.randomUUID().toString();
        // Works on a copy, and guid, title and groupid always overwrite anything the caller put in
        // values.
        ContentValues row = new ContentValues(values);
        row.put("guid", guid);
        row.put("title", title);
        row.put("groupid", groupGuid);
        // Throws on a failed insert, so a returned guid always has its row.
        db.insertOrThrow("forms", null, row);
        return guid;
    }

    /** The guid when the form is in this adapter's group (or database), else null. */
    public String findFormGuid(String formGuid) {
        // Null when the guid is null or not found; with a GroupAccess the form must also belong to
        // that group.
        return formGuid != null && exists(access, formGuid) ? formGuid : null;
    }

    public int getFlags(String formGuid) {
        if (formGuid == null) {
            return 0;
        }
        Cursor c = db.rawQuery("SELECT flags FROM forms WHERE guid = ?", new String[]{formGuid});
        try {
            // 0 both when the form is missing and when no flag is set.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static int readFlags(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
    }

    public static String getIcon(Cursor cursor) {
        return getIcon(parse(cursor.getString(cursor.getColumnIndexOrThrow("data"))));
    }

    public static String getIcon(JSONObject data) {
        // Null when there is no data or no icon key.
        return data == null ? null : data.optString("icon", null);
    }

    public static void setIcon(JSONObject data, String icon) {
        put(data, "icon", icon);
    }

    public static String iconNameFor(int formType) {
        // Out-of-range types fall back to the first entry: 1 gives "list", 7 or -1 gives "form".
        return FORM_ICONS[formType >= 0 && formType < FORM_ICONS.length ? formType : 0];
    }

    /** Sets each form's icon from the map of old icon name to new one. */
    public static void updateIcons(SysAccess access, Map<String, String> icons) {
        SQLiteDatabase db = access.getDb();
        Cursor c = db.rawQuery("SELECT guid, data FROM forms", null);
        try {
            while (c.moveToNext()) {
                JSONObject data = parse(c.getString(1));
                String icon = getIcon(data);
                // Only forms whose current icon is a key of the map are rewritten; others keep
                // their data untouched.
                if (icon != null && icons.containsKey(icon)) {
                    // org.json removes the key when put with null, so mapping an icon to null
                    // drops it.
                    setIcon(data, icons.get(icon));
                    ContentValues values = new ContentValues();
                    values.put("data", data.toString());
                    db.update("forms", values, "guid = ?", new String[]{c.getString(0)});
                }
            }
        } finally {
            c.close();
        }
    }

    // Flags

    private static int set(boolean on, int flags, int bit) {
        // Sets or clears one bit and keeps the rest: set(false, 5, 4) gives 1, set(true, 1, 32)
        // gives 33.
        return on ? flags | bit : flags & ~bit;
    }

    public static boolean isPro(int flags) {
        return (flags & FLAG_PRO) != 0;
    }

    public static int setPro(boolean on, int flags) {
        return set(on, flags, FLAG_PRO);
    }

    public static boolean isGrouped(int flags) {
        return (flags & FLAG_GROUPED) != 0;
    }

    public static int setGrouped(boolean on, int flags) {
        return set(on, flags, FLAG_GROUPED);
    }

    public static boolean isShowForm(int flags) {
        return (flags & FLAG_SHOW_FORM) != 0;
    }

    public static int setShowForm(boolean on, int flags) {
        return set(on, flags, FLAG_SHOW_FORM);
    }

    public static boolean isLaunchCmds(int flags) {
        return (flags & FLAG_LAUNCH_CMDS) != 0;
    }

    public static int setLaunchCmds(boolean on, int flags) {
        return set(on, flags, FLAG_LAUNCH_CMDS);
    }

    public static boolean isShowOnParent(int flags) {
        return (flags & FLAG_SHOW_ON_PARENT) != 0;
    }

    public static int setShowOnParent(boolean on, int flags) {
        return set(on, flags, FLAG_SHOW_ON_PARENT);
    }

    public static boolean isAddRecord(int flags) {
        return (flags & FLAG_ADD_RECORD) != 0;
    }

    public static int setAddRecord(boolean on, int flags) {
        return set(on, flags, FLAG_ADD_RECORD);
    }

    /** True when the form was saved from the paid edition. */
    public static boolean requiresPro(String formGuid) {
        // Reads from the main database given by AppContext, not a group, and closes its adapter
        // afterwards; a null or unknown guid gives false.
        FormNames names = new FormNames(AppContext.getInstance().getDatabase());
        try {
            return isPro(names.getFlags(formGuid));
        } finally {
            names.close();
        }
    }

    // Form data: icon and event commands

    public static void setFavoriteCmds(JSONObject data, JSONObject cmds) {
        putCmds(data, "ON_FAVORITE", cmds);
    }

    public static void setShortcutCmds(JSONObject data, JSONObject cmds) {
        putCmds(data, "ON_SHORTCUT", cmds);
    }

    public static void setLoadCmds(JSONObject data, JSONObject cmds) {
        putCmds(data, "ON_FORM_LOAD", cmds);
    }

    private static void putCmds(JSONObject data, String event, JSONObject cmds) {
        // Creates the EVENT_CMDS object on first use and attaches it before filling it; being the
        // same reference, the commands land in data. Only the JSON changes; saving data to the
        // table is up to the caller.
        JSONObject events = data.optJSONObject(EVENT_CMDS);
        if (events == null) {
            events = new JSONObject();
            put(data, EVENT_CMDS, events);
        }
        put(events, event, cmds);
    }

    private static JSONObject getCmds(Form form, String event) {
        // Reads the data column afresh on each call; null when there is no EVENT_CMDS object or
        // the event has no object entry.
        JSONObject events = loadData(form).optJSONObject(EVENT_CMDS);
        return events == null ? null : events.optJSONObject(event);
    }

    /** The form's data object; empty when it has none. */
    public static JSONObject loadData(Form form) {
        // A missing form, empty column or malformed JSON gives an empty object.
        return parse(readColumn(form.group, form.guid, "data"));
    }

    /** True when the front page launches the form through its commands. */
    public static boolean hasLaunchCommands(Form form) {
        // Both the flag and stored ON_FAVORITE commands are required; either alone gives false.
        return isLaunchCmds(readFlags(form)) && getLaunchCommands(form) != null;
    }

    public static JSONObject getLaunchCommands(Form form) {
        return getCmds(form, "ON_FAVORITE");
    }

    /** The commands the form runs when it opens. */
    public static JSONObject getLoadCommands(Form form) {
        return getCmds(form, "ON_FORM_LOAD");
    }

    /** The commands a shortcut to the form runs. */
    public static JSONObject loadCommands(Form form) {
        return getCmds(form, "ON_SHORTCUT");
    }

    /** True when the form opens on its entry screen rather than on its list. */
    public static boolean launchesForm(Form form) {
        return isShowForm(readFlags(form));
    }

    public static void setLaunchMode(Form form, LaunchMode mode) {
        // Starts from the stored flags so only FLAG_SHOW_FORM changes: LAUNCH_FORM sets it,
        // LAUNCH_LIST clears it.
        int flags = set(mode == LaunchMode.LAUNCH_FORM, readFlags(form), FLAG_SHOW_FORM);
        ContentValues values = new ContentValues();
        values.put("flags", flags);
        form.group.getDb().update("forms", values, "guid = ?", new String[]{form.guid});
    }

    public static String getIconName(Form form) {
        return getIcon(loadData(form));
    }

    private static int readFlags(Form form) {
        String flags = readColumn(form.group, form.guid, "flags");
        // The integer column comes back as text from readColumn; a missing form gives 0.
        return flags == null ? 0 : Integer.parseInt(flags);
    }

    // Favorites (the front page)

    public static boolean isFavorite(GroupAccess group, String formGuid) {
        String order = readColumn(group, formGuid, "front_order");
        // Only 0 or more counts; -1 or a missing form means not on the front page.
        return order != null && Integer.parseInt(order) >= 0;
    }

    /** Puts the form on the front page (last) or takes it off; then runs done, if any. */
    public static void setFavorite(Form form, boolean favorite, Runnable done) {
        SQLiteDatabase db = form.group.getDb();
        ContentValues values = new ContentValues();
        if (favorite) {
            // One past the highest order in the whole table, not just this group. With orders 0, 3
            // and -1 the form gets 4; when every form is at -1 it gets 0; with no non-null value
            // COALESCE makes it 1. A form already on the front moves to the end.
            values.put("front_order", DatabaseUtils.longForQuery(db,
                    "SELECT COALESCE(MAX(front_order), 0) + 1 FROM forms", null));
        } else {
            values.put("front_order", -1);
        }
        db.update("forms", values, "guid = ?", new String[]{form.guid});
        if (done != null) {
            // Runs after the update, so done sees the new order.
            done.run();
        }
    }

    /** Takes all forms of the group off the front page. */
    public static void removeFromFront(GroupAccess group) {
        ContentValues values = new ContentValues();
        values.put("front_order", -1);
        // Matches the group's guid, leaving other groups' forms where they are.
        group.getDb().update("forms", values, "groupid = ?", new String[]{group.guid});
    }

    // Passwords: a form is protected by its group's password

    public static boolean isProtected(Form form) {
        // Null and empty passwords both count as unprotected.
        return !TextUtils.isEmpty(getPassword(form));
    }

    public static String getPassword(Form form) {
        return groupPassword(form.group, form.guid);
    }

    public static boolean isPasswordRequired(Form form) {
        return isProtected(form);
    }

    public static boolean isPasswordProtected(GroupAccess group, String formGuid) {
        return !TextUtils.isEmpty(groupPassword(group, formGuid));
    }

    public static boolean requiresKey(Form form) {
        return isProtected(form);
    }

    public static String getKeyName(Form form) {
        return getPassword(form);
    }

    public static boolean needsConfirm(FormHandle form) {
        return isProtected(form);
    }

    /** Asks for the form's password; callback hears whether it was given right. */
    public static void confirmAccess(Activity activity, Form form, ConfirmDialog.ConfirmCallback callback) {
        // The form's group password is handed to the dialog together with callback.
        new ConfirmDialog(activity, getPassword(form), callback).show();
    }

    public static void promptKey(Activity activity, Form form, ConfirmDialog.ConfirmCallback callback) {
        confirmAccess(activity, form, callback);
    }

    /** Asks for the password, then puts the form on the front page and tells the callback. */
    public static void confirmAction(Activity activity, final FormHandle form,
                                     final ConfirmDialog.ConfirmCallback callback) {
        new ConfirmDialog(activity, getPassword(form), new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirmed(boolean confirmed) {
                if (confirmed) {
                    // The form is added before callback runs, so the callback already finds it on
                    // the front page; a refused password changes nothing.
                    setFavorite(form, true, null);
                }
                callback.onConfirmed(confirmed);
            }
        }).show();
    }

    private static String groupPassword(GroupAccess group, String formGuid) {
        // Null when the form does not exist or its groupid matches no group.
        Cursor c = group.getDb().rawQuery("SELECT g.password FROM groups g JOIN forms f ON f.groupid = g.guid"
                + " WHERE f.guid = ?", new String[]{formGuid});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // Names

    public static String getFormName(SysAccess access, String formGuid) {
        // The title column; null for a null or unknown guid.
        return readColumn(access, formGuid, "title");
    }

    public static String findFormName(SysAccess access, String formGuid) {
        return getFormName(access, formGuid);
    }

    public static String formNameFor(SysAccess access, String formGuid) {
        return getFormName(access, formGuid);
    }

    public static String getName(SysAccess access, String formGuid) {
        return getFormName(access, formGuid);
    }

    public static String nameFor(SysAccess access, String formGuid) {
        return getFormName(access, formGuid);
    }

    public static String tableName(SysAccess access, String formGuid) {
        return getFormName(access, formGuid);
    }

    public static void setFormName(GroupAccess group, String formGuid, String name) {
        ContentValues values = new ContentValues();
        values.put("title", name);
        group.getDb().update("forms", values, "guid = ?", new String[]{formGuid});
    }

    /** The form's row, or null when there is no form with that guid. */
    public static FormRecord loadForm(SysAccess access, String formGuid) {
        Cursor c = access.getDb().rawQuery("SELECT guid, groupid, title, flags FROM forms WHERE guid = ?",
                new String[]{formGuid});
        try {
            // Null when no form has the guid.
            return c.moveToFirst() ? new FormRecord(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)) : null;
        } finally {
            c.close();
        }
    }

    public static Form getForm(GroupAccess group, String formGuid) {
        return group.getForm(formGuid);
    }

    /** Form guid to title, for every form of the main database. */
    public static Map<String, String> getFormMap() {
        // A linked map keeps the ORDER BY title order for callers iterating it.
        Map<String, String> map = new LinkedHashMap<>();
        Cursor c = AppContext.getInstance().getDatabase().getDb().rawQuery("SELECT guid, title FROM forms ORDER BY title",
                null);
        try {
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return map;
    }

    public static Map<String, String> getAll() {
        return getFormMap();
    }

    public static Map<String, String> getNames() {
        return getFormMap();
    }

    /** The menu buttons saved with the form (JSON), or null. */
    public static String getButtons(SysAccess access, String formGuid) {
        // An empty or malformed data column, or no buttons key, gives null.
        return parse(readColumn(access, formGuid, "data")).optString("buttons", null);
    }

    /** The guid of the layout the form shows now, or null for its default one. */
    public static String getDefaultLayout(SysAccess access, String formGuid) {
        // Null when current_layout is unset or the form is missing.
        return readColumn(access, formGuid, "current_layout");
    }

    /** Where the form's saved reports go under a group folder. */
    public static String reportPath(String groupFolder, String formGuid) {
        // E.g. groupFolder /g and guid abc give /g/abc/reports with the platform separator.
        return groupFolder + File.separator + formGuid + File.separator + "reports";
    }

    /** The file the form's records are exported to, under the form's folder. */
    public static String getDbFilename(GroupAccess group, String formPath) {
        // The path is relative to group.root: a/b gives root/a/b.db as an absolute path.
        return new File(group.root, formPath + ".db").getAbsolutePath();
    }

    // Deleting

    /** Deletes the form with its records, layouts, lists and alarms. */
    public static void deleteForm(GroupAccess group, String formGuid) {
        SQLiteDatabase db = group.getDb();
        String[] arg = {formGuid};
        // One transaction, so a failure part way keeps every row and all six deletes commit
        // together.
        db.beginTransaction();
        try {
            // record_values go first because their subquery finds records by form_guid, which
            // finds nothing once the records are gone.
            db.delete("record_values", "record_id IN (SELECT _id FROM records WHERE form_guid = ?)", arg);
            db.delete("records", "form_guid = ?", arg);
            db.delete("layouts", "form_guid = ?", arg);
            db.delete("reports", "form_guid = ?", arg);
            db.delete("alarms", "form_guid = ?", arg);
            // The forms row goes last, after every table that refers to it by form_guid.
            db.delete("forms", "guid = ?", arg);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every form of the group. */
    public static void clearForms(GroupAccess group) {
        Cursor c = group.getDb().rawQuery("SELECT guid FROM forms WHERE groupid = ?", new String[]{group.guid});
        try {
            while (c.moveToNext()) {
                // Each form is deleted in its own transaction, so a failure stops the loop with
                // earlier forms already gone and later ones kept.
                deleteForm(group, c.getString(0));
            }
        } finally {
            c.close();
        }
    }

    // Helpers

    static boolean exists(SysAccess access, String formGuid) {
        // A group access restricts the match to its own group; any other access searches the whole
        // table.
        if (access instanceof GroupAccess) {
            return DatabaseUtils.queryNumEntries(access.getDb(), "forms", "guid = ? AND groupid = ?",
                    new String[]{formGuid, ((GroupAccess) access).guid}) > 0;
        }
        return DatabaseUtils.queryNumEntries(access.getDb(), "forms", "guid = ?", new String[]{formGuid}) > 0;
    }

    private static String readColumn(SysAccess access, String formGuid, String column) {
        // A null guid skips the query entirely.
        if (formGuid == null) {
            return null;
        }
        Cursor c = access.getDb().query("forms", new String[]{column}, "guid = ?", new String[]{formGuid},
                null, null, null);
        try {
            // The value comes back as text whatever the column type; null when the form is
            // missing.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static JSONObject parse(String json) {
        // Null, empty and malformed text all become an empty object so callers can use opt methods
        // without null checks.
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Unchecked wrapper with the key as message, so callers need no JSONException
            // handling.
            throw new IllegalArgumentException(key, e);
        }
    }
}
