/*
 * Maps each command kind to the step that runs it and to the parameters it takes. Each constant
 * carries a kind, a code and its parameter list, and the static block fills STEPS so that getStep
 * can find a FormRunJob.Step for a constant. The shared helpers below build intents that open a
 * form, list or report screen, then report the outcome through the job's status methods. Steps
 * that need the UI thread, a dialog or a permission return an AsyncSubject at once and feed it
 * later. policyFor and listExcept filter the constants by run mode and by whether a chain may
 * offer them.
 */
package com.garvalio.command;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.command.params.DialogParams;
import com.garvalio.data.ScreenContext;
import com.garvalio.dialogs.FormException;
import com.garvalio.dialogs.LayoutPickerDialog;
import com.garvalio.params.CommandFactory;
import com.garvalio.params.ConfirmCommand;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.ReportParam;
import com.garvalio.params.StandardCommand;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.Subject;

/**
 * The command kinds a button, menu, launch or event can run, with the parameters each takes.
 * The dispatch table maps every kind to the step that runs it.
 * <p>
 * getKind: 1 field commands the run view applies, 2 record commands, 3 moves to another screen.
 * getCode: 1 goto commands and 2 return commands, of which a chain holds one each.
 */
public enum ButtonCommand {
    /**
     * Arguments are kind, code, then the parameters getParams hands back in this order; GOTO_FORM
     * takes only the form it opens.
     */
    GOTO_FORM(3, 1, CommandParam.FORM_ALONE1),
    GOTO_FORM_LAYOUT(3, 1, CommandParam.FORM_LAYOUT, CommandParam.LAYOUT, CommandParam.MENU_LAYOUT),
    GOTO_FORM_LIST(3, 1),
    GOTO_FORM_LIST_LAYOUT(3, 1, CommandParam.LAYOUT),
    GOTO_FORM_LIST_LAYOUT_STANDARD(3, 1),
    LIST_GOTO_FORM(3, 1, CommandParam.FORM_ALONE1),
    LIST_GOTO_FORM_LAYOUT(3, 1, CommandParam.FORM_LAYOUT, CommandParam.LAYOUT),
    LIST_CLEARED_FORM(3, 1, CommandParam.FORM_ALONE2),
    LIST_CLEARED_FORM_LAYOUT(3, 1, CommandParam.FORM_LAYOUT, CommandParam.LAYOUT),
    LIST_CLEARED_FORM_LAYOUT_STANDARD(3, 1, CommandParam.FORM_ALONE2),
    SWITCH_FORM(3, 1, CommandParam.FORM_ALONE1),
    /**
     * Kind 3 but code 0: dispatch hands this intent back to the run screen rather than starting an
     * activity, so it is not counted as a goto command.
     */
    SHOW_FORM_LAYOUT(3, 0, CommandParam.FORM_LAYOUT, CommandParam.LAYOUT, CommandParam.MENU_LAYOUT),
    SHOW_LIST_CHART(3, 1),
    SHOW_REPORT(3, 0, CommandParam.FORM_REPORT, CommandParam.REPORT),
    SHOW_REPORT_STANDARD(3, 0, CommandParam.FORM_REPORT),
    SEL_REPORT(3, 0, CommandParam.FORM_REPORT, CommandParam.REPORT),
    PICK_LAYOUT(3, 0),
    PICK_PDF_FORM(3, 0),

    /**
     * The only constant with code 2.
     */
    RETURN_DONE(2, 2),
    SAVE_RECORD(2, 0),
    SAVE_NO_UPDATES(2, 0),
    DELETE_RECORD(2, 0),
    DELETE_NO_UPDATES(2, 0),
    SAVE_AS_NEW(2, 0),
    REPLACE_RECORD(2, 0),
    UPDATE_RECORD(2, 0),
    CLEAR_RECORD(2, 0),
    CLOSE_RECORD(2, 0),
    CANCEL_RECORD(2, 0),
    POP_FORMS(2, 0),
    RUN_LIST_PROCESS(2, 0, CommandParam.PROCESSES),

