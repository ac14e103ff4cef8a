/*
 * Step that copies a value event's record into a target event of another source, looks up the row
 * for the target's key and, when it is found, loads that record into the source.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;
import com.garvalio.data.FormContext;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import io.reactivex.Observable;

final class SearchRecord implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      DataEvent valueEvent = job.param(command, 0, 1);
      CommandSource source = job.source(command, 2, 3);
      DataEvent targetEvent = null;
      if (source != null) {
         targetEvent = command.resolveEvent(source, 3);
      }

      if (valueEvent != null && targetEvent != null) {
         targetEvent.updateRecord(job.getFormContext(), valueEvent.getRecord(), DataEvent.EventMode.UPDATE_UI, false);
         // findRow gives -1 when no row matches the key; the step then falls through to the job's
         // next step.
         long rowId = targetEvent.getRecord().findRow(job.keyOf(targetEvent.getKey()));
         if (rowId != -1L) {
            FormContext context = job.getFormContext();
            source.log(context, "SEARCH_FORM " + source);
            source.loadRecord(context, job.keyOf(targetEvent.getKey()), rowId, CommandSource.LoadMode.LOAD_ALL_FIELDS, 0);
            // The source goes with the DONE status as its third argument.
            return job.statusWith(CommandStatus.DONE, command, source);
         }
      }

      return job.next(command);
    }
  }
