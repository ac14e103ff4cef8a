package com.garvalio.dialogs;

/** A command step could not go on with its form: the form or its data is missing or unusable. */
public class FormException extends Exception {

    public FormException(String message) {
        super(message);
    }

    public FormException(String message, Throwable cause) {
        super(message, cause);
    }
}
