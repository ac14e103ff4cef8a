/*
 * Permission callback that hands the job, command and subject to ZipHelper when access is granted.
 * Otherwise it ends the command with a failure that carries the ERROR_MESSAGE string.
 */
package com.garvalio.command;

import com.garvalio.StringIds;
import com.garvalio.activities.ZipHelper;
import com.garvalio.async.PermissionCallback;

import io.reactivex.subjects.AsyncSubject;

final class RequestLocationPermission extends PermissionCallback<Boolean> {
   final FormRunJob job;
   final Command command;
   final AsyncSubject subject;

   RequestLocationPermission(FormRunJob job, Command command, AsyncSubject subject) {
      this.job = job;
      this.command = command;
      this.subject = subject;
   }

   @Override
   public void onResult(Boolean granted) {
      if (granted) {
         // This callback does not complete the subject on this path; ZipHelper.run receives it.
         ZipHelper.run(this.job, this.command, this.subject);
      } else {
         this.subject.onNext(this.job.failWith(this.command, this.job.getContext().getString(StringIds.ERROR_MESSAGE)));
         this.subject.onComplete();
      }

   }
}
