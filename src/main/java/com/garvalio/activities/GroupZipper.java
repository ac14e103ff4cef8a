package com.garvalio.activities;

import com.garvalio.data.FormContext;

import java.util.zip.ZipOutputStream;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/** Zips a whole group as ZipHelper does, off the UI thread. */
final class GroupZipper {

    private GroupZipper() {
    }

    /** Emits "" when the zip is written and closed, else the error text, headed by the zip's name. */
    static Observable<String> zip(FormContext context, ZipOutputStream out, String name) {
        return Observable.fromCallable(() -> {
            int error = ZipHelper.backupGroup(context, out);
            return error == 0 ? "" : name + ": " + ZipHelper.getErrorMessage(context.getContext(), error);
        }).subscribeOn(Schedulers.io());
    }
}
