package com.garvalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupPlacement.PopupPosition;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.TipPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root layout of a screen that shows popups over its content. Popups open at a point (screen
 * coordinates) or in a box, stack in the order shown, and close on a tap outside the top one, on
 * back, or when the screen closes them by id. The screen (or a listener) hears when the layout is
 * first laid out, and when the soft keyboard comes or goes.
 */
public class PopupViewLayout extends FrameLayout {

    public interface PopupListener {
        /**
         * The layout has its size: popups and tips can now be placed.
         */
        void onLayoutReady(PopupViewLayout layout);
    }

    public interface PopupStateListener {
        /**
         * True while the host takes no tips (paused, or already done).
         */
        boolean isPaused();
    }

    public interface OnKeyboardListener {
        void onKeyboardChanged(boolean showing);
    }

    /** Where a shown popup goes: at a point, or in a box (explicit left/right). */
    private static final class Anchor {
        final int x, y, left, right, top, bottom;
        final boolean box;

        Anchor(int x, int y) {
            this.x = x;
            this.y = y;
            this.left = this.right = this.top = this.bottom = 0;
            this.box = false;
        }

        Anchor(int left, int right, int top, int bottom) {
            this.x = this.y = 0;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.box = true;
        }
    }

    private final List<PopupItem> popups = new ArrayList<>();
    private final Map<PopupItem, Anchor> anchors = new HashMap<>();
    private PopupListener layoutListener;
    private OnKeyboardListener keyboardListener;
    private boolean readySent;
    private boolean keyboardOn;
    private final int[] location = new int[2];

    public PopupViewLayout(Context context) {
        super(context);
    }

    public PopupViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ---- finding the layout

    /**
     * The PopupViewLayout that holds this view (or the view itself), else the one in the view's
     * window, else null.
     */
    public static PopupViewLayout find(View view) {
        if (view == null) {
            return null;
        }
        for (ViewParent p = view instanceof PopupViewLayout ? (ViewParent) view : view.getParent();
             p != null; p = p.getParent()) {
            if (p instanceof PopupViewLayout) {
                return (PopupViewLayout) p;
            }
        }
        PopupViewLayout found = findIn(view.getRootView());
        if (found == null) {
            Activity activity = activityOf(view.getContext());
            if (activity != null && activity.getWindow() != null) {
                found = findIn(activity.getWindow().getDecorView());
            }
        }
        return found;
    }

    public static PopupViewLayout forView(View view) {
        return find(view);
    }

    public static PopupViewLayout of(View view) {
        return find(view);
    }

    public static PopupViewLayout from(View view) {
        return find(view);
    }

    public static PopupViewLayout findParent(View view) {
        return find(view);
    }

