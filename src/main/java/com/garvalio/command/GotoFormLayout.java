/*
 * Step that returns ButtonCommand.dispatch for GOTO_FORM_LAYOUT with the job, command and fixed
 * argument 3.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class GotoFormLayout implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.GOTO_FORM_LAYOUT, job, command, 3);
    }
  }
