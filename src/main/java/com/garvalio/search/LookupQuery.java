/*
 * Suggests up to fifty distinct existing values of one field, read from the JSON data of stored
 * records, as a dropdown for a search box. The constructor normalises the form and field names.
 * The query picks records from one of two places: a form with a matching title in the group, or
 * the field source's form. It keeps the values that match the typed text, ignoring case. It then
 * delivers a sorted adapter, or null when nothing matches or there is no source.
 */
package com.garvalio.search;

import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.runtime.FieldSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Offers, while a value is typed, the values a field of another form (the lookup) already holds:
 * those that contain the typed text, or start with it when prefixOnly.
 */
public class LookupQuery implements SearchBox.QueryHandler {

    /**
     * Scanning stops once this many distinct values are found, so later records may hold matches
     * that are never offered.
     */
    private static final int MAX_RESULTS = 50;

    private final String formName;
    private final String fieldName;
    private final GroupAccess group;
    private final FieldSource fieldSource;
    private final boolean prefixOnly;

    /** The form and field names may come wrapped in double quotes. */
    public LookupQuery(String formName, String fieldName, GroupAccess group, FieldSource fieldSource, boolean prefixOnly) {
        this.formName = unquote(formName);
        this.fieldName = unquote(fieldName);
        this.group = group;
        this.fieldSource = fieldSource;
        this.prefixOnly = prefixOnly;
    }

    /**
     * Strips one pair of surrounding double quotes, then maps null, empty or the literal text null
     * to null; for example "\"Clients\"" gives Clients and "\"\"" gives null.
     */
    private static String unquote(String name) {
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return name == null || name.isEmpty() || "null".equals(name) ? null : name;
    }

    @Override
    public void query(FormContext context, CharSequence constraint, SearchBox.ResultSink sink) {
        // Without a lookup form the field's own values are offered.
        String sql;
        String[] args;
        String field;
        // A lookup form needs both names; it is found by title within the group through a join on
        // the records' form guid.
        if (formName != null && fieldName != null) {
            sql = "SELECT r.data FROM records r JOIN forms f ON r.form_guid = f.guid WHERE f.groupid = ? AND f.title = ?";
            args = new String[]{group.guid, formName};
            field = fieldName;
        } else if (fieldSource != null && fieldSource.getFormGuid() != null) {
            sql = "SELECT data FROM records WHERE form_guid = ?";
            args = new String[]{fieldSource.getFormGuid()};
            // The source's field name is preferred and its column is used only when no name is
            // set.
            field = fieldSource.getFieldName() != null ? fieldSource.getFieldName() : fieldSource.getColumn();
        } else {
            // No source to read from, so null is delivered and the box shows no rows.
            sink.deliver(null);
            return;
        }
        String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        // Case-insensitive ordering sorts the offer and drops values that differ only in case,
        // keeping the first spelling seen.
        TreeSet<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Cursor c = group.getDb().rawQuery(sql, args);
        try {
            while (c.moveToNext() && found.size() < MAX_RESULTS) {
                String value = valueOf(c.getString(0), field);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                String lower = value.toLowerCase(Locale.getDefault());
                // An empty typed text matches every non-empty value in either mode.
                if (prefixOnly ? lower.startsWith(typed) : lower.contains(typed)) {
                    found.add(value);
                }
            }
        } finally {
            c.close();
        }
        // Null rather than an empty adapter tells the sink there were no matches.
        sink.deliver(found.isEmpty() ? null : new ArrayAdapter<>(context.getContext(),
                android.R.layout.simple_dropdown_item_1line, found.toArray(new String[0])));
    }

    /**
     * Null, malformed JSON, a missing key or JSON null give null; numbers and other JSON values
     * come back as their text.
     */
    private static String valueOf(String record, String field) {
        if (record == null) {
            return null;
        }
        try {
            Object value = new JSONObject(record).opt(field);
            return value == null || value == JSONObject.NULL ? null : value.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
