/*
 * Base activity that turns a runtime permission request into an RxJava Single<Boolean> and ties Rx
 * disposables to the pause cycle. requestPermissionRx defers to checkAndRequestPermission on the
 * main thread. If the permission name is empty or the permission is already held, it emits true at
 * once. Otherwise it stores a fresh AsyncSubject and asks the system, after a rationale dialog
 * when the platform calls for one; onRequestPermissionsResult later pushes the grant flag into
 * that subject and clears it. Only one subject is held at a time, so a second request made before
 * the first result arrives replaces it.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvalio.common.PopupViewLayout;
import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.views.popup.Tip;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends Activity implements PopupViewLayout.PopupStateListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static, so it is shared by every instance; when true, the lifecycle callbacks log the start
     * and end of each step under the "SF" tag.
     */
    private static boolean debugLogging;
    /**
     * Created lazily by addSubscription, then disposed and set to null in onPause, so it is null
     * between a pause and the next add.
     */
    private CompositeDisposable subscriptions;
    /**
     * Set true in onPause and by showPopup, and back to false in onResume; isPaused reports it to
     * the popup layout listener.
     */
    private boolean paused;
    /**
     * Holds the pending grant result for the one outstanding request; it is non-null only between
     * checkAndRequestPermission asking the system and the matching result callback.
     */
    private AsyncSubject<Boolean> permissionResult;

    /**
     * Requests the single permission with request code 1, the code onRequestPermissionsResult
     * listens for; the which value from the dialog's OK handler does not enter the request.
     */
    private void requestPermission(String permissionType, int which) {
        ActivityCompat.requestPermissions(this, new String[]{permissionType}, 1);
    }

    private Single checkAndRequestPermission(final String permissionType, final String rationalePermission) {
        // An empty permission name resolves to true, just like a permission that is already held,
        // and no prompt is shown.
        if (!TextUtils.isEmpty(permissionType) && !this.hasPermission(permissionType)) {
            // Created before any prompt, so the result callback always finds a subject to
            // complete.
            this.permissionResult = AsyncSubject.create();
            // When the platform wants an explanation shown, the system request waits until the
            // user presses OK on the dialog.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType);
            if (showRationale) {
                ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(this);
                confirmDialog2.setHeading(StringIds.permissionTitle);
                confirmDialog2.setBody(rationalePermission);
                confirmDialog2.setIconRes(DrawableIds.permissionIcon);
                // Only OK is offered, so the request is made from the OK handler.
                confirmDialog2.hideCancel();
                confirmDialog2.setOnOk(which -> this.requestPermission(permissionType, which));
                confirmDialog2.show();
            } else {
                // Request code 1 must match the case in onRequestPermissionsResult, or the subject
                // is never completed.
                ActivityCompat.requestPermissions(this, new String[]{permissionType}, 1);
            }

            // Callers get permissionResult.firstOrError() now; the grant decision is delivered later through
            // permissionResult.
            return this.permissionResult.firstOrError();
        } else {
            return Single.just(Boolean.TRUE);
        }
    }

    /**
     * Chained after closePanels in ensurePermissionForView; the value that step emitted arrives as
     * permissionGranted, and the request is made whatever that value is.
     */
    private Single permissionThen(String permission, String message, Boolean permissionGranted) {
        return this.requestPermissionRx(permission, message);
    }

    public Single<Boolean> requestPermissionRes(String permission, int resIdMessage) {
        return this.requestPermissionRx(permission, this.getString(resIdMessage));
    }

    /**
     * Single.defer postpones the check until subscription, so each subscriber runs its own check
     * and prompt. subscribeOn the main thread makes the check and the dialog run there even when
     * the subscription starts on a background thread.
     */
    public Single<Boolean> requestPermissionRx(final String permission, final String message) {
        return Single.defer(() -> this.checkAndRequestPermission(permission, message)).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Example: this resolves to true at once when storage write access is already granted, with no
     * dialog or prompt.
     */
    public Single<Boolean> requestWriteStorage(int resIdMessage) {
        return this.requestPermissionRes("android.permission.WRITE_EXTERNAL_STORAGE", resIdMessage);
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debugLogging) {
            Log.d("SF", "--OnCreate");
        }

        super.onCreate(savedInstanceState);
        if (debugLogging) {
            Log.d("SF", "--OnCreate...Done");
        }

    }

    @Override
    protected void onPause() {
        this.paused = true;
        // subscriptions.dispose() runs on pause and the field is cleared, so anything added later goes
        // into a new CompositeDisposable made by addSubscription.
        if (this.subscriptions != null) {
            this.subscriptions.dispose();
            this.subscriptions = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after the super call, so isPaused stays true until the platform resume has
        // finished.
        this.paused = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; any other code leaves permissionResult untouched.
        switch (requestId) {
            case 1:
                boolean granted = false;
                // A grant result of 0 means PERMISSION_GRANTED. An empty array, which the platform
                // can deliver when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }

                if (this.permissionResult != null) {
                    // onNext followed by onComplete is needed because an AsyncSubject emits its
                    // last value only once it completes; firstOrError then turns that value into
                    // the caller's Single.
                    this.permissionResult.onNext(granted);
                    this.permissionResult.onComplete();
                }
                // Cleared so that a later result with code 1 has nothing left to complete.
                this.permissionResult = null;
        }
    }

    @Override
    protected void onRestart() {
        if (debugLogging) {
            Log.d("SF", "--onRestart...");
        }

        super.onRestart();
        if (debugLogging) {
            Log.d("SF", "--onRestart...Done");
        }

    }

    @Override
    protected void onStart() {
        if (debugLogging) {
            Log.d("SF", "--onStart...");
        }

        super.onStart();
        if (debugLogging) {
            Log.d("SF", "--onStart...Done");
        }

    }

    @Override
    protected void onStop() {
        if (debugLogging) {
            Log.d("SF", "--onStop...");
        }

        super.onStop();
        if (debugLogging) {
            Log.d("SF", "--onStop...Done");
        }

    }

    /**
     * Recreates the container after onPause, so a subscription added while paused is still tracked
     * and is disposed at the next pause.
     */
    public void addSubscription(Disposable subscription) {
        if (this.subscriptions == null) {
            this.subscriptions = new CompositeDisposable();
        }

        this.subscriptions.add(subscription);
    }

    /**
     * Shows the tips registered for the trigger and marks the activity paused, so isPaused stays
     * true until the next onResume.
     */
    public void showPopup(AnalyticsEvent trigger) {
        Tip.showAllForTrigger(this, trigger);
        this.paused = true;
    }

    /**
     * The body is inserted into the errorMessage format string; closing the dialog finishes the
     * activity.
     */
    protected final void showErrorAndFinish(String body) {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setHeading(StringIds.errorTitle);
        dialog.setBody(this.getString(StringIds.errorMessage, body));
        dialog.hideCancel();
        dialog.setOnClose(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * A host that is a PanelHostAct first closes its panels around the anchor, then requests the
     * permission on the main thread once that step emits. Any other activity gives the anchor
     * focus and requests directly.
     */
    public Single<Boolean> ensurePermissionForView(final View anchor, final String permission, final String permissionMsg) {
        if (this instanceof PanelHostAct) {
            return ((PanelHostAct)this).closePanels(anchor).observeOn(AndroidSchedulers.mainThread()).flatMap(r -> this.permissionThen(permission, permissionMsg, r));
        } else {
            anchor.requestFocus();
            return this.requestPermissionRx(permission, permissionMsg);
        }
    }

    public boolean hasPermission(String permissionType) {
        // A check result of 0 is PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(this, permissionType) == 0;
    }
}
