package com.garvalio.command;

import f.c_2;

final class ShowReport implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      // Passes the SHOW_REPORT target to ButtonCommand.report; no parameters are read.
      return ButtonCommand.report(ButtonCommand.SHOW_REPORT, job, command);
    }
  }
