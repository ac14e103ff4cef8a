package com.garvalio.command;

import android.text.TextUtils;
import android.util.Log;

import com.garvalio.data.FormContext;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Runs the commands a list screen is opened with, once the screen is set up; their results go to
 * the screen (FormRunJob.Callback).
 */
public final class ListCommands {
    private ListCommands() {
    }

    public static void apply(FormContext context, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        List<Command> commands = CommandBuilder.parseCommands(context, json);
        if (commands == null || commands.isEmpty()) {
            return;
        }
        FormRunJob.create(context, null, commands, FormRunJob.MODE_DEFAULT, -1, false, null, "ListCommands")
                .run(false)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Log.d("SF", "ListCommands " + result), error -> Log.e("SF", "ListCommands", error));
    }
}
