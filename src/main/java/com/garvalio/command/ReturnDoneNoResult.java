package com.garvalio.command;

import f.c_2;

/**
 * Reports DONE through statusWith with a null payload.
 */
final class ReturnDoneNoResult implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.statusWith(CommandStatus.DONE, command, null);
    }
  }
