package com.garvalio.command;

import f.c_2;

final class ShowReportStandard implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      // Same as ShowReport, but passes SHOW_REPORT_STANDARD.
      return ButtonCommand.report(ButtonCommand.SHOW_REPORT_STANDARD, job, command);
    }
  }
