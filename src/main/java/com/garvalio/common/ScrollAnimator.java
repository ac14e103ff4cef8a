package com.garvalio.common;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Moves a scroll position from one value to another over a duration, easing out. Each frame the
 * listener hears the new position; the end runnable runs once the target is reached.
 */
public class ScrollAnimator {

    public interface ScrollListener {
        void onScrollTo(int position);
    }

    private static final int RECT_STEPS = 1000;
    private static final int RECT_DURATION = 350;

    private final View view;
    private final Interpolator interpolator = new DecelerateInterpolator();
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (step()) {
                view.postOnAnimation(this);
            }
        }
    };
    private boolean running;
    private long startTime;
    private int duration;
    private int from;
    private int to;
    private ScrollListener listener;
    private Runnable onEnd;

    public ScrollAnimator(View view) {
        this.view = view;
    }

    /**
     * Scrolls from start by distance; the listener hears absolute positions.
     */
    public void startScroll(int start, int distance, int duration, ScrollListener listener, Runnable onEnd) {
        animate(start, start + distance, duration, listener, onEnd);
    }

    public void animate(int from, int to, int duration, ScrollListener listener, Runnable onEnd) {
        this.from = from;
        this.to = to;
        this.duration = Math.max(1, duration);
        this.listener = listener;
        this.onEnd = onEnd;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.running = true;
        view.removeCallbacks(frame);
        view.postOnAnimation(frame);
    }

    /**
     * Moves target's bounds from start to end over the usual page time, then runs onEnd.
     */
    public void animateRect(final View target, final Rect end, final Rect start, Runnable onEnd) {
        animate(0, RECT_STEPS, RECT_DURATION, new ScrollListener() {
            @Override
            public void onScrollTo(int step) {
                float f = step / (float) RECT_STEPS;
                target.layout(lerp(start.left, end.left, f), lerp(start.top, end.top, f),
                        lerp(start.right, end.right, f), lerp(start.bottom, end.bottom, f));
            }
        }, onEnd);
    }

    private static int lerp(int a, int b, float f) {
        return a + Math.round((b - a) * f);
    }

    /**
     * Stops where it is; the end runnable does not run.
     */
    public void stop() {
        running = false;
        onEnd = null;
        view.removeCallbacks(frame);
    }

    /**
     * Moves to the position for the current time. Returns true while the animation goes on.
     */
    public boolean step() {
        if (!running) {
            return false;
        }
        float t = (AnimationUtils.currentAnimationTimeMillis() - startTime) / (float) duration;
        if (t >= 1f) {
            t = 1f;
            running = false;
        }
        int position = from + Math.round((to - from) * interpolator.getInterpolation(t));
        if (listener != null) {
            listener.onScrollTo(position);
        }
        if (!running && onEnd != null) {
            Runnable end = onEnd;
            onEnd = null;
            end.run();
        }
        view.invalidate();
        return running;
    }
}
