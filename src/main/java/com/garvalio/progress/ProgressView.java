package com.garvalio.progress;

/**
 * Minimal progress surface: maximum, visibility, cancelability and the current value.
 */
public interface ProgressView {
    void setMax(int max) ;

    // show the progress UI
    void show();

    void setCancelable(boolean cancelable);

    void setProgress(int delta);
}
