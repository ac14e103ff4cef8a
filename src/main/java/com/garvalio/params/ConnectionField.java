/*
 * Names a form field a command reads or sets, with the report and table it belongs to when known.
 * Only the field name is required in JSON, and it alone is the value and the basis of equality.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field of a form a command reads or sets, with the report and table it is listed in.
 */
public class ConnectionField extends ListBoxData {
    private final String name;
    private final String reportName;
    private final String tableName;

    public ConnectionField(CommandParam kind, boolean showAlways, String name, String reportName, String tableName) {
        super(kind, showAlways);
        this.name = name;
        this.reportName = reportName;
        this.tableName = tableName;
    }

    public static ConnectionField fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        // A missing fieldName throws, while a missing report or table name becomes null.
        return new ConnectionField(kind, showAlways, json.getString("fieldName"), json.optString("reportName", null), json.optString("tableName", null));
    }

    public String getName() {
        return name;
    }

    /**
     * Same value as getName; both return the field name.
     */
    public String getFieldName() {
        return name;
    }

    /** The kind of parameter the field fills, by the name its JSON keeps under "type". */
    public String getFieldType() {
        // The kind's name is also what baseJson writes under "type".
        return getKind().name();
    }

    public String getReportName() {
        return reportName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String getValue() {
        return name;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("fieldName", name);
        // Null report or table names are left out of the JSON, so fromJson reads them back as
        // null.
        json.put("reportName", reportName);
        json.put("tableName", tableName);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Relies on a non-null name, which fromJson ensures; the report, table and kind are not
        // compared.
        return other instanceof ConnectionField && name.equals(((ConnectionField) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
