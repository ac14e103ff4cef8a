package com.garvalio.activities;

import android.view.View;

import io.reactivex.Single;

/**
 * A screen that runs a view's action only once the focused entry has given up its focus.
 */
public interface ActionRunner {
    Single<Boolean> focusItem(View view);

    void runGuarded(View view, Runnable runnable);
}
