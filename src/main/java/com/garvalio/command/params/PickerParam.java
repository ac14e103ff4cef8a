/*
 * Holds whether a field command shows a picker or the keyboard, kept in ListBoxData under the
 * show-keyboard parameter key, and reads and writes that choice as the "pickerMode" JSON entry.
 */
package com.garvalio.command.params;

import com.garvalio.command.CommandParam;
import com.garvalio.params.ListBoxData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input a field command shows: picker or keyboard.
 */
public class PickerParam extends ListBoxData {
    private final PickerMode mode;

    public PickerParam(boolean showAlways, PickerMode mode) {
        super(CommandParam.SHOW_KBD, showAlways);
        this.mode = mode;
    }

    /**
     * A missing "pickerMode" entry falls back to KEYBOARD. An unknown name makes valueOf throw,
     * which also gives KEYBOARD: "PICKER" yields PICKER, while "pick" yields KEYBOARD.
     */
    public static PickerParam fromJson(JSONObject json, boolean showAlways) {
        PickerMode mode;
        try {
            mode = PickerMode.valueOf(json.optString("pickerMode", PickerMode.KEYBOARD.name()));
        } catch (IllegalArgumentException e) {
            mode = PickerMode.KEYBOARD;
        }
        return new PickerParam(showAlways, mode);
    }

    @Override
    public PickerMode getValue() {
        return mode;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        // Adds the mode by its enum name, the form that fromJson reads back with valueOf.
        json.put("pickerMode", mode.name());
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the mode, so two params that differ in showAlways still count as equal.
        return other instanceof PickerParam && mode == ((PickerParam) other).mode;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + mode.hashCode();
    }
}
