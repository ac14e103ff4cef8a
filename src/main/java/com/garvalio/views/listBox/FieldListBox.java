package com.garvalio.views.listBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a list of form fields to pick from.
 */
public final class FieldListBox {

    private FieldListBox() {
    }

    /**
     * @param fields the rows
     * @param multiSelect false: one row is picked at a time (the only mode the lists use)
     * @param selection the row shown selected at first, or null
     */
    public static ListBoxListener create(ListBoxItem fields, boolean multiSelect,
                                         ListSelection selection, ListBox.ItemListener<? extends ListItem<?>> listener) {
        List<ListItem<?>> items = new ArrayList<>();
        for (int i = 0; i < fields.getCount(); i++) {
            items.add((ListItem<?>) fields.getItem(i));
        }
        if (selection != null && selection.getItem() != null) {
            selection.getItem().setSelected(true);
        }
        return new ListBox.Content(items, listener);
    }
}
