/*
 * Step that returns ButtonCommand.dispatch for LIST_GOTO_FORM_LAYOUT with the job, command and
 * fixed argument 2.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class ListGotoFormLayout implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.LIST_GOTO_FORM_LAYOUT, job, command, 2);
    }
  }
