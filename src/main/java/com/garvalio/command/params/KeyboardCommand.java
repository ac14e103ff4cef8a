package com.garvalio.command.params;

/**
 * The default value of the show-keyboard parameter.
 */
public final class KeyboardCommand {
    private KeyboardCommand() {
    }

    public static PickerParam create() {
        return new PickerParam(false, PickerMode.KEYBOARD);
    }
}
