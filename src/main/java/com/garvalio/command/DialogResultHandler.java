/*
 * Callback for the dirty-form confirm dialog that turns the dialog's result code into a command
 * status on the owning ShowDialogAndSave's subject.
 */
package com.garvalio.command;

import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.reactive.ResultObserver;

class DialogResultHandler implements ConfirmDialog2.Callback {
      final ShowDialogAndSave owner;

      DialogResultHandler(ShowDialogAndSave owner) {
         this.owner = owner;
      }

      @Override
      public void onDialogResult(int result) {
         // A code of -1 gives DONE, while 0 and 1 give FAILED; any other code emits nothing and
         // leaves the subject open.
         switch(result) {
         case -1:
            this.owner.job.status(CommandStatus.DONE, this.owner.command).subscribeWith(new ResultObserver<>(this.owner.subject));
            break;
         case 0:
         case 1:
            this.owner.job.status(CommandStatus.FAILED, this.owner.command).subscribeWith(new ResultObserver<>(this.owner.subject));
         }

      }
   }
