package com.garvalio.command;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormOptions;
import com.garvalio.dialogs.FormException;
import com.garvalio.dialogs.singleStep.SingleStepDialog;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.records.RecordTransaction;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.views.RunViewController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

/**
 * Runs a list of commands on a data source: each command's step runs in turn, its results pass
 * through the host's listener, and the chain stops at a result whose status stops, finishes,
 * fails or needs input.
 */
public class FormRunJob {

    /** One command kind's action. */
    public interface Step {
        Observable<CommandResult> execute(FormRunJob job, Command command) throws FormException;
    }

    /** Sees each result of a job and may replace it. */
    public interface OutcomeListener {
        Observable<CommandResult> onOutcome(FormRunJob job, CommandResult result);
    }

    /** The run screen that owns the job. */
    public interface Coordinator extends OutcomeListener {
    }

    /** A list screen that sees each result of a job. */
    public interface Callback {
        Observable<CommandResult> onCommandResult(FormRunJob job, CommandResult result);
    }

    /** Runs a job and hands its results to the handler. */
    public interface Listener {
        void runCommand(FormRunJob job, Subject<CommandResult> handler, boolean workRequired);
    }

    /** Receives the menu commands a result brings along. */
    public interface JsonListener {
        void setMenuCommands(org.json.JSONArray json);
    }

    public static final int DEFAULT_OPTIONS = 0;
    public static final int DEFAULT_SCOPE = 0;
    public static final int DEFAULT_CURSOR_ID = 0;
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_FLAGS = 0;
    public static final int MODE_DEFAULT = 0;
    /** No one waits for the results. */
    public static final Subject<CommandResult> NO_OBSERVER = null;
    public static final Subject<CommandResult> DEFAULT_HANDLER = null;

    private final FormContext formContext;
    private final CommandSource source;
    private final List<Command> commands;
    private final int startPosition;
    private final Object runData;
    private final String callerId;
    public final boolean keepRecord;
    private final boolean suppressErrors;
    private final List<String> messages = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private Command current;
    private CommandResult last;
    private boolean stopped;
    private boolean quiet;
    private SingleStepDialog stepDialog;
    private FormOptions listQuery;

    public FormRunJob(FormContext formContext, CommandSource source, int mode, List<Command> commands, int startPosition,
                      boolean keepRecord, boolean reportErrors, boolean suppressErrors, int flags, Object runData) {
        this(formContext, source, commands, startPosition, keepRecord, suppressErrors || !reportErrors, runData, null);
    }

    private FormRunJob(FormContext formContext, CommandSource source, List<Command> commands, int startPosition,
                       boolean keepRecord, boolean suppressErrors, Object runData, String callerId) {
        this.formContext = formContext;
        this.source = source;
        this.commands = commands;
        this.startPosition = startPosition;
        this.keepRecord = keepRecord;
        this.suppressErrors = suppressErrors;
        this.runData = runData;
        this.callerId = callerId;
    }

    public static FormRunJob create(FormContext formContext, CommandSource source, List<Command> commands, int mode,
                                    int startPosition, boolean keepRecord, Object runData, String callerId) {
        return new FormRunJob(formContext, source, commands, startPosition, keepRecord, false, runData, callerId);
    }

    /**
     * A job of the list screen on one of its records (the job's data source): all its commands
     * run; the query of the list goes to the form the job opens, to page through its records.
     */
    public static FormRunJob create(FormContext formContext, RecordTransaction record, List<Command> commands, FormOptions query,
                                    int rowPosition, boolean clearRefs, Object refs, String callerId) {
        FormRunJob job = new FormRunJob(formContext, record, commands, -1, false, false, refs, callerId);
        job.listQuery = query;
        return job;
    }

