package com.garvalio.common;

/** Asked by long work at each step whether it should stop. */
public interface CancelChecker {
    /** True when the work was cancelled; where names the step that asks. */
    boolean isCancelled(String where);
}
