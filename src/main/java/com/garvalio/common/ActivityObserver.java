package com.garvalio.common;

import org.greenrobot.eventbus.EventBus;

/**
 * The event bus that the list views post their events to. A screen registers while it is in
 * front, so its subscribe methods receive them.
 */
public final class ActivityObserver {
    private static final ActivityObserver instance = new ActivityObserver();

    private ActivityObserver() {
    }

    public static ActivityObserver getInstance() {
        return instance;
    }

    public static EventBus getBus() {
        return EventBus.getDefault();
    }

    public void register(Object screen) {
        if (!getBus().isRegistered(screen)) {
            getBus().register(screen);
        }
    }

    public void unregister(Object screen) {
        getBus().unregister(screen);
    }
}
