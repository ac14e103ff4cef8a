/*
 * Base for parameters whose value is a single string: getValue and toString return it, and toJson
 * adds it under the subclass's key to the JSON that baseJson returns.
 */
package com.garvalio.params;

import com.garvalio.command.CommandParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command parameter that holds one text, stored in the command JSON under its own key.
 */
abstract class TextCommand extends ListBoxData {
    private final String text;
    private final String key;

    TextCommand(CommandParam kind, boolean showAlways, String text, String key) {
        super(kind, showAlways);
        this.text = text;
        this.key = key;
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        json.put(key, text);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Only the concrete class and the text count here, not the key, kind or showAlways, and
        // hashCode uses the text alone to stay consistent with this.
        return other != null && other.getClass() == getClass() && text.equals(((TextCommand) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
