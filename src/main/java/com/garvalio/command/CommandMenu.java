/*
 * Builds and reads the menu entries of the list screen, grouped by the run mode each group stands
 * for. build walks every ButtonKind, keeps those available in the group's mode that have default
 * types, and makes their commands from the given values. parse and fromJson read stored entries
 * through RuntimeMode.fromJson and rewrap each one as an Item, so the two menu item types carry
 * the same kind and commands.
 */
package com.garvalio.command;

import android.text.TextUtils;

import com.garvalio.data.FormContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu groups of the list screen, each with its default entries.
 */
public enum CommandMenu {
    /**
     * LIST_STANDARD also uses LIST_RUNTIME, so both groups build the same default entries.
     */
    LIST_STANDARD(RuntimeMode.LIST_RUNTIME),
    LIST_RUNTIME(RuntimeMode.LIST_RUNTIME),
    LIST_PROCESS(RuntimeMode.LIST_PROCESS);

    /** One entry of the list screen and the commands it runs. */
    public static class Item {
        private final ButtonKind kind;
        private final List<Command> commands;

        public Item(ButtonKind kind, List<Command> commands) {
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

    private final RuntimeMode mode;

    CommandMenu(RuntimeMode mode) {
        this.mode = mode;
    }

    /** The default entries of the group, their commands built from the values. */
    public List<Item> build(FormContext context, HashMap<String, String> values) {
        // A null values map gives a null form name, which is still passed on to createCommands.
        String formDbName = values != null ? values.get(ParamKeys.FORM_DB_NAME) : null;
        List<Item> items = new ArrayList<>();
        for (ButtonKind kind : ButtonKind.values()) {
            // Kinds available in the mode but with no default types get no entry.
            if (kind.isAvailableIn(mode) && !kind.defaultTypes().isEmpty()) {
                items.add(new Item(kind, kind.createCommands(context, formDbName, null, Command.DEFAULT_MAP, values, null, mode)));
            }
        }
        return items;
    }

    public static List<Item> parse(FormContext context, String json) {
        // Empty text and malformed JSON both give null, not an empty list.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return fromJson(context, new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Entries stored as {"menuItem": ButtonKind name, "command": [commands]}. */
    public static List<Item> fromJson(FormContext context, JSONArray json) {
        List<RuntimeMode.MenuItem> entries = RuntimeMode.fromJson(context, json);
        // Null only for a null array; entries of unknown kinds are already dropped, so the list
        // can be shorter than the array.
        if (entries == null) {
            return null;
        }
        List<Item> items = new ArrayList<>();
        for (RuntimeMode.MenuItem entry : entries) {
            items.add(new Item(entry.getKind(), entry.getCommands()));
        }
        return items;
    }
}
