package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class DelegateXAlt implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Same as DelegateX; both read the one static ButtonCommand.delegateX field.
      return ButtonCommand.delegateX.execute(job, command);
    }
  }
