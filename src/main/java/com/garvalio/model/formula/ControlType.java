package com.garvalio.model.formula;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.command.ButtonCommand;
import com.garvalio.common.EntryType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of a linked item: a button, or a value taken from another form through a link.
 */
public enum ControlType {
    REMOTE_FIELD(StringIds.control_remote_field, null),
    SEARCH_REMOTE(StringIds.control_search_remote, ButtonCommand.SEARCH_REMOTE),
    REMOTE_TOTAL(StringIds.control_remote_total, ButtonCommand.TOTAL_REMOTE),
    REMOTE_COUNT(StringIds.control_remote_count, ButtonCommand.REMOTE_COUNT),
    REMOTE_COUNT_ALL(StringIds.control_remote_count_all, ButtonCommand.REMOTE_COUNT_ALL),
    REMOTE_MAX(StringIds.control_remote_max, ButtonCommand.REMOTE_MAX),
    REMOTE_MIN(StringIds.control_remote_min, ButtonCommand.REMOTE_MIN),
    REMOTE_TABLE(StringIds.entry_type_table, null),
    BUTTON(StringIds.entry_type_button, null);

    private final int labelRes;
    private final ButtonCommand buttonCommand;

    ControlType(int labelRes, ButtonCommand buttonCommand) {
        this.labelRes = labelRes;
        this.buttonCommand = buttonCommand;
    }

    public static ControlType parseName(String name, ControlType fallback) {
        if (!TextUtils.isEmpty(name)) {
            for (ControlType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return fallback;
    }

    /** Reads the type from its name or from an item definition's JSON ("format" key). */
    public static ControlType parse(String text, ControlType fallback) {
        if (text != null && text.trim().startsWith("{")) {
            try {
                return parseName(new JSONObject(text).optString("format", null), fallback);
            } catch (JSONException e) {
                return fallback;
            }
        }
        return parseName(text, fallback);
    }

    public EntryType toEntryType() {
        switch (this) {
            case BUTTON:
                return EntryType.BUTTON;
            case REMOTE_TABLE:
                return EntryType.TABLE;
            default:
                return EntryType.REMOTE;
        }
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    public String getDisplayValue(Context context) {
        return getLabel(context);
    }

    /** The command of the connection screen that sets up this type's link; null if none. */
    public ButtonCommand getButtonCommand() {
        return buttonCommand;
    }

    /** Only a remote field can be shown as the record's title. */
    public boolean supportsPrimaryFlag() {
        return this == REMOTE_FIELD;
    }

    /** Values that come from the other form can be listed as a subtitle; buttons and tables not. */
    public boolean supportsSecondaryFlag() {
        return this != BUTTON && this != REMOTE_TABLE;
    }
}
