package com.garvalio.command;

import com.garvalio.dialogs.FormException;

import f.c_2;

final class ListClearedFormLayoutStandard implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      // Dispatches LIST_CLEARED_FORM_LAYOUT_STANDARD with final argument 1; FormException
      // propagates.
      return ButtonCommand.dispatch(ButtonCommand.LIST_CLEARED_FORM_LAYOUT_STANDARD, job, command, 1);
    }
  }
