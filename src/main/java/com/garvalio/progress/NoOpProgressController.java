/*
 * Implements every ProgressController callback with an empty body, so it can stand in wherever
 * progress should go unreported. Both boolean queries return false.
 */
package com.garvalio.progress;

public class NoOpProgressController implements ProgressController {
    @Override
    public void onProgressStep(int stepIncrement, int current) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean handleBack(boolean backHandled) {
        // Returns false whatever backHandled is, so a back press is always reported as not handled
        // here.
        return false;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void startStep(int messageRes, int max) {

    }

    @Override
    public void complete() {

    }

    @Override
    public void setMax(int max) {

    }

    @Override
    public void show() {

    }

    @Override
    public void setCancelable(boolean cancelable) {

    }

    @Override
    public void setProgress(int delta) {

    }
}
