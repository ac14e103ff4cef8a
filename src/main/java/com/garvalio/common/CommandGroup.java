/*
 * Lists the groups of equation commands in keypad order, each tied to the string resource of its
 * label.
 */
package com.garvalio.common;

import android.content.Context;

import com.garvalio.StringIds;

/** The groups of equation commands, in the order the keypad lists them. */
public enum CommandGroup {
    NUMBER(StringIds.math_group_number),
    STRING(StringIds.math_group_string),
    DB_AND_LOGIC(StringIds.math_group_logic),
    DATE(StringIds.math_group_date),
    TIME(StringIds.math_group_time),
    SPECIAL(StringIds.math_group_special),
    TIMESTAMP(StringIds.math_group_timestamp),
    TRIGONOMETRY(StringIds.math_group_trigonometry);

    private final int labelRes;

    CommandGroup(int labelRes) {
        this.labelRes = labelRes;
    }

    /**
     * Looks the label up when called, so it follows the resources of the context that is passed
     * in.
     */
    public String getLabel(Context context) {
        return context.getString(labelRes);
    }
}