    HIDE_FIELD(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_CTR_LABEL),
    SHOW_FIELD(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_CTR_LABEL),
    ENABLE_FIELD(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_CTR_LABEL),
    DISABLE_FIELD(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_CTR_LABEL),
    DISABLE_FIELD2(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_CTR_LABEL),
    SET_FOCUS(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    SHOW_PICKER(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1, CommandParam.SHOW_KBD),
    SHOW_BC_READER(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_BARCODE_ENABLED),
    TAKE_PICTURE(1, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_PICTURE),

    /**
     * Kind 0 commands pass the list-mode filter in policyFor, because it drops only kind 1. In
     * form mode they are dropped only when RuntimeMode.parse resolves their name as a list action.
     */
    CONTINUE(0, 0),
    STOP(0, 0),
    SEARCH_FORM(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    SEARCH_FORM_LAYOUT(0, 0, CommandParam.FORM_LAYOUT, CommandParam.QUERY, CommandParam.LAYOUT),
    SHOW_VALUES(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    SHOW_VALUES_1(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    SHOW_VALUES_2(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_ALONE2, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    UPDATE_FIELD_VALUE(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    CLIPBOARD_COPY(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    CLIPBOARD_PASTE(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    CHECK_ALERT(0, 0),
    ASK_SAVE(0, 0),
    ASK_CONFIRM(0, 0, CommandParam.ASK_DELETE),
    GET_LOCATION(0, 0),
    BACKUP_GROUP(0, 0, CommandParam.STRING_BKUP_FILE, CommandParam.OVERWRITE_FILE),
    RELOAD_FORM(0, 0),
    RELOAD_FIELDS(0, 0),

    /**
     * isOffered returns false for these, so listExcept with chains set to true leaves them out of
     * button chains.
     */
    LOCAL_FIELD(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    REMOTE_MATCH(0, 0, CommandParam.FIELD_ALL1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    TOTAL_REMOTE(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    REMOTE_MIN(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    REMOTE_MAX(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    REMOTE_COUNT(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    REMOTE_COUNT_ALL(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2),
    SEARCH_REMOTE(0, 0, CommandParam.FORM_ALONE1, CommandParam.FORM_FIELD2, CommandParam.FIELD_ALL2),
    CL_GET_VALUE(0, 0, CommandParam.FORM_FIELD1, CommandParam.FIELD_ALL1),
    FILTER_COMMAND(0, 0, CommandParam.FORM_QUERY),
    FILTER_ACTION(0, 0, CommandParam.FORM_QUERY),

    /**
     * Each name here is passed to RuntimeMode.valueOf in the static block. A name without a
     * RuntimeMode constant of the same spelling makes valueOf throw IllegalArgumentException, and
     * the enum's class initialisation fails with it.
     */
    SHOW_JOINS(0, 0),
    HIDE_JOINS(0, 0),
    EXPORT_TXT_RPT(0, 0),
    EXPORT_CSV_RPT(0, 0),
    SHOW_HIDDEN(0, 0),
    LOAD_SAVE_LIST(0, 0),
    LOAD_SAVE_FILTER(0, 0),
    LOAD_SAVE_PROCESS(0, 0),
    PICK_PROCESS_LIST(0, 0),
    LIST_TO_CHART(0, 0),
    CHART_TO_LIST(0, 0),
    EDIT_PDF(0, 0),
    EDIT_FORM(0, 0);

    /**
     * Saves the record: the run view saves it when it sees the result; a chain run without a run
     * screen (front page, shortcut, list) saves the job's record here, refused while a required
     * field is empty.
     */
    static final FormRunJob.Step delegateX = (job, command) -> {
        // With an OutcomeListener host the run view saves the record itself, so this step only
        // saves when no such host is present and there is a source.
        CommandSource record = job.getSource();
        if (!(job.getHost() instanceof FormRunJob.OutcomeListener) && record != null) {
            // A non-null string is the reason for refusing; it ends this command with a failure
            // result, and nothing is saved.
            String refused = record.validate(job.getFormContext(), 0);
            if (refused != null) {
                return Observable.just(job.failWith(command, refused));
            }
            record.saveTo(job.getFormContext());
        }
        return job.status(CommandStatus.DONE, command);
    };

    /** Deletes the record: the run view deletes it when it sees the result. */
    static final FormRunJob.Step delegateY = (job, command) -> job.status(CommandStatus.DONE, command);

    /** Disables a field: the run view applies the field command when it sees the result. */
    static final FormRunJob.Step delegateZ = (job, command) -> job.statusWith(CommandStatus.DONE, command, command.getFieldParam(1));

    /**
     * Filled in the static block, which runs after all constants are built; a constant left out
     * gets null from getStep, which prepare turns into an exception.
     */
    private static final Map<ButtonCommand, FormRunJob.Step> STEPS = new EnumMap<>(ButtonCommand.class);

    static {
        STEPS.put(GOTO_FORM, new GotoForm());
        STEPS.put(GOTO_FORM_LAYOUT, new GotoFormLayout());
        STEPS.put(GOTO_FORM_LIST, new GotoFormList());
        STEPS.put(GOTO_FORM_LIST_LAYOUT, new GotoFormListLayout());
        STEPS.put(GOTO_FORM_LIST_LAYOUT_STANDARD, new GotoFormListStandard());
        STEPS.put(LIST_GOTO_FORM, new ListGotoForm());
        STEPS.put(LIST_GOTO_FORM_LAYOUT, new ListGotoFormLayout());
        STEPS.put(LIST_CLEARED_FORM, new ListClearedForm());
        STEPS.put(LIST_CLEARED_FORM_LAYOUT, new ListClearedFormLayout());
        STEPS.put(LIST_CLEARED_FORM_LAYOUT_STANDARD, new ListClearedFormLayoutStandard());
        STEPS.put(SWITCH_FORM, new SwitchForm());
        STEPS.put(SHOW_FORM_LAYOUT, new ShowFormLayout());
        STEPS.put(SHOW_LIST_CHART, new StartFormListChart());
        STEPS.put(SHOW_REPORT, new ShowReport());
        STEPS.put(SHOW_REPORT_STANDARD, new ShowReportStandard());
        // Passing SEL_REPORT as the target puts its name in the buttonCmd extra, and report still
        // reads the command's ReportParam, since only SHOW_REPORT_STANDARD skips it.
        STEPS.put(SEL_REPORT, (job, command) -> report(SEL_REPORT, job, command));
        STEPS.put(PICK_LAYOUT, new ShowPickLayoutDialog());
        STEPS.put(PICK_PDF_FORM, LayoutPickerDialog::showPdfPicker);

        STEPS.put(RETURN_DONE, new ReturnDone());
        STEPS.put(SAVE_RECORD, new DelegateX());
        STEPS.put(SAVE_NO_UPDATES, new DelegateXAlt());
        STEPS.put(DELETE_RECORD, new DelegateY());
        STEPS.put(DELETE_NO_UPDATES, new DelegateYAlt());
        STEPS.put(SAVE_AS_NEW, (job, command) -> job.status(CommandStatus.DONE, command));
        // REPLACE_RECORD and UPDATE_RECORD differ only in the runnable handed to reload; with no
        // source, reload moves straight on to the next command.
        STEPS.put(REPLACE_RECORD, (job, command) -> reload(job, command, new ReloadFalseAlt(job.getSource(), job)));
        STEPS.put(UPDATE_RECORD, (job, command) -> reload(job, command, new ReloadTrueAlt(job.getSource(), job)));
        STEPS.put(CLEAR_RECORD, new ReturnDoneFinal());
        STEPS.put(CLOSE_RECORD, ButtonCommand::closeRecord);
        STEPS.put(CANCEL_RECORD, new ReturnDoneLast());
        STEPS.put(POP_FORMS, new ReturnDoneSilent());
        // The first parameter rides along as the result's payload, for the list screen to run the
        // process.
        STEPS.put(RUN_LIST_PROCESS, (job, command) -> job.statusWith(CommandStatus.DONE, command, command.getParam(0)));

        STEPS.put(HIDE_FIELD, new ReturnDoneNoResult());
        STEPS.put(SHOW_FIELD, new ReturnDoneNoResultAlt());
        STEPS.put(ENABLE_FIELD, new ReturnDoneNoResultLast());
        STEPS.put(DISABLE_FIELD, new DelegateZ());
        STEPS.put(DISABLE_FIELD2, new DelegateZAlt());
        // These field commands share delegateZ, which passes the command's field parameter at
        // index 1 as the result payload.
        STEPS.put(SET_FOCUS, delegateZ);
        STEPS.put(SHOW_PICKER, delegateZ);
        STEPS.put(SHOW_BC_READER, delegateZ);
        STEPS.put(TAKE_PICTURE, delegateZ);

        STEPS.put(CONTINUE, new ReturnDoneQuiet());
        // STOP_EXECUTING rather than DONE, so the chain ends here.
        STEPS.put(STOP, (job, command) -> job.status(CommandStatus.STOP_EXECUTING, command));
        STEPS.put(SEARCH_FORM, new SearchRecord());
        STEPS.put(SEARCH_FORM_LAYOUT, new SearchFormLoad());
        STEPS.put(SHOW_VALUES, new ShowFormValues());
        STEPS.put(SHOW_VALUES_1, new ShowFormValuesAtOne());
        STEPS.put(SHOW_VALUES_2, new ShowFormValuesAtTwo());
        STEPS.put(UPDATE_FIELD_VALUE, new UpdateFieldValue());
        STEPS.put(CLIPBOARD_COPY, ButtonCommand::copy);
        STEPS.put(CLIPBOARD_PASTE, ButtonCommand::paste);
        STEPS.put(CHECK_ALERT, new CheckFormAlert());
        STEPS.put(ASK_SAVE, ButtonCommand::askSave);
        STEPS.put(ASK_CONFIRM, ButtonCommand::askConfirm);
        STEPS.put(GET_LOCATION, ButtonCommand::fetchLocation);
        STEPS.put(BACKUP_GROUP, ButtonCommand::backup);
        STEPS.put(RELOAD_FORM, (job, command) -> reload(job, command, new ReloadTrue(job.getSource(), job)));
        STEPS.put(RELOAD_FIELDS, (job, command) -> reload(job, command, new ReloadFalse(job.getSource(), job)));

        // Connection commands: their values are worked out by the form's connections; the job
        // hands the command with its source to the screen.
        for (ButtonCommand connection : new ButtonCommand[]{LOCAL_FIELD, REMOTE_MATCH, TOTAL_REMOTE, REMOTE_MIN, REMOTE_MAX,
                REMOTE_COUNT, REMOTE_COUNT_ALL, SEARCH_REMOTE, CL_GET_VALUE, FILTER_COMMAND, FILTER_ACTION}) {
            // The step only marks the command DONE; it passes no payload of its own.
            STEPS.put(connection, (job, command) -> job.status(CommandStatus.DONE, command));
        }

        // List screen actions: the list screen carries them out when it sees the result.
        for (ButtonCommand action : new ButtonCommand[]{SHOW_JOINS, HIDE_JOINS, EXPORT_TXT_RPT, EXPORT_CSV_RPT, SHOW_HIDDEN,
                LOAD_SAVE_LIST, LOAD_SAVE_FILTER, LOAD_SAVE_PROCESS, PICK_PROCESS_LIST, LIST_TO_CHART, CHART_TO_LIST, EDIT_PDF, EDIT_FORM}) {
            // Taken once per loop pass, so each lambda keeps the mode of its own action;
            // EXPORT_CSV_RPT, for example, reports RuntimeMode.EXPORT_CSV_RPT.
            RuntimeMode mode = RuntimeMode.valueOf(action.name());
            STEPS.put(action, (job, command) -> job.statusWith(CommandStatus.DONE, command, mode));
        }
    }

    /**
     * Kind group of the command, used by policyFor to drop field commands (kind 1) from list
     * chains.
     */
    private final int kind;
    /**
     * The goto or return marker described in the class comment, 0 for neither.
     */
    private final int code;
    /**
     * Never null: an enum with no parameters gets an empty varargs array.
     */
    private final CommandParam[] params;

    ButtonCommand(int kind, int code, CommandParam... params) {
        this.kind = kind;
        this.code = code;
        this.params = params;
    }

    /**
     * Looks the constant up in STEPS; returns null for a constant left out of the static block.
     */
    public FormRunJob.Step getStep() {
        return STEPS.get(this);
    }

    /** Checks that the kind has its step before a command of it is built. */
    public void prepare() {
        // Fails fast before a Command is built, rather than when the chain reaches a kind with no
        // step.
        if (getStep() == null) {
            throw new IllegalStateException("No step for " + name());
        }
    }

    /** The parameters of the kind, or null when it takes none. */
    public CommandParam[] getParams() {
        // A clone keeps callers from changing the constant's shared array; GOTO_FORM_LIST, which
        // declares none, yields null rather than an empty array.
        return params.length > 0 ? params.clone() : null;
    }

    public int getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same value as getCode.
     */
    public int getType() {
        return code;
    }

    /**
     * Derived from the constant name: GOTO_FORM_LIST becomes "goto form list", then "Goto form
     * list". Locale.US keeps the lowercasing the same whatever the device language is.
     */
    public String getLabel(Context context) {
        String text = name().replace('_', ' ').toLowerCase(Locale.US);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** A new command of this kind for the form, in a chain edited for the mode. */
    public Command createFor(ScreenContext context, String formDbName, String formName, List<String> linkedForms,
                             ButtonKind kind, boolean isListProcess, Command.CommandListener listener, RuntimeMode mode) {
        // The chain's allowed kinds come from policyFor for the screen's activity and the mode;
        // configure then binds this kind and the linked forms to the new command.
        Command command = new Command(context, formDbName, formName, Command.DEFAULT_SCRIPT, isListProcess, linkedForms,
                false, policyFor(context.getActivity(), mode), listener);
        command.configure(context, this, linkedForms, formDbName);
        return command;
    }

    public static ButtonCommand parse(String name, ButtonCommand failVal) {
        // Null or empty names return failVal before valueOf, which would otherwise throw on null.
        if (TextUtils.isEmpty(name)) {
            return failVal;
        }
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, which becomes failVal
            // here.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return failVal;
        }
    }

    /** The kinds a chain offers (chains), or else the connection kinds, but the filtered ones. */
    public static List<ButtonCommand> listExcept(Context context, List<ButtonCommand> filter, boolean chains) {
        List<ButtonCommand> list = new ArrayList<>();
        for (ButtonCommand command : values()) {
            // A null filter keeps everything. With chains true only offered kinds pass; with
            // chains false only the connection kinds pass.
            if ((filter == null || !filter.contains(command)) && command.isOffered() == chains) {
                list.add(command);
            }
        }
        return list;
    }

    /** Connection commands belong to the connection screens, not to button chains. */
    private boolean isOffered() {
        switch (this) {
            case LOCAL_FIELD:
            case REMOTE_MATCH:
            case TOTAL_REMOTE:
            case REMOTE_MIN:
            case REMOTE_MAX:
            case REMOTE_COUNT:
            case REMOTE_COUNT_ALL:
            case SEARCH_REMOTE:
            case CL_GET_VALUE:
            case FILTER_COMMAND:
            case FILTER_ACTION:
                return false;
            default:
                return true;
        }
    }

    /**
     * The kinds a chain run in the mode may hold: list screens have no fields to act on, form
     * screens no list actions.
     */
    public static List<ButtonCommand> policyFor(Context context, RuntimeMode mode) {
        // A null mode counts as a form screen.
        boolean list = mode != null && mode.isList();
        List<ButtonCommand> allowed = new ArrayList<>();
        for (ButtonCommand command : listExcept(context, null, true)) {
            boolean listAction = RuntimeMode.parse(command.name(), null) != null;
            // In list mode every kind except 1 is kept: HIDE_FIELD is dropped, SHOW_JOINS kept. In
            // form mode list actions are dropped: SHOW_JOINS goes and HIDE_FIELD stays.
            if (list ? command.kind != 1 : !listAction) {
                allowed.add(command);
            }
        }
        return allowed;
    }

    public static List<ButtonCommand> policyForIndex(Context context, int index) {
        RuntimeMode[] modes = RuntimeMode.values();
        // An index outside the RuntimeMode range, such as -1, falls back to FORM_RUNTIME.
        return policyFor(context, index >= 0 && index < modes.length ? modes[index] : RuntimeMode.FORM_RUNTIME);
    }

    public static List<ButtonCommand> createDefault(Context context, RuntimeMode mode) {
        // The default list for a mode is exactly what policyFor allows.
        return policyFor(context, mode);
    }

    /** Packs the flags into bits, the first flag in bit 0. */
    public static int buildFlags(boolean... flags) {
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                // buildFlags(true, false, true) gives 1 | 4 = 5. Java masks an int shift count to
                // five bits, so a 33rd flag (i = 32) sets bit 0 again.
                bits |= 1 << i;
            }
        }
        return bits;
    }

    // Shared actions of the steps

    /**
     * Opens the form the command names: screen 3 is the form's run screen, 2 its list, 1 its list
     * with the filter cleared. SHOW_FORM_LAYOUT hands the intent to the run screen instead, which
     * switches its layout; SWITCH_FORM leaves the current form.
     */
    static Observable<CommandResult> dispatch(ButtonCommand target, FormRunJob job, Command command, int screen) throws FormException {
        FormCommandData form = command.getForm();
        // A command whose form or form id is missing fails, naming the target in the message, and
        // no screen is opened.
        if (form == null || form.getFormId() == null) {
            return Observable.just(job.failWith(command, target.name() + ": no form"));
        }
        // screen: 3 a form from a form, 2 from a list on the list's record, 1 from a list cleared
        CommandSource record = job.getSource();
        Intent intent;
        // Only screen 2, with a saved record (id 0 or more) of the same form, opens that record
        // with the job's list query. Every other case opens the form with no record.
        if (screen == 2 && record != null && record.getRecordId() >= 0 && form.getFormId().equals(record.getFormId())) {
            intent = FormRunAct.singleRecordIntent2(job.getFormContext(), form.getFormId(), job.getListQuery(),
                    record.getRecordId(), target.name());
        } else {
            intent = FormRunAct.noRecordIntent(job.getFormContext(), form.getFormId(), false, target.name());
        }
        // Layout and menu extras go in before the SHOW_FORM_LAYOUT return, so the run screen
        // receives them too.
        putLayout(intent, command);
        intent.putExtra("buttonCmd", target.name());
        // Nothing is started here; the run screen gets the intent as the result payload and
        // switches its own layout.
        if (target == SHOW_FORM_LAYOUT) {
            return job.statusWith(CommandStatus.DONE, command, intent);
        }
        job.getActivity().startActivity(intent);
        // SWITCH_FORM reports FINISH so the current form closes behind the new one; the other
        // targets leave it open with DONE.
        return job.statusWith(target == SWITCH_FORM ? CommandStatus.FINISH : CommandStatus.DONE, command, intent);
    }

    /** Opens the list of the job's own form, in the command's layout if it names one. */
    static Observable<CommandResult> goTo(ButtonCommand target, FormRunJob job, Command command) {
        // The job's search key serves as the id of the form whose list opens.
        String formId = job.getSearchKey();
        if (formId == null) {
            return Observable.just(job.failWith(command, target.name() + ": no form"));
        }
        Intent intent = FormListChartAct.makeIntent(job.getFormContext(), formId, false);
        putLayout(intent, command);
        intent.putExtra("buttonCmd", target.name());
        job.getActivity().startActivity(intent);
        return job.statusWith(CommandStatus.DONE, command, intent);
    }

    /** Shows the form's records in the command's report, or in the standard one. */
    static Observable<CommandResult> report(ButtonCommand target, FormRunJob job, Command command) {
        FormCommandData form = command.getForm();
        // The command's form wins; without one the job's own form, through its search key, is
        // used.
        String formId = form != null ? form.getFormId() : job.getSearchKey();
        if (formId == null) {
            return Observable.just(job.failWith(command, target.name() + ": no form"));
        }
        Intent intent = FormListChartAct.makeIntent(job.getFormContext(), formId, false);
        // SHOW_REPORT_STANDARD ignores any ReportParam, so the list opens in its standard report.
        ReportParam report = target == SHOW_REPORT_STANDARD ? null : command.findParam(ReportParam.class);
        if (report != null) {
            intent.putExtra("reportGuid", report.getGuid());
            intent.putExtra("reportTitle", report.getName());
        }
        intent.putExtra("buttonCmd", target.name());
        job.getActivity().startActivity(intent);
        return job.statusWith(CommandStatus.DONE, command, intent);
    }

    private static void putLayout(Intent intent, Command command) {
        CommandFactory layout = command.findParam(CommandFactory.class);
        // Extras are added only for non-null values, so a screen sees no layoutGuid key rather
        // than a null one.
        if (layout != null && layout.getLayoutGuid() != null) {
            intent.putExtra("layoutGuid", layout.getLayoutGuid());
        }
        StandardCommand menu = command.findParam(StandardCommand.class);
        // Only a StandardCommand of kind MENU_LAYOUT carries the menu commands.
        if (menu != null && menu.getKind() == CommandParam.MENU_LAYOUT && menu.getValue() != null) {
            intent.putExtra("menuCommands", menu.getValue());
        }
    }

    /** Reloads the source on the UI thread, then reports DONE. */
    private static Observable<CommandResult> reload(FormRunJob job, Command command, Runnable reload) {
        // Without a source there is nothing to reload, so the chain goes straight on.
        if (job.getSource() == null) {
            return job.next(command);
        }
        // An AsyncSubject emits only the last value, and only on completion, so the subscriber
        // gets DONE once reload has run on the UI thread, even if it subscribes later.
        Subject<CommandResult> subject = AsyncSubject.create();
        job.getActivity().runOnUiThread(() -> {
            reload.run();
            subject.onNext(job.resultOf(CommandStatus.DONE, command, job.getSource()));
            subject.onComplete();
        });
        return subject;
    }

    private static Observable<CommandResult> copy(FormRunJob job, Command command) {
        // A null event skips the copy and moves on to the next command.
        DataEvent event = job.param(command, 0, 1);
        if (event == null) {
            return job.next(command);
        }
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        // String.valueOf turns a null event value into the text "null".
        job.getActivity().runOnUiThread(new ClipboardCopy(job, String.valueOf(event.getValue()), subject, command));
        return subject;
    }

    private static Observable<CommandResult> paste(FormRunJob job, Command command) {
        DataEvent event = job.param(command, 0, 1);
        if (event == null) {
            return job.next(command);
        }
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        job.getActivity().runOnUiThread(new ClipboardPaste(job, event, subject, command));
        return subject;
    }

    /** Asks whether to save the changes: yes SAVE_CHANGES, neutral IGNORE_CHANGES, no FAILED. */
    private static Observable<CommandResult> askSave(FormRunJob job, Command command) {
        CommandSource state = job.getState();
        // With no state, or no unsaved changes, the dialog is skipped and the chain moves on.
        if (state == null || !state.isDirty()) {
            return job.next(command);
        }
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        job.getActivity().runOnUiThread(new ShowLayoutDialog(job, StringIds.leaveTitle, StringIds.leaveMessage,
                android.R.string.ok, android.R.string.cancel, null, CommandStatus.SAVE_CHANGES, command, state, subject,
                CommandStatus.IGNORE_CHANGES));
        return subject;
    }

    /**
     * Closes the record screen: a changed record is first offered for saving (SAVE_CHANGES or
     * IGNORE_CHANGES, which the screen carries out), an unchanged one closes with FINISH.
     */
    private static Observable<CommandResult> closeRecord(FormRunJob job, Command command) {
        CommandSource state = job.getState();
        if (state != null && state.isDirty()) {
            // A changed record goes through the same save question as ASK_SAVE; that step reports
            // the save or ignore outcome instead of FINISH.
            return askSave(job, command);
        }
        return job.status(CommandStatus.FINISH, command);
    }

    /** Asks the command's question: yes goes on with DONE, no ends the chain with FAILED. */
    private static Observable<CommandResult> askConfirm(FormRunJob job, Command command) {
        ConfirmCommand confirm = command.findParam(ConfirmCommand.class);
        // Without a ConfirmCommand parameter the dialog settings come from
        // ConfirmCommand.create(false).
        DialogParams dialog = (confirm != null ? confirm : ConfirmCommand.create(false)).getValue();
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        job.getActivity().runOnUiThread(new ShowDialogAndSave(job, dialog, command, subject));
        return subject;
    }

    private static Observable<CommandResult> fetchLocation(FormRunJob job, Command command) {
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        // The subject is returned at once; the result comes when the LocationFetch observer of the
        // permission check pushes into it.
        job.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new LocationFetch(job, subject, command));
        return subject;
    }

    private static Observable<CommandResult> backup(FormRunJob job, Command command) {
        AsyncSubject<CommandResult> subject = AsyncSubject.create();
        // Storage write permission is checked before the backup runs; the backup's outcome reaches
        // the chain through the subject.
        job.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new RequestLocationPermission(job, command, subject));
        return subject;
    }
}
