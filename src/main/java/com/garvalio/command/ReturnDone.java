package com.garvalio.command;

import f.c_2;

/**
 * Ends the step with DONE and reads no command parameters.
 */
final class ReturnDone implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.status(CommandStatus.DONE, command);
    }
  }
