package com.garvalio.command;

import f.c_2;

final class ReturnDoneLast implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      // Ends the step with DONE, exactly like ReturnDone.
      return job.status(CommandStatus.DONE, command);
    }
  }
