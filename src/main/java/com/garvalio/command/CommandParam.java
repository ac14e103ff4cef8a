/*
 * Enumerates the parameter types a command can take and hands most behaviour to each constant's
 * CommandKind. Each constant carries its kind plus icon, colour and string resource ids; JSON
 * loading, export, display, validation, apply and value setting all pass through to the kind.
 * createCommand builds a concrete ListBoxData parameter from a map of picked values, looking up
 * form names and, for field parameters, report and table names through the database. A trailing
 * digit in a constant's name marks the first or second side of a link, and rowText shows it.
 */
package com.garvalio.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.params.CommandFactory;
import com.garvalio.params.CommandKind;
import com.garvalio.params.CommandTask;
import com.garvalio.params.ConfirmCommand;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.EquationCommand;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.GroupVarCommand;
import com.garvalio.command.params.KeyboardCommand;
import com.garvalio.params.ListBoxData;
import com.garvalio.params.OverwriteCommand;
import com.garvalio.params.OverwriteMode;
import com.garvalio.params.ReportParam;
import com.garvalio.params.StandardCommand;
import com.garvalio.params.StringBackupCommand;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbAdapter;
import com.garvalio.data.db.DbQuery;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.data.db.FormNames;
import com.garvalio.util.FormLinker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public enum CommandParam {

    /**
     * Arguments are kind, icon, colour, then the title, hint, summary and description ids; every
     * constant except STRING_BKUP_FILE passes -1 for all four string ids.
     */
    FORM_ALONE1 (CommandKind.FORM, DrawableIds.ic_form_alone, ResourceIds.form, -1, -1, -1, -1),
    FORM_ALONE2 (CommandKind.FORM, DrawableIds.ic_form_alone, ResourceIds.form, -1, -1, -1, -1),
    FORM_FIELD1(CommandKind.FORM, DrawableIds.ic_form, ResourceIds.form, -1, -1, -1, -1),
    FORM_FIELD2(CommandKind.FORM, DrawableIds.ic_form, ResourceIds.form, -1, -1, -1, -1),
    FORM_REPORT(CommandKind.FORM, DrawableIds.ic_form, ResourceIds.form, -1, -1, -1, -1),
    FORM_LAYOUT(CommandKind.FORM, DrawableIds.ic_form, ResourceIds.form, -1, -1, -1, -1),
    FORM_EQUATION(CommandKind.FORM, DrawableIds.ic_form, ResourceIds.form, -1, -1, -1, -1),

    FIELD_ALL1(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_ALL2(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_ALL_TEMP1(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_ALL_TEMP_REMOTES2(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_CTR_ALL2(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_CTR_LABEL(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_MATH(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_PICTURE(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_NUM_EQUATION(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_TEXT_EQUATION(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),
    FIELD_BARCODE_ENABLED(CommandKind.FIELD, DrawableIds.ic_field, ResourceIds.field, -1, -1, -1, -1),

    REPORT (CommandKind.STD_REPORT, DrawableIds.ic_report, ResourceIds.report, -1, -1, -1, -1),
    QUERY(CommandKind.QUERY, DrawableIds.ic_query, ResourceIds.query, -1, -1, -1, -1),
    FORM_QUERY(CommandKind.QUERY, DrawableIds.ic_query, ResourceIds.query, -1, -1, -1, -1),

    PDF_REPORT (CommandKind.PDF_REPORT, DrawableIds.ic_report, ResourceIds.report, -1, -1, -1, -1),
    LAYOUT (CommandKind.LAYOUT, DrawableIds.ic_layout, ResourceIds.layout, -1, -1, -1, -1),
    LAYOUT_LINK(CommandKind.LAYOUT, DrawableIds.ic_layout_link, ResourceIds.layout, -1, -1, -1, -1),
    MENU_FORM(CommandKind.MENU, DrawableIds.ic_menu, ResourceIds.menu, -1, -1, -1, -1),
    MENU_TABLE_REPORT(CommandKind.MENU, DrawableIds.ic_menu, ResourceIds.menu, -1, -1, -1, -1),
    MENU_REPORT(CommandKind.MENU, DrawableIds.ic_menu, ResourceIds.menu, -1, -1, -1, -1),
    MENU_LAYOUT(CommandKind.MENU, DrawableIds.ic_menu_layout, ResourceIds.menu, -1, -1, -1, -1),

    PROCESSES (CommandKind.PROCESS, DrawableIds.ic_process, ResourceIds.action, -1, -1, -1, -1),
    EQUATION (CommandKind.EQUATION, DrawableIds.ic_equation, ResourceIds.tool, -1, -1, -1, -1),
    IF_TEST(CommandKind.EQUATION, DrawableIds.ic_if_test, ResourceIds.tool, -1, -1, -1, -1),
    RPT_FORMAT (CommandKind.REPORT_FORMAT, DrawableIds.ic_format, ResourceIds.tool, -1, -1, -1, -1),
    PIC_ROTATE (CommandKind.PICTURE_ROTATE, DrawableIds.ic_rotate, ResourceIds.tool, -1, -1, -1, -1),
    PIC_CROP (CommandKind.PICTURE_CROP, DrawableIds.ic_crop, ResourceIds.tool, -1, -1, -1, -1),
    ASK_DELETE (CommandKind.ASK_DELETE, DrawableIds.ic_commands, ResourceIds.tool, -1, -1, -1, -1),
    INTENT_ACTION(CommandKind.INTENT, DrawableIds.ic_format, ResourceIds.tool, -1, -1, -1, -1),
    COMMANDS(CommandKind.COMMAND, DrawableIds.ic_commands, ResourceIds.command, -1, -1, -1, -1),
    GROUP_VAR(CommandKind.GROUP_VAR, DrawableIds.ic_group_var, ResourceIds.tool, -1, -1, -1, -1),
    SOUND(CommandKind.SOUND, DrawableIds.ic_sound, ResourceIds.action, -1, -1, -1, -1),
    ALERT(CommandKind.ALERT, DrawableIds.ic_alert, ResourceIds.action, -1, -1, -1, -1),
    STRING_BKUP_FILE(CommandKind.STRING, DrawableIds.ic_backup, ResourceIds.command, StringIds.backup_file, StringIds.backup_file_hint, StringIds.backup_file_summary, StringIds.backup_file_desc),
    OVERWRITE_FILE(CommandKind.OVERWRITE_FILE, DrawableIds.ic_commands, ResourceIds.tool, -1, -1, -1, -1),
    SHOW_KBD(CommandKind.SHOW_KBD, DrawableIds.ic_crop, ResourceIds.tool, -1, -1, -1, -1),
    SEND_REPORT(CommandKind.SEND_REPORT, DrawableIds.ic_alert, ResourceIds.action, -1, -1, -1, -1);



    /**
     * Public and final, so callers may read kind directly; getKind returns the same value.
     */
    public final CommandKind kind;
    private final int titleId;
    private final int hintId;
    private final int iconId;
    private final int colorId;
    private final int summaryId;
    private final int descId;

    /**
     * Parameters come in a different order from the field declarations, so a new constant must
     * follow this signature, not the field list.
     */
    CommandParam(CommandKind kind, int iconId, int colorId, int titleId, int hintId, int summaryId, int descId) {
        this.kind = kind;
        this.titleId = titleId;
        this.hintId = hintId;
        this.iconId = iconId;
        this.colorId = colorId;
        this.summaryId = summaryId;
        this.descId = descId;
    }

    public void applyJson(Command command, JSONObject cd, boolean from_static) throws JSONException {
        // Passes this constant along, so a kind shared by several constants receives the exact
        // one.
        getKind().applyJson(this, command, cd, from_static);
    }

    public String export(Context context, GroupAccess ga, FileOutputStream out, int level, StringBuilder filter, List<String> sortedTables, JSONObject fromJSON, String scriptName) throws IOException {
        // Only the kind shapes the export; unlike applyJson, this constant is not passed on.
        return getKind().export(context, ga, out, level, filter, sortedTables, fromJSON, scriptName);
    }

    public void display(CommandTask task, ListBoxData value, ListBoxData.ListBoxCallback callback) {
        kind.display(task, value, this, callback);
    }

    public boolean validate(GroupAccess ga, JSONObject cmd, ArrayList<String> cmap, FormLinker.ErrorList errors, String newName) {
        // As with export, the constant itself is not passed to the kind's validate.
        return getKind().validate(ga, cmd, cmap, errors, newName);
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescId() {
        return descId;
    }

    public int getColorId() {
        return colorId;
    }

    public RuntimeMode getMenuGroup() {
        // Only the four MENU constants have a runtime mode, with MENU_FORM and MENU_LAYOUT sharing
        // FORM_RUNTIME; any other constant throws IllegalArgumentException.
        switch (this) {
            case MENU_FORM:
            case MENU_LAYOUT:
                return RuntimeMode.FORM_RUNTIME;
            case MENU_TABLE_REPORT:
                return RuntimeMode.LIST_TABLE_RUNTIME;
            case MENU_REPORT:
                return RuntimeMode.LIST_RUNTIME;
            default:
                throw new IllegalArgumentException("CommandParam.getMenuGroup for " + name());
        }
    }

    public int getIconId() {
        return iconId;
    }

    public CommandKind getKind() {
        return kind;
    }

    /**
     * A command row's text for the parameter: named by its kind, as a command is by ButtonCommand.getLabel,
     * with the number that tells the first form or field of a link from the second.
     */
    public String rowText(ListBoxData value) {
        // The text comes from the kind's name, not the constant's: underscores become spaces, and
        // it is lower-cased with a fixed locale so the device language can't change the letters.
        String name = kind.name().replace('_', ' ').toLowerCase(Locale.US);
        // The last character of the constant's own name supplies the link number when it is a
        // digit.
        char last = name().charAt(name().length() - 1);
        // Example: FORM_FIELD1 with value v gives "Form 1: v", FIELD_CTR_LABEL gives "Field: v",
        // REPORT gives "Std report: v", and a null value prints "?".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + (Character.isDigit(last) ? " " + last : "")
                + ": " + (value != null ? value : "?");
    }

    public int getHintId() {
        return hintId;
    }

    public int getSummaryId() {
        return summaryId;
    }

    /**
     * Builds a ConnectionField for a field parameter: dbNameKey and certainlyChildKey name the map
     * entries for the form's DB name and the field value. The form, report and table names are
     * looked up from these, and any missing piece gives null.
     */
    private ConnectionField loadFromMap(GroupAccess ownerGroup, String dbNameKey, String certainlyChildKey, HashMap<String, String> values, boolean ascending) {
        String childDbName = values.get(dbNameKey);
        ConnectionField field = null;
        if (!TextUtils.isEmpty(childDbName)) {
            String certainlyChildValue = values.get(certainlyChildKey);
            String formName = FormNames.getFormName(ownerGroup.db, childDbName);
            if (!TextUtils.isEmpty(formName)) {
                if (!TextUtils.isEmpty(certainlyChildValue)) {

                    DbQuery query = DbQuery.open(ownerGroup);
                    try {
                        // The query's report and table names win, and the map's entries fill in
                        // only when the query returns empty.
                        String reportName = query.getReportName(formName, certainlyChildValue);
                        if (TextUtils.isEmpty(reportName)) {
                            reportName = values.get(ParamKeys.REPORT_NAME);
                        }
                        String tableName = query.getTableName(formName, certainlyChildValue);
                        if (TextUtils.isEmpty(tableName)) {
                            tableName = values.get(ParamKeys.TABLE_NAME);
                        }

                        // Either name still empty returns null; the finally block still closes the
                        // query on this early return.
                        if (TextUtils.isEmpty(reportName) || TextUtils.isEmpty(tableName)) {
                            return field;
                        }

                        field = new ConnectionField(this,
                                ascending,
                                certainlyChildValue,
                                reportName,
                                tableName);

                    } finally {
                        // Closing in finally frees the query whether the field is built, the
                        // method returns early, or a lookup throws.
                        query.close();
                    }
                }
            }
        }
        return field;
    }

    public static List<ListBoxData> parseList(CommandParam[] params, JSONObject cd) {
        // One entry per parameter, in order; a parameter whose parse throws is printed and
        // skipped, so the list can be shorter than params and later entries move up a place.
        ArrayList<ListBoxData> result = new ArrayList<ListBoxData>();
        for (CommandParam param : params) {
            try {
                result.add(param.getKind().parse(param, cd));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return result;
    }

    public static CommandParam parse(String key, CommandParam failVal) {
        // A null or empty key, or any text that is not exactly a constant name (valueOf is
        // case-sensitive), gives failVal instead of an exception.
        try {
            if (TextUtils.isEmpty(key))
                return failVal;
            else
                return CommandParam.valueOf(key);
        } catch (IllegalArgumentException iae) {
            return failVal;
        }
    }

    public ListBoxData createCommand(boolean ascending, GroupAccess ga, HashMap<String, String> values, boolean for_test) {
        // Picked values are read by ParamKeys entries or by the constant's own name; missing
        // entries give null, as does every constant without a case here, such as QUERY, PDF_REPORT
        // or SOUND.
        switch (this) {
            case MENU_FORM:
            case MENU_LAYOUT:
            case MENU_TABLE_REPORT:
            case MENU_REPORT:
                // The four menu parameters need no picked values, only the standard style.
                return new StandardCommand(this, ascending, StandardCommand.Style.STANDARD);

            case FORM_ALONE1:
            case FORM_FIELD1:
            case FORM_REPORT:
            case FORM_EQUATION: {
                // First-side form parameters read FORM_DB_NAME and log which piece was missing
                // before returning null.
                String formDbName = values.get(ParamKeys.FORM_DB_NAME);
                if (!TextUtils.isEmpty(formDbName)) {
                    String formName = FormNames.findFormName(ga, formDbName);
                    if (!TextUtils.isEmpty(formName)) {
                        return new FormCommandData(this, ascending, formDbName, formName);
                    } else {
                        Log.d("SF", name() + " formName empty ");
                    }
                } else {
                    Log.d("SF", name() + " formDbName empty ");
                }
                return null;
            }

            case FORM_LAYOUT:
            case FORM_ALONE2: {
                // Second-side form parameters read the child form entry instead and fall through
                // to the final null without logging.
                String certainlyChildDbName = values.get(ParamKeys.CHILD_FORM_DB_NAME);
                if (!TextUtils.isEmpty(certainlyChildDbName)) {
                    String formName = FormNames.findFormName(ga, certainlyChildDbName);
                    if (!TextUtils.isEmpty(formName)) {
                        return new FormCommandData(this, ascending, certainlyChildDbName, formName);
                    }
                }
                break;
            }
            case FORM_FIELD2: {
                String formDbName = values.get(ParamKeys.CHILD_FORM_DB_NAME);
                if (!TextUtils.isEmpty(formDbName)) {
                    String formName = FormNames.findFormName(ga, formDbName);
                    if (!TextUtils.isEmpty(formName)) {
                        return new FormCommandData(this, ascending, formDbName, formName);
                    }
                }
                break;
            }

            case GROUP_VAR: {
                // The map key is this constant's own name, "GROUP_VAR", not a ParamKeys entry;
                // EQUATION below works the same way.
                String groupVarName = values.get(CommandParam.GROUP_VAR.name());
                if (!TextUtils.isEmpty(groupVarName)) {
                    return new GroupVarCommand(this, ascending, groupVarName);
                }
                break;
            }
            case EQUATION: {
                String equation = values.get(CommandParam.EQUATION.name());
                if (!TextUtils.isEmpty(equation)) {
                    return new EquationCommand(this, ascending, equation);
                }
                break;
            }

            case REPORT: {
                String certainlyChildDbName = values.get(ParamKeys.FORM_DB_NAME);
                // The handle from DbReportDao.open is closed in finally, even if getReportDbName
                // throws.
                DbAdapter deadDb = DbReportDao.open(ga);
                try {
                    String reportDbName = DbReportDao.getReportDbName(ga, FormNames.getFormName(ga.db, certainlyChildDbName));
                    // ascending is not used here: the report parameter is always built with false
                    // and the label "Default".
                    return new ReportParam(REPORT, false, reportDbName, "Default");
                } finally {
                    deadDb.close();
                }
            }

            case FIELD_CTR_LABEL:
            case FIELD_ALL1:
            case FIELD_ALL_TEMP1:
            case FIELD_NUM_EQUATION:
            case FIELD_TEXT_EQUATION:
            case FIELD_BARCODE_ENABLED:
            case FIELD_MATH:
            case FIELD_PICTURE:
                // First-side field parameters take the form DB name and field name; the
                // second-side ones below use the child entries.
                return loadFromMap(ga, ParamKeys.FORM_DB_NAME, ParamKeys.FIELD_NAME, values, ascending);

            case FIELD_CTR_ALL2:
            case FIELD_ALL2:
            case FIELD_ALL_TEMP_REMOTES2:
                return loadFromMap(ga, ParamKeys.CHILD_FORM_DB_NAME, ParamKeys.CHILD_FIELD_NAME, values, ascending);

            case ASK_DELETE:
                // for_test is passed on only in this case.
                return ConfirmCommand.create(for_test);

            case LAYOUT:
            case LAYOUT_LINK:
                return CommandFactory.create(this);

            case STRING_BKUP_FILE:
                // ascending passes through, while the backup name is fixed.
                return new StringBackupCommand(CommandParam.STRING_BKUP_FILE,
                        ascending,
                        "GroupBackup");
            case OVERWRITE_FILE:
                return new OverwriteCommand(ascending, OverwriteMode.OVERWRITE);
            case SHOW_KBD:
                return KeyboardCommand.create();
        }
        // Reached by the breaks after failed lookups and by constants that have no case.
        return null;
    }

    public void apply(GroupAccess ga, JSONObject values, String scriptName) {
        // Like export, apply and setValue hand work to the kind without passing this constant.
        getKind().apply(ga, values, scriptName);
    }

    public void setValue(JSONObject values, String scriptName, String labelText) {
        getKind().setValue(values, scriptName, labelText);
    }
}
