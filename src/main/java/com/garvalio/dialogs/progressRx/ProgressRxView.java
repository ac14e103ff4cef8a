/*
 * Stacks an HTML message, a horizontal progress bar, a status line and a paused line that starts
 * hidden. Each setter writes straight to one of these views: the bar is driven by setMax,
 * setProgress and incrementProgress, and the paused line's visibility is set apart from its text
 * and color.
 */
package com.garvalio.dialogs.progressRx;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One task's progress in a ProgressRxDialog: a message (HTML), a bar, a status line and the
 * paused or finished text.
 */
public class ProgressRxView extends LinearLayout
{
  private final TextView messageView;
  private final ProgressBar progressBar;
  private final TextView statusView;
  private final TextView pausedView;

  public ProgressRxView(Context context)
  {
    this(context, null);
  }

  public ProgressRxView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOrientation(VERTICAL);
    messageView = new TextView(context);
    // The horizontal style gives a determinate bar that setMax and setProgress fill; the default
    // style is a spinner.
    progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    statusView = new TextView(context);
    pausedView = new TextView(context);
    pausedView.setVisibility(View.GONE);
    addView(messageView);
    addView(progressBar);
    addView(statusView);
    addView(pausedView);
  }

  public void setMessage(String message)
  {
    // Null clears the text; any other string is parsed as HTML, so a literal "<" is read as
    // markup.
    messageView.setText(message == null ? null : Html.fromHtml(message));
  }

  public void setMessage(int messageRes)
  {
    // The resource string also goes through the HTML parse.
    setMessage(getContext().getString(messageRes));
  }

  public void setStatus(String status)
  {
    statusView.setText(status);
  }

  public void setStatus(int statusRes)
  {
    statusView.setText(statusRes);
  }

  public void setMax(int max)
  {
    progressBar.setMax(max);
  }

  public void setProgress(int progress)
  {
    progressBar.setProgress(progress);
  }

  public void incrementProgress()
  {
    progressBar.incrementProgressBy(1);
  }

  public void setPausedText(int textRes)
  {
    pausedView.setText(textRes);
  }

  public void setPausedTextColor(int color)
  {
    pausedView.setTextColor(color);
  }

  public void showPausedState()
  {
    pausedView.setVisibility(View.VISIBLE);
  }

  public void hidePausedState()
  {
    pausedView.setVisibility(View.GONE);
  }
}
