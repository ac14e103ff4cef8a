package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class SwitchForm implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Dispatches SWITCH_FORM with final argument 3; FormException propagates.
      return ButtonCommand.dispatch(ButtonCommand.SWITCH_FORM, job, command, 3);
    }
  }
