package com.garvalio.dialogs.progressRx;

import com.garvalio.progress.ProgressController;

import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Runs a callback's work off the main thread behind a ProgressRxDialog. The work reports through
 * the ProgressController it is given; its result (0 or a message resource) is shown as the
 * finished state, and onFinished runs once the user closes it. Cancelling in the dialog stops the
 * work and calls onFinished with a null result.
 */
public class ProgressRxTask
{
  public interface Callback
  {
    /** Runs on a background thread; returns 0 when done, else a message resource id. */
    int runInBackground(ProgressController controller, Object stepData, boolean first);

    /** Runs on the main thread. */
    void onFinished(ProgressController controller, Integer result);
  }

  private final ProgressRxDialog dialog;
  private final Object stepData;
  private final boolean first;
  private final Callback callback;
  private final Controller controller = new Controller();
  private PublishSubject<ProgressEvent> dialogEvents;
  private PublishSubject<ProgressEvent> taskEvents;
  private Disposable work;
  private boolean finished;

  public ProgressRxTask(ProgressRxDialog dialog, Object stepData, boolean first, Callback callback)
  {
    this.dialog = dialog;
    this.stepData = stepData;
    this.first = first;
    this.callback = callback;
  }

  /**
   * Shows the dialog and starts the work. Call on the main thread.
   */
  public void execute()
  {
    dialogEvents = dialog.observeEvents();
    taskEvents = dialog.createProgressFlow(null, controller);
    dialog.show();
    work = Single.fromCallable(() -> callback.runInBackground(controller, stepData, first))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> onDone(result, null), error -> onDone(null, error));
  }

  private void onDone(final Integer result, Throwable error)
  {
    if (controller.cancelled)
      return;
    taskEvents.onNext(new ProgressEvent(2));
    // The dialog shows the result, and the error's message when the work failed; onFinished
    // runs when the user closes it.
    List<String> messages = error == null ? null : Collections.singletonList(String.valueOf(error.getMessage()));
    dialogEvents.onNext(new ProgressEvent(8, result == null ? 0 : result, null, () -> finish(result), messages));
  }

  private void finish(Integer result)
  {
    if (!finished)
    {
      finished = true;
      callback.onFinished(controller, result);
    }
  }

  private void cancel()
  {
    controller.cancelled = true;
    controller.resume();
    if (work != null)
      work.dispose();
    finish(null);
  }

  /**
   * Feeds the task's view. While the dialog is paused, the work waits at its next report.
   */
  private final class Controller implements ProgressController, ProgressRxDialog.ProgressCallbacks
  {
    volatile boolean cancelled;
    private boolean paused;
    private int progress;

    private void send(ProgressEvent event)
    {
      waitWhilePaused();
      taskEvents.onNext(event);
    }

    private synchronized void waitWhilePaused()
    {
      while (paused && !cancelled)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    synchronized void resume()
    {
      paused = false;
      notifyAll();
    }

    // The dialog's action button pauses through onResume and its secondary button goes on
    // through onPause.
    @Override
    public synchronized void onResume()
    {
      paused = true;
    }

    @Override
    public void onPause()
    {
      resume();
    }

    @Override
    public void onCancel()
    {
      cancel();
    }

    @Override
    public void startStep(int messageRes, int max)
    {
      progress = 0;
      send(new ProgressEvent(7, messageRes));
      send(new ProgressEvent(5, max));
      send(ProgressEvent.RESET);
      send(new ProgressEvent(1));
    }

    @Override
    public void complete()
    {
      send(new ProgressEvent(3, Integer.MAX_VALUE));
    }

    @Override
    public void onProgressStep(int stepIncrement, int current)
    {
      progress += stepIncrement;
      send(new ProgressEvent(3, progress));
    }

    @Override
    public void onMessage(String message)
    {
      send(new ProgressEvent(6, message));
    }

    @Override
    public void onComplete()
    {
      complete();
    }

    @Override
    public void onHide()
    {
      AndroidSchedulers.mainThread().scheduleDirect(dialog::hide);
    }

    @Override
    public void onStart()
    {
      AndroidSchedulers.mainThread().scheduleDirect(dialog::show);
    }

    @Override
    public boolean isActive()
    {
      return !cancelled && !finished;
    }

    @Override
    public void onReset()
    {
      progress = 0;
      send(ProgressEvent.RESET);
    }

    @Override
    public boolean handleBack(boolean backHandled)
    {
      // The dialog takes the back key itself.
      return backHandled;
    }

    @Override
    public void setMax(int max)
    {
      send(new ProgressEvent(5, max));
    }

    @Override
    public void show()
    {
      send(new ProgressEvent(1));
    }

    @Override
    public void setCancelable(final boolean cancelable)
    {
      AndroidSchedulers.mainThread().scheduleDirect(() -> dialog.setCancelable(cancelable));
    }

    @Override
    public void setProgress(int value)
    {
      progress = value;
      send(new ProgressEvent(3, value));
    }
  }
}
