/*
 * Step that writes the fixed text "VALUE IN FIELD" into the record of the event from
 * job.param(command, 0, 1), with UI update, and returns DONE. With no event it calls the job's
 * next step.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;
import com.garvalio.runtime.DataEvent;

import io.reactivex.Observable;

final class UpdateFieldValue implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      DataEvent event = job.param(command, 0, 1);
      if (event != null) {
         event.getRecord().setField(job.getFormContext(), "VALUE IN FIELD", DataEvent.EventMode.UPDATE_UI);
         return job.statusWith(CommandStatus.DONE, command, null);
      } else {
         return job.next(command);
      }
    }
  }
