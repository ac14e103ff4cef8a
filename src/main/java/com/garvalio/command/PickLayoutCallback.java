/*
 * Callback for the layout picker that applies the chosen layout through the job, or reports
 * FAILED_RESULT when nothing was picked.
 */
package com.garvalio.command;

import com.garvalio.dialogs.LayoutPickerDialog;
import com.garvalio.reactive.ResultObserver;
import com.garvalio.model.layout.CategoryItem;

class PickLayoutCallback implements LayoutPickerDialog.PickCallback {
      final PickLayoutRunnable owner;

      PickLayoutCallback(PickLayoutRunnable owner) {
         this.owner = owner;
      }

      @Override
      public void onResult(boolean picked, CategoryItem item, String label, Boolean option) {
         if (picked) {
            this.owner.job.applyLayout(this.owner.command, item).subscribeWith(new ResultObserver<>(this.owner.subject));
         } else {
            this.owner.subject.onNext(CommandResult.FAILED_RESULT);
         }

         // An AsyncSubject hands on only the last value it holds when onComplete is called.
         this.owner.subject.onComplete();
      }
   }
