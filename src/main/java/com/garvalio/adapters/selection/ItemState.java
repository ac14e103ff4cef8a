package com.garvalio.adapters.selection;

/**
 * Whether a row of a selection list is picked.
 */
public enum ItemState {
    ON,
    OFF
}
