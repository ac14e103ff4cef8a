/*
 * Adds step, message and completion callbacks to the ProgressView operations.
 */
package com.garvalio.progress;

public interface ProgressCallback extends ProgressView {

    void onProgressStep(int stepIncrement, int current) ;

    void onMessage(String message);

    void onComplete();
}
