package com.garvalio.command;

import f.c_2;

/**
 * Reports DONE for the command, the same way ReturnDone does.
 */
final class ReturnDoneSilent implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.status(CommandStatus.DONE, command);
    }
  }
