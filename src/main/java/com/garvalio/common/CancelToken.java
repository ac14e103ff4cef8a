package com.garvalio.common;

import android.util.Log;

/** Cancels one load: set once by cancel, read by the load's steps on any thread. */
public class CancelToken implements CancelChecker {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled(String where) {
        if (cancelled) {
            Log.d("SF", "cancelled at " + where);
        }
        return cancelled;
    }
}
