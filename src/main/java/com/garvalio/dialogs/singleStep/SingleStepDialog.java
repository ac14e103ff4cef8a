/*
 * Dialog that shows one command at a time with a STEP button for it. runStep posts a
 * CommandStepRunner to the step button, and that runner fills stepView and enables the button.
 * runStep hands back the result subject for the caller to watch.
 */
package com.garvalio.dialogs.singleStep;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.LayoutIds;
import com.garvalio.DimenIds;
import com.garvalio.command.FormRunJob;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

public class SingleStepDialog extends Dialog {

    /**
     * Package-private so CommandStepRunner can set the text, state and click handler.
     */
    Button stepButton;
    SingleStepRxView stepView;

    public SingleStepDialog(Activity activity) {
        super(activity, DimenIds.dialogTheme);

        setContentView(LayoutIds.singleStepDialog);

        stepView = (SingleStepRxView) findViewById(ResourceIds.stepView);

        stepButton = (Button) findViewById(ResourceIds.secondaryButton);

        setCanceledOnTouchOutside(false);

        // Stays disabled until a posted CommandStepRunner enables it; the dialog can't be
        // cancelled, nor closed by an outside touch.
        stepButton.setEnabled(false);
        setCancelable(false);

        activity.getResources().getColor(ResourceIds.pausedTextColor);
    }

    /**
     * Creates and shows the single step dialog on the main thread.
     */
    public static Observable<SingleStepDialog> showStep(Activity activity) {
        return Observable.fromCallable(new Callable<SingleStepDialog>() {
            @Override
            public SingleStepDialog call() throws Exception {
                SingleStepDialog d = new SingleStepDialog(activity);
                d.show();
                return d;
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CommandResult> runStep(FormRunJob job, Command command, FormRunJob.Step step) {
        // Posting runs the runner later on the UI thread, so this returns before the button is
        // armed. hide stops subscribers from emitting, and since PublishSubject doesn't replay,
        // only observers subscribed in time see a result.
        PublishSubject result = PublishSubject.create();
        stepButton.post(new CommandStepRunner(this, command, step, result));
        return result.hide();
    }

    @Override
    public void setTitle(int stringID) {
        TextView tv = (TextView) findViewById(ResourceIds.titleText);
        tv.setText(getContext().getResources().getString(stringID));
    }
}
