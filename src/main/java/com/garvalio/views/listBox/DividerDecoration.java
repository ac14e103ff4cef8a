/*
 * Paints a solid bar of fixed height and colour below each laid-out row of a RecyclerView except
 * the last attached child, spanning the list's width inside its left and right padding.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given height and colour under every row but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public DividerDecoration(Context context, int heightDimenRes, int colorRes) {
        // At least 1 px, so a dimension that resolves to 0 still draws a visible line.
        height = Math.max(1, context.getResources().getDimensionPixelSize(heightDimenRes));
        paint.setColor(context.getResources().getColor(colorRes, context.getTheme()));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The bound childCount - 1 skips the last attached child, which is the last visible row
        // and not necessarily the last row of the adapter; each bar is drawn over the children,
        // from the row's bottom edge downward.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
