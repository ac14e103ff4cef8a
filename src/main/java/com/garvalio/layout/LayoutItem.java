package com.garvalio.layout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved list process of a form: its guid, name and title, the command code it runs over the
 * listed records, and the link JSON of its commands.
 */
public class LayoutItem {

    private final String guid;
    private final String name;
    private final String title;
    private final String code;
    private final String link;

    public LayoutItem(String guid, String name, String title, String code, String link) {
        this.guid = guid;
        this.name = name;
        this.title = title;
        this.code = code;
        this.link = link;
    }

    public static LayoutItem fromJson(String guid, JSONObject json) {
        String name = json.optString("name", "");
        return new LayoutItem(guid, name, json.optString("title", name), json.optString("code", null),
                json.optString("link", null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("title", title);
        json.putOpt("code", code);
        json.putOpt("link", link);
        return json;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** The title shown in lists; the name when the process has no title of its own. */
    public String getTitle() {
        return title == null || title.isEmpty() ? name : title;
    }

    public String getCode() {
        return code;
    }

    public String getLink() {
        return link;
    }
}
