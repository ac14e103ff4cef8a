/*
 * Names the layout a command opens its form with, kept as a guid and a display name. Only the guid
 * counts as the value and for equality, and a null guid means the form's own default layout.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout a command opens a form with; a null guid stands for the form's default layout.
 */
public class CommandFactory extends ListBoxData {
    private final String layoutGuid;
    private final String layoutName;

    public CommandFactory(CommandParam kind, boolean showAlways, String layoutGuid, String layoutName) {
        super(kind, showAlways);
        this.layoutGuid = layoutGuid;
        this.layoutName = layoutName;
    }

    public static CommandFactory create(CommandParam kind) {
        // Starts unset, with both guid and name null, which reads as the default layout.
        return new CommandFactory(kind, false, null, null);
    }

    public static CommandFactory fromJson(CommandParam kind, JSONObject json, boolean showAlways) {
        // Keys missing from the JSON give null here, not an empty string, so an unset layout
        // round-trips as null.
        return new CommandFactory(kind, showAlways, json.optString("layoutGuid", null), json.optString("layoutName", null));
    }

    public String getLayoutGuid() {
        return layoutGuid;
    }

    @Override
    public String getValue() {
        return layoutGuid;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        // A null guid or name is left out of the JSON, which fromJson then reads back as null.
        json.put("layoutGuid", layoutGuid);
        json.put("layoutName", layoutName);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CommandFactory))
            return false;
        String otherGuid = ((CommandFactory) other).layoutGuid;
        // The name is ignored, so the same layout under a new name still matches; two null guids
        // are equal.
        return layoutGuid == null ? otherGuid == null : layoutGuid.equals(otherGuid);
    }

    @Override
    public int hashCode() {
        return layoutGuid != null ? layoutGuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        // "Default" is shown only when no name is stored, even if a guid is set.
        return layoutName != null ? layoutName : "Default";
    }
}
