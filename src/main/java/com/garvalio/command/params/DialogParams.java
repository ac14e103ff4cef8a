/*
 * Carries the title, message and two button texts of a confirm dialog as values set once in the
 * constructor; two instances are equal when all four texts match.
 */
package com.garvalio.command.params;

import java.util.Objects;

/**
 * Title, message and button texts of a confirm dialog.
 */
public final class DialogParams {
    private final String title;
    private final String message;
    private final String positive;
    private final String negative;

    public DialogParams(String title, String message, String positive, String negative) {
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositive() {
        return positive;
    }

    public String getNegative() {
        return negative;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof, so it returns false here.
        if (!(other instanceof DialogParams))
            return false;
        DialogParams o = (DialogParams) other;
        // Objects.equals treats two null texts as equal, so two dialogs that both lack a negative
        // button can still be equal.
        return Objects.equals(title, o.title) && Objects.equals(message, o.message)
                && Objects.equals(positive, o.positive) && Objects.equals(negative, o.negative);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal dialogs get the same hash.
        return Objects.hash(title, message, positive, negative);
    }
}
