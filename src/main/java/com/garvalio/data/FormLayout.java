package com.garvalio.data;

import android.database.Cursor;

import com.garvalio.data.db.DbReportDao;
import com.garvalio.runtime.CommandSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A filter of a form's records, kept in the reports table under a title: its column conditions and
 * sort order as JSON (see {@link FormOptions#toSelection}).
 */
public class FormLayout {

    private final String id;
    private final String formGuid;
    private String title;
    private final String data;

    public FormLayout(String id, String formGuid, String title, String data) {
        this.id = id;
        this.formGuid = formGuid;
        this.title = title;
        this.data = data != null ? data : "{}";
    }

    /** A copy under a new id, to be saved as a filter of its own. */
    public FormLayout(FormLayout other) {
        this(UUID.randomUUID().toString(), other.formGuid, other.title, other.data);
    }

    /**
     * The saved filter filterGuid, or a new empty filter of the form named formName (its guid or
     * title) when filterGuid is null; null when neither is found.
     */
    public static FormLayout create(FormContext context, String formName, String filterGuid, String title, String tag,
                                    Enum<?> mode) {
        if (filterGuid != null) {
            return DbReportDao.loadFilter(context.groupAccess, filterGuid);
        }
        String guid = resolveForm(context.groupAccess, formName);
        return guid == null ? null : new FormLayout(UUID.randomUUID().toString(), guid, title, null);
    }

    /** A new empty filter of the source's form. */
    public static FormLayout create(android.content.Context context, CommandSource source, Enum<?> mode) {
        return new FormLayout(UUID.randomUUID().toString(), source.getFormDb().getGuid(), null, null);
    }

    private static String resolveForm(GroupAccess group, String formName) {
        if (formName == null) {
            return null;
        }
        if (group.getForm(formName) != null) {
            return formName;
        }
        Cursor c = group.getDb().rawQuery("SELECT guid FROM forms WHERE title = ? AND groupid = ?",
                new String[]{formName, group.guid});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public String getId() {
        return id;
    }

    /** The form the filter belongs to. */
    public String getGroupKey() {
        return formGuid;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void save(GroupAccess group) {
        DbReportDao.saveFilter(group, this);
    }

    /** The record query of this filter, sorted by sortField in sortDirection ("ASC" or "DESC"). */
    public FormOptions build(FormContext context, String layoutKey, String sortField, String sortDirection,
                             Enum<?> mode) {
        JSONObject filter;
        try {
            filter = new JSONObject(data);
        } catch (JSONException e) {
            filter = new JSONObject();
        }
        return new FormOptions(formGuid, filter, sortField, "DESC".equalsIgnoreCase(sortDirection), layoutKey);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormLayout)) {
            return false;
        }
        FormLayout other = (FormLayout) o;
        return id.equals(other.id) && data.equals(other.data) && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, title, data);
    }
}
