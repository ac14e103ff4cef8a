/*
 * Runnable that, like ReloadFalse, reloads the source in the job's form context with false and 0.
 */
package com.garvalio.command;

import com.garvalio.runtime.CommandSource;

final class ReloadFalseAlt implements Runnable {
   final CommandSource source;
   final FormRunJob job;

   ReloadFalseAlt(CommandSource source, FormRunJob job) {
      this.source = source;
      this.job = job;
   }

   @Override
   public void run() {
      this.source.reload(this.job.getFormContext(), false, 0);
   }
}
