/*
 * Runnable that reloads the source in the job's form context with the flag false and the value 0.
 */
package com.garvalio.command;

import com.garvalio.runtime.CommandSource;

final class ReloadFalse implements Runnable {
   final CommandSource source;
   final FormRunJob job;

   ReloadFalse(CommandSource source, FormRunJob job) {
      this.source = source;
      this.job = job;
   }

   @Override
   public void run() {
      this.source.reload(this.job.getFormContext(), false, 0);
   }
}
