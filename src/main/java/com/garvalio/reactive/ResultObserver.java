package com.garvalio.reactive;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.Subject;

/**
 * Passes what a stream delivers on to a subject that a waiting command observes: each value, the
 * end, or the error. The value of a Single also ends the subject.
 */
public class ResultObserver<T> implements Observer<T>, SingleObserver<T> {
    private final Subject<T> subject;

    public ResultObserver(Subject<T> subject) {
        this.subject = subject;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // The subject has no subscription of its own to hand on.
    }

    @Override
    public void onNext(T value) {
        subject.onNext(value);
    }

    @Override
    public void onSuccess(T value) {
        subject.onNext(value);
        subject.onComplete();
    }

    @Override
    public void onError(Throwable e) {
        subject.onError(e);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }
}
