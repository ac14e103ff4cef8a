package com.garvalio.common;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list values part of an item's data JSON: the array kept under its key. It remembers what
 * was read, so isChanged tells whether the list was edited since.
 */
public class ListDataStore {
    private final String key;
    private JSONArray items = new JSONArray();
    private String loaded = "[]";

    public ListDataStore(String key) {
        this.key = key;
    }

    public void readFrom(JSONObject map) throws JSONException {
        JSONArray stored = map.optJSONArray(key);
        items = stored != null ? new JSONArray(stored.toString()) : new JSONArray();
        loaded = items.toString();
    }

    /** Adds the list to the map (made when null) and returns it; an empty list adds nothing. */
    public JSONObject writeTo(JSONObject map) {
        if (items.length() == 0) {
            return map;
        }
        JSONObject result = map != null ? map : new JSONObject();
        try {
            result.put(key, items);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public boolean isChanged() {
        return !loaded.equals(items.toString());
    }

    public int size() {
        return items.length();
    }

    public JSONObject getItem(int index) throws JSONException {
        return items.getJSONObject(index);
    }

    /** Replaces the items; null empties the list. */
    public void setItems(JSONArray newItems) {
        items = newItems != null ? newItems : new JSONArray();
    }

    /** Replaces the items with the JSON array text; text that is no array empties the list. */
    public void setJson(String json) {
        try {
            items = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            items = new JSONArray();
        }
    }

    public void clear() {
        items = new JSONArray();
    }

    /** Puts the items, as JSON text, into the intent under the name. */
    public void putInto(Intent intent, String name) {
        intent.putExtra(name, items.toString());
    }
}
