/*
 * Runnable that shows a three-button confirm dialog built from string resource ids, with the fixed
 * leaveNeutral text on the neutral button. LayoutDialogListener reads its fields back when the
 * user answers, so they carry both statuses, the data, the optional positive hook and the subject
 * that gets the result.
 */
package com.garvalio.command;

import com.garvalio.StringIds;
import com.garvalio.dialogs.ConfirmDialog2;

import io.reactivex.subjects.AsyncSubject;

final class ShowLayoutDialog implements Runnable {
   final FormRunJob job;
   final int titleId;
   final int messageId;
   final int positiveId;
   final int negativeId;
   /**
    * May be null; the listener then skips it and only sends positiveStatus.
    */
   final Runnable onPositive;
   final CommandStatus positiveStatus;
   final Command command;
   final Object data;
   final AsyncSubject subject;
   /**
    * The status sent for the neutral button, while the negative button always gives FAILED.
    */
   final CommandStatus neutralStatus;

   ShowLayoutDialog(FormRunJob job, int titleId, int messageId, int positiveId, int negativeId, Runnable onPositive, CommandStatus positiveStatus, Command command, Object data, AsyncSubject subject, CommandStatus neutralStatus) {
      this.job = job;
      this.titleId = titleId;
      this.messageId = messageId;
      this.positiveId = positiveId;
      this.negativeId = negativeId;
      this.onPositive = onPositive;
      this.positiveStatus = positiveStatus;
      this.command = command;
      this.data = data;
      this.subject = subject;
      this.neutralStatus = neutralStatus;
   }

   @Override
   public void run() {
      ConfirmDialog2 dialog = new ConfirmDialog2(this.job.getActivity());
      dialog.setTitleRes(this.titleId);
      dialog.setMessageRes(this.messageId);
      dialog.setPositiveRes(this.positiveId);
      dialog.setNegativeRes(this.negativeId);
      dialog.setNeutralRes(StringIds.leaveNeutral);
      dialog.setCallback(new LayoutDialogListener(this));
      dialog.show();
   }
}
