package com.garvalio.dialogs.progressRx;

/**
 * The record a paused ProgressRxDialog hands back to its listener with the shown message.
 */
public class InsertPolicy
{
  public interface Listener
  {
    void onResult(InsertPolicy record, int textRes);
  }
}
