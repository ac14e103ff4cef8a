package com.garvalio.command;

import f.c_2;

/**
 * Works exactly like ReturnDone: it reports DONE and reads no parameters.
 */
final class ReturnDoneQuiet implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return job.status(CommandStatus.DONE, command);
    }
  }
