package com.garvalio.dialogs.progressRx;

import java.util.List;

/**
 * One step of progress sent to a ProgressRxDialog. Types: 1 show, 2 task done, 3 progress, 4 one
 * step more, 5 maximum, 6 message text, 7 message resource, 8 finished (value: 0 or a message
 * resource), 13 status text, 14 status resource; list screens use 9 to 12 for their rows.
 */
public class ProgressEvent
{
  /** Sets the progress back to 0. */
  public static final ProgressEvent RESET = new ProgressEvent(3, 0);

  public final int type;
  public final int value;
  /** The resource id for the resource types; the same as value. */
  public final int resId;
  public final String text;
  public final List<String> messages;
  private final Runnable onResult;
  private volatile Boolean result;

  public ProgressEvent(int type)
  {
    this(type, 0, null, null, null);
  }

  public ProgressEvent(int type, int value)
  {
    this(type, value, null, null, null);
  }

  public ProgressEvent(int type, String text)
  {
    this(type, 0, text, null, null);
  }

  public ProgressEvent(int type, Runnable onResult, List<String> messages)
  {
    this(type, 0, null, onResult, messages);
  }

  public ProgressEvent(int type, int value, String text, Runnable onResult, List<String> messages)
  {
    this.type = type;
    this.value = value;
    this.resId = value;
    this.text = text;
    this.messages = messages;
    this.onResult = onResult;
  }

  /**
   * Called once the user has seen the outcome of a finished event: stores it and runs the
   * event's runnable.
   */
  public void setResult(boolean ok)
  {
    result = ok;
    if (onResult != null)
      onResult.run();
  }

  /** The outcome given to setResult, or null before it. */
  public Boolean getResult()
  {
    return result;
  }
}
