package com.garvalio.progress;

/**
 * Adds lifecycle hooks and back-press handling to a progress callback.
 */
public interface ProgressController extends ProgressCallback {
    public void onHide();

    public void onStart();

    boolean isActive();

    public void onReset();

    // starts a step: shows the message and counts progress from 0 up to max
    void startStep(int messageRes, int max);

    // marks the current step as done
    void complete();

    // returns true if the back press was handled
    boolean handleBack(boolean backHandled);

}
