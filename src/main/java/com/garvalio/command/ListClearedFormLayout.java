/*
 * Step that returns ButtonCommand.dispatch for LIST_CLEARED_FORM_LAYOUT with the job, command and
 * fixed argument 1.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class ListClearedFormLayout implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.dispatch(ButtonCommand.LIST_CLEARED_FORM_LAYOUT, job, command, 1);
    }
  }
