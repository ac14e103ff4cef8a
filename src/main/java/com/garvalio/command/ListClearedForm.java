/*
 * Step that returns ButtonCommand.dispatch for LIST_CLEARED_FORM with the job, command and fixed
 * argument 1.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class ListClearedForm implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.LIST_CLEARED_FORM, job, command, 1);
    }
  }
