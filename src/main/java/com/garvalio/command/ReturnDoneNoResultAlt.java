package com.garvalio.command;

import f.c_2;

/**
 * Same as ReturnDoneNoResult: DONE with a null payload.
 */
final class ReturnDoneNoResultAlt implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.statusWith(CommandStatus.DONE, command, null);
    }
  }
