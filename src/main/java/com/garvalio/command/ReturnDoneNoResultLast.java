package com.garvalio.command;

import f.c_2;

/**
 * Reports DONE via statusWith, attaching no payload (null).
 */
final class ReturnDoneNoResultLast implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.statusWith(CommandStatus.DONE, command, null);
    }
  }