    private static PopupViewLayout findIn(View v) {
        if (v instanceof PopupViewLayout) {
            return (PopupViewLayout) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                PopupViewLayout found = findIn(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    // ---- listeners

    public void setOnLayoutListener(PopupListener listener) {
        this.layoutListener = listener;
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public boolean getKeyboardOn() {
        return keyboardOn;
    }

    // ---- showing

    /**
     * Shows the popup at the screen point (x, y): its position says on which side of the point it
     * opens. With closeOthers, popups already open are closed first.
     */
    public void show(PopupPlacement popup, int x, int y, boolean closeOthers) {
        if (closeOthers) {
            closeAll();
        }
        getLocationOnScreen(location);
        add(popup, new Anchor(x - location[0], y - location[1]));
    }

    public void showPopup(PopupPlacement popup, int x, int y, boolean closeOthers) {
        show(popup, x, y, closeOthers);
    }

    public void showMenu(PopupPlacement popup, int x, int y, boolean closeOthers) {
        show(popup, x, y, closeOthers);
    }

    /**
     * Shows the popup from left to right (screen x), below bottom, or above top when it does not
     * fit below.
     */
    public void showPopup(PopupItem popup, int left, int right, int top, int bottom, boolean closeOthers) {
        if (closeOthers) {
            closeAll();
        }
        getLocationOnScreen(location);
        add(popup, new Anchor(left - location[0], right - location[0], top - location[1], bottom - location[1]));
    }

    /**
     * Shows the tip's bubble at the screen point, unless the host is paused. A tap on the tip
     * closes it.
     */
    public void showTip(Tip tip, int x, int y, PopupPosition position, PopupStateListener host) {
        if (host != null && host.isPaused()) {
            return;
        }
        TipPopup popup = new TipPopup(getContext(), tip, position, (source, id, checked) -> close(source.getPopupId()));
        show(popup, x, y, false);
    }

    public void showPopup(Tip tip, int x, int y, PopupPosition position, PopupStateListener host) {
        showTip(tip, x, y, position, host);
    }

    private void add(PopupItem popup, Anchor anchor) {
        if (popup.getParent() instanceof ViewGroup) {
            ((ViewGroup) popup.getParent()).removeView(popup);
        }
        int width = anchor.box ? anchor.right - anchor.left : LayoutParams.WRAP_CONTENT;
        popups.add(popup);
        anchors.put(popup, anchor);
        addView(popup, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    // ---- finding and closing popups

    public PopupItem find(String popupId) {
        for (int i = popups.size() - 1; i >= 0; i--) {
            if (popups.get(i).getPopupId().equals(popupId)) {
                return popups.get(i);
            }
        }
        return null;
    }

    public boolean isShowing() {
        return !popups.isEmpty();
    }

    public boolean isPopupShowing() {
        return isShowing();
    }

    public boolean hasPopup() {
        return isShowing();
    }

    /**
     * Closes the popups with this id; true if there was one.
     */
    public boolean close(String popupId) {
        boolean closed = false;
        for (int i = popups.size() - 1; i >= 0; i--) {
            if (popups.get(i).getPopupId().equals(popupId)) {
                remove(popups.get(i), false);
                closed = true;
            }
        }
        return closed;
    }

    public boolean dismiss(String popupId) {
        return close(popupId);
    }

    public boolean dismissPopup(String popupId) {
        return close(popupId);
    }

    public boolean closePopup(String popupId) {
        return close(popupId);
    }

    public boolean closeItem(String popupId) {
        return close(popupId);
    }

    public boolean hidePopup(String popupId) {
        return close(popupId);
    }

    /**
     * Closes the top popup; true if there was one.
     */
    public boolean dismiss() {
        return closeTop(false);
    }

    public boolean closeIfOpen() {
        return closeTop(false);
    }

    /**
     * Closes the top popup as the back key does; true if there was one, so the screen knows the
     * key was used.
     */
    public boolean handleBack() {
        return closeTop(true);
    }

    public boolean handleBackPressed() {
        return closeTop(true);
    }

    public boolean closePopup() {
        return closeTop(true);
    }

    public boolean dismissPopup() {
        return closeTop(true);
    }

    public void closeAll() {
        while (!popups.isEmpty()) {
            remove(popups.get(popups.size() - 1), false);
        }
    }

    public void dismissAll() {
        closeAll();
    }

    /** A pinch on the content closes the popups. */
    public void onPinch() {
        closeAll();
    }

    /** Popups close once the content has scrolled away under them. */
    public void onScrollFinished() {
        closeAll();
    }

    /** Places the popups again, after their anchors moved. */
    public void refresh() {
        for (PopupItem p : popups) {
            p.requestLayout();
        }
        requestLayout();
    }

    private boolean closeTop(boolean byBack) {
        if (popups.isEmpty()) {
            return false;
        }
        remove(popups.get(popups.size() - 1), byBack);
        return true;
    }

    private void remove(PopupItem popup, boolean byBack) {
        popups.remove(popup);
        anchors.remove(popup);
        removeView(popup);
        popup.onRemoved(byBack);
    }

    // ---- placement

    /**
     * The side a popup for this screen rectangle should open on: below it (TOP) when it sits in
     * the upper half of the layout, else above it (BOTTOM).
     */
    public PopupPosition placementFor(Rect screenRect) {
        getLocationOnScreen(location);
        int centerY = screenRect.centerY() - location[1];
        return centerY < getHeight() / 2 ? PopupPosition.TOP : PopupPosition.BOTTOM;
    }

    public PopupPosition choosePosition(Rect screenRect) {
        return placementFor(screenRect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;
        for (PopupItem popup : popups) {
            Anchor a = anchors.get(popup);
            int w = popup.getMeasuredWidth();
            int h = popup.getMeasuredHeight();
            int left;
            int top;
            if (a.box) {
                left = a.left;
                top = a.bottom + h <= height ? a.bottom : a.top - h;
            } else {
                PopupPosition pos = popup instanceof PopupPlacement
                        ? ((PopupPlacement) popup).getPosition() : PopupPosition.TOP;
                switch (pos) {
                    case RIGHT:
                        left = a.x - w;
                        top = a.y - h / 2;
                        break;
                    case LEFT:
                        left = a.x;
                        top = a.y - h / 2;
                        break;
                    case BOTTOM:
                        left = ((PopupPlacement) popup).getLeftLayout(a.x, width);
                        top = a.y - h;
                        break;
                    default:
                        left = popup instanceof PopupPlacement
                                ? ((PopupPlacement) popup).getLeftLayout(a.x, width) : a.x - w / 2;
                        top = a.y;
                        break;
                }
            }
            left = Math.max(0, Math.min(left, width - w));
            top = Math.max(0, Math.min(top, height - h));
            popup.layout(left, top, left + w, top + h);
        }
        if (!readySent && width > 0 && height > 0) {
            readySent = true;
            // after this layout pass, so the listener may show popups
            post(this::notifyReady);
        }
    }

    private void notifyReady() {
        PopupListener listener = layoutListener;
        if (listener == null && activityOf(getContext()) instanceof PopupListener) {
            listener = (PopupListener) activityOf(getContext());
        }
        if (listener != null) {
            listener.onLayoutReady(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the soft keyboard takes a quarter of the height or more; the width stays
        if (oldh > 0 && w == oldw) {
            boolean on = h < oldh * 3 / 4 || (keyboardOn && h < oldh);
            if (on != keyboardOn) {
                keyboardOn = on;
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardChanged(on);
                }
            }
        }
    }

    /**
     * A touch outside the top popup closes it and goes no further.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!popups.isEmpty() && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PopupItem top = popups.get(popups.size() - 1);
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            if (x < top.getLeft() || x >= top.getRight() || y < top.getTop() || y >= top.getBottom()) {
                remove(top, false);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
