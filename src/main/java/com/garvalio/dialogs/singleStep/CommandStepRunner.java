/*
 * Runs on the UI thread after SingleStepDialog.runStep posts it, showing the command and arming
 * the step button. It keeps the dialog, command, step and result subject for StepClickListener,
 * which receives this runner.
 */
package com.garvalio.dialogs.singleStep;

import com.garvalio.command.Command;
import com.garvalio.command.FormRunJob;

import io.reactivex.subjects.PublishSubject;

class CommandStepRunner implements Runnable {
    final SingleStepDialog dialog;
    final Command command;
    final FormRunJob.Step step;
    final PublishSubject result;

    CommandStepRunner(SingleStepDialog dialog, Command command, FormRunJob.Step step, PublishSubject result) {
        this.dialog = dialog;
        this.command = command;
        this.step = step;
        this.result = result;
    }

    @Override
    public void run() {
        this.dialog.stepView.setCommand(this.command);

        this.dialog.stepButton.setEnabled(true);
        this.dialog.stepButton.setText("STEP");
        this.dialog.stepButton.setOnClickListener(new StepClickListener(this));
    }
}
