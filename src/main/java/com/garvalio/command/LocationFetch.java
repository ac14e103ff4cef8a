package com.garvalio.command;

import android.location.Location;

import com.garvalio.App;
import com.garvalio.GarvalioApp;
import com.garvalio.common.LocationFetcher;
import com.garvalio.async.PermissionCallback;

import io.reactivex.subjects.AsyncSubject;

/**
 * With permission it fetches a location; without it, it reports FAILED.
 */
final class LocationFetch extends PermissionCallback<Boolean> {
   final FormRunJob job;
   final AsyncSubject subject;
   final Command command;

   LocationFetch(FormRunJob job, AsyncSubject subject, Command command) {
      this.job = job;
      this.subject = subject;
      this.command = command;
   }

   @Override
   public void onResult(Boolean granted) {
      if (granted) {
         LocationFetcher.Companion.getLocationWithDialog(this.job.getActivity(), new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Location location) {
               ((GarvalioApp)App.getInstance()).setLocation(location);
               // The location is saved even when null; only a non-null one counts as DONE.
               if (location == null) {
                  LocationFetch.this.subject.onNext(LocationFetch.this.job.resultOf(CommandStatus.FAILED, LocationFetch.this.command, null));
               } else {
                  LocationFetch.this.subject.onNext(LocationFetch.this.job.resultOf(CommandStatus.DONE, LocationFetch.this.command, null));
               }

               // In every branch the subject gets exactly one result and then completes.
               LocationFetch.this.subject.onComplete();
            }
         });
      } else {
         this.subject.onNext(this.job.resultOf(CommandStatus.FAILED, this.command, null));
         this.subject.onComplete();
      }

   }
}
