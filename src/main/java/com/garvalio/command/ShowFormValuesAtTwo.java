/*
 * Step that resumes the job with true and the selection of the record of the event from
 * job.param(command, 2, 1); with no event it calls next.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;
import com.garvalio.runtime.DataEvent;

import io.reactivex.Observable;

final class ShowFormValuesAtTwo implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      DataEvent event = job.param(command, 2, 1);
      if (event != null) {
        return job.resume(true, command, event.getRecord().getSelection());
      } else {
        return job.next(command);
      }
    }
  }
