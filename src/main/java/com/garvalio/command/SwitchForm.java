/*
 * Step that returns ButtonCommand.dispatch for SWITCH_FORM with the job, command and fixed
 * argument 3.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class SwitchForm implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.SWITCH_FORM, job, command, 3);
    }
  }
