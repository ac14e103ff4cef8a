package com.garvalio.command;

import android.app.Activity;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.data.ScreenContext;
import com.garvalio.views.popup.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The buttons and menu entries of the form and list screens; each runs its own command list.
 * The ordinal is the entry's id in a popup menu.
 */
public enum ButtonKind {
    FORM_BACK(DrawableIds.ic_exit, StringIds.menu_exit, Role.CLOSE, false, 0),
    FORM_SAVE(DrawableIds.icSave, StringIds.menuDone, Role.MAIN, false, 0),
    FORM_NEW(DrawableIds.ic_launch_form, StringIds.menuAdd, Role.ALT, false, 64),
    REPORT_BACK(DrawableIds.ic_exit, StringIds.menu_exit, Role.CLOSE, true, 0),
    SHOW_ENTRY_RUNTIME(DrawableIds.ic_launch_form, StringIds.menuAdd, Role.ENTRY, true, 0),
    SHOW_ENTRY_STANDARD(DrawableIds.ic_launch_form, StringIds.menuAdd, Role.ENTRY, true, 0),
    MENU_1(DrawableIds.menu1, StringIds.menuEntryOne, Role.MENU, null, 0),
    MENU_2(DrawableIds.menu2, StringIds.menuEntryTwo, Role.MENU, null, 0),
    MENU_3(DrawableIds.menu3, StringIds.menuEntryThree, Role.MENU, null, 0),
    MENU_4(DrawableIds.menu4, StringIds.menuEntryFour, Role.MENU, null, 0),
    MENU_5(DrawableIds.menu5, StringIds.menuEntryFive, Role.MENU, null, 0),
    MENU_6(DrawableIds.menu6, StringIds.menuEntrySix, Role.MENU, null, 0),
    MENU_7(DrawableIds.menu7, StringIds.menuEntrySeven, Role.MENU, null, 0),
    /** The button that opens the menu of the other entries; it runs no commands itself. */
    MENU(DrawableIds.ic_menu, StringIds.menuLabelOne, Role.OPENS_MENU, null, 0);

    private enum Role { CLOSE, MAIN, ALT, ENTRY, MENU, OPENS_MENU }

    private final int icon;
    private final int label;
    private final Role role;
    /** true list screens only, false form screens only, null both. */
    private final Boolean list;
    /** Screen flags of which one must be set (new record 32, saved record 64); 0 for any. */
    private final int anyFlags;

    ButtonKind(int icon, int label, Role role, Boolean list, int anyFlags) {
        this.icon = icon;
        this.label = label;
        this.role = role;
        this.list = list;
        this.anyFlags = anyFlags;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isClose() {
        return role == Role.CLOSE;
    }

    public boolean isNavigation() {
        return role == Role.CLOSE;
    }

    public boolean isMainAction() {
        return role == Role.MAIN;
    }

    public boolean isAltAction() {
        return role == Role.ALT;
    }

    public boolean isEntryButton() {
        return role == Role.ENTRY;
    }

    public boolean isAvailable(int flags) {
        return role != Role.OPENS_MENU && (anyFlags == 0 || (flags & anyFlags) != 0);
    }

    public boolean isEnabled(int flags) {
        return isAvailable(flags);
    }

    public boolean isAvailableIn(RuntimeMode mode) {
        return role != Role.OPENS_MENU && (list == null || mode == null || list == mode.isList());
    }

    public void addTo(Activity activity, int flags, PopupMenu menu) {
        menu.addItem(activity, ordinal(), icon, label, isAvailable(flags));
    }

    public void addToMenu(Activity activity, int flags, PopupMenu menu) {
        addTo(activity, flags, menu);
    }

    public static ButtonKind fromString(String name, ButtonKind failVal) {
        if (TextUtils.isEmpty(name)) {
            return failVal;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return failVal;
        }
    }

    /** The kind a stored name stands for; other names are user menu entries. */
    public static ButtonKind kindOf(String name) {
        return fromString(name, MENU_1);
    }

    /** The values default command parameters are built from (see CommandParam.createCommand). */
    public static HashMap<String, String> makeArgs(String formDbName, String fieldName, String childFormDbName,
                                                   String childFieldName, String reportName, String tableName) {
        HashMap<String, String> args = new HashMap<>();
        args.put(ParamKeys.FORM_DB_NAME, formDbName);
        args.put(ParamKeys.FIELD_NAME, fieldName);
        args.put(ParamKeys.CHILD_FORM_DB_NAME, childFormDbName);
        args.put(ParamKeys.CHILD_FIELD_NAME, childFieldName);
        args.put(ParamKeys.REPORT_NAME, reportName);
        args.put(ParamKeys.TABLE_NAME, tableName);
        return args;
    }

    public static HashMap<String, String> buildParams(String formDbName, String fieldName, String childFormDbName,
                                                      String childFieldName, String reportName, String tableName) {
        return makeArgs(formDbName, fieldName, childFormDbName, childFieldName, reportName, tableName);
    }

    /** The values the default entries of a form's buttons are built from. */
    public static HashMap<String, String> defaultCommands(String formDbName, String fieldName, String childFormDbName,
                                                          String childFieldName, String reportName, String tableName) {
        return makeArgs(formDbName, fieldName, childFormDbName, childFieldName, reportName, tableName);
    }

    /** The command kinds a new entry of this kind starts with. */
    public List<ButtonCommand> defaultTypes() {
        List<ButtonCommand> commands = new ArrayList<>();
        switch (this) {
            case FORM_BACK:
                commands.add(ButtonCommand.CLOSE_RECORD);
                break;
            case FORM_SAVE:
                commands.add(ButtonCommand.SAVE_RECORD);
                break;
            case FORM_NEW:
                commands.add(ButtonCommand.SAVE_AS_NEW);
                break;
            case REPORT_BACK:
                commands.add(ButtonCommand.RETURN_DONE);
                break;
            case SHOW_ENTRY_RUNTIME:
            case SHOW_ENTRY_STANDARD:
                commands.add(ButtonCommand.LIST_GOTO_FORM);
                break;
            default:
                break;
        }
        return commands;
    }

    /**
     * The default commands of this kind for the form, their form parameter set to it; a list being
     * edited (with a listener) starts with its empty root row, which adds the commands.
     */
    public List<Command> createCommands(ScreenContext context, String formDbName, String formName, List<String> cmap,
                                        HashMap<String, String> remappings, Command.CommandListener listener, RuntimeMode mode) {
        List<Command> commands = new ArrayList<>();
        if (listener != null) {
            commands.add(createCommand(context, formDbName, formName, cmap, listener, mode));
        }
        for (ButtonCommand type : defaultTypes()) {
            Command command = new Command(context, formDbName, formName, Command.DEFAULT_SCRIPT,
                    mode == RuntimeMode.LIST_PROCESS, cmap, false, ButtonCommand.policyFor(context.appContext, mode), listener);
            command.configure(context, type, cmap, formDbName);
            commands.add(command);
        }
        return commands;
    }

    /** An empty command row of the menu group, for the form. */
    public static Command createCommand(ScreenContext context, String formDbName, String formName, List<String> cmap,
                                        Command.CommandListener listener, RuntimeMode mode) {
        return new Command(context, formDbName, formName, Command.ROOT, mode == RuntimeMode.LIST_PROCESS,
                cmap, false, ButtonCommand.policyFor(context.appContext, mode), listener);
    }
}
