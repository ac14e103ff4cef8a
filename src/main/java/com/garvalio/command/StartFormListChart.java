/*
 * Step that starts the list chart activity with the job's form context, its search key and the
 * flag true, then returns a FINISH status with null as third argument.
 */
package com.garvalio.command;

import android.content.Intent;

import com.garvalio.activities.FormListChartAct;

import io.reactivex.Observable;

final class StartFormListChart implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) {
      Intent intent = FormListChartAct.makeIntent(job.getFormContext(), job.getSearchKey(), true);
      job.getActivity().startActivity(intent);
      return job.statusWith(CommandStatus.FINISH, command, null);
    }
  }
