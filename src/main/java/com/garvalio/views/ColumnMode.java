package com.garvalio.views;

/**
 * What a row of a list of records shows.
 */
public final class ColumnMode {

    public enum Mode {
        /** A record: a tap opens it. */
        MODE_NORMAL,
        /** The heading of a group of records (a break column changed its value). */
        MODE_BREAK
    }

    private ColumnMode() {
    }
}
