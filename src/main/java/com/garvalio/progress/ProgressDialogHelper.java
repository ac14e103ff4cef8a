/*
 * Drives an Android ProgressDialog from a stream of ProgressUpdate values. progressUpdates creates
 * a subject whose items are handled on the main thread and mapped by their type code onto message,
 * maximum and progress changes. The dialog field is shared by every method. dismiss sets it to
 * null, after which isShowing is false and later updates are ignored. An error or completion of
 * the stream dismisses the dialog.
 */
package com.garvalio.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.garvalio.R;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.progressRx.ProgressUpdate;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

/**
 * Wraps a {@link ProgressDialog} and applies the progress updates published to its subject.
 */
public class ProgressDialogHelper {
    private ProgressDialog progressDialog;

    /**
     * Builds a non-cancelable spinner dialog and shows it at once, so updates published afterwards
     * find isShowing true.
     */
    public ProgressDialogHelper(Activity context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.progress_message));
        progressDialog.setTitle("Loading Form...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Wraps a dialog built elsewhere without showing it, so onNext drops updates until the caller
     * shows it.
     */
    public ProgressDialogHelper(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private void ensureShowing() {
        if (!progressDialog.isShowing())
            progressDialog.show();

    }

    public void dismiss() {
        if (isShowing()) {
            progressDialog.dismiss();
            // Clearing the reference makes isShowing false from here on, so a second dismiss does
            // nothing.
            progressDialog = null;
        }
    }

    /**
     * Each call creates a new subject and subscribes one observer to it before returning it, so
     * items the caller publishes are applied to this dialog.
     */
    public PublishSubject<ProgressUpdate> progressUpdates() {
        PublishSubject<ProgressUpdate> progressSubject = PublishSubject.create();
        // hide keeps the observer from reaching the subject itself, serialize orders calls from
        // several threads, and observeOn runs every callback on the main thread.
        progressSubject.hide().serialize().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ProgressUpdate>() {
            @Override
            public void onError(Throwable e) {
                ViewUtils.logError("SF", e);
                dismiss();
            }

            @Override
            public void onComplete() {
                dismiss();
            }

            @Override
            public void onNext(ProgressUpdate next) {
                // Updates other than the show-completed type are dropped while the dialog is
                // hidden or after it has been dismissed.
                if (isShowing()) {
                    // Type codes not listed match no case and change nothing.
                    switch(next.type) {
                        case 6: // message text
                            ensureShowing();
                            progressDialog.setMessage(next.message);
                            break;
                        case 7: // message resource id
                            ensureShowing();
                            progressDialog.setMessage(progressDialog.getContext().getResources().getString(next.value));
                            break;
                        case 4: // increment by one
                            ensureShowing();
                            progressDialog.incrementProgressBy(1);
                            break;
                        case 5: // maximum
                            ensureShowing();
                            progressDialog.setMax(next.value);
                            break;
                        case 8: // show completed
                            // Throws from inside onNext on the main thread instead of changing the
                            // dialog.
                            throw new IllegalArgumentException("UpdateTaskDlg does not support ProgressType.SHOW_COMPLETED");
                        case 3: // progress
                            ensureShowing();
                            progressDialog.setProgress(next.value);
                            break;
                    }
                }
                else if ((next.type == 8)) {
                    // The show-completed type is also rejected when the dialog is not showing, so
                    // it fails in both branches.
                    throw new IllegalArgumentException("UpdateTaskDlg does not support ProgressType.SHOW_COMPLETED");
                }
            }
        });
        return progressSubject;
    }

    /**
     * The null check comes first because dismiss clears the reference.
     */
    public boolean isShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        progressDialog.setCancelable(cancelable);
    }

}
