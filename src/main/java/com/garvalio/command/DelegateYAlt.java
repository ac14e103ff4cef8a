package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class DelegateYAlt implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Same forwarding as DelegateY, going to ButtonCommand.delegateY.
      return ButtonCommand.delegateY.execute(job, command);
    }
  }
