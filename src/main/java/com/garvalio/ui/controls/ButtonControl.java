package com.garvalio.ui.controls;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvalio.activities.ActionRunner;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.FormRunJob;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;
import com.garvalio.ui.FormControl;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;
import java.util.List;

/**
 * A button item of a running form: pressing it runs the chain of commands saved on it (its link,
 * as ButtonCommandsAct returns it) on the record, through the run screen.
 */
public class ButtonControl extends FormControl {

    public ButtonControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                         CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                           ArrayList<String> menuNames) {
        Activity activity = context.getActivity();
        Button button = new Button(activity);
        button.setText(getDisplayName());
        button.setTag(getName());
        button.setOnClickListener(v -> press(activity, v));
        parent.addView(button);
        Rect bounds = getScreenRect();
        button.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, bounds.width()), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, bounds.height()), View.MeasureSpec.EXACTLY));
        button.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        view = button;
    }

    /** The run screen runs the chain once the focused entry has given up its value. */
    private void press(Activity activity, View button) {
        List<Command> commands = CommandBuilder.parseCommands(formContext, definition.getLink());
        if (commands != null && activity instanceof ActionRunner && activity instanceof Command.Runner) {
            ((ActionRunner) activity).runGuarded(button, () -> ((Command.Runner) activity).runCommands(commandSource,
                    commands, FormRunJob.NO_OBSERVER, -1, false, false, null));
        }
    }
}
