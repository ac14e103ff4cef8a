package com.garvalio.views.listBox;

/**
 * A list row whose value is an object of the list's own kind (a group variable, ...).
 */
public class ListBoxObjectItem<T> extends ListItem<T> {

    public ListBoxObjectItem(T item, CharSequence text, boolean selected) {
        super(item, text, selected, -1, -1, -1);
    }

    public T getItem() {
        return getValue();
    }
}
