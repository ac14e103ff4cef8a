package com.garvalio.common;

import android.content.Context;

import com.garvalio.App;

/**
 * The app's stored choices, such as the last currency symbol typed. Kept apart from the licence
 * file "sailform_prefs", so nothing typed here can be read by the upgrade check.
 */
public final class Prefs {
    private static final String NAME = "app_prefs";

    private Prefs() {
    }

    public static void putString(String key, String value) {
        App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
