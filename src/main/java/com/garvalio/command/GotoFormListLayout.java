/*
 * Step that returns ButtonCommand.goTo for GOTO_FORM_LIST_LAYOUT with the job and command.
 */
package com.garvalio.command;

import io.reactivex.Observable;

final class GotoFormListLayout implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.goTo(ButtonCommand.GOTO_FORM_LIST_LAYOUT, job, command);
    }
  }
