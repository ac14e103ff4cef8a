package com.garvalio.runtime;

public class CommandSource {

    /** How a form's data set is opened, and what happens to the messages of a failed open. */
    public enum RunMode {
        OPEN_FULLY_NO_ERRORS, OPEN_FULLY_APPEND_ERRORS, OPEN_FOR_RESTORE
    }

    /** Which values of a record are loaded. */
    public enum LoadMode {
        LOAD_ALL_FIELDS, LOAD_ONLY_CHANGES, LOAD_ONLY_CHANGES_RETURNING
    }

    /** What a report's snapshot of the records loads. */
    public enum Token {
        LOAD_ALL_NO_PICTURES
    }
}
