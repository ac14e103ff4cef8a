/*
 * Copies dimension resource ids from the app's R class into public constants, together with a few
 * style ids, so that code can refer to them under these names. Each constant holds the same id as
 * its R field; the names follow R, mixing camelCase and underscores.
 */
package com.garvalio;

public final class DimenIds {
    public static final int command_text_size = R.dimen.command_text_size;
    public static final int dialogTopOffset = R.dimen.dialogTopOffset;
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int editorMaxHeight = R.dimen.editorMaxHeight;
    public static final int elementStrokeWidth = R.dimen.elementStrokeWidth;
    public static final int fieldPopupSize = R.dimen.fieldPopupSize;
    public static final int filterIcon = R.dimen.filterIcon;
    public static final int formMargin = R.dimen.formMargin;
    public static final int infoDialogTopOffset = R.dimen.infoDialogTopOffset;
    public static final int keyHeight = R.dimen.keyHeight;
    public static final int keySpacing = R.dimen.keySpacing;
    public static final int keypadPadding = R.dimen.keypadPadding;
    public static final int lineHeight = R.dimen.lineHeight;
    public static final int listRowHeight = R.dimen.listRowHeight;
    public static final int operator_text_size = R.dimen.operator_text_size;
    public static final int paragraphMinWidth = R.dimen.paragraphMinWidth;
    public static final int pinch_scroll_threshold = R.dimen.pinch_scroll_threshold;
    public static final int popupInset = R.dimen.popupInset;
    public static final int popupOffset = R.dimen.popupOffset;
    public static final int popup_margin = R.dimen.popup_margin;
    public static final int popup_offset = R.dimen.popup_offset;
    public static final int scanMargin = R.dimen.scanMargin;
    public static final int scanMaxSize = R.dimen.scanMaxSize;
    public static final int span_padding = R.dimen.span_padding;
    public static final int touch_slop = R.dimen.touch_slop;

    /**
     * From here the ids are mixed. activityDialogTheme, dialogTheme, editorTextAppearance and
     * select_dialog_theme are R.style ids, while the scale and text entries are R.dimen ids. A
     * style id needs a style lookup, not a dimension lookup.
     */
    public static final int activityDialogTheme = R.style.activityDialogTheme;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int editorTextAppearance = R.style.editorTextAppearance;
    /**
     * The scale and text constants come in matching sizes, from VerySmall through XXXLarge.
     */
    public static final int scaleLarge = R.dimen.scaleLarge;
    public static final int scaleRegular = R.dimen.scaleRegular;
    public static final int scaleSmall = R.dimen.scaleSmall;
    public static final int scaleVerySmall = R.dimen.scaleVerySmall;
    public static final int scaleXLarge = R.dimen.scaleXLarge;
    public static final int scaleXXLarge = R.dimen.scaleXXLarge;
    public static final int scaleXXXLarge = R.dimen.scaleXXXLarge;
    public static final int select_dialog_theme = R.style.select_dialog_theme;
    public static final int textLarge = R.dimen.textLarge;
    public static final int textRegular = R.dimen.textRegular;
    public static final int textSmall = R.dimen.textSmall;
    public static final int textVerySmall = R.dimen.textVerySmall;
    public static final int textXLarge = R.dimen.textXLarge;
    public static final int textXXLarge = R.dimen.textXXLarge;
    public static final int textXXXLarge = R.dimen.textXXXLarge;
}
