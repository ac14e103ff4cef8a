/*
 * Abstract vertical scrolling container driven by a GestureHandler, which it creates in
 * onFinishInflate with itself as the listener. Scroll and pinch gestures move the scroll offset
 * directly, with upward moves capped at pageLength and downward moves at 0. The end gestures
 * instead start an animated glide through a ScrollAnimator, and any other gesture goes to the
 * subclass's handleGesture. Each movement, direct or animated, is first reported as a delta to the
 * optional OnScrollListener. consumeScroll lets another component feed gestures in and learn how
 * much of the amount this view used.
 */
package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garvalio.common.GestureHandler;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ScrollAnimator;

public abstract class GestureScrollLayout extends ViewGroup implements GestureHandler.Listener {
	private OnScrollListener scrollListener;
	protected ScrollAnimator scroller;
	protected boolean multiTouch;
	/**
	 * Horizontal position that consumeScroll reads for left and right gestures; nothing in this
	 * class assigns it after it starts at 0.
	 */
	protected int currentScroll = 0;
	/**
	 * Largest vertical offset the upward gestures allow; set through setPageLength.
	 */
	protected int pageLength;

	public interface OnScrollListener {
		boolean onScroll(int amount);
	}

	public GestureScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void dispatchScroll(int amount) {
		if (scrollListener != null) {
			scrollListener.onScroll(amount);
		}
	}

	@Override
	public boolean onGesture(GestureHandler.Gesture gesture, float x, float y) {
		boolean result;
		// special gestures
		switch (gesture) {
			// The glide target is the current offset minus a tenth of y, capped at pageLength: at
			// offset 200 with y = -500 the target is 200 + 50 = 250.
			case SCROLL_UP_END: {
				int deltaY = getScrollY() - (int) (y / 10);
				if (deltaY > pageLength) {
					deltaY = pageLength;
				}
				animateScrollTo(deltaY);
				result = true;
				break;
			}
			// Same target rule with a floor of 0: at offset 30 with y = 600 the target is 30 - 60
			// = -30, which is raised to 0.
			case SCROLL_DOWN_END: {
				int deltaY = getScrollY() - (int) (y / 10);
				if (deltaY < 0) {
					deltaY = 0;
				}
				animateScrollTo(deltaY);
				result = true;
				break;
			}
			case SCROLL_UP:
			case PINCH_UP: {
				if (gesture == GestureHandler.Gesture.PINCH_UP) {
					PopupViewLayout popup = getPopupViewLayout();
					if (popup != null) {
						popup.onPinch();
					}
				}
				// Trims y so the offset cannot pass pageLength: with pageLength 1000, offset 950
				// and y 80, y becomes 50. The delta is reported before scrollBy, so the listener
				// hears of the move before it happens.
				if (getScrollY() + y > pageLength) {
					y = pageLength - getScrollY();
				}
				int delta = (int) y;
				dispatchScroll(delta);
				scrollBy(0, delta);
				result = true;
				break;
			}
			case SCROLL_DOWN:
			case PINCH_DOWN: {
				if (gesture == GestureHandler.Gesture.PINCH_DOWN) {
					PopupViewLayout popup = getPopupViewLayout();
					if (popup != null) {
						popup.onPinch();
					}
				}
				// Trims y so the offset stops at 0: at offset 40 with y = -100, y becomes -40.
				if (getScrollY() + y < 0) {
					y = -getScrollY();
				}
				int delta = (int) y;
				dispatchScroll(delta);
				scrollBy(0, delta);
				result = true;
				break;
			}
			// NONE is reported as handled without any effect.
			case NONE:
				result = true;
				break;
			default:
				result = this.handleGesture(gesture, x, y);
				break;
		}
		return result;
	}

	/**
	 * Needs onFinishInflate to have run, because scroller is created there. The animator gets the
	 * start offset and the distance rather than the target, along with 800 as its duration
	 * argument, the per-step listener and the runnable for the end.
	 */
	protected void animateScrollTo(int y) {
		int start = getScrollY();
		int dy = y - start;
		scroller.startScroll(start, dy, 800,
				this.scrollAnimationListener, this.dismissPopupRunnable);
		invalidate();
	}

	/**
	 * When run, it tells the nearest PopupViewLayout ancestor, if there is one, that the scroll
	 * finished; animateScrollTo hands it to the animator.
	 */
	private Runnable dismissPopupRunnable = new Runnable() {
		@Override
		public void run() {
			PopupViewLayout popup = getPopupViewLayout();
			if (popup != null) {
				popup.onScrollFinished();
			}
		}
	};

	/**
	 * Walks up the parent chain and returns the first PopupViewLayout found, or null when no
	 * ancestor is one.
	 */
	public PopupViewLayout getPopupViewLayout() {
		PopupViewLayout result = null;
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof PopupViewLayout) {
				result = (PopupViewLayout) parent;
				break;
			}
			parent = parent.getParent();
		}
		return result;
	}

	/**
	 * Each animation step reports the change from the current offset, then jumps to the absolute
	 * offset y, so listeners get deltas rather than positions.
	 */
	private ScrollAnimator.ScrollListener scrollAnimationListener
			= new ScrollAnimator.ScrollListener() {
		@Override
		public void onScrollTo(int y) {
			dispatchScroll(y - getScrollY());
			scrollTo(0, y);
		}
	};

	public abstract boolean handleGesture(GestureHandler.Gesture gestureType, float x, float y);

	/**
	 * Returns how much of amount this view used. Vertical gestures go through onGesture and report
	 * the change in offset, so a clamp gives a smaller value: at offset 950 with pageLength 1000,
	 * amount 80 returns 50. Horizontal gestures report the drop in currentScroll. Throws, UP and
	 * CANCEL are passed on but report 0.
	 */
	public int consumeScroll(GestureHandler.Gesture gesture, float amount) {
		int result;
		int initialScroll;
		switch (gesture) {
			case SCROLL_UP:
			case SCROLL_DOWN:
				initialScroll = getScrollY();
				// on gesture could define its own rules for how scrolling and consumption proceeds.
				onGesture(gesture, 0, amount);
				result = this.getScrollY() - initialScroll;
				break;

			case SCROLL_LEFT:
			case SCROLL_RIGHT:
				initialScroll = currentScroll;
				onGesture(gesture, amount, 0);
				result = initialScroll - currentScroll;
				break;

			case THROW_LEFT:
			case THROW_RIGHT:
			case UP:
			case CANCEL:
				onGesture(gesture, amount, 0);
				result = 0;
				break;

			case THROW_UP:
			case THROW_DOWN:
				onGesture(gesture, 0, amount);
				result = 0;
				break;

			default:
				result = 0;
		}
		return result;
	}

	@Override
	protected void onFinishInflate() {
		// The handler receives this view as its listener, and the reference is not kept here.
		new GestureHandler(this);
		this.scroller = new ScrollAnimator(this);
		super.onFinishInflate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes over the touch stream only while more than one pointer is down, and records this
		// in multiTouch for subclasses.
		if (event.getPointerCount() > 1) {
			multiTouch = true;
		} else {
			multiTouch = false;
		}
		return multiTouch;
	}

	public void setOnScrollListener(OnScrollListener l) {
		this.scrollListener = l;
	}

	protected void setPageLength(int length) {
		this.pageLength = length;
	}

	@Override
	public boolean shouldHandleTouch(MotionEvent event) {
		return true;
	}
}
