/*
 * Step that returns ButtonCommand.goTo for GOTO_FORM_LIST_LAYOUT_STANDARD with the job and
 * command.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class GotoFormListStandard implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.goTo(ButtonCommand.GOTO_FORM_LIST_LAYOUT_STANDARD, job, command);
    }
  }
