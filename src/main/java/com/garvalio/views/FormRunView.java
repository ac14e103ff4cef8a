package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page of one record of a running form. Its controls place their views themselves, at the
 * bounds the layout gives them; this keeps each child at its place and size when laid out again.
 */
public class FormRunView extends ViewGroup {

    public FormRunView(Context context) {
        super(context);
    }

    public FormRunView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                width = Math.max(width, child.getRight());
                height = Math.max(height, child.getBottom());
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
            int height = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(child.getLeft(), child.getTop(), child.getLeft() + width, child.getTop() + height);
        }
    }
}
