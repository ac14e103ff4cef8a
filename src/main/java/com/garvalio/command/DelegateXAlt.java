/*
 * Step that, like DelegateX, passes the job and command to ButtonCommand.delegateX and returns its
 * stream.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class DelegateXAlt implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.delegateX.execute(job, command);
    }
  }
