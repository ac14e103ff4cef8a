package com.garvalio;

public final class DimenIds2 {
    public static final int activityDialogTheme = R.style.activityDialogTheme;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int editorTextAppearance = R.style.editorTextAppearance;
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
