/*
 * Copies the icon drawable ids of R into constants; the constant names are camelCase forms of the
 * resource names.
 */
package com.garvalio;

public final class Drawables {
    public static final int backIcon = R.drawable.back_icon;
    public static final int listsIcon = R.drawable.lists_icon;
    public static final int openIcon = R.drawable.open_icon;
    public static final int processIcon = R.drawable.process_icon;
    public static final int saveIcon = R.drawable.save_icon;
}
