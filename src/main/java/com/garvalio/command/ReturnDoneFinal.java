/*
 * Step that, like ReturnDone, answers with the job's DONE status for the command.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class ReturnDoneFinal implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return job.status(CommandStatus.DONE, command);
    }
  }