    /**
     * Runs the commands from the start position (the first one for a negative position). With
     * singleStep each command is shown in the step dialog and runs when the user steps on.
     */
    public Observable<CommandResult> run(boolean singleStep) {
        return Observable.defer(() -> {
            stopped = false;
            int first = Math.max(startPosition, 0);
            if (commands == null || first >= commands.size()) {
                return Observable.just(CommandResult.NO_COMMANDS_RESULT);
            }
            Observable<CommandResult> results = runFrom(first, singleStep);
            return singleStep ? results.doFinally(() -> {
                if (stepDialog != null) {
                    stepDialog.dismiss();
                }
            }) : results;
        });
    }

    /**
     * As run; with inTransaction the changes of all the commands are made in one transaction,
     * committed when the job completes and dropped when it fails.
     */
    public Observable<CommandResult> run(boolean singleStep, boolean inTransaction) {
        if (!inTransaction) {
            return run(singleStep);
        }
        String tag = "FormRunJob " + callerId;
        return run(singleStep)
                .doOnSubscribe(d -> formContext.beginUpdate(tag))
                .doOnDispose(() -> formContext.getGroupAccess().getDb().endTransaction())
                .doOnComplete(() -> {
                    // Changes made before a failing command are dropped.
                    if (last != null && last.status.getError()) {
                        warnings.add(last.data instanceof String ? (String) last.data : last.status.name());
                        formContext.getGroupAccess().getDb().endTransaction();
                        return;
                    }
                    formContext.endUpdate(tag);
                })
                .doOnError(e -> formContext.getGroupAccess().getDb().endTransaction());
    }

    public Observable<CommandResult> execute(boolean singleStep) {
        return run(singleStep);
    }

    /** As run; with suppressMessages the failures leave no messages for the screen to show. */
    public Observable<CommandResult> execute(boolean singleStep, boolean suppressMessages) {
        quiet = suppressMessages;
        return run(singleStep);
    }

    private Observable<CommandResult> runFrom(int index, boolean singleStep) {
        Command command = commands.get(index);
        current = command;
        Observable<CommandResult> results;
        ButtonCommand type = command.getButtonCommand();
        if (type == null) {
            // The root row of an edited chain has no kind and does nothing.
            results = Observable.empty();
        } else if (!command.isComplete()) {
            // A step whose parameters are not all set is refused, as the chain editor shows it incomplete.
            results = Observable.just(failWith(command, type.getLabel(getContext()) + ": not set up"));
        } else if (singleStep) {
            Step step = type.getStep();
            Observable<SingleStepDialog> dialog = stepDialog != null ? Observable.just(stepDialog)
                    : SingleStepDialog.showStep(getActivity()).doOnNext(d -> stepDialog = d);
            results = dialog.concatMap(d -> d.runStep(this, command, (job, c) -> step.execute(this, c)));
        } else {
            try {
                results = type.getStep().execute(this, command);
            } catch (FormException e) {
                results = Observable.just(failWith(command, e.getMessage()));
            }
        }
        Observable<CommandResult> reported = results.concatMap(new ResultUnwrap(this)).concatMap(this::report).doOnNext(r -> {
            last = r;
            CommandStatus status = r.status;
            if (status.getStop() || status.getFinish() || status.getError() || status.getNeedInput()) {
                stopped = true;
            }
        });
        if (index + 1 >= commands.size()) {
            return reported;
        }
        return reported.concatWith(Observable.defer(() -> stopped ? Observable.<CommandResult>empty() : runFrom(index + 1, singleStep)));
    }

    /** Hands a result to the screen that runs the job. */
    private Observable<CommandResult> report(CommandResult result) {
        Activity host = getHost();
        if (host instanceof OutcomeListener) {
            return ((OutcomeListener) host).onOutcome(this, result);
        }
        if (host instanceof Callback) {
            return ((Callback) host).onCommandResult(this, result);
        }
        return Observable.just(result);
    }

    public CommandResult resultOf(CommandStatus status, Command command, Object data) {
        return new CommandResult(status, commands, command, data, last);
    }

    public CommandResult createResult(CommandStatus status, Command command, Object data) {
        return resultOf(status, command, data);
    }

