package com.garvalio.activities;

import android.graphics.Rect;

import com.garvalio.entry.EntryControl;

/**
 * A screen that opens a field's popup (picker, list) next to the field when it is tapped.
 */
public interface PopupHost {
    /**
     * The entry was tapped; rect is its place on the screen.
     */
    void onEntryRect(EntryControl item, Rect rect);
}
