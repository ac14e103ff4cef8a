/*
 * Builds Command objects from JSON or from defaults, shows them in command views, and routes
 * dispatch calls and activity results to them. JSON text goes through parseCommands or parseObject
 * to parseArray, which turns each entry into a Command with fromJson. parseAndSave first lets
 * FormLinker rewrite the JSON and hands any rewritten text to a callback. Most create methods try
 * JSON first, fall back to a default Command when there is none, then show the result in the given
 * CommandView. dispatch tries each Command handler in turn with a rising code offset, and
 * dispatchResult maps a result code to the matching apply method before updating the command.
 */
package com.garvalio.command;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.params.CommandTask;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.ListBoxData;
import com.garvalio.data.ScreenContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.util.FormLinker;
import com.garvalio.views.CommandView;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandBuilder {

    /**
     * How many command labels the summary lists before it adds a single "more" row in place of the
     * rest.
     */
    public static final int COMMANDS_PER_SECTION = 3;

    /**
     * Receives the JSON text from parseAndSave, called only when FormLinker.relink returns true.
     */
    public interface JsonResultCallback
    {
        void accept(String changedJson);
    }

    // each handler gets its own code offset
    public static void dispatch(ScreenContext context, Command command, int cmd, int params, String formMode, String formDbName, Runnable r, HashMap<String, String> values)
    {
        // Handlers are tried in a fixed order, and the first one that returns true ends the
        // dispatch; only the form handler gets formMode, formDbName and values.
        if (command.dispatchForm(context, cmd, params, formMode, formDbName, values))
            return;

        // Each later handler gets params raised by its place in the chain, so with params 10 the
        // field handler gets 11 and the last handler gets 15; if none returns true the call just
        // ends.
        if (command.dispatchField(context, cmd, params + 1))
            return;

        if (command.dispatchReport(context, cmd, params + 2))
            return;

        if (command.dispatchLayout(context, cmd, params + 3))
            return;

        if (command.dispatchMenu(context, cmd, params + 4))
            return;

        if (command.dispatchOther(context, cmd, params + 5))
            return;

    }

    private static void addTextRow(LayoutInflater inflater, ViewGroup container, String text) {
        // Inflated with attachToRoot false so the row takes the container's layout params, then
        // added by hand.
        TextView tv = (TextView)inflater.inflate(LayoutIds.command_row, container, false);
        tv.setText(text);
        container.addView(tv);
    }

    public static void showCommandSummary(ScreenContext context, int header, int container, JSONObject commands, View.OnClickListener addMethod) {
        // The container id is looked up inside the header view, not the whole activity, so it must
        // be a child of header.
        ViewGroup vc = (ViewGroup) context.getActivity().findViewById(header).findViewById(container);
        // Clearing first keeps repeated calls from stacking rows, and the whole container becomes
        // the click target for adding.
        vc.removeAllViews();
        vc.setOnClickListener(addMethod);

        LayoutInflater inflater = LayoutInflater.from(context.getActivity());
        TextView tv;
        if (commands != null) {
            List<Command> cl = parseObject(context, commands);
            int len = cl != null ? cl.size() : 0;
            if (len > 0) {
                // Example: five parsed commands give three label rows plus, from the check below,
                // one "more" row; two commands give two rows and no "more" row.
                for (int i = 0; i < Math.min(COMMANDS_PER_SECTION, len); i++) {
                    addTextRow(inflater, vc, cl.get(i).getButtonCommand().getLabel(context.getActivity()));
                }
                if (len > COMMANDS_PER_SECTION) {
                    vc.addView(inflater.inflate(LayoutIds.command_more, vc, false));
                }
                // Returning here keeps the no-commands row below for a null JSON object, a missing
                // or empty command array, or an array whose entries all fail to parse.
                return;
            }
        }
        tv = (TextView)inflater.inflate(LayoutIds.command_more, vc, false);
        tv.setText(StringIds.no_commands);
        // The placeholder is greyed only when the container itself is disabled.
        if (!vc.isEnabled())
            tv.setTextColor(context.appContext.getResources().getColor(ResourceIds.disabled_text));
        vc.addView(tv);
    }

    public static List<Command> parseCommands(ScreenContext context, String commands) {
        // Null or empty text skips parsing, and malformed JSON is logged and also gives null, so a
        // caller sees the same result in both cases.
        if (!TextUtils.isEmpty(commands)) {
            try {
                return parseObject(context, new JSONObject(commands));
            } catch (JSONException e) {
                Log.d("SF", "JSONException " + e.getMessage());
            }
        }
        return null;
    }

    public static List<Command> parseArray(ScreenContext context, JSONArray commands) {
        // Left null until the first entry is read, so a null or empty array returns null rather
        // than an empty list.
        List<Command> cl = null;
        if (commands != null) {
            try {
                int len = commands.length();
                for (int i = 0; i < len; i++) {
                    JSONObject cd = commands.getJSONObject(i);
                    Command cmd;
                    if (cl == null) {
                        cl = new ArrayList<>();
                    }
                    // Entries that fromJson rejects are skipped, so the result can be shorter than
                    // the array.
                    cmd = fromJson(context, cd, true);
                    if (cmd != null) {
                        cl.add(cmd);
                    }
                }
            } catch (JSONException e) {
                // An entry that is not an object throws and stops the loop; the commands parsed
                // before it are still returned.
                Log.d("SF", "JSONException " + e.getMessage());
            }
        }
        return cl;
    }

    public static List<Command> parseObject(ScreenContext context, JSONObject root) {
        // Reads the array under the "command" key; a missing key or a non-array value makes
        // optJSONArray give null, and so the list is null.
        return root != null ? parseArray(context, root.optJSONArray("command")) : null;
    }

    public static Command createCommand(ScreenContext context, String label, List<String> cmap, Command.CommandListener clistener, ButtonCommand icon, String scriptName, String mainForm, JSONObject fromJSON) {
        // The command is first built from the given pieces, then loadJson lays the JSON over it,
        // with icon and mainForm passed along.
        Command command = new Command(context, cmap, icon, label, scriptName, clistener);
        command.loadJson(context, icon, mainForm, fromJSON);
        return command;
    }

    public static Command fromJson(ScreenContext context, JSONObject cd, boolean isJson) {
        Command thisCommand = null;
        try
        {
            // A missing "cmd" key throws, is caught below, and gives null.
            String cmd = cd.getString("cmd");
            ButtonCommand dispatch = ButtonCommand.parse(cmd, null);

            // When parse yields null for the code, no command is built and null comes back without
            // a log entry.
            if (dispatch != null) {
                dispatch.prepare();
                thisCommand = new Command(context, dispatch);
                CommandParam[] params = dispatch.getParams();
                if (params != null) {
                    // A command with parameters must carry a "values" array holding one object per
                    // parameter, in order.
                    JSONArray parValues = cd.getJSONArray("values");

                    int len = parValues.length();
                    // Example: a command with two parameters and three stored values returns null
                    // instead of filling slots out of step.
                    if (len != params.length)
                    {
                        return null;
                    }

                    for (int i = 0; i < len; i++)
                    {
                        // Each parameter reads its own object by position; a JSONException here
                        // leaves thisCommand set, so the command comes back with only the earlier
                        // parameters applied.
                        params[i].applyJson(thisCommand, parValues.getJSONObject(i), isJson);
                    }
                }
            }
        } catch (JSONException je) {
            Log.d("SF", "CommandGroup.fromJSON JSONException " + je.getMessage());
        }
        return thisCommand;
    }

    public static boolean dispatchResult(ScreenContext context, Command cmd, int cmdCode, Intent data) {
        // Result codes 0 to 5 select the plain, form, field, report, picture and file apply
        // methods in that order.
        switch (cmdCode) {
            case 0:
                cmd.applyResult(data);
                break;

            case 1:
                cmd.applyFormResult(context.appContext, data);
                break;

            case 2:
                cmd.applyFieldResult(context.appContext, data);
                break;

            case 3:
                cmd.applyReportResult(context.appContext, data);
                break;

            case 4:
                cmd.applyPictureResult(context.appContext, data);
                break;

            case 5:
                cmd.applyFileResult(context.appContext, data);
                break;

            default:
                // Any other code returns false and skips update.
                return false;

        }
        // Only reached after a matching apply, so the command refreshes from the values it just
        // received.
        cmd.update(context);
        return true;
    }

    public static List<Command> parseAndSave(ScreenContext context, String name, String data, JsonResultCallback inout) {
        try {
            // data must be JSON object text; a parse failure is logged and gives null without
            // calling inout.
            JSONObject rootObj = new JSONObject(data);
            ArrayList<String> errors = new ArrayList<>();
            // relink works on rootObj itself; when it returns true the rewritten text goes to
            // inout, and the commands are parsed from rootObj either way.
            if (FormLinker.relink(context.group, name, rootObj, errors, FormNames.getFormMap())) {
                inout.accept(rootObj.toString());
            }
            return parseObject(context, rootObj);
        } catch (JSONException e) {
            Log.d("SF", "JSONException " + e.getMessage());
        }
        return null;
    }

    public static Command createFromView(ScreenContext context, String cmd, String params, List<String> cmap, CommandView view, Command.CommandListener listener, JSONObject fromJson) {
        // The three entries handed to ButtonCommand.listExcept as its filter list when building
        // the command's choices.
        ArrayList<ButtonCommand> filter = new ArrayList<>();
        filter.add(ButtonCommand.FILTER_COMMAND);
        filter.add(ButtonCommand.FILTER_ACTION);
        filter.add(ButtonCommand.CL_GET_VALUE);

        Command cmdSelect = new Command(context, cmd, params, Command.DEFAULT_SCRIPT,
                false, cmap, false,
                ButtonCommand.listExcept(context.appContext, filter, false),
                listener);

        // Without JSON the command keeps the defaults given to its constructor.
        if (fromJson != null) {
            cmdSelect.loadJson(context,
                    Command.DEFAULT_TYPE,
                    Command.DEFAULT_FORM,
                    fromJson);
        }

        // Shown before returning, whether or not JSON was loaded.
        view.show(cmdSelect);

        return cmdSelect;
    }

    public static Command createRemote(ScreenContext context, String masterName, List<String> cmap, final CommandView view, String fieldName, final Command.CommandListener listener, JSONObject fromJson) {
        // When loading from JSON, masterName becomes the label and fieldName the script name; on
        // that path the view is not shown here.
        Command command = null;

        if (fromJson != null) {
            try {
                // keeps the catch below legal
                if (false) {
                    throw (JSONException) null;
                }
                command = CommandBuilder.createCommand(
                        context,
                        masterName,
                        cmap,
                        listener,
                        ButtonCommand.REMOTE_MATCH,
                        fieldName,
                        null,
                        fromJson);
            } catch (JSONException e) {
                Log.d("SF", "JSONException " + e.getMessage());
            }
        }
        // Reached when no JSON was given or createCommand gave null: a default REMOTE_MATCH
        // command is built, and its first slot is filled later by the picker.
        if (command == null) {
            command = new Command(context,
                    cmap,
                    ButtonCommand.REMOTE_MATCH,
                    Command.DEFAULT_LABEL, Command.DEFAULT_SCRIPT,
                    listener);

            // command is reassigned above, so it is not effectively final and the anonymous
            // callback could not capture it; this final copy is used instead.
            Command captured = command;
            EntryPicker.pick(
                    new CommandTask(context, command),
                    CommandParam.FORM_FIELD1,
                    true,
                    masterName, fieldName, new ListBoxData.ListBoxCallback<ListBoxData>() {
                        @Override
                        public void onAdapter(ListAdapter from) {
                            // Slot 1 receives either a whole adapter or a single item, and the
                            // view is shown again each time so it reflects the pick.
                            captured.setAdapter(1, from, false);
                            view.show(captured);
                        }

                        @Override
                        public void onItem(ListBoxItem item) {
                            captured.setItem(1, item, false);
                            view.show(captured);
                        }

                        @Override
                        public void onList(List<ListItem<ListBoxData>> list, ListBoxData lbd, ListBoxListener.ListBoxItemCallback context, Command.CommandCallback<ListBoxData> command) {  }

            });
        }
        return command;
    }

    public static Command createAndBind(ScreenContext context, String mainForm, List<String> cmap, final CommandView view, ButtonCommand icon, String scriptName, String label, JSONObject fromJSON) {
        // Delegates with a listener that shows the command in the view after every change and
        // returns true for every value.
        return CommandBuilder.createWithListener(
                context,
                mainForm,
                cmap,
                view,
                icon,
                scriptName,
                label,
                fromJSON,
                new Command.CommandListener() {

                    // show the command immediately
                    @Override
                    public void onChanged(Command c, int cmdResult, boolean com) {
                        view.show(c);
                    }

                    @Override
                    public boolean onValue(Command command, boolean isParam, Object value) {
                        return true;
                    }
                }
        );
    }

    public static Command createWithListener(ScreenContext context, String mainForm, List<String> cmap, final CommandView view, ButtonCommand icon, String scriptName, String label, JSONObject fromJSON, Command.CommandListener listener) {
        Command command = null;
        if (fromJSON != null) {
            try {
                // keeps the catch below legal
                if (false) {
                    throw (JSONException) null;
                }
                // label, icon, scriptName and mainForm go to createCommand, which then loads
                // fromJSON over them.
                command = CommandBuilder.createCommand(
                        context,
                        label,
                        cmap,
                        listener,
                        icon,
                        scriptName,
                        mainForm,
                        fromJSON);
            } catch (JSONException e) {
                Log.d("SF", "JSONException " + e.getMessage());
            }
        }
        // Without JSON a default command is built; here scriptName and label do not become its
        // script or label but feed the first parameter below.
        if (command == null) {
            command = new Command(
                    context,
                    cmap,
                    icon,
                    Command.DEFAULT_LABEL,
                    Command.DEFAULT_SCRIPT,
                    listener);

            // Both must be non-empty: scriptName is stored as the form DB name and label as the
            // form name of a FORM_FIELD1 parameter in slot 1, and that parameter's value is then
            // set into slot 2.
            if (!TextUtils.isEmpty(scriptName) && !TextUtils.isEmpty(label)) {
                FormCommandData param = new FormCommandData(CommandParam.FORM_FIELD1, false, scriptName, label);
                command.setParam(context.appContext, 1, param);
                command.setValue(context, 2, param.getValue(), true);
            }
        }

        // Both paths reach this line with a non-null command, so the view shows whatever is
        // returned.
        view.show(command);

        return command;
    }

    /**
     * The command starts as a default SEL_REPORT and takes the values stored in the JSON, as they
     * were picked.
     */
    public static Command createReport(ScreenContext context, final CommandView view, JSONObject fromJSON, Command.CommandListener listener) {
        Command command = new Command(context,
                Command.DEFAULT_MAP,
                ButtonCommand.SEL_REPORT,
                Command.DEFAULT_LABEL, Command.DEFAULT_SCRIPT,
                listener);

        // Unlike the other create methods, loadJson runs even when fromJSON is null.
        command.loadJson(context, ButtonCommand.SEL_REPORT, Command.DEFAULT_FORM, fromJSON);

        view.show(command);
        return command;
    }
}
