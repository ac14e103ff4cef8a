/*
 * Step that opens the form named by the command's source through the layout item the command finds
 * for that form. When there is no source or no layout item, the chain goes straight to the job's
 * next step. Otherwise the returned stream ends with DONE once opening the form completes, or
 * carries the error if it fails.
 */
package com.garvalio.command;

import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.FormException;
import com.garvalio.data.FormLayout;
import com.garvalio.data.FormOptions;
import com.garvalio.layout.LayoutItem;
import com.garvalio.runtime.CommandSource;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.AsyncSubject;

final class SearchFormLoad implements FormRunJob.Step {
    @Override
    public Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException {
      CommandSource source = job.source(command, 0, 4);
      if (source != null) {
         LayoutItem layoutItem;
         layoutItem = command.findLayout(source.getFormId(), source.getFormName());
         if (layoutItem != null) {
            FormLayout item = command.loadLayout(job.getFormContext(), source.getFormName(), CommandSource.LoadMode.LOAD_ALL_FIELDS);
            // When the command has no stored layout, one is built from the source itself with all
            // fields loaded.
            if (item == null) {
               item = FormLayout.create(job.getContext(), source, CommandSource.LoadMode.LOAD_ALL_FIELDS);
            }

            AsyncSubject subject = AsyncSubject.create();
            layoutItem.openForm(job, job.getFormContext(), source.getOptions(), item.build(job.getFormContext(), source.getOptions().getLayoutKey(), FormOptions.SORT_FIELD, FormOptions.SORT_DIRECTION, CommandSource.LoadMode.LOAD_ALL_FIELDS), false, false, null).subscribeWith(new DisposableObserver<CommandResult>() {
               @Override
               public void onError(Throwable error) {
                  ViewUtils.logError("SF", error);
                  subject.onError(error);
               }

               @Override
               public void onComplete() {
                  // Values from openForm are ignored; only its completion turns into the DONE
                  // result.
                  subject.onNext(job.resultOf(CommandStatus.DONE, command, null));
                  subject.onComplete();
               }

               @Override
               public void onNext(CommandResult result) {
               }
            });
            // hide() keeps callers from casting the stream back to the subject and pushing values
            // into it.
            return subject.hide();
         }
      }

      return job.next(command);
   }
}
