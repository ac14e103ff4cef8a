/*
 * Adapts a Kotlin three-argument function to the popup item listener, forwarding each selected
 * item, its position and the optional flag straight to it.
 */
package com.garvalio.runtime;

import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;

import kotlin.jvm.functions.Function3;

final class PopupCallbackAdapter implements PopupPlacement.PopupItemListener {
    private final Function3 callback;

    PopupCallbackAdapter(Function3 callback) {
        this.callback = callback;
    }

    @Override
    public final void onItemSelected(PopupItem popupItem, int position, boolean isOptional) {
        callback.invoke(popupItem, position, isOptional);
    }
}
