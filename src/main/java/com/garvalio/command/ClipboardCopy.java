/*
 * Runnable that puts a text on the system clipboard and then reports DONE for its command through
 * the given AsyncSubject. It picks the old clipboard service or ClipData by API level.
 */
package com.garvalio.command;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.text.ClipboardManager;

import io.reactivex.subjects.AsyncSubject;

final class ClipboardCopy implements Runnable {
   final FormRunJob job;
   final String text;
   final AsyncSubject subject;
   final Command command;

   ClipboardCopy(FormRunJob job, String text, AsyncSubject subject, Command command) {
      this.job = job;
      this.text = text;
      this.subject = subject;
      this.command = command;
   }

   @Override
   public void run() {
      // Before API 11 only the text-only clipboard service exists
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         ((ClipboardManager)this.job.getContext().getSystemService("clipboard")).setText(this.text);
      } else {
         android.content.ClipboardManager clipboard = (android.content.ClipboardManager)this.job.getContext().getSystemService("clipboard");
         ClipData.Item item = new ClipData.Item(this.text);
         // The description labels the clip and declares a single plain-text MIME type, so readers
         // of the clipboard can take it as text.
         ClipData clip = new ClipData(new ClipDescription("Formwright Field", new String[]{"text/plain"}), item);
         clipboard.setPrimaryClip(clip);
      }

      // Subscribers of an AsyncSubject see nothing on onNext alone; the DONE result reaches them
      // when onComplete follows.
      this.subject.onNext(this.job.resultOf(CommandStatus.DONE, this.command, null));
      this.subject.onComplete();
   }
}
