package com.garvalio.command;

import f.c_2;

/**
 * Same as GotoFormList, but targets GOTO_FORM_LIST_LAYOUT_STANDARD.
 */
final class GotoFormListStandard implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.goTo(ButtonCommand.GOTO_FORM_LIST_LAYOUT_STANDARD, job, command);
    }
  }
