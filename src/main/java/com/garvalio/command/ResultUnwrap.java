package com.garvalio.command;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * The job argument is not kept; the mapping depends only on the result.
 */
final class ResultUnwrap implements Function<CommandResult, Observable<CommandResult>> {
   ResultUnwrap(FormRunJob job) {
   }

   // A stop result is replaced by its own stream, anything else is passed on as is
   @Override
   public Observable<CommandResult> apply(CommandResult result) {
      return result.status == CommandStatus.STOP_EXECUTING ? result.toObservable() : Observable.just(result);
   }
}
