/*
 * Lists the states a command run can end in, each with four flags: error, finish, stop and
 * need-input. isFailure and isDeferred read the same flags as getError and getNeedInput.
 */
package com.garvalio.command;

public enum CommandStatus {
    DONE(false, false, false, false),
    NO_COMMANDS(true, false, false, false),
    FAILED(true, false, false, false),
    ERRORS(true, false, false, false),
    TOAST(true, false, false, false),
    CONTEXT_SWITCH(true, false, false, false),
    STOP_EXECUTING(false, false, true, false),
    FINISH(false, true, false, false),
    SAVE_CHANGES(false, false, false, false),
    IGNORE_CHANGES(false, false, false, false),
    NEED_FORM_DATASET(false, false, false, true),
    NEED_FORMITEM(false, false, false, true),
    PASS_TEST(false, false, false, false),
    FAIL_TEST(true, false, false, false);

    private final boolean error;
    private final boolean finish;
    private final boolean needInput;
    private final boolean stop;

    /**
     * Arguments come as error, finish, stop, needInput, unlike the field order, so STOP_EXECUTING
     * sets only stop and the NEED_ constants only needInput.
     */
    CommandStatus(boolean error, boolean finish, boolean stop, boolean needInput) {
        this.error = error;
        this.finish = finish;
        this.stop = stop;
        this.needInput = needInput;
    }

    public boolean getStop() {
        return stop;
    }

    public boolean getFinish() {
        return finish;
    }

    public boolean getNeedInput() {
        return needInput;
    }

    public boolean getError() {
        return error;
    }

    public boolean isFailure() {
        return error;
    }

    /** The command waits for input and runs later. */
    public boolean isDeferred() {
        return needInput;
    }
}
