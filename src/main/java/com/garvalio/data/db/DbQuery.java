/*
 * Names the bits of a field's int flags, with a test and a set function for each bit, names the
 * field type codes, and finds saved lists by the title of their form within one group. The bit
 * helpers are static and pure: they take flags and return a result without touching the database.
 * Only the two title look-ups need an instance, made by open for a group, and they run on the
 * adapter's database, limited to that group's guid.
 */
package com.garvalio.data.db;

import android.database.Cursor;

import com.garvalio.data.GroupAccess;

/**
 * The bits of a field's flags and the kinds of field type codes, and look-ups of a group's saved
 * lists by form title.
 */
public class DbQuery extends DbAdapter {

    /**
     * Each flag is a distinct single bit, 1 << 0 through 1 << 18, so any mix fits in one int and
     * each bit can be tested on its own; for example REQUIRED | HIDDEN is 3.
     */
    public static final int REQUIRED = 1;
    public static final int HIDDEN = 1 << 1;
    public static final int LOCKED = 1 << 2;
    public static final int KEEP_LAST = 1 << 3;
    public static final int MULTI_LINE = 1 << 4;
    public static final int KEY_FIELD = 1 << 5;
    public static final int AUTO_CORRECT = 1 << 6;
    public static final int SEARCHABLE = 1 << 7;
    public static final int IN_SUMMARY = 1 << 8;
    public static final int AUTO_FILL = 1 << 9;
    public static final int AUTOCOMPLETE = 1 << 10;
    public static final int VALUES_MODE = 1 << 11;
    public static final int RESTRICT_TO_LIST = 1 << 12;
    public static final int LAST_DEFAULT = 1 << 13;
    public static final int LIST_KEPT = 1 << 14;
    public static final int LIST_LOCKED = 1 << 15;
    public static final int MULTI_SELECT = 1 << 16;
    public static final int PRIMARY = 1 << 17;
    /**
     * The highest bit in use is 18, value 262144.
     */
    public static final int SECONDARY = 1 << 18;

    /** Field type codes of fields the app fills itself; plain fields have code 0. */
    public static final int CODE_GLOBAL = 1;
    public static final int CODE_SYSTEM = 2;
    public static final int CODE_LINKED = 3;

    /**
     * The group whose guid limits the title look-ups, so titles are matched only among its own
     * forms.
     */
    private final GroupAccess group;

    private DbQuery(GroupAccess group) {
        // The group is passed as the adapter's data context, so the queries run on the group's
        // database.
        super(group);
        this.group = group;
    }

    public static DbQuery open(GroupAccess group) {
        return new DbQuery(group);
    }

    /** The title of the saved list reportGuid of the group's form with this title, or null. */
    public String getReportName(String formTitle, String reportGuid) {
        return lookUp("r.title", formTitle, reportGuid);
    }

    /** The form's title when it has the saved list reportGuid, else null. */
    public String getTableName(String formTitle, String reportGuid) {
        return lookUp("f.title", formTitle, reportGuid);
    }

