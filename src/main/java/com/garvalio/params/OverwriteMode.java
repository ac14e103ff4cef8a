package com.garvalio.params;

/**
 * What a command does with a file that already exists.
 */
public enum OverwriteMode {
    OVERWRITE
}
