package com.garvalio.element;

import android.content.res.Resources;

/**
 * Sizes the drawn elements share.
 */
final class ElementSizes {

    private static final int MIN_HEIGHT_DP = 24;

    private ElementSizes() {
    }

    /** The least height of an element, in pixels. */
    static int defaultMinHeight() {
        return (int) (MIN_HEIGHT_DP * Resources.getSystem().getDisplayMetrics().density);
    }
}
