package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class ListGotoFormLayout implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Same as ListGotoForm with LIST_GOTO_FORM_LAYOUT; the final argument is still 2.
      return ButtonCommand.dispatch(ButtonCommand.LIST_GOTO_FORM_LAYOUT, job, command, 2);
    }
  }
