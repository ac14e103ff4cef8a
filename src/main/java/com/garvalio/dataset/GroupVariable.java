package com.garvalio.dataset;

/**
 * A variable of a group of forms, as filters and text fields refer to it: by its name.
 */
public interface GroupVariable {

    String getName();
}
