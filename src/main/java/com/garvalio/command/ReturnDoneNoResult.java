/*
 * Step that answers with the job's DONE status for the command, passing null as the third
 * argument.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class ReturnDoneNoResult implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return job.statusWith(CommandStatus.DONE, command, null);
    }
  }
