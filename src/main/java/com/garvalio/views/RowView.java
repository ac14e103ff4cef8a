package com.garvalio.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of a list. A tap on one of its buttons is the button's own: consumeTap tells the screen so.
 */
public class RowView extends LinearLayout {

    public RowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the tap of the event hit a clickable child of the row, which handles it itself.
     */
    public boolean consumeTap(ListViewGroup.GestureEvent event) {
        return hitsClickable(this, event.getX(), event.getY());
    }

    public boolean handleTap(ListViewGroup.GestureEvent event) {
        return consumeTap(event);
    }

    private static boolean hitsClickable(ViewGroup group, int screenX, int screenY) {
        Rect r = new Rect();
        int[] loc = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != VISIBLE) {
                continue;
            }
            c.getLocationOnScreen(loc);
            r.set(loc[0], loc[1], loc[0] + c.getWidth(), loc[1] + c.getHeight());
            if (!r.contains(screenX, screenY)) {
                continue;
            }
            if (c.isClickable() && c.isEnabled()) {
                return true;
            }
            if (c instanceof ViewGroup && hitsClickable((ViewGroup) c, screenX, screenY)) {
                return true;
            }
        }
        return false;
    }

    /** Ends the pressed look of a long press. */
    public void clearPressed() {
        setPressed(false);
    }

    public void cancelPress() {
        setPressed(false);
    }

    /** Ends the look of a drag. */
    public void resetDragState() {
        setPressed(false);
        setAlpha(1f);
    }
}
