package com.garvalio.common;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of an item's data JSON: the object kept under its key. It remembers what was read, so
 * isChanged tells whether the values were edited since.
 */
public class ValueStore {
    private final String key;
    private JSONObject values = new JSONObject();
    private String loaded = "{}";

    public ValueStore(String key) {
        this.key = key;
    }

    /** Takes this store's object from the map, or empties the store when the map has none. */
    public void readFrom(JSONObject map) throws JSONException {
        JSONObject stored = map.optJSONObject(key);
        values = stored != null ? new JSONObject(stored.toString()) : new JSONObject();
        loaded = values.toString();
    }

    /**
     * Adds this store's object to the map and returns the map; a null map is made when there is
     * something to add. An empty store adds nothing.
     */
    public JSONObject writeTo(JSONObject map) {
        if (values.length() == 0) {
            return map;
        }
        JSONObject result = map != null ? map : new JSONObject();
        try {
            result.put(key, values);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public boolean isChanged() {
        return !loaded.equals(values.toString());
    }

    public void clear() {
        values = new JSONObject();
    }

    public void remove(String name) {
        values.remove(name);
    }

    public String getString(String name, String defaultValue) {
        return values.optString(name, defaultValue);
    }

    public void putString(String name, String value) {
        try {
            values.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void putInt(String name, int value) {
        try {
            values.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number as text, or the default when none is stored. */
    public String getIntString(String name, int defaultValue) {
        return String.valueOf(values.optInt(name, defaultValue));
    }

    /** The command stored for the event, or null. */
    public String getCommand(String event) {
        String command = values.optString(event, "");
        return command.isEmpty() ? null : command;
    }

    /** The command stored for the event as its JSON, for the button's summary: null when there is none or it is malformed. */
    public JSONObject getCommandText(String event) {
        String command = getCommand(event);
        if (command == null) {
            return null;
        }
        try {
            return new JSONObject(command);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the command for the event; no command removes it. */
    public void putCommand(String event, String command) {
        if (TextUtils.isEmpty(command)) {
            values.remove(event);
        } else {
            putString(event, command);
        }
    }
}
