/*
 * Lets rows of a ListViewGroup be reordered by dragging. startDrag records the row's position and
 * dims the row, and from then on the touch handlers take every event until the release. On
 * release, the row under the finger is the target, and drop asks the source adapter, when it is a
 * ReorderListener, to move the item. An item dragged down moves after the target; one dragged up
 * moves before it. onDragFinished follows each drop, a cancelled one included.
 */
package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A ListViewGroup whose rows can be moved: after startDrag the touch carries the row, and on
 * release the adapter (a ReorderListener) moves its item before or after the row it was dropped
 * on.
 */
public class DraggingListView extends ListViewGroup {

    public interface ReorderListener extends ListAdapter {
        void moveBefore(Object item, Object target);

        void moveAfter(Object item, Object target);

        void onDragFinished();
    }

    private boolean reordering = true;
    /**
     * INVALID_POSITION here means no drag is under way; isDragging reads only this field.
     */
    private int dragPosition = INVALID_POSITION;
    private View dragRow;

    public DraggingListView(Context context) {
        super(context);
    }

    public DraggingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableReordering() {
        reordering = true;
    }

    public boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    /**
     * Starts carrying the event's row; the drop comes with the release of the touch.
     */
    public void startDrag(GestureEvent event) {
        // Without a row position nothing is carried, and touches go to the list as usual.
        if (!reordering || event.getPosition() == INVALID_POSITION) {
            return;
        }
        dragPosition = event.getPosition();
        dragRow = event.getRow();
        if (dragRow != null) {
            dragRow.setAlpha(0.6f);
        }
    }

    /** Shows the adapter's items again. */
    public void refreshItems() {
        invalidateViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, intercepting keeps child rows from taking the moves and the release.
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                post(GestureType.DRAGGING, ev);
                break;
            case MotionEvent.ACTION_UP:
                // pointToPosition gives INVALID_POSITION for a release off every row, which drop
                // treats like a cancel.
                drop(pointToPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(INVALID_POSITION);
                break;
        }
        return true;
    }

    private void drop(int target) {
        int from = dragPosition;
        // Cleared before the adapter calls, so isDragging is already false while they run.
        dragPosition = INVALID_POSITION;
        if (dragRow != null) {
            dragRow.setAlpha(1f);
            dragRow = null;
        }
        ListAdapter adapter = getSourceAdapter();
        if (adapter instanceof ReorderListener) {
            ReorderListener reorder = (ReorderListener) adapter;
            if (target != INVALID_POSITION && target != from) {
                Object item = adapter.getItem(from);
                Object onto = adapter.getItem(target);
                // Example: row 2 dropped on row 5 calls moveAfter(item 2, item 5); row 5 dropped
                // on row 2 calls moveBefore. Either way the item takes the target's slot.
                if (target > from) {
                    reorder.moveAfter(item, onto);
                } else {
                    reorder.moveBefore(item, onto);
                }
            }
            reorder.onDragFinished();
        }
        invalidateViews();
    }
}
