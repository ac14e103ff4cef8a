package com.garvalio.command;

import android.text.TextUtils;

import com.garvalio.data.FormContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where commands run (the menu groups of the form and list screens) and the actions a command
 * result asks of the list screen.
 */
public enum RuntimeMode {
    FORM_RUNTIME,
    FORM_STANDARD,
    LIST_PROCESS,
    LIST_RUNTIME,
    LIST_TABLE_RUNTIME,

    SHOW_JOINS,
    HIDE_JOINS,
    EXPORT_TXT_RPT,
    EXPORT_CSV_RPT,
    SHOW_HIDDEN,
    LOAD_SAVE_LIST,
    LOAD_SAVE_FILTER,
    LOAD_SAVE_PROCESS,
    PICK_PROCESS_LIST,
    LIST_TO_CHART,
    CHART_TO_LIST,
    EDIT_PDF,
    EDIT_FORM,
    FINISH,
    /** A result that asks nothing of the list screen. */
    NONE;

    /** One button or menu entry of a screen and the commands it runs. */
    public static class MenuItem {
        private final ButtonKind kind;
        private final List<Command> commands;

        public MenuItem(ButtonKind kind, List<Command> commands) {
            this.kind = kind;
            this.commands = commands;
        }

        public ButtonKind getKind() {
            return kind;
        }

        public List<Command> getCommands() {
            return commands;
        }
    }

    /** The group's name as shown on the menu editor. */
    public String getDisplayName(android.content.Context context) {
        String text = name().replace('_', ' ').toLowerCase(java.util.Locale.US);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public boolean isList() {
        return this == LIST_PROCESS || this == LIST_RUNTIME || this == LIST_TABLE_RUNTIME;
    }

    public static RuntimeMode parse(String name, RuntimeMode failVal) {
        if (TextUtils.isEmpty(name)) {
            return failVal;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return failVal;
        }
    }

    public static RuntimeMode fromName(String name, RuntimeMode failVal) {
        return parse(name, failVal);
    }

    public static RuntimeMode fromString(String name, RuntimeMode failVal) {
        return parse(name, failVal);
    }

    /** The menu entries stored as a JSON array text; null when the text does not parse. */
    public static List<MenuItem> parse(FormContext context, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return fromJson(context, new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Each entry is {"menuItem": ButtonKind name, "command": [commands]}; entries of unknown kinds
     * are left out.
     */
    public static List<MenuItem> fromJson(FormContext context, JSONArray json) {
        if (json == null) {
            return null;
        }
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.optJSONObject(i);
            ButtonKind kind = entry != null ? ButtonKind.fromString(entry.optString("menuItem"), null) : null;
            if (kind != null) {
                List<Command> commands = CommandBuilder.parseObject(context, entry);
                items.add(new MenuItem(kind, commands != null ? commands : new ArrayList<>()));
            }
        }
        return items;
    }
}
