package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name of a group variable a command sets.
 */
public class GroupVarCommand extends ListBoxData {
    private final String text;

    public GroupVarCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways);
        this.text = text;
    }

    public static GroupVarCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        return new GroupVarCommand(kind, showAlways, json.getString("groupVar"));
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("groupVar", text);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GroupVarCommand && text.equals(((GroupVarCommand) other).text);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
