package com.garvalio.command;

import f.c_2;

/**
 * Routes through ButtonCommand.goTo to GOTO_FORM_LIST and reads no command parameters.
 */
final class GotoFormList implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      return ButtonCommand.goTo(ButtonCommand.GOTO_FORM_LIST, job, command);
    }
  }
