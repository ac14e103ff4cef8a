package com.garvalio.activities;

import android.view.View;

import io.reactivex.Single;

/**
 * A screen with side panels, which must close them before a permission prompt.
 */
public interface PanelHostAct {
    /**
     * Closes the open panels, moving the focus to anchor; emits true once they are closed.
     */
    Single<Boolean> closePanels(View anchor);
}
