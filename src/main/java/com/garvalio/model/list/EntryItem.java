package com.garvalio.model.list;

import com.garvalio.views.listBox.ListBoxItem;

import java.util.List;

/**
 * The field rows of the equation editor as list box content.
 */
public class EntryItem extends ListBoxItem {

    public EntryItem(List<? extends FormData> rows) {
        super(rows);
    }
}
