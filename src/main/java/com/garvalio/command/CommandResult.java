/*
 * Carries the outcome of running a command: a CommandStatus, the command list and current command,
 * an optional data object and an optional earlier result. The constructor derives flow, which is
 * FINISH when the status finishes or when a DONE result comes from a button command with code 2.
 * getAction and appliesTo read data, letting it override that action or tie the result to one
 * CommandSource. The static helpers wrap shared instances in RxJava Observables.
 */
package com.garvalio.command;

import com.garvalio.runtime.CommandSource;

import io.reactivex.Observable;

import java.util.List;

public class CommandResult   {

    public final static CommandResult DONE_RESULT = new CommandResult(CommandStatus.DONE, null, null, null);
    public final static CommandResult NO_COMMANDS_RESULT = new CommandResult(CommandStatus.NO_COMMANDS, null, null, null);
    public final static CommandResult FAILED_RESULT = new CommandResult(CommandStatus.FAILED, null, null, null);
    public final static CommandResult FINISH_RESULT = new CommandResult(CommandStatus.FINISH, null, null, null);
    /** The record stays where it is after a save. */
    public final static CommandResult NO_ADVANCE = new CommandResult(CommandStatus.DONE, null, null, null);
    public final static CommandResult NO_LAYOUT = new CommandResult(CommandStatus.FAILED, null, null, null);
    public final static CommandResult NONE = new CommandResult(CommandStatus.NO_COMMANDS, null, null, null);
    public final static CommandResult ABORT = new CommandResult(CommandStatus.STOP_EXECUTING, null, null, null);
    public final List<Command> commands;
    public final Command current;
    public final Object data;
    public final CommandStatus status;
    private final CommandResult previous;
    /** The command the result is about (the same as current). */
    public final Command source;
    /** What the result asks of the list screen once it is handled: FINISH after a return command. */
    public final RuntimeMode flow;

    public CommandResult(CommandStatus status, CommandResult previous) {
        // Copies commands, current and data from previous but does not keep it as the previous
        // link; previous must be non-null or the field reads throw.
        this(status, previous.commands, previous.current, previous.data);
    }


    public CommandResult(CommandStatus status, List<Command> commands, Command current, Object data) {
        this(status, commands, current, data, null);
    }

    public CommandResult(CommandStatus status, List<Command> commands, Command current, Object data, CommandResult previous) {
        this.status = status;
        this.commands = commands;
        this.current = current;
        this.data = data;
        this.previous = previous;
        this.source = current;
        // && binds tighter than ||, so a FINISH status gives FINISH, DONE with a current command
        // whose code is 2 gives FINISH, and DONE with code 0 or no current command gives NONE.
        this.flow = status.getFinish() || status == CommandStatus.DONE && current != null && current.getButtonCommand() != null
                && current.getButtonCommand().getCode() == 2 ? RuntimeMode.FINISH : RuntimeMode.NONE;
    }

    /** The result is dropped from the results that are passed on. */
    public static Observable<CommandResult> skipped() {
        return Observable.empty();
    }

    public static Observable<CommandResult> empty() {
        return Observable.empty();
    }

    public Observable<CommandResult> asObservable() {
        return Observable.just(this);
    }

    public ButtonCommand getButtonCommand() {
        return getCommandType();
    }

    public Command getCommand() {
        return current;
    }

    public Command.Params getParams() {
        return current != null ? current.getParams() : null;
    }

    /** The list screen action the result carries; NONE when it carries none. */
    public RuntimeMode getAction() {
        // A RuntimeMode stored as data overrides the derived flow.
        return data instanceof RuntimeMode ? (RuntimeMode) data : flow;
    }

    /** A result without a data source applies to every source; one with a source only to it. */
    public boolean appliesTo(CommandSource cs) {
        // Example: data null or a String applies to any source; data set to source A applies only
        // to A.
        return !(data instanceof CommandSource) || data == cs;
    }

    public static Observable<CommandResult> done() {
        return Observable.just(DONE_RESULT);
    }

    public static final Observable<CommandResult> failed() {
        return Observable.just(FAILED_RESULT);
    }

    public static final Observable<CommandResult> noCommands() {
        return Observable.just(NO_COMMANDS_RESULT);
    }

    public Observable<CommandResult> toObservable() {
        return Observable.just(this);
    }

    public ButtonCommand getCommandType() {
        return current != null ? current.getButtonCommand() : null;
    }

    public boolean hasData(CommandSource cs) {
        // Stricter than appliesTo: null or non-source data gives false here but true there.
        return data != null && data instanceof CommandSource && data == cs;
    }

    public Command getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        // The previous chain is printed recursively through its own toString.
        return "CommandResult{" + (current == null ? "" : "cur=" + current + ",") + " result=" + status + (previous != null ? " cr=" + previous : "") + '}';
    }
}
