/*
 * Runnable that reloads the source in the job's form context with the flag true and the value 0.
 */
package com.garvalio.command;

import com.garvalio.runtime.CommandSource;

final class ReloadTrue implements Runnable {
   final CommandSource source;
   final FormRunJob job;

   ReloadTrue(CommandSource source, FormRunJob job) {
      this.source = source;
      this.job = job;
   }

   @Override
   public void run() {
      this.source.reload(this.job.getFormContext(), true, 0);
   }
}
