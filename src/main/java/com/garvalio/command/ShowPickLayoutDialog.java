package com.garvalio.command;

import f.c_2;
import f.r.a;

final class ShowPickLayoutDialog implements FormRunJob.Step {
    @Override
    public c_2<CommandResult> execute(FormRunJob job, Command command) {
      a subject = a.T();
      // The dialog is shown on the UI thread, and its outcome arrives through the subject.
      job.getActivity().runOnUiThread(new PickLayoutRunnable(this, job, command, subject));
      return subject.a();
    }
  }
