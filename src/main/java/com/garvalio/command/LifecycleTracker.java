package com.garvalio.command;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

/**
 * Keeps the results a screen waits for while another screen runs (a picture being taken), by
 * number, and the screen that is showing.
 */
public final class LifecycleTracker {
    private static final LifecycleTracker INSTANCE = new LifecycleTracker();

    private final Map<Integer, AsyncSubject<CommandResult>> pending = new HashMap<>();
    private int lastId;
    private Activity activity;

    private LifecycleTracker() {
    }

    public static LifecycleTracker getInstance() {
        return INSTANCE;
    }

    public static LifecycleTracker get() {
        return INSTANCE;
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    /** The result that will be given under the number; it arrives once, when completed. */
    public synchronized Observable<CommandResult> observe(int id) {
        AsyncSubject<CommandResult> subject = pending.get(id);
        if (subject == null) {
            subject = AsyncSubject.create();
            pending.put(id, subject);
        }
        return subject.hide();
    }

    public synchronized void complete(int id, CommandResult result) {
        AsyncSubject<CommandResult> subject = pending.remove(id);
        if (subject == null) {
            subject = AsyncSubject.create();
        }
        subject.onNext(result);
        subject.onComplete();
    }

    public synchronized void attach(Activity activity) {
        this.activity = activity;
    }

    public synchronized void detach() {
        this.activity = null;
    }

    public void start(Activity activity) {
        attach(activity);
    }

    public void stop() {
        detach();
    }

    /** The screen showing now, or null between screens. */
    public synchronized Activity getActivity() {
        return activity;
    }
}
