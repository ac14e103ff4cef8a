package com.garvalio.command;

import f.c_2;

final class ReturnDoneFinal implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      // Reports DONE for the command without reading parameters.
      return job.status(CommandStatus.DONE, command);
    }
  }
