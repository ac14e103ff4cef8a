package com.garvalio.ui.form.widget;

/**
 * A view that shows and edits one value of an item's properties (a colour, a text), so a
 * ValueBinder can put the value in and read it back.
 */
public interface ValueView<T> {
    void setValue(T value);

    T getValue();
}
