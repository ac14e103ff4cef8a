package com.garvalio;

import android.app.Application;

/**
 * Holds the running Application, set once by its onCreate, for code that has no Context at hand.
 */
public final class App {
    private static Application instance;

    private App() {
    }

    public static void init(Application application) {
        instance = application;
    }

    public static Application getInstance() {
        if (instance == null) {
            throw new IllegalStateException("App.init has not run");
        }
        return instance;
    }
}
