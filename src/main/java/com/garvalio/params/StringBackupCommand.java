package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file name a backup command writes to.
 */
public class StringBackupCommand extends ListBoxData {
    private final String text;

    public StringBackupCommand(CommandParam kind, boolean showAlways, String text) {
        super(kind, showAlways);
        this.text = text;
    }

    public static StringBackupCommand fromJson(CommandParam kind, JSONObject json, boolean showAlways) throws JSONException {
        return new StringBackupCommand(kind, showAlways, json.getString("fileName"));
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put("fileName", text);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringBackupCommand && text.equals(((StringBackupCommand) other).text);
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
