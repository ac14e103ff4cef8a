package com.garvalio.progress;

/**
 * Adds lifecycle hooks and back-press handling to a progress callback.
 */
public interface ProgressController extends ProgressCallback {
    public void onHide();

    public void onStart();

    boolean isActive();

    public void onReset();

    // returns true if the back press was handled
    boolean handleBack(boolean backHandled);

}
