/*
 * Runnable that shows a confirm dialog whose title, message, OK label and Cancel label come from
 * its DialogParams.
 */
package com.garvalio.command;

import com.garvalio.command.params.DialogParams;
import com.garvalio.dialogs.ConfirmDialog2;

import io.reactivex.subjects.AsyncSubject;

final class ShowDialogAndSave implements Runnable {
   final FormRunJob job;
   final DialogParams params;
   final Command command;
   final AsyncSubject subject;

   ShowDialogAndSave(FormRunJob job, DialogParams params, Command command, AsyncSubject subject) {
      this.job = job;
      this.params = params;
      this.command = command;
      this.subject = subject;
   }

   @Override
   public void run() {
      ConfirmDialog2 dialog = new ConfirmDialog2(this.job.getActivity());
      dialog.setTitle(this.params.getTitle());
      dialog.setMessage(this.params.getMessage());
      dialog.setPositive(this.params.getPositive());
      dialog.setNegative(this.params.getNegative());
      // The handler gets this whole object so it can reach the job, command and subject once the
      // user answers.
      dialog.setCallback(new DialogResultHandler(this));
      dialog.show();
   }
}
