package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class DelegateZ implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Forwards job and command unchanged to ButtonCommand.delegateZ, exceptions included.
      return ButtonCommand.delegateZ.execute(job, command);
    }
  }
