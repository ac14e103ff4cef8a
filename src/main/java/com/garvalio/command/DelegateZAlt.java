/*
 * Step that, like DelegateZ, passes the job and command to ButtonCommand.delegateZ and returns its
 * stream.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class DelegateZAlt implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.delegateZ.execute(job, command);
    }
  }
