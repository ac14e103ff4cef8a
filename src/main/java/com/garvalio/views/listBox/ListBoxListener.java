package com.garvalio.views.listBox;

import android.view.View;
import android.widget.ListAdapter;

/**
 * The content of a ListBox: its rows, and what a pick of one does.
 */
public interface ListBoxListener {

    /**
     * How a loaded list treats the rows it already shows: clear them but keep the first, or keep
     * them all.
     */
    enum ListBoxItemCallback {
        CLEARS_SKIP_FIRST,
        NO_CLEAR
    }

    void setCallback(ListBox.Callback callback);

    ListAdapter getAdapter();

    /**
     * The row at position was picked in view; returns true if it became the selection.
     */
    boolean pick(View view, int position);
}
