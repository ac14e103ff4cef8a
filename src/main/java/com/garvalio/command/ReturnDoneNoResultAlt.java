/*
 * Step that, like ReturnDoneNoResult, returns DONE for the command with a null third argument.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class ReturnDoneNoResultAlt implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return job.statusWith(CommandStatus.DONE, command, null);
    }
  }
