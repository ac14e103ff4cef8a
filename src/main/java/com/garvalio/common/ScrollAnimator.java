package com.garvalio.common;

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

    public boolean isRunning() {
        return running;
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
