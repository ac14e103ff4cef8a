package com.garvalio.common;

import android.view.View;
import android.widget.CompoundButton;

/**
 * How a list row shows one of its buttons: an icon placed at the given alignment, or a check box
 * with a label, and what a tap on it does.
 */
public class ButtonStyle {

    public enum Alignment {
        CENTER, TOP
    }

    private final int iconRes;
    private final int labelRes;
    private final Alignment alignment;
    private final View.OnClickListener clickListener;
    private final CompoundButton.OnCheckedChangeListener checkListener;
    private final boolean checked;
    private boolean enabled = true;

    public ButtonStyle(int iconRes, Alignment alignment, View.OnClickListener listener) {
        this(iconRes, 0, alignment, listener, null, false);
    }

    /** An icon that only shows a state; a tap goes to the row. */
    public ButtonStyle(int iconRes, Alignment alignment) {
        this(iconRes, 0, alignment, null, null, false);
    }

    /** A check box with the label, checked or not. */
    public ButtonStyle(int labelRes, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        this(0, labelRes, Alignment.CENTER, null, listener, checked);
    }

    private ButtonStyle(int iconRes, int labelRes, Alignment alignment,
            View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener checkListener,
            boolean checked) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.alignment = alignment;
        this.clickListener = clickListener;
        this.checkListener = checkListener;
        this.checked = checked;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    /** The listener of a check box style; null for an icon. */
    public CompoundButton.OnCheckedChangeListener getCheckListener() {
        return checkListener;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
