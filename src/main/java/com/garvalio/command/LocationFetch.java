/*
 * Permission callback that, once location access is granted, asks LocationFetcher for a fix,
 * stores it on the app object and writes it into each GPS-format field of the job's record. The
 * command's result is DONE when a fix arrives and FAILED when access is denied or no fix is given.
 * On each path the subject gets one result and is then completed, so the AsyncSubject releases it.
 */
package com.garvalio.command;

import android.location.Location;

import com.garvalio.App;
import com.garvalio.GarvalioApp;
import com.garvalio.common.LocationFetcher;
import com.garvalio.async.PermissionCallback;
import com.garvalio.common.EntryType;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import java.util.Collections;
import java.util.Locale;

import io.reactivex.subjects.AsyncSubject;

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
               if (location == null) {
                  LocationFetch.this.subject.onNext(LocationFetch.this.job.resultOf(CommandStatus.FAILED, LocationFetch.this.command, null));
               } else {
                  // The record's GPS fields get the fix as their format shows it, "0.000000,0.000000";
                  // a list screen's job has no record.
                  String latLon = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
                  CommandSource record = LocationFetch.this.job.getState();
                  for (DataEvent event : record != null ? record.getEvents() : Collections.<DataEvent>emptyList()) {
                     if (event.getEntryType() == EntryType.FORMAT_GPS) {
                        // For latitude 12.5 and longitude -3.25, latLon is "12.500000,-3.250000";
                        // Locale.US keeps the decimal point, so a comma-decimal locale cannot
                        // clash with the separating comma.
                        event.getValue().setValue(LocationFetch.this.job.getFormContext(), latLon, DataEvent.EventMode.UPDATE_UI);
                     }
                  }
                  LocationFetch.this.subject.onNext(LocationFetch.this.job.resultOf(CommandStatus.DONE, LocationFetch.this.command, null));
               }

               // This completes the subject after either the FAILED or the DONE result, so the
               // AsyncSubject delivers it.
               LocationFetch.this.subject.onComplete();
            }
         });
      } else {
         this.subject.onNext(this.job.resultOf(CommandStatus.FAILED, this.command, null));
         this.subject.onComplete();
      }

   }
}
