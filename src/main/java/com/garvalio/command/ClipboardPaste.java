/*
 * Runnable that reads the clipboard's text, writes it into the event's record and reports DONE
 * through the given AsyncSubject. A missing clip, item or text becomes an empty string, so the
 * field is then set to empty.
 */
package com.garvalio.command;

import android.content.ClipData;
import android.os.Build;
import android.text.ClipboardManager;

import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.NativeData;

import io.reactivex.subjects.AsyncSubject;

final class ClipboardPaste implements Runnable {
   final FormRunJob job;
   final DataEvent event;
   final AsyncSubject subject;
   final Command command;

   ClipboardPaste(FormRunJob job, DataEvent event, AsyncSubject subject, Command command) {
      this.job = job;
      this.event = event;
      this.subject = subject;
      this.command = command;
   }

   @Override
   public void run() {
      CharSequence text;
      // Before API 11 only the text-only clipboard service exists
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         text = ((ClipboardManager)this.job.getContext().getSystemService("clipboard")).getText();
      } else {
         ClipData clip = ((android.content.ClipboardManager)this.job.getContext().getSystemService("clipboard")).getPrimaryClip();
         // An empty clipboard has no primary clip, and that case also gives an empty text.
         if (clip != null) {
            ClipData.Item item = clip.getItemAt(0);
            if (item != null) {
               text = item.getText();
            } else {
               text = "";
            }
         } else {
            text = "";
         }
      }

      // Clips without text content give no text
      if (text == null) {
         text = "";
      }

      // The field is changed on a copy under EventMode.IGNORE, and the copy is handed back through
      // updateRecord with UPDATE_UI; the event's own record changes only through that call.
      NativeData record = this.event.getRecord().copy();
      record.setField(this.job.getFormContext(), text.toString(), DataEvent.EventMode.IGNORE);
      this.event.updateRecord(this.job.getFormContext(), record, DataEvent.EventMode.UPDATE_UI, false);
      this.subject.onNext(this.job.resultOf(CommandStatus.DONE, this.command, null));
      this.subject.onComplete();
   }
}
