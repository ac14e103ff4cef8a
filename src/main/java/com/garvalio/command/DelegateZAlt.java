package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class DelegateZAlt implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Same forwarding as DelegateZ, going to ButtonCommand.delegateZ.
      return ButtonCommand.delegateZ.execute(job, command);
    }
  }
