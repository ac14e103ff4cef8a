package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvalio.common.ActivityObserver;

/**
 * A list whose row gestures (tap, double tap, long press, drag) go to the screen as GestureEvents
 * through the event bus the screens register with (ActivityObserver).
 */
public class ListViewGroup extends ListView {

    public enum GestureType {
        SINGLE_TAP_FINISH,
        DOUBLE_TAP_FINISH,
        LONG_PRESS,
        DRAGGING
    }

    /**
     * A gesture on a row: the list, the row, the row's child under the touch (the cell) and the
     * screen point.
     */
    public static class GestureEvent {
        private final GestureType type;
        private final ListViewGroup listView;
        private final View row;
        private final View cell;
        private final int position;
        private final int x;
        private final int y;

        public GestureEvent(GestureType type, ListViewGroup listView, View row, View cell, int position, int x, int y) {
            this.type = type;
            this.listView = listView;
            this.row = row;
            this.cell = cell;
            this.position = position;
            this.x = x;
            this.y = y;
        }

        public GestureType getType() {
            return type;
        }

        public GestureType getKind() {
            return type;
        }

        public ListViewGroup getListView() {
            return listView;
        }

        public View getView() {
            return listView;
        }

        /**
         * The row, when the adapter makes RowViews; null otherwise.
         */
        public RowView getItemView() {
            return row instanceof RowView ? (RowView) row : null;
        }

        public RowView getTarget() {
            return getItemView();
        }

        public View getRow() {
            return row;
        }

        public View getCell() {
            return cell;
        }

        public int getPosition() {
            return position;
        }

        /** Screen x of the touch. */
        public int getX() {
            return x;
        }

        /** Screen y of the touch. */
        public int getY() {
            return y;
        }
    }

    private final GestureDetector detector;

    public ListViewGroup(Context context) {
        this(context, null);
    }

    public ListViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                post(GestureType.SINGLE_TAP_FINISH, e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                post(GestureType.DOUBLE_TAP_FINISH, e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                post(GestureType.LONG_PRESS, e);
            }
        });
    }

    /**
     * Watches every touch, including those the row's buttons take.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Posts a gesture at the touch point of e (view coordinates); nothing when no row is there.
     */
    protected void post(GestureType type, MotionEvent e) {
        GestureEvent event = makeEvent(type, (int) e.getX(), (int) e.getY(), (int) e.getRawX(), (int) e.getRawY());
        if (event != null) {
            ActivityObserver.getBus().post(event);
        }
    }

    protected GestureEvent makeEvent(GestureType type, int x, int y, int rawX, int rawY) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        View cell = row;
        if (row instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) row;
            int rx = x - row.getLeft();
            int ry = y - row.getTop();
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == VISIBLE && rx >= c.getLeft() && rx < c.getRight()
                        && ry >= c.getTop() && ry < c.getBottom()) {
                    cell = c;
                    break;
                }
            }
        }
        return new GestureEvent(type, this, row, cell, position, rawX, rawY);
    }
}
