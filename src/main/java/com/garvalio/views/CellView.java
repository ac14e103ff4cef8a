/*
 * Lays a row's children side by side, with child i taking the display width of column i.
 * Left-pinned columns pack from the left edge, and right-pinned ones end flush at the right edge.
 * Floating columns start after the left-pinned width, minus the scroll offset. drawChild clips
 * floating children to the band between the pinned areas, and cellAt checks pinned cells before
 * floating ones. setColumns and setOffset both request a new layout.
 */
package com.garvalio.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.reports.ColumnSettings.Position;

import java.util.Collections;
import java.util.List;

/**
 * A row of a list's cells, child i showing column i: pinned columns stay at the left and right
 * ends, the floating ones between them move with the list's horizontal scroll.
 */
public class CellView extends ViewGroup {

    private static final int ACTIVE_COLOR = Color.rgb(200, 220, 245);

    /**
     * Child i pairs with columns.get(i); children beyond the list's end are laid out at zero size.
     */
    protected List<ColumnField> columns = Collections.emptyList();
    /**
     * Horizontal scroll in pixels; it shifts only the floating columns to the left.
     */
    private int offset;
    private int cursorPos = -1;
    private boolean active;

    public CellView(Context context) {
        super(context);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setColumns(List<ColumnField> columns) {
        this.columns = columns;
        requestLayout();
    }

    void setOffset(int offset) {
        if (this.offset != offset) {
            this.offset = offset;
            requestLayout();
            invalidate();
        }
    }

    void setCursorPos(int cursorPos) {
        this.cursorPos = cursorPos;
    }

    /** The row's position in its list. */
    public int getCursorPos() {
        return cursorPos;
    }

    /** Highlights the row (a touched row), fading when animated. */
    public void setActive(boolean active, boolean animate) {
        // The start colour comes from the previous state, so the fade runs only when the state
        // actually flips.
        int from = this.active ? ACTIVE_COLOR : Color.TRANSPARENT;
        int to = active ? ACTIVE_COLOR : Color.TRANSPARENT;
        this.active = active;
        if (animate && from != to) {
            // The animator sets the colour through setBackgroundColor over 250 ms.
            ObjectAnimator.ofArgb(this, "backgroundColor", from, to).setDuration(250).start();
        } else {
            setBackgroundColor(to);
        }
    }

    /** The width of the columns at a pinned place. */
    static int widthAt(List<ColumnField> columns, Position position) {
        // Sums display widths, so a collapsed column counts at its narrow width; left-pinned
        // widths of 100 and 80 give 180.
        int w = 0;
        for (ColumnField f : columns) {
            if (f.getPosition() == position) {
                w += f.getDisplayWidth();
            }
        }
        return w;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int n = Math.min(getChildCount(), columns.size());
        int height = getSuggestedMinimumHeight();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // Each child gets exactly its column's width and any height, and the row takes the
            // height of its tallest child.
            child.measure(MeasureSpec.makeMeasureSpec(columns.get(i).getDisplayWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The wanted width covers every column, including any that has no child yet.
        int width = 0;
        for (ColumnField f : columns) {
            width += f.getDisplayWidth();
        }
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = Math.min(getChildCount(), columns.size());
        int left = 0;
        // right starts at the width minus the right-pinned total and then walks rightwards. Those
        // columns keep their order, and the last one ends at the edge.
        int right = r - l;
        // Example: width 500, left-pinned 100, right-pinned 60 and offset 30 start the floating
        // cells at 70 and the right-pinned ones at 440.
        int floating = widthAt(columns, Position.FIXED_LEFT) - offset;
        for (int i = 0; i < n; i++) {
            if (columns.get(i).getPosition() == Position.FIXED_RIGHT) {
                right -= columns.get(i).getDisplayWidth();
            }
        }
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            int w = columns.get(i).getDisplayWidth();
            int x;
            switch (columns.get(i).getPosition()) {
                case FIXED_LEFT:
                    x = left;
                    left += w;
                    break;
                case FIXED_RIGHT:
                    x = right;
                    right += w;
                    break;
                default:
                    x = floating;
                    floating += w;
            }
            child.layout(x, 0, x + w, b - t);
        }
        for (int i = n; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, 0, 0);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int i = indexOfChild(child);
        if (i >= columns.size() || columns.get(i).getPosition() != Position.FLOATING) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        // Clipping to the band between the pinned widths keeps a scrolled cell from painting over
        // pinned cells, and save/restore limits the clip to this child.
        canvas.clipRect(widthAt(columns, Position.FIXED_LEFT), 0,
                getWidth() - widthAt(columns, Position.FIXED_RIGHT), getHeight());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    /** The cell at x (this view's coordinates), pinned cells first; null when none is there. */
    View cellAt(int x) {
        View found = null;
        for (int i = 0; i < Math.min(getChildCount(), columns.size()); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight()) {
                // Pinned cells win at once because they are drawn over floating ones at the same
                // x; otherwise the first floating match is kept.
                if (columns.get(i).getPosition() != Position.FLOATING) {
                    return c;
                }
                found = found == null ? c : found;
            }
        }
        return found;
    }
}
