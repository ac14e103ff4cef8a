package com.garvalio.data.db;

import android.content.ContentValues;

import com.garvalio.data.GroupAccess;

/**
 * Settings of one form row that the list screen reads and clears.
 */
public final class DbFormDao {

    private DbFormDao() {
    }

    /** The form goes back to its default layout. */
    public static void clearLayout(GroupAccess group, String formGuid) {
        ContentValues values = new ContentValues();
        values.putNull("current_layout");
        group.getDb().update("forms", values, "guid = ?", new String[]{formGuid});
    }

    /**
     * The key the list screen's default commands name the form by (their form parameter): the
     * form's guid, or null when there is no such form.
     */
    public static String getProjectGuid(GroupAccess group, String formGuid) {
        com.garvalio.data.FormRecord form = FormNames.loadForm(group, formGuid);
        return form == null ? null : formGuid;
    }

    public static boolean hasPassword(GroupAccess group, String formGuid) {
        return FormNames.isPasswordProtected(group, formGuid);
    }
}
