package com.garvalio.dialogs.singleStep;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ResourceIds2;
import com.garvalio.LayoutIds;
import com.garvalio.DimenIds2;
import com.garvalio.command.FormRunJob;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;

import f.c_2;
import f.k.b.a;
import f.r.b_2;

import java.util.concurrent.Callable;

/**
 * Non-cancelable dialog that shows one command at a time and waits for the step button.
 */
public class SingleStepDialog extends Dialog {

    Button stepButton;
    SingleStepRxView stepView;

    public SingleStepDialog(Activity activity) {
        super(activity, DimenIds2.dialogTheme);

        setContentView(LayoutIds.singleStepDialog);

        stepView = (SingleStepRxView) findViewById(ResourceIds2.stepView);

        stepButton = (Button) findViewById(ResourceIds2.secondaryButton);

        setCanceledOnTouchOutside(false);

        // The button stays disabled until a CommandStepRunner sets up the current command.
        stepButton.setEnabled(false);
        setCancelable(false);

        activity.getResources().getColor(ResourceIds.pausedTextColor);
    }

    /**
     * Creates and shows the single step dialog on the main thread.
     */
    public static c_2<SingleStepDialog> showStep(Activity activity) {
        return c_2.q(new Callable<SingleStepDialog>() {
            @Override
            public SingleStepDialog call() throws Exception {
                SingleStepDialog d = new SingleStepDialog(activity);
                d.show();
                return d;
            }
        }).J(a.b());
    }

    /**
     * The runner is posted to the step button, so the view updates run on the UI thread. The same
     * result is passed to the runner that builds the button's click listener.
     */
    public c_2<CommandResult> runStep(FormRunJob job, Command command, FormRunJob.Step step) {
        b_2 result = b_2.T();
        stepButton.post(new CommandStepRunner(this, command, step, result));
        return result.a();
    }

    @Override
    public void setTitle(int stringID) {
        TextView tv = (TextView) findViewById(ResourceIds2.titleText);
        tv.setText(getContext().getResources().getString(stringID));
    }
}
