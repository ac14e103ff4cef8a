package com.garvalio.data;

import android.util.Log;

import com.garvalio.common.EntryType;
import com.garvalio.common.WhereClauses;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.GroupVarManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Which records of a form to read and in what order: the form, the filter's column conditions, the
 * search words and the sort field.
 */
public class FormOptions {

    public static final String SORT_FIELD = "_id";
    public static final String SORT_DIRECTION = "ASC";

    private String formGuid;
    private CommandSource dataSet;
    private JSONObject filter = new JSONObject();
    private List<String> words;
    private String sortField = SORT_FIELD;
    private boolean descending;
    private String layoutKey;

    public FormOptions() {
    }

    public FormOptions(boolean descending) {
        this.descending = descending;
    }

    public FormOptions(String formGuid, JSONObject filter, String sortField, boolean descending, String layoutKey) {
        this.formGuid = formGuid;
        this.filter = filter != null ? filter : new JSONObject();
        this.sortField = sortField != null ? sortField : SORT_FIELD;
        this.descending = descending;
        this.layoutKey = layoutKey;
    }

    /** The open form whose records these are. */
    public void setDataSet(CommandSource dataSet) {
        this.dataSet = dataSet;
    }

    public CommandSource getDataSet() {
        return dataSet;
    }

    public String getFormGuid() {
        return dataSet != null && dataSet.getFormDb() != null ? dataSet.getFormDb().getGuid() : formGuid;
    }

    public String getFormId() {
        return getFormGuid();
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
    }

    public String getLayoutKey() {
        return layoutKey;
    }

    public JSONObject getFilter() {
        return filter;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isDescending() {
        return descending;
    }

    /** Only records whose values hold every one of these words. */
    public void setWords(List<String> words) {
        this.words = words;
    }

    /** The SQL expression of a field's value in a row of the records table (kept in record_values). */
    public static String fieldColumn(String fieldName) {
        if (SORT_FIELD.equals(fieldName)) {
            return "records." + SORT_FIELD;
        }
        return "(SELECT v.value FROM record_values v WHERE v.record_id = records._id AND v.name = '"
                + fieldName.replace("'", "''") + "')";
    }

    /**
     * The selection of the records table for these options; the values are added to args. The
     * filter holds "columns", each with the field's "field" name, its "type" (an EntryType name)
     * and its "where" conditions.
     */
    public String toSelection(GroupAccess group, List<String> args) {
        String form = getFormGuid();
        if (form == null) {
            return "0";
        }
        StringBuilder sql = new StringBuilder("form_guid = ?");
        args.add(form);
        JSONArray columns = filter.optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.optJSONObject(i);
                if (column == null) {
                    continue;
                }
                EntryType type = EntryType.fromName(column.optString("type", null), EntryType.TEXT);
                WhereClauses where;
                try {
                    where = WhereClauses.parse(column.optString("where", ""), form, type);
                } catch (IllegalArgumentException e) {
                    Log.w("FormOptions", "filter of form " + form + " cannot be read", e);
                    continue;
                }
                String part = where.toSelection(FormOptions::fieldColumn, "records", "form_guid = ?",
                        new String[]{form}, args, name -> variableValue(group, name));
                if (part != null) {
                    sql.append(" AND ").append(part);
                }
            }
        }
        if (words != null) {
            for (String word : words) {
                sql.append(" AND data LIKE ?");
                args.add("%" + word + "%");
            }
        }
        return sql.toString();
    }

    public String getOrderBy() {
        return fieldColumn(sortField) + (descending ? " DESC" : " ASC") + ", _id";
    }

    private static String variableValue(GroupAccess group, String name) {
        DataVariable variable = GroupVarManager.INSTANCE.getVariable(group, name);
        return variable != null ? variable.getCurrentValue() : null;
    }

    /** Reads the selected records: columns _id and data. */
    public android.database.Cursor query(GroupAccess group) {
        List<String> args = new ArrayList<>();
        String selection = toSelection(group, args);
        return group.getDb().query("records", new String[]{"_id", "data"}, selection,
                args.toArray(new String[0]), null, null, getOrderBy());
    }
}
