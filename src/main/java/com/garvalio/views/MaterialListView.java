package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens' list: row gestures and drag reordering, and a pressed look for a long-pressed row
 * while its menu is open.
 */
public class MaterialListView extends DraggingListView {

    public MaterialListView(Context context) {
        super(context);
    }

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isListEmpty() {
        return getAdapter() == null || getAdapter().getCount() == 0;
    }

    public boolean isEmptyView() {
        return isListEmpty();
    }

    /**
     * Marks the event's row pressed until RowView.clearPressed.
     */
    public void startLongPress(GestureEvent event) {
        if (event.getRow() != null) {
            event.getRow().setPressed(true);
        }
    }
}
