package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form a command works on: its database name (the form id) and its display name.
 */
public class FormCommandData extends ListBoxData {
    private final String formId;
    private final String formName;

    public FormCommandData(CommandParam kind, boolean showAlways, String formId, String formName) {
        super(kind, showAlways);
        this.formId = formId;
        this.formName = formName;
    }

    public static FormCommandData fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        return new FormCommandData(kind, showAlways, json.getString("formDbName"), json.optString("formName", null));
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    /** The name the form is stored under (its id). */
    public String getName() {
        return formId;
    }

    /** For a report form parameter, the report's name is the form's display name. */
    public String getReportName() {
        return formName;
    }

    @Override
    public String getValue() {
        return formId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("formDbName", formId);
        json.put("formName", formName);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof FormCommandData && formId != null && formId.equals(((FormCommandData) other).formId);
    }

    @Override
    public int hashCode() {
        return formId != null ? formId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return formName != null ? formName : String.valueOf(formId);
    }
}
