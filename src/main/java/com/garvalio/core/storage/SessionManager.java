package com.garvalio.core.storage;

import android.Manifest;
import android.content.pm.PackageManager;

import com.garvalio.App;

/**
 * The storage session: open once the app may read the saved report files.
 */
public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** True when reading storage is already allowed, so no permission needs to be asked. */
    public boolean isLoggedIn() {
        return App.getInstance().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