    /**
     * Both look-ups share this join of reports to their forms, matched on form title, group and
     * report guid; column chooses whether the list's or the form's title is returned. The column
     * goes into the SQL text, and the only callers pass the two fixed names r.title and f.title.
     */
    private String lookUp(String column, String formTitle, String reportGuid) {
        Cursor c = db.rawQuery("SELECT " + column + " FROM reports r JOIN forms f ON r.form_guid = f.guid"
                + " WHERE f.title = ? AND f.groupid = ? AND r.guid = ?", new String[]{formTitle, group.guid, reportGuid});
        try {
            // moveToFirst is false when nothing matches, giving null; the cursor is closed either
            // way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Type codes are whole values compared with ==, not bits, so code 0 of a plain field matches
     * none of the three.
     */
    public static boolean isGlobalCode(int code) {
        return code == CODE_GLOBAL;
    }

    public static boolean isSystemCode(int code) {
        return code == CODE_SYSTEM;
    }

    public static boolean isLinkedCode(int code) {
        return code == CODE_LINKED;
    }

    /**
     * A nonzero result after masking means the bit is set; for example flags 5 (REQUIRED | LOCKED)
     * tested for HIDDEN (2) gives 5 & 2 = 0, so false.
     */
    private static boolean has(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * OR turns the bit on and AND with the inverted bit turns it off, leaving the other bits as
     * they were; for example set(false, 7, LOCKED) gives 7 & ~4 = 3.
     */
    private static int set(boolean on, int flags, int bit) {
        return on ? flags | bit : flags & ~bit;
    }

    /**
     * Each pair tests or sets one bit through has and set. The setter takes the on value first and
     * returns new flags without changing anything stored, so callers keep the result.
     */
    public static boolean isRequired(int flags) { return has(flags, REQUIRED); }
    public static int setRequired(boolean on, int flags) { return set(on, flags, REQUIRED); }
    public static boolean isHidden(int flags) { return has(flags, HIDDEN); }
    public static int setHidden(boolean on, int flags) { return set(on, flags, HIDDEN); }
    public static boolean isLocked(int flags) { return has(flags, LOCKED); }
    public static int setLocked(boolean on, int flags) { return set(on, flags, LOCKED); }
    public static boolean isKeepLast(int flags) { return has(flags, KEEP_LAST); }
    public static int setKeepLast(boolean on, int flags) { return set(on, flags, KEEP_LAST); }
    public static boolean isMultiLine(int flags) { return has(flags, MULTI_LINE); }
    public static int setMultiLine(boolean on, int flags) { return set(on, flags, MULTI_LINE); }
    public static boolean isKeyField(int flags) { return has(flags, KEY_FIELD); }
    public static int setKeyField(boolean on, int flags) { return set(on, flags, KEY_FIELD); }
    public static boolean isAutoCorrect(int flags) { return has(flags, AUTO_CORRECT); }
    public static int setAutoCorrect(boolean on, int flags) { return set(on, flags, AUTO_CORRECT); }
    public static boolean isSearchable(int flags) { return has(flags, SEARCHABLE); }
    public static int setSearchable(boolean on, int flags) { return set(on, flags, SEARCHABLE); }
    public static boolean isInSummary(int flags) { return has(flags, IN_SUMMARY); }
    public static int setInSummary(boolean on, int flags) { return set(on, flags, IN_SUMMARY); }
    public static boolean isAutoFill(int flags) { return has(flags, AUTO_FILL); }
    public static int setAutoFill(boolean on, int flags) { return set(on, flags, AUTO_FILL); }
    public static boolean isAutocomplete(int flags) { return has(flags, AUTOCOMPLETE); }
    public static int setAutocomplete(boolean on, int flags) { return set(on, flags, AUTOCOMPLETE); }
    public static boolean isValuesMode(int flags) { return has(flags, VALUES_MODE); }
    public static int setValuesMode(boolean on, int flags) { return set(on, flags, VALUES_MODE); }
    public static boolean isRestrictToList(int flags) { return has(flags, RESTRICT_TO_LIST); }
    public static int setRestrictToList(boolean on, int flags) { return set(on, flags, RESTRICT_TO_LIST); }
    public static boolean isLastDefault(int flags) { return has(flags, LAST_DEFAULT); }
    public static int setLastDefault(boolean on, int flags) { return set(on, flags, LAST_DEFAULT); }
    public static boolean isListKept(int flags) { return has(flags, LIST_KEPT); }
    public static int setListKept(boolean on, int flags) { return set(on, flags, LIST_KEPT); }
    public static boolean isListLocked(int flags) { return has(flags, LIST_LOCKED); }
    public static int setListLocked(boolean on, int flags) { return set(on, flags, LIST_LOCKED); }
    public static boolean isMultiSelect(int flags) { return has(flags, MULTI_SELECT); }
    public static int setMultiSelect(boolean on, int flags) { return set(on, flags, MULTI_SELECT); }
    public static boolean isPrimaryFlag(int flags) { return has(flags, PRIMARY); }
    public static int setPrimaryFlag(boolean on, int flags) { return set(on, flags, PRIMARY); }
    public static boolean isSecondaryFlag(int flags) { return has(flags, SECONDARY); }
    public static int setSecondaryFlag(boolean on, int flags) { return set(on, flags, SECONDARY); }
}
