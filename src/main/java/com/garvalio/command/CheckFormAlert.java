package com.garvalio.command;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;

import io.reactivex.Observable;

final class CheckFormAlert implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      // Both branches move to the next step at once; neither waits for the dialog's answer.
      if (job.getState().isDirty()) {
         AlertAct.showOkCancel(job.getActivity(), StringIds.CONFIRM_TITLE, StringIds.CONFIRM_MESSAGE, 3);
         return job.next(command);
      } else {
         job.showAlert(job.getActivity(), job.getState().getFormKey());
         return job.next(command);
      }
    }
  }
