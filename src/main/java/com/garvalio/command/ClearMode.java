package com.garvalio.command;

import com.garvalio.views.listBox.ListBoxListener;

/**
 * Whether a list of parameter choices keeps the items shown before it.
 */
public enum ClearMode implements ListBoxListener.ListBoxItemCallback {
    DEFAULT,
    NO_CLEAR,
    CLEARS_SKIP_FIRST
}
