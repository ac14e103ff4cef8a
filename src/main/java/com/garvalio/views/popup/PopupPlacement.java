package com.garvalio.views.popup;

import android.content.Context;

/**
 * A popup placed against an anchor point: the position says on which side of the point it opens,
 * and getLeftLayout where its left edge goes. A pick is reported to the PopupItemListener.
 */
public abstract class PopupPlacement extends PopupItem {

    public interface PopupItemListener {
        /**
         * @param popup the popup the item was picked in
         * @param id the id the item was added with (or its row in a list popup)
         * @param checked true for a pick, false when an item is unset
         */
        void onItemSelected(PopupItem popup, int id, boolean checked);
    }

    /**
     * Ordinals matter: PopupView.getLeftLayout switches on them. TOP and BOTTOM name the side the
     * arrow is drawn on, so a TOP popup opens below its point and a BOTTOM one above it.
     */
    public enum PopupPosition {
        TOP,
        BOTTOM,
        RIGHT,
        LEFT,
        ALIGN_LEFT,
        ALIGN_RIGHT,
        ALIGN_RIGHT_FULL,
        ALIGN_FULL,
        STRETCH_FIT,
        LIST_FLIPPER
    }

    /**
     * Tag of a row in a popup list: the id reported when the row is picked, and whether it can be.
     */
    protected static class Token {
        final int index;
        final boolean enabled;

        Token(int index, boolean enabled) {
            this.index = index;
            this.enabled = enabled;
        }
    }

    protected final PopupPosition position;
    private final PopupItemListener listener;

    protected PopupPlacement(Context c, String title, PopupPosition position, PopupItemListener listener) {
        super(c, title);
        this.position = position;
        this.listener = listener;
    }

    public PopupPosition getPosition() {
        return position;
    }

    /**
     * Left edge of the measured popup in a window of windowWidth, for an anchor at x = placeIt.
     */
    public abstract int getLeftLayout(int placeIt, int windowWidth);

    /**
     * Reports a picked item of source to the listener.
     */
    protected void select(PopupItem source, int id, boolean checked) {
        if (listener != null) {
            listener.onItemSelected(source, id, checked);
        }
    }
}
