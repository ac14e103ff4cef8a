/*
 * Lists the separators a CSV import can use, each pairing its character with a string resource for
 * its label, and turns them into list items for a selection box.
 */
package com.garvalio.enums;

import android.content.res.Resources;

import com.garvalio.StringIds;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The character that separates the values of a line in an imported CSV file.
 */
public enum EntryKind {
    Comma(',', StringIds.separator_comma),
    Semicolon(';', StringIds.separator_semicolon),
    Tab('\t', StringIds.separator_tab);

    private final char separator;
    private final int labelRes;

    EntryKind(char separator, int labelRes) {
        this.separator = separator;
        this.labelRes = labelRes;
    }

    public char getSeparator() {
        return separator;
    }

    public static List<ListItem<EntryKind>> listItems(Resources res, EntryKind selected) {
        List<ListItem<EntryKind>> items = new ArrayList<>();
        for (EntryKind kind : values()) {
            // Items follow declaration order, and only the kind equal to selected is flagged; a
            // null selected flags none.
            items.add(new ListItem<>(kind, res.getString(kind.labelRes), kind == selected, -1, -1, -1));
        }
        return items;
    }
}
