/*
 * Step that answers with the job's DONE status for the command and does no other work.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class ReturnDone implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return job.status(CommandStatus.DONE, command);
    }
  }
