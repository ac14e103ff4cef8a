/*
 * Step that returns ButtonCommand.report for SHOW_REPORT_STANDARD with the job and command.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class ShowReportStandard implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.report(ButtonCommand.SHOW_REPORT_STANDARD, job, command);
    }
  }
