package com.garvalio.views.popup;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A popup shown by a PopupViewLayout. Its id (the name it was created with) lets the screen close
 * it or find it again; the runnables hear when the layout takes it off the screen.
 */
public abstract class PopupItem extends LinearLayout {

    private final String popupId;
    private Runnable notifyRemoved;
    private Runnable notifyRemovedOnBack;

    protected PopupItem(Context c, String popupId) {
        super(c);
        this.popupId = popupId;
        setOrientation(VERTICAL);
        // a tap on the popup must not reach the views under it
        setClickable(true);
    }

    public String getPopupId() {
        return popupId;
    }

    public void setNotifyRemoved(Runnable notifyRemoved) {
        this.notifyRemoved = notifyRemoved;
    }

    /**
     * Runs instead of the notifyRemoved runnable when the popup is closed by the back key.
     */
    public void setNotifyRemovedOnBack(Runnable notifyRemovedOnBack) {
        this.notifyRemovedOnBack = notifyRemovedOnBack;
    }

    /**
     * Called by the layout once the popup has been taken off the screen.
     */
    public void onRemoved(boolean byBack) {
        Runnable r = byBack && notifyRemovedOnBack != null ? notifyRemovedOnBack : notifyRemoved;
        if (r != null) {
            r.run();
        }
    }
}
