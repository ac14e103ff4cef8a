package com.garvalio.command.params;

/**
 * How a field is filled when a command shows its input: through the picker or the keyboard.
 */
public enum PickerMode {
    PICKER,
    KEYBOARD;

    public boolean isKeyboardInput() {
        return this == KEYBOARD;
    }
}
