package com.garvalio.command;

import com.garvalio.views.listBox.ListBoxListener;

/**
 * How a list of parameter choices treats the rows shown before it; DEFAULT keeps them all.
 */
public enum ClearMode {
    DEFAULT(ListBoxListener.ListBoxItemCallback.NO_CLEAR);

    private final ListBoxListener.ListBoxItemCallback callback;

    ClearMode(ListBoxListener.ListBoxItemCallback callback) {
        this.callback = callback;
    }

    public ListBoxListener.ListBoxItemCallback toItemCallback() {
        return callback;
    }
}
