/*
 * Copies one style id of R into a constant.
 */
package com.garvalio;

public final class StyleIds {
    public static final int pickerDialog = R.style.pickerDialog;
}
