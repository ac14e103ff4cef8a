package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An equation a command evaluates.
 */
public class EquationCommand extends ListBoxData {
    private final String text;

    public EquationCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways);
        this.text = text;
    }

    public static EquationCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        return new EquationCommand(kind, showAlways, json.getString("equation"));
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("equation", text);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EquationCommand && text.equals(((EquationCommand) other).text);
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
