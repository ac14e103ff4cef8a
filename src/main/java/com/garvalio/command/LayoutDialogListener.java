/*
 * Callback for ShowLayoutDialog that maps the pressed button to a status and sends it
 * asynchronously with the owner's data into the owner's subject.
 */
package com.garvalio.command;

import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.reactive.ResultObserver;

class LayoutDialogListener implements ConfirmDialog2.Callback {
      final ShowLayoutDialog owner;

      LayoutDialogListener(ShowLayoutDialog owner) {
         this.owner = owner;
      }

      @Override
      public void onDialogResult(int result) {
         // Positive (-1) runs the optional onPositive hook before reporting positiveStatus;
         // neutral (0) reports neutralStatus; negative (1) reports FAILED. Any other code emits
         // nothing.
         switch(result) {
         case -1:
            if (this.owner.onPositive != null) {
               this.owner.onPositive.run();
            }

            this.owner.job.statusAsync(this.owner.positiveStatus, this.owner.command, this.owner.data).subscribeWith(new ResultObserver<>(this.owner.subject));
            break;
         case 0:
            this.owner.job.statusAsync(this.owner.neutralStatus, this.owner.command, this.owner.data).subscribeWith(new ResultObserver<>(this.owner.subject));
            break;
         case 1:
            this.owner.job.statusAsync(CommandStatus.FAILED, this.owner.command, this.owner.data).subscribeWith(new ResultObserver<>(this.owner.subject));
         }

      }
   }
