package com.garvalio.command;

import f.c_2;
import f.m.e_2;

/**
 * The job argument is not kept; the mapping depends only on the result.
 */
final class ResultUnwrap implements e_2<CommandResult, c_2<CommandResult>> {
   ResultUnwrap(FormRunJob job) {
   }

   // A stop result is replaced by its own stream, anything else is passed on as is
   @Override
   public c_2<CommandResult> a(CommandResult result) {
      return result.status == CommandStatus.STOP_EXECUTING ? result.toObservable() : c_2.u(result);
   }
}
