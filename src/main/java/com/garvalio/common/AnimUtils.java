package com.garvalio.common;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Opens and closes a section of a screen by animating its height. */
public final class AnimUtils {
    private static final long DURATION = 200;

    private AnimUtils() {
    }

    /** Shows the cell, growing from nothing to its height at the width of the container. */
    public static void expand(final View cell, View container) {
        cell.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = cell.getMeasuredHeight();
        cell.getLayoutParams().height = 0;
        cell.setVisibility(View.VISIBLE);
        animateHeight(cell, 0, target, ViewGroup.LayoutParams.WRAP_CONTENT, View.VISIBLE);
    }

    /** Shrinks the cell to nothing and hides it. */
    public static void collapse(final View cell, View container) {
        animateHeight(cell, cell.getHeight(), 0, ViewGroup.LayoutParams.WRAP_CONTENT, View.GONE);
    }

    private static void animateHeight(final View cell, int from, int to, final int finalHeight,
            final int finalVisibility) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(DURATION);
        anim.addUpdateListener(a -> {
            cell.getLayoutParams().height = (Integer) a.getAnimatedValue();
            cell.requestLayout();
            if (a.getAnimatedFraction() >= 1f) {
                cell.getLayoutParams().height = finalHeight;
                cell.setVisibility(finalVisibility);
                cell.requestLayout();
            }
        });
        anim.start();
    }
}
