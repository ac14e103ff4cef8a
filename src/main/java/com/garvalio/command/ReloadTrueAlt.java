/*
 * Runnable that, like ReloadTrue, reloads the source in the job's form context with true and 0.
 */
package com.garvalio.command;

import com.garvalio.runtime.CommandSource;

final class ReloadTrueAlt implements Runnable {
   final CommandSource source;
   final FormRunJob job;

   ReloadTrueAlt(CommandSource source, FormRunJob job) {
      this.source = source;
      this.job = job;
   }

   @Override
   public void run() {
      this.source.reload(this.job.getFormContext(), true, 0);
   }
}
