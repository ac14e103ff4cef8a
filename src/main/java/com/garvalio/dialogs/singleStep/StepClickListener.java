package com.garvalio.dialogs.singleStep;

import android.view.View;

import com.garvalio.dialogs.FormException;

/**
 * The STEP button: runs the waiting command's step once and passes its results on. The step
 * handed to SingleStepDialog.runStep is bound to its job.
 */
class StepClickListener implements View.OnClickListener {
    final CommandStepRunner runner;

    StepClickListener(CommandStepRunner runner) {
        this.runner = runner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View view) {
        runner.dialog.stepButton.setEnabled(false);
        try {
            runner.step.execute(null, runner.command).subscribe(runner.result);
        } catch (FormException e) {
            runner.result.onError(e);
        }
    }
}
