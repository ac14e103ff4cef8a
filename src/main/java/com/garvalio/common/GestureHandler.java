/*
 * Turns raw touch events on a view into named gestures and reports each one to that view, which
 * must implement Listener. Events arrive through the view's touch listener or through
 * dispatchTouch. handleTouch reports pointer, pinch, up, cancel and move events itself, then feeds
 * the event to a platform GestureDetector, whose callbacks report taps, scrolls, flings and double
 * taps. Long press is timed by a Handler of its own rather than by the detector: onDown posts a
 * one-second runnable that later events can cancel. Any report the listener answers with true
 * marks the event handled.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.DimenIds;

public class GestureHandler {
    private GestureDetector detector;
    private float downX;
    private float downY;
    /**
     * Distance from the down point, in pixels, beyond which a move cancels the pending long press.
     */
    private double touchSlop;
    private float lastX;
    private float lastY;
    /**
     * The scale from the previous pinch move; reset to 0 on a pointer change or a cancel.
     */
    private double lastPinchDistance;
    private Handler handler;
    /**
     * The minimum midpoint move per axis, and the minimum distance change, before a pinch is
     * reported.
     */
    private double scrollThreshold;
    /**
     * The show-press event is kept so that UP can report SHOWPRESS_UP at its position; each down
     * clears it.
     */
    private MotionEvent pendingEvent;
    private Listener listener;
    /**
     * The finger distance that pinch scale is measured against; reset to the current distance
     * after each PINCH_IN or PINCH_OUT.
     */
    private double pinchStartDistance;
    /**
     * Set by dispatchTouch after a handled event, so the next handleTouch call returns true
     * without processing anything.
     */
    private boolean ignoreNext;


    private enum Direction {
        RIGHT(Gesture.SCROLL_RIGHT, Gesture.THROW_RIGHT, Gesture.PINCH_RIGHT),
        LEFT(Gesture.SCROLL_LEFT, Gesture.THROW_LEFT, Gesture.PINCH_LEFT),
        UP(Gesture.SCROLL_UP, Gesture.THROW_UP, Gesture.PINCH_UP),
        DOWN(Gesture.SCROLL_DOWN, Gesture.THROW_DOWN, Gesture.PINCH_DOWN);

        final Gesture scrollGesture;
        final Gesture throwGesture;
        final Gesture pinchGesture;

        Direction(Gesture scrollGesture, Gesture throwGesture, Gesture pinchGesture) {
            this.scrollGesture = scrollGesture;
            this.throwGesture = throwGesture;
            this.pinchGesture = pinchGesture;
        }
    }

    /**
     * Picks a direction only when one axis is more than twice the other. For example, (10, -25)
     * gives yRatio -2.5 and UP, while (10, 15) gives yRatio 1.5, then xRatio 0.67, and so null. A
     * ratio of exactly 2 counts as diagonal, and (0, 0) gives null. Positive y means DOWN, as in
     * screen coordinates.
     */
    private static Direction resolveDirection(float tx, float ty) {
        Direction dir;
        if (tx == 0) {
            if (ty > 0) {
                dir = Direction.DOWN;
            } else if (ty < 0) {
                dir = Direction.UP;
            } else {
                dir = null;
            }
        } else {
            float yRatio = (ty) / Math.abs(tx);
            if (yRatio < -2) {
                dir = Direction.UP;
            } else if (yRatio > 2) {
                dir = Direction.DOWN;
            } else {
                dir = null;
            }
            if (dir == null) {
                // not up/down, see if left/right
                if (ty == 0) {
                    if (tx > 0) {
                        dir = Direction.RIGHT;
                    } else if (tx < 0) {
                        dir = Direction.LEFT;
                    }
                } else {
                    float xRatio = (tx) / Math.abs(ty);
                    if (xRatio < -2) {
                        dir = Direction.LEFT;
                    } else if (xRatio > 2) {
                        dir = Direction.RIGHT;
                    }
                }
            }
        }
        return dir;
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyListener(Gesture.LONGPRESS, downX, downY, false);
        }
    };

    private float getMidpointX(MotionEvent event) {
        // The point halfway between pointers 0 and 1; for example, x values of 300 and 100 give
        // 200.
        return event.getX(1) + (event.getX(0) - event.getX(1)) / 2;
    }

    private float getMidpointY(MotionEvent event) {
        return event.getY(1) + (event.getY(0) - event.getY(1)) / 2;
    }

    private double getPointerDistance(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    private void checkMoveSlop(MotionEvent event) {
        double x = event.getX() - downX;
        double y = event.getY() - downY;
        double dist = Math.sqrt(x * x + y * y);
        // The distance is truncated to whole pixels first; for example, a move of (3, 4) gives 5.
        if (((int) dist) > touchSlop) {
            cancelLongPress();
        }
    }

    private void cancelLongPress() {
        handler.removeCallbacks(longPressRunnable);
    }

    /**
     * ORs the listener's answer into handled, so one true report keeps the event handled.
     */
    private boolean notifyListener(Gesture gesture, float x, float y, boolean handled) {
        if (listener.onGesture(gesture, x, y)) {
            handled = true;
        }
        return handled;
    }

    private boolean handleTouch(MotionEvent event) {
        if (ignoreNext) {
            ignoreNext = false;
            return true;
        }
        boolean handled = false;
        if (listener.shouldHandleTouch(event)) {
            switch (event.getAction()) {
                // getAction keeps the pointer index bits, so these cases match only a finger at
                // index 1 or index 0. Pointer events at other indices reach only the detector.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    cancelLongPress();
                    pinchStartDistance = getPointerDistance(event);
                    // Clears the pinch references, so the next move starts from a fresh midpoint
                    // and cannot report a scale straight away.
                    lastPinchDistance = lastX = lastY = 0f;
                    handled = notifyListener(Gesture.PINCH_START, getMidpointX(event), getMidpointY(event), handled);
                    break;
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    handled = notifyListener(Gesture.PINCH_DONE, getMidpointX(event), getMidpointY(event), handled);
                    lastX = lastY = 0f;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    handled = notifyListener(Gesture.CANCEL, event.getX(), event.getY(), handled);
                    lastPinchDistance = lastX = lastY = 0f;
                    break;
                case MotionEvent.ACTION_UP:
                    cancelLongPress();
                    if (pendingEvent != null) {
                        // SHOWPRESS_UP is reported before UP, at the show-press event's position.
                        handled = notifyListener(Gesture.SHOWPRESS_UP, pendingEvent.getX(), pendingEvent.getY(), handled);
                        pendingEvent = null;
                    }
                    handled = notifyListener(Gesture.UP, event.getX(), event.getY(), handled);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() > 1) {
                        handled = handlePinch(event);
                    } else {
                        checkMoveSlop(event);
                        handled = notifyListener(Gesture.MOVE, event.getX(), event.getY(), handled);
                    }
                    break;
            }
            // A non-short-circuit OR, so the detector still sees every event when a report has
            // already handled it.
            handled = detector.onTouchEvent(event) | handled;
        }
        return handled;
    }

    private boolean handlePinch(MotionEvent event) {
        double d = getPointerDistance(event);
        float largeX = getMidpointX(event);
        float largeY = getMidpointY(event);
        // Previous minus current, the same sign convention as the onScroll distances;
        // resolveDirection below gets these values negated.
        float scrollX = lastX - largeX;
        float scrollY = lastY - largeY;
        // Zero coordinates mean there is no reference yet, so the first pinch move only records
        // the midpoint. A midpoint at exactly (0, 0) is treated the same way.
        if (lastX == 0f && lastY == 0f) {
            lastX = largeX;
            lastY = largeY;
            scrollX = scrollY = 0f;
        }
        // Each axis moves its reference only after passing the threshold, so small shifts add up
        // until they count.
        if (Math.abs(scrollX) > scrollThreshold) {
            lastX = largeX;
        } else {
            scrollX = 0f;
        }
        if (Math.abs(scrollY) > scrollThreshold) {
            lastY = largeY;
        } else {
            scrollY = 0f;
        }
        // Positive when the fingers are closer than pinchStartDistance, negative when they are
        // farther apart.
        float scale = (float) (pinchStartDistance - d);
        boolean handled = false;
        // The previous move's scale must lean the same way too. For example, a start of 300 and a
        // current distance of 280 give scale 20; with a last scale of 5 and a threshold of 10,
        // this reports PINCH_OUT with 20 as both x and y and moves the reference to 280. Because
        // lastPinchDistance is 0 after a pointer change, the first move never scales.
        if (lastPinchDistance > 2 && scale > scrollThreshold) {
            // scaling
            pinchStartDistance = d;
            handled = notifyListener(Gesture.PINCH_OUT, scale, scale, false);
        } else if (lastPinchDistance < -2 && scale < -scrollThreshold) {
            // scaling
            pinchStartDistance = d;
            handled = notifyListener(Gesture.PINCH_IN, scale, scale, false);
        }
        if (scrollX != 0f || scrollY != 0f) {
            // PINCH_MOVE carries the midpoint shift; a clear direction also reports that
            // direction's PINCH_ gesture.
            handled = notifyListener(Gesture.PINCH_MOVE, scrollX, scrollY, handled);
            Direction dir = resolveDirection(-scrollX, -scrollY);
            if (dir != null) {
                handled = notifyListener(dir.pinchGesture, scrollX, scrollY, handled);
            }
        }
        lastPinchDistance = scale;
        return handled;
    }

    private void setupDetector(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                pendingEvent = null;
                // Starts the long-press timer and records the down point used by LONGPRESS and by
                // the slop check.
                startLongPress(e);
                boolean handled = false;
                handled = notifyListener(Gesture.DOWN, e.getX(), e.getY(), handled);
                return handled;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (e.getPointerCount() == 1) {
                    notifyListener(Gesture.SHOWPRESS, e.getX(), e.getY(), false);
                    pendingEvent = e;
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                cancelLongPress();
                boolean handled = false;
                if (e.getPointerCount() == 1) {
                    handled = notifyListener(Gesture.SINGLETAP, e.getX(), e.getY(), handled);
                }
                return handled;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean handled = false;
                if (e2.getPointerCount() == 1) {
                    // Detector distances run opposite to the finger's motion, so they are negated
                    // to find the direction; the raw distances are what gets reported.
                    Direction dir = resolveDirection(-distanceX, -distanceY);
                    if (dir != null) {
                        handled = notifyListener(dir.scrollGesture, distanceX, distanceY, handled);
                    }
                }
                return handled;
            }

            // Left empty because long press comes from this class's own timer, which moves past
            // the slop and other events can cancel.
            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                cancelLongPress();
                boolean handled = false;
                if (e2.getPointerCount() == 1) {
                    // Velocities already carry the sign of the motion, so they are not negated.
                    Direction dir = resolveDirection(velocityX, velocityY);
                    if (dir != null) {
                        switch (dir) {
                            case RIGHT:
                            case LEFT:
                                // A fling slower than 350 pixels per second on its dominant axis
                                // reports nothing and returns false.
                                if (Math.abs(velocityX) < 350) {
                                    return false;
                                }
                                break;
                            case UP:
                            case DOWN:
                                if (Math.abs(velocityY) < 350) {
                                    return false;
                                }
                                break;
                        }
                        handled = notifyListener(dir.throwGesture, velocityX, velocityY, handled);

                    }
                }
                return handled;
            }
        });
        detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                cancelLongPress();
                boolean handled = false;
                if (e.getPointerCount() == 1) {
                    handled = notifyListener(Gesture.SINGLETAP_ONLY, e.getX(), e.getY(), handled);
                }
                return handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                cancelLongPress();
                boolean handled = false;
                if (e.getPointerCount() == 1) {
                    handled = notifyListener(Gesture.DOUBLE_TAP, e.getX(), e.getY(), handled);
                }
                return handled;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                cancelLongPress();
                // Consumes every event within a double tap and keeps the long press from firing
                // during it.
                return true;
            }
        });
    }

    private void attachTo(View view) {
        Resources r = view.getResources();
        scrollThreshold = r.getDimension(DimenIds.pinch_scroll_threshold);
        touchSlop = r.getDimension(DimenIds.touch_slop);
        // The view itself is the listener; a view that does not implement Listener fails this
        // cast.
        listener = (Listener) view;
        setupDetector(view.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    private void startLongPress(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        // One second after the down, LONGPRESS fires at the down point unless something cancels it
        // first.
        handler.postDelayed(longPressRunnable, 1000);
    }

    public GestureHandler(View view) {
        attachTo(view);
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one.
        handler = new Handler();
    }

    /**
     * Handles events that the caller routes here rather than through the view's touch listener.
     * When an event is handled, the next handleTouch call is skipped and returns true.
     */
    public boolean dispatchTouch(MotionEvent event) {
        boolean handled = handleTouch(event);
        if (handled) {
            ignoreNext = true;
        }
        return handled;
    }

    public interface Listener {
        /**
         * Called first for every event; false skips both the reports and the detector for that
         * event.
         */
        boolean shouldHandleTouch(MotionEvent event);

        boolean onGesture(Gesture gesture, float x, float y);
    }

    public enum Gesture {
        DOWN,MOVE,LONGPRESS,SHOWPRESS,SHOWPRESS_UP,SINGLETAP,SINGLETAP_ONLY,
        SCROLL_RIGHT,SCROLL_LEFT,SCROLL_UP,SCROLL_DOWN,SCROLL_UP_END,SCROLL_DOWN_END,
        DOUBLE_TAP,
        THROW_RIGHT,THROW_LEFT,THROW_UP,THROW_DOWN,
        PINCH_START,PINCH_IN,PINCH_OUT,PINCH_MOVE,PINCH_UP,PINCH_DOWN,PINCH_LEFT,PINCH_RIGHT,PINCH_DONE,
        UP,CANCEL,NONE
    }
}
