/*
 * Holds int constants: three icon type codes all equal to 0, one equal to 1, and two fixed int
 * arrays.
 */
package com.garvalio;

/**
 * Has no methods or mutable state, and each member is a public static final int.
 */
public final class IconIds {
    public static final int iconTypeNone = 0;
    public static final int iconTypeDefault = 0;
    public static final int iconTypeHidden = 0;
    public static final int iconTypeVisible = 1;

    public static final int[] primaryIcons = new int[] { 2130837565 };
    public static final int[] statusIcons = new int[] { 2130837525, 2130837543 };
}
