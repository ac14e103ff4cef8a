package com.garvalio.params;

import android.content.res.Resources;

/**
 * One option of a parameter chosen from a fixed set (an enum constant).
 */
public interface Choice<T extends Enum<T> & Choice<T>> {
    String getLabel(Resources resources);

    /** The option keeps the whole picture inside the frame. */
    boolean isFitInside();

    int getDescRes();

    /** The parameter value holding this option. */
    ListBoxData createParam();
}
