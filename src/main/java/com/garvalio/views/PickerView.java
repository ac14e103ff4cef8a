package com.garvalio.views;

/**
 * A field's view that picks its value on a screen of its own (a calendar, a clock), which a
 * command can open.
 */
public interface PickerView {
    void showPicker();
}