    /** The command's result, carrying the data source it worked on. */
    public Observable<CommandResult> status(CommandStatus status, Command command) {
        return Observable.just(resultOf(status, command, source));
    }

    public Observable<CommandResult> statusWith(CommandStatus status, Command command, Object data) {
        return Observable.just(resultOf(status, command, data));
    }

    /** The result is made when it is subscribed to, from a dialog's answer. */
    public Observable<CommandResult> statusAsync(CommandStatus status, Command command, Object data) {
        return Observable.fromCallable(() -> resultOf(status, command, data));
    }

    /** A failed result; the message is kept for the job's message list. */
    public CommandResult failWith(Command command, String message) {
        if (message != null && !suppressErrors && !quiet) {
            messages.add(message);
        }
        return resultOf(CommandStatus.FAILED, command, message);
    }

    /** The step has nothing to do: the job goes on with the next command. */
    public Observable<CommandResult> next(Command command) {
        return Observable.empty();
    }

    /** Goes on with the given selection of records as the result's data. */
    public Observable<CommandResult> resume(boolean showValues, Command command, Object selection) {
        return statusWith(showValues ? CommandStatus.DONE : CommandStatus.NEED_FORM_DATASET, command, selection);
    }

    /** The picked layout goes to the screen, which applies it. */
    public Observable<CommandResult> applyLayout(Command command, CategoryItem layout) {
        return statusWith(CommandStatus.DONE, command, layout);
    }

    /** Runs the command again with a picked key as its data. */
    public Observable<CommandResult> startCommand(Command command, String key) {
        return statusWith(CommandStatus.DONE, command, key);
    }

    public Observable<Boolean> hasPermission(String permission) {
        Activity activity = getActivity();
        if (activity instanceof com.garvalio.activities.BaseActivity) {
            // Asks the user when not granted yet; the answer comes back through the screen.
            return ((com.garvalio.activities.BaseActivity) activity)
                    .requestPermissionRes(permission, StringIds.permissionTitle).toObservable();
        }
        return Observable.fromCallable(() -> ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    /** Shows which form the chain runs on. */
    public void showAlert(Activity activity, String formKey) {
        AlertAct.showMessage(activity, StringIds.CONFIRM_TITLE, formKey);
    }

    /** The event of the first field the command names from the slot on, in the job's data source. */
    public DataEvent param(Command command, int slot, int span) {
        if (source == null) {
            return null;
        }
        for (int i = slot; i <= slot + span; i++) {
            if (command.getFieldParam(i) != null) {
                return command.resolveEvent(source, i);
            }
        }
        return null;
    }

    /** The job's data source when the command's form at the slot is the source's form. */
    public CommandSource source(Command command, int slot, int span) {
        com.garvalio.params.FormCommandData form = command.getFormParam(slot);
        if (source == null || form == null) {
            return source;
        }
        return form.getFormId() == null || form.getFormId().equals(source.getFormId()) ? source : null;
    }

    public String keyOf(Object key) {
        return key != null ? key.toString() : null;
    }

    public CommandSource getState() {
        return source;
    }

    public CommandSource getSource() {
        return source;
    }

    public String getSearchKey() {
        return source != null ? source.getFormId() : null;
    }

    public Command getCommand() {
        return current;
    }

    /** The query of the list the job's record was picked from, or null. */
    public FormOptions getListQuery() {
        return listQuery;
    }

    public FormContext getFormContext() {
        return formContext;
    }

    public FormContext getGroupContext() {
        return formContext;
    }

    public Context getContext() {
        return formContext.getActivity();
    }

    public Activity getActivity() {
        return formContext.getActivity();
    }

    public Activity getHost() {
        return formContext.getActivity();
    }

    /** The run view the results go to; null means the screen's current one. */
    public RunViewController getTargetView() {
        return runData instanceof RunViewController ? (RunViewController) runData : null;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    public String toString() {
        return "FormRunJob{" + callerId + " " + (commands != null ? commands.size() : 0) + " commands}";
    }
}
