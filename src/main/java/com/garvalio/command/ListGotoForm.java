/*
 * Step that returns ButtonCommand.dispatch for LIST_GOTO_FORM with the job, command and fixed
 * argument 2.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class ListGotoForm implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.LIST_GOTO_FORM, job, command, 2);
    }
  }
