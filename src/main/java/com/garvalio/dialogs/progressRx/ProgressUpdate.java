package com.garvalio.dialogs.progressRx;

/**
 * An update for a plain progress dialog: 3 progress, 4 one step more, 5 maximum, 6 message text,
 * 7 message resource, 8 show completed.
 */
public class ProgressUpdate
{
  public final int type;
  public final int value;
  public final String message;

  public ProgressUpdate(int type, int value)
  {
    this.type = type;
    this.value = value;
    this.message = null;
  }

  public ProgressUpdate(int type, String message)
  {
    this.type = type;
    this.value = 0;
    this.message = message;
  }
}
