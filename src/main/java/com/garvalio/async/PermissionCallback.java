package com.garvalio.async;

import com.garvalio.common.ViewUtils;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Receives the result of a stream (a permission request, a form load, a save) on the thread it
 * was observed on: each value of an Observable, or the value of a Single, goes to onResult.
 * Errors are logged.
 */
public abstract class PermissionCallback<T> implements Observer<T>, SingleObserver<T> {

    public abstract void onResult(T result);

    @Override
    public void onSubscribe(Disposable d) {
        // The stream runs to its end; nothing here cancels it.
    }

    @Override
    public void onNext(T value) {
        onResult(value);
    }

    @Override
    public void onSuccess(T value) {
        onResult(value);
    }

    @Override
    public void onError(Throwable e) {
        ViewUtils.logError("SF", e);
    }

    @Override
    public void onComplete() {
    }
}
