/*
 * Turns touches on the list into row-level gesture events posted on the ActivityObserver bus.
 * Every touch goes through dispatchTouchEvent into a GestureDetector before normal dispatch. The
 * detector's callbacks call post, which uses makeEvent to find the row under the touch and the
 * visible child of that row, and drops touches that land on no row. setAdapter wraps the given
 * adapter in RowAdapter so each row on screen is a RowView, and keeps the unwrapped adapter for
 * getSourceAdapter.
 */
package com.garvalio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvalio.common.ActivityObserver;

/**
 * A list whose row gestures (tap, double tap, long press, drag) go to the screen as GestureEvents
 * through the event bus the screens register with (ActivityObserver).
 */
public class ListViewGroup extends ListView {

    /**
     * The detector in this class posts SINGLE_TAP_FINISH, DOUBLE_TAP_FINISH and LONG_PRESS.
     */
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
        /**
         * Adapter position from pointToPosition, not the child index within the list.
         */
        private final int position;
        /**
         * x and y hold the raw screen coordinates that makeEvent receives, not view coordinates;
         * RowView.consumeTap compares them with getLocationOnScreen.
         */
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
            // instanceof is false for null, so a missing row and a plain row both give null.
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

    /**
     * Fed every touch from dispatchTouchEvent; its callbacks run post.
     */
    private final GestureDetector detector;
    /**
     * The unwrapped adapter, null after setAdapter(null); the list itself holds the RowAdapter.
     */
    private ListAdapter sourceAdapter;

    /**
     * Hands out the source adapter's rows, each held in a RowView unless it is one already, so that
     * every gesture has a RowView (with the row's tag) to report.
     */
    private static final class RowAdapter implements ListAdapter {
        private final ListAdapter source;

        RowAdapter(ListAdapter source) {
            this.source = source;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only holders made by the package-private RowView constructor have holdsRow set; a
            // RowView that the source adapter built itself is not treated as a holder.
            boolean isHolder = convertView instanceof RowView && ((RowView) convertView).holdsRow;
            // A holder with exactly one child gives that child, the source's earlier row, back to
            // the source for reuse; in any other case convertView is passed on as it came.
            View reuse = isHolder && ((RowView) convertView).getChildCount() == 1
                    ? ((RowView) convertView).getChildAt(0) : convertView;
            View row = source.getView(position, reuse, parent);
            // A source row that is already a RowView goes to the list unwrapped.
            if (row instanceof RowView) {
                return row;
            }
            // The package-private constructor sets holdsRow, so this holder is recognised when the
            // list recycles it.
            RowView holder = isHolder ? (RowView) convertView : new RowView(parent.getContext());
            // When the source handed back the same child, it stays in place and is not re-added.
            if (holder.getChildCount() != 1 || holder.getChildAt(0) != row) {
                holder.removeAllViews();
                // A view can have only one parent, and addView throws IllegalStateException if the
                // row is still attached elsewhere.
                if (row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
                // The row fills the holder's width but keeps its own height; with no LayoutParams
                // it wraps its content.
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                holder.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        lp != null ? lp.height : LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Copies the row's tag onto the holder, so code reading the RowView's tag sees the
            // same object as the row's tag.
            holder.setTag(row.getTag());
            return holder;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return source.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return source.isEnabled(position);
        }

        /**
         * Observers go straight to the source, so the source's change notifications reach the
         * ListView without the wrapper relaying them.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            source.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            source.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return source.getCount();
        }

        @Override
        public Object getItem(int position) {
            return source.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return source.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return source.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through unchanged, so the list recycles a holder only for rows of
            // the same type as the row it holds.
            return source.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return source.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return source.isEmpty();
        }
    }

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
                // GestureDetector confirms a single tap only after the double-tap timeout passes
                // with no second tap, so a double tap posts DOUBLE_TAP_FINISH without single taps
                // as well.
                post(GestureType.SINGLE_TAP_FINISH, e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Fires on the second down, before that finger is lifted.
                post(GestureType.DOUBLE_TAP_FINISH, e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                post(GestureType.LONG_PRESS, e);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sourceAdapter = adapter;
        // null reaches the ListView as null, which clears its adapter.
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /** The adapter given to setAdapter. */
    public ListAdapter getSourceAdapter() {
        return sourceAdapter;
    }

    /**
     * Watches every touch, including those the row's buttons take.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super, so the detector sees events even when a child such as a row button
        // consumes them; its result is ignored and normal dispatch decides the return value.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Posts a gesture at the touch point of e (view coordinates); nothing when no row is there.
     */
    protected void post(GestureType type, MotionEvent e) {
        // View coordinates locate the row; raw screen coordinates go into the event. The casts
        // truncate fractions.
        GestureEvent event = makeEvent(type, (int) e.getX(), (int) e.getY(), (int) e.getRawX(), (int) e.getRawY());
        if (event != null) {
            ActivityObserver.getBus().post(event);
        }
    }

    protected GestureEvent makeEvent(GestureType type, int x, int y, int rawX, int rawY) {
        // INVALID_POSITION when the point hits no row, for example the empty space below the last
        // row.
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // Children are indexed from the first visible row: with first visible 10 and position 12,
        // the row is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        View cell = row;
        if (row instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) row;
            // Child bounds are relative to the row, so the point is shifted by the row's offset;
            // for example, x 300 with row left 0 and y 450 with row top 400 gives (300, 50).
            int rx = x - row.getLeft();
            int ry = y - row.getTop();
            // The first visible child in child order whose bounds contain the point wins; if none
            // does, the cell stays the row itself.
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
