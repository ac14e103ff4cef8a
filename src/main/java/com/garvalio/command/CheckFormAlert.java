/*
 * Step that guards a dirty form with a confirm dialog before the chain goes on. A clean form
 * instead shows its alert for the form key and passes straight to the job's next step.
 */
package com.garvalio.command;

import android.app.Activity;

import com.garvalio.StringIds;
import com.garvalio.command.params.DialogParams;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

final class CheckFormAlert implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      // A changed form waits for the answer: OK goes on, Cancel ends the chain.
      if (job.getState().isDirty()) {
         Activity activity = job.getActivity();
         AsyncSubject<CommandResult> subject = AsyncSubject.create();
         // Dialogs must be built on the UI thread, so the dialog is posted there; the returned
         // subject stays silent until DialogResultHandler gives it a status.
         activity.runOnUiThread(new ShowDialogAndSave(job, new DialogParams(activity.getString(StringIds.CONFIRM_TITLE),
               activity.getString(StringIds.CONFIRM_MESSAGE), activity.getString(StringIds.defaultOkLabel),
               activity.getString(StringIds.defaultCancelLabel)), command, subject));
         return subject;
      } else {
         job.showAlert(job.getActivity(), job.getState().getFormKey());
         return job.next(command);
      }
    }
  }
