/*
 * Step that passes the job and command to ButtonCommand.delegateY and returns its result stream.
 */
package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import io.reactivex.Observable;

final class DelegateY implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      return ButtonCommand.delegateY.execute(job, command);
    }
  }
