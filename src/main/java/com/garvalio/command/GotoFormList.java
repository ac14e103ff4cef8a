/*
 * Step that returns ButtonCommand.goTo for GOTO_FORM_LIST with the job and command.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class GotoFormList implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.goTo(ButtonCommand.GOTO_FORM_LIST, job, command);
    }
  }
