package com.garvalio.views.listBox;

/**
 * A selected row of a ListBox: its position and its item.
 */
public final class ListSelection {

    private final int position;
    private final ListItem<?> item;

    public ListSelection(int position, ListItem<?> item) {
        this.position = position;
        this.item = item;
    }

    public int getPosition() {
        return position;
    }

    public ListItem<?> getItem() {
        return item;
    }
}
