/*
 * Shows progress for one or more tasks inside a single dialog, and callers drive it by pushing
 * ProgressEvent values into PublishSubjects. Every progress view sits on viewStack. The layout's
 * own view is at index 0, and each task view added by createProgressFlow is pushed on top. General
 * updates from observeEvents go to index 0, while resume, pause and the finished display act on
 * the top view. The action and secondary buttons swap their click handlers as the dialog moves
 * between running, paused and finished states, and hasResult changes what back does.
 */
package com.garvalio.dialogs.progressRx;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.DimenIds;
import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.ViewUtils;
import com.garvalio.async.PermissionCallback;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ProgressRxDialog extends Dialog 
{	
	/**
	 * The constructor, pause, resume, showPaused and showFinished each replace its click handler,
	 * so the last of them called decides what a click does.
	 */
	private Button actionButton;
	/**
	 * Gates resume and the button's enabled state after pause; when false at construction, the
	 * action button starts hidden and the dialog cannot be cancelled.
	 */
	private boolean actionEnabled;
	private Activity host;
	private int pausedColor;
	/**
	 * Saved by showPaused so that back can report the record with 0 when the action button is
	 * never pressed.
	 */
	private InsertPolicy pausedRecord;
	private InsertPolicy.Listener pausedCallback;
	/**
	 * Null until appendMessages first gets a non-empty list. It then grows with messages from
	 * observeEvents and from every task flow, and the whole list is shown whenever observeEvents
	 * handles type 8 with messages.
	 */
	private List<String> errorDetails;
	/**
	 * Set by showPaused or showFinished; from then on back reports results and dismisses instead
	 * of resuming.
	 */
	private boolean hasResult;
	private ProgressEvent finishedEvent;
	
	/**
	 * onCancel comes from cancelTask, onPause from pause and onResume from resume; the instance is
	 * found through a view's tag.
	 */
	public interface ProgressCallbacks 
	{
		void onCancel();
		void onPause();
		void onResume();
	}
	
	/**
	 * peek returns the most recently added task view still present, and get(0) returns the
	 * layout's view.
	 */
	private Stack<ProgressRxView> viewStack = new Stack<>();

	public ProgressRxDialog(Activity activity, boolean actionEnabled, ProgressCallbacks callbacks)
	{
		super(activity, DimenIds.dialogTheme);

		setContentView(LayoutIds.progressRxDialog);
		host = activity;
		this.actionEnabled = actionEnabled;

		// The layout's view carries the constructor's callbacks as its tag and stays at the bottom
		// of the stack.
		ProgressRxView initialView = (ProgressRxView)findViewById(ResourceIds.progressView);
		initialView.setTag(callbacks);
		viewStack.push(initialView);
		
		actionButton = (Button)findViewById(ResourceIds.actionButton);
		
		setCanceledOnTouchOutside(false);
		
		// Starts hidden; resume shows it, and clicking it runs pause.
		Button cancelBut = (Button)findViewById(ResourceIds.secondaryButton);
		cancelBut.setVisibility(View.GONE);
		cancelBut.setOnClickListener(v -> onCancelClicked(v));

		if(actionEnabled)
		{
			setCancelable(true);
			actionButton.setOnClickListener(v -> onActionClicked(v));
		}
		else
		{
			setCancelable(false);
			actionButton.setVisibility(View.GONE);
		}
		
		// Used by showPaused and showFinished to colour the plain finished status when no message
		// resource is given.
		pausedColor = activity.getResources().getColor(ResourceIds.pausedTextColor);
	}

	/**
	 * Acts only when actionEnabled is set. It tells the top view's callbacks to resume, shows that
	 * view's paused-state display and the secondary button, and rebinds the action button so the
	 * next click cancels every task through cancelTask with those same callbacks.
	 */
	private void resume()
	{
		if(actionEnabled)
		{
			ProgressRxView view = viewStack.peek();
			ProgressCallbacks callbacks = (ProgressCallbacks)view.getTag();
			if(callbacks != null)
				callbacks.onResume();
			view.showPausedState();
			findViewById(ResourceIds.secondaryButton).setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(v -> cancelTask(callbacks, v));
		}
	}

	private void onCancelClicked(View v)
	{
		pause();
	}

	private void onActionClicked(View v)
	{
		resume();
	}

	/**
	 * The view holding the callbacks passed in gets no second onCancel here. Every other view is
	 * notified before the dialog closes.
	 */
	private void cancelTask(ProgressCallbacks callbacks, View v)
	{
		if(callbacks != null)
			callbacks.onCancel();
		// Cancel every task still on the stack
		while(!viewStack.isEmpty())
		{
			ProgressRxView view = viewStack.pop();
			ProgressCallbacks vc = (ProgressCallbacks)view.getTag();
			if(vc != null && vc != callbacks)
				vc.onCancel();
		}

		// viewStack is empty at this point, so peek and get(0) would throw if anything updated
		// this dialog afterwards.
		dismissIfShowing();
	}

	/**
	 * Null or empty input changes nothing, and the first real list is copied so later additions
	 * leave the caller's list alone.
	 */
	private void appendMessages(List<String> mes)
	{
		if(mes != null && mes.size() > 0)
		{
			if(this.errorDetails == null)
			{
				this.errorDetails = new ArrayList<>(mes);
			}
			else
				this.errorDetails.addAll(mes);
		}
	}
	
	/**
	 * Undoes resume: it notifies the top view's callbacks, hides the secondary button and paused
	 * display, and makes the next action click run resume again. The button is enabled only if
	 * actionEnabled is set.
	 */
	private void pause()
	{
		ProgressRxView view = viewStack.peek();
		ProgressCallbacks callbacks = (ProgressCallbacks)view.getTag();
		if(callbacks != null)
			callbacks.onPause();
		findViewById(ResourceIds.secondaryButton).setVisibility(View.GONE);
		view.hidePausedState();
		
		actionButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				resume();
			}
		});

		actionButton.setEnabled(actionEnabled);
	}

	/**
	 * These setters target index 0, the layout's view, not whichever task view is on top.
	 */
	public void setMessage(String msg)
	{
		viewStack.get(0).setMessage(msg);
	}

	public void setTag(InsertPolicy policy)
	{
		viewStack.get(0).setTag(policy);
	}
	
	public void setMax(int max)
	{
		viewStack.get(0).setMax(max);
	}

	public void setTitleText(String s)
	{
		TextView tv = (TextView)findViewById(ResourceIds.titleText);
		tv.setText(s);
	}
	
	/**
	 * Gives the top view its finished look. A pauseTextRes above 0 is a string resource shown as
	 * the message, with the with-message status; 0 or less shows the plain finished status in
	 * pausedColor. A click passes record and pauseTextRes to callback, then dismisses.
	 */
	public void showPaused(final InsertPolicy record, final int pauseTextRes, final InsertPolicy.Listener callback)
	{
		hasResult = true;
		actionButton.setVisibility(View.VISIBLE);
		
		actionButton.setText(StringIds.finishedButtonText);
		actionButton.setEnabled(true);

		ProgressRxView view = viewStack.peek();

		if(pauseTextRes > 0)
		{
			view.setMessage(getContext().getString(pauseTextRes));
			view.setPausedText(StringIds.finishedWithMessageStatus);
		}
		else
		{
			view.setPausedText(StringIds.finishedStatus);
			view.setPausedTextColor(pausedColor);
		}

		view.showPausedState();
		this.pausedCallback = callback;
		this.pausedRecord = record;
		
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onResult(record, pauseTextRes);
				dismissIfShowing();
			}
		});
	}
	
	/**
	 * Same display as showPaused, but the resource comes from event.value and a click settles the
	 * event itself through finishWithResult.
	 */
	public void showFinished(final ProgressEvent event)
	{
		hasResult = true;
		
		final int pauseTextRes = event.value;
		finishedEvent = event;
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText(StringIds.finishedButtonText);
		actionButton.setEnabled(true);

		ProgressRxView view = viewStack.peek();

		if(pauseTextRes > 0)
		{
			view.setMessage(getContext().getString(pauseTextRes));
			view.setPausedText(StringIds.finishedWithMessageStatus);
		}
		else
		{
			view.setPausedText(StringIds.finishedStatus);
			view.setPausedTextColor(pausedColor);
		}

		view.showPausedState();

		actionButton.setOnClickListener((View v) -> finishWithResult(event, pauseTextRes, v));
	}
	
	private void finishWithResult(ProgressEvent event, int pauseTextRes, View v)
	{
		// Value 0 reports true, while a positive value such as 5, where a message was shown,
		// reports false.
		event.setResult(pauseTextRes <= 0);
		dismissIfShowing();
	}
	
	/**
	 * A task that has ended can no longer be paused: the secondary button goes away.
	 */
	private void endPauseControls()
	{
		findViewById(ResourceIds.secondaryButton).setVisibility(View.GONE);
	}

	/**
	 * Any exception from isShowing or dismiss is swallowed, so every close path can call this and
	 * carry on.
	 */
	private void dismissIfShowing()
	{
		try
		{
		if(isShowing())
			dismiss();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Returns a new subject for the caller to emit into. Its events are serialized and handled on
	 * the main thread; onError logs and dismisses, and onComplete dismisses.
	 */
	public PublishSubject<ProgressEvent> observeEvents()
	{
		PublishSubject<ProgressEvent> events = PublishSubject.create();

		events.hide().serialize().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ProgressEvent>()
		{
			@Override
			public void onError(Throwable e)
			{
				ViewUtils.logError("SF", e);
				dismissIfShowing();
			}

			@Override
			public void onComplete()
			{
				dismissIfShowing();
			}

			@Override
			public void onNext(ProgressEvent event)
			{
				if(isShowing())
				{
					// Updates go to the first view on the stack
					switch(event.type)
					{
						case 1:
							if(!isShowing())
							{
								show();
							}
							break;
						case 8:
						{
							// Type 8 finishes the dialog: the top view shows the result, and any
							// messages carried are added to errorDetails before the full list is
							// shown in an alert on host.
							endPauseControls();
							showFinished(event);
							List<String> errorDetails = event.messages;
							if(errorDetails != null)
							{
								appendMessages(errorDetails);
								if(ProgressRxDialog.this.errorDetails != null)
									AlertAct.showMessages(host, StringIds.messagesTitle, ProgressRxDialog.this.errorDetails);
							}
						}
							break;
						case 6:
							viewStack.get(0).setMessage(event.text);
							break;
						case 7:
							viewStack.get(0).setMessage(event.value);
							break;
						case 5:
							viewStack.get(0).setMax(event.value);
							break;
						case 3:
							viewStack.get(0).setProgress(event.value);
							break;
						case 4:
							viewStack.get(0).incrementProgress();
							break;
						case 13:
							viewStack.get(0).setStatus(event.text);
							break;
						case 14:
							viewStack.get(0).setStatus(event.value);
							break;
					}
				}
				else
				{
					// While the dialog is hidden only type 8 is handled, and it settles the event
					// with true without showing anything.
					if(event.type == 8)
					{
						endPauseControls();
						event.setResult(true);
					}
				}
			}
		});
		return events;
	}

	/**
	 * Once a result is shown, back reports pausedRecord with 0 to pausedCallback, reports a shown
	 * event's outcome to that event, and dismisses; before that, back resumes.
	 */
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is never called, so back never takes the default cancel path; with
		// no result and actionEnabled false, back does nothing.
		if(hasResult)
		{
			if(pausedCallback != null)
				pausedCallback.onResult(pausedRecord, 0);
			if(finishedEvent != null)
				finishedEvent.setResult(finishedEvent.value <= 0);
			dismissIfShowing();
		}
		else
			resume();
	}

	/**
	 * Writes into the layout's own title TextView rather than the window title.
	 */
	@Override
	public void setTitle(int stringID)
	{
		TextView tv = (TextView) findViewById(ResourceIds.titleText);
		tv.setText(getContext().getResources().getString(stringID));
	}

	public void setMessageRes(int messageRes)
	{
		viewStack.get(0).setMessage(messageRes);
	}
	
	/**
	 * Pushes a new hidden task view and returns a subject that drives only that view on the main
	 * thread. Type 1 reveals it, type 2 removes it from both the container and the stack, and type
	 * 8 only stores its messages for the alert that observeEvents shows.
	 */
	public PublishSubject<ProgressEvent> createProgressFlow(String boldText, ProgressCallbacks callbacks)
	{
		PublishSubject<ProgressEvent> progEvent = PublishSubject.create();
		final ProgressRxView progressView = addProgressView(callbacks);
		progressView.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(boldText))
			progressView.setMessage(boldText);

		progEvent.hide().serialize().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new PermissionCallback<ProgressEvent>(){
			@Override
			public void onResult(ProgressEvent event) {
				switch(event.type)
				{
					case 1:
						progressView.setVisibility(View.VISIBLE);
						break;
					case 2:
					{

						endPauseControls();

						LinearLayout ll = (LinearLayout)findViewById(ResourceIds.progressContainer);

						ll.removeView(progressView);


						// Drop this task's view from the stack, wherever it stands in it
						viewStack.remove(progressView);
					}
						break;
					case 6:
						progressView.setMessage(event.text);
						break;
					case 7:
						progressView.setMessage(event.value);
						break;
					case 5:
						progressView.setMax(event.value);
						break;
					case 3:
						progressView.setProgress(event.value);
						break;
					case 4:
						progressView.incrementProgress();
						break;
					case 8:
						appendMessages(event.messages);
						break;
				}
			}
			
		});
		
		return progEvent;
	}

	/**
	 * Later pause calls read the new flag too.
	 */
	public void setActionEnabled(boolean actionEnabled)
	{
		this.actionEnabled = actionEnabled;
		actionButton.setEnabled(actionEnabled);
	}

	/**
	 * Nothing is built until subscription. Then fromCallable creates, fills and shows a new dialog
	 * on the main thread for each subscriber, with boldText as a string resource for the title and
	 * message on the layout's view.
	 */
	public static Observable<ProgressRxDialog> showProgress(Activity activity, int boldText, String message, boolean actionEnabled, ProgressCallbacks callbacks)
	{
		return Observable.fromCallable(() -> {
			ProgressRxDialog d = new ProgressRxDialog(activity, actionEnabled, callbacks);
			d.setMessage(message);
			d.setTitleText(activity.getString(boldText));
			d.show();
			return d;
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Each subscription adds another task view to dialog on the main thread.
	 */
	public static Observable<PublishSubject<ProgressEvent>> startTask(ProgressRxDialog dialog, String boldText, ProgressCallbacks callbacks)
	{
		return Observable.fromCallable(() -> dialog.createProgressFlow(boldText, callbacks)).subscribeOn(AndroidSchedulers.mainThread());
	}


	/**
	 * The new view becomes the top of the stack, so resume, pause, showPaused and showFinished act
	 * on it until it is removed.
	 */
	private ProgressRxView addProgressView(ProgressCallbacks callbacks)
	{
		ProgressRxView newView = new ProgressRxView(getContext());
		LinearLayout ll = (LinearLayout)findViewById(ResourceIds.progressContainer);
		ll.addView(newView);
		newView.setTag(callbacks);
		viewStack.push(newView);

		return newView;
	}
}
