package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens' list: row gestures and drag reordering, and a pressed look for a long-pressed row
 * while its menu is open.
 */
public class MaterialListView extends DraggingListView {

    private int maxHeight = -1;

    public MaterialListView(Context context) {
        super(context);
    }

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Caps the list's height; a negative value lifts the cap. */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isListEmpty() {
        return getSourceAdapter() == null || getSourceAdapter().getCount() == 0;
    }

    public boolean isEmptyView() {
        return isListEmpty();
    }

    /** Clears the pressed and dragged look of every row. */
    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(false);
            getChildAt(i).setAlpha(1f);
        }
    }

    /** Lets go of the adapter and its rows, before the screen closes. */
    public void release() {
        setAdapter(null);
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
