/*
 * Step that posts a PickLayoutRunnable to the UI thread and returns a hidden AsyncSubject that
 * later carries the pick's result.
 */
package com.garvalio.command;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

final class ShowPickLayoutDialog implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      AsyncSubject subject = AsyncSubject.create();
      job.getActivity().runOnUiThread(new PickLayoutRunnable(this, job, command, subject));
      return subject.hide();
    }
  }
