/*
 * Runnable, posted to the UI thread by ShowPickLayoutDialog, that opens a layout picker limited to
 * form layouts for the job's current form name, form id and layout key. It passes itself to
 * PickLayoutCallback, so the pick can reach the job, command and subject.
 */
package com.garvalio.command;

import com.garvalio.StringIds;
import com.garvalio.dialogs.LayoutPickerDialog;

import io.reactivex.subjects.AsyncSubject;

class PickLayoutRunnable implements Runnable {
      final FormRunJob job;
      final Command command;
      final AsyncSubject subject;

      PickLayoutRunnable(ShowPickLayoutDialog owner, FormRunJob job, Command command, AsyncSubject subject) {
         this.job = job;
         this.command = command;
         this.subject = subject;
      }

      @Override
      public void run() {
         (new LayoutPickerDialog(this.job.getFormContext(), null, StringIds.PICK_LAYOUT_TITLE, this.job.getState().getFormName(), this.job.getState().getOptions().getFormId(), this.job.getState().getLayoutKey(), null, LayoutPickerDialog.PickMode.PICK_ONLY_FORM_LAYOUTS, new PickLayoutCallback(this))).show();
      }
   }
