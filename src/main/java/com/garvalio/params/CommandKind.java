/*
 * Maps each kind of command parameter to how its stored JSON is read, described, offered for
 * choosing, checked and filled in. applyJson is the entry for reading: it resolves the stored
 * type, then the private parse picks the ListBoxData subclass by kind. The key given to each
 * constant drives export, validate and setValue, so one constant's key must match what its parser
 * reads. Kinds with no own parser fall to StandardCommand, and kinds with no own description or
 * choices fall to a generic line or a single-row list.
 */
package com.garvalio.params;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.command.Command;
import com.garvalio.command.CommandParam;
import com.garvalio.command.params.PickerParam;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.data.GroupAccess;
import com.garvalio.util.FormLinker;
import com.garvalio.views.listBox.ListItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of value a command parameter holds. It reads the value from the command JSON, writes
 * its description, offers its choices and checks it.
 */
public enum CommandKind {
    FORM("formDbName"),
    FIELD("fieldName"),
    STD_REPORT("reportName"),
    QUERY("filterName"),
    PDF_REPORT("reportName"),
    LAYOUT(null),
    MENU(null),
    PROCESS("processName"),
    EQUATION("equation"),
    REPORT_FORMAT("encodingType"),
    PICTURE_ROTATE(null),
    PICTURE_CROP("cropType"),
    ASK_DELETE("message"),
    INTENT(null),
    COMMAND(null),
    GROUP_VAR("groupVar"),
    SOUND(null),
    ALERT(null),
    STRING("fileName"),
    OVERWRITE_FILE(null),
    SHOW_KBD(null),
    SEND_REPORT(null);

    /** The JSON key a stored value must have, or null when the value is optional. */
    private final String requiredKey;

    /**
     * A null key marks a kind whose stored value needs no particular entry, for example LAYOUT or
     * SOUND.
     */
    CommandKind(String requiredKey) {
        this.requiredKey = requiredKey;
    }

    /**
     * Reads one stored value, as the parameter it was stored as, and adds it as the command's next
     * parameter; an empty one ({}) is a slot left unset.
     */
    public void applyJson(CommandParam param, Command command, JSONObject cd, boolean fromStatic) throws JSONException {
        // A missing "type" gives an empty string here; the stored type, not this constant, then
        // chooses the parser.
        CommandParam stored = CommandParam.parse(cd.optString("type"), param);
        // An empty object adds null, so the slot keeps its place in the command's parameter order;
        // for example {} adds null while {"type":"QUERY","filterName":"Open"} adds a parsed query
        // value.
        command.addParam(cd.length() > 0 ? stored.getKind().parse(stored, cd) : null);
    }

    public ListBoxData parse(CommandParam param, JSONObject json) throws JSONException {
        // showAlways defaults to false when the stored value lacks it.
        return parse(param, json, json.optBoolean("showAlways", false));
    }

    private ListBoxData parse(CommandParam param, JSONObject json, boolean showAlways) throws JSONException {
        switch (this) {
            case FORM:
                return FormCommandData.fromJson(param, json, showAlways);
            case FIELD:
                return ConnectionField.fromJson(param, json, showAlways);
            case STD_REPORT:
            case PDF_REPORT:
                // Both report kinds share one parser, and several parsers here take no param,
                // unlike FORM or FIELD.
                return ReportParam.fromJson(json, showAlways);
            case QUERY:
                return QueryParam.fromJson(json, showAlways);
            case PROCESS:
                return ProcessParam.fromJson(json, showAlways);
            case REPORT_FORMAT:
                return ReportFormatParam.fromJson(json, showAlways);
            case PICTURE_ROTATE:
                return RotateParam.fromJson(json, showAlways);
            case PICTURE_CROP:
                return CropParam.fromJson(json, showAlways);
            case EQUATION:
                return EquationCommand.fromJson(param, json, showAlways);
            case GROUP_VAR:
                return GroupVarCommand.fromJson(param, json, showAlways);
            case LAYOUT:
                return CommandFactory.fromJson(param, json, showAlways);
            case ASK_DELETE:
                return ConfirmCommand.fromJson(json, showAlways);
            case STRING:
                return StringBackupCommand.fromJson(param, json, showAlways);
            case OVERWRITE_FILE:
                return OverwriteCommand.fromJson(json, showAlways);
            case SHOW_KBD:
                return PickerParam.fromJson(json, showAlways);
            default:
                // MENU, INTENT, COMMAND, SOUND, ALERT and SEND_REPORT all land here.
                return StandardCommand.fromJson(param, json, showAlways);
        }
    }

    /** Writes the description of one stored value and returns it. */
    public String export(Context context, GroupAccess ga, FileOutputStream out, int level, StringBuilder filter, List<String> sortedTables, JSONObject fromJSON, String scriptName) throws IOException {
        // The delegating cases write into this same builder, so the result and the filter get
        // whatever they appended.
        StringBuilder line = new StringBuilder();
        switch (this) {
            case STD_REPORT:
            case PDF_REPORT:
                ReportParam.appendDescription(out, level, line, sortedTables, fromJSON);
                break;
            case QUERY:
                QueryParam.appendDescription(out, level, line, sortedTables, fromJSON);
                break;
            case REPORT_FORMAT:
                ReportFormatParam.appendDescription(out, level, line, sortedTables, fromJSON);
                break;
            case PICTURE_ROTATE:
                RotateParam.appendDescription(out, level, line, sortedTables, fromJSON);
                break;
            case PICTURE_CROP:
                CropParam.appendDescription(out, level, line, sortedTables, fromJSON);
                break;
            default:
                // For example FORM with {"formDbName":"Orders"} gives " FORM: Orders"; a missing
                // key gives an empty text after the colon, not the script name.
                line.append(' ').append(name()).append(": ");
                if (requiredKey != null) {
                    line.append(fromJSON.optString(requiredKey));
                } else if (scriptName != null) {
                    line.append(scriptName);
                }
                break;
        }
        // The filter gathers every described line when given; a null filter just skips this.
        if (filter != null) {
            filter.append(line);
        }
        return line.toString();
    }

    /** Offers the choices of a parameter of this kind to the callback. */
    @SuppressWarnings("unchecked")
    public void display(CommandTask task, ListBoxData value, CommandParam param, ListBoxData.ListBoxCallback callback) {
        switch (this) {
            case STD_REPORT:
            case PDF_REPORT:
                ReportParam.startLoad(task, value, param, callback);
                break;
            case QUERY:
                QueryParam.startLoad(task, value, param, callback);
                break;
            case PROCESS:
                ProcessParam.startLoad(task, value, param, callback);
                break;
            case REPORT_FORMAT:
                ReportFormatParam.buildOptions(task, value, param, callback);
                break;
            case PICTURE_ROTATE:
                RotateParam.buildOptions(task, value, param, callback);
                break;
            case PICTURE_CROP:
                CropParam.buildOptions(task, value, param, callback);
                break;
            case FORM:
            case FIELD:
                // A null value tells the picker nothing is chosen yet, and the current value's
                // text, if any, is passed as the one to preselect.
                EntryPicker.pick(task, param, value == null, task.getCommand().getFormNameOf(param),
                        value != null && value.getValue() != null ? value.getValue().toString() : null, callback);
                break;
            default:
                // The value itself is the only choice.
                List<ListItem<? extends ListBoxData>> items = new ArrayList<>();
                if (value != null) {
                    items.add(value.toListItem(task.getContext(), true));
                }
                // The ClearMode overload turns the mode into an item callback before the main
                // onLoaded is called; a null value gives an empty list.
                callback.onLoaded(items, value, com.garvalio.command.ClearMode.DEFAULT, ListBoxData.DEFAULT_CREATOR);
                break;
        }
    }

    /** A stored value is valid when it holds the key its kind needs. */
    public boolean validate(GroupAccess ga, JSONObject cmd, ArrayList<String> cmap, FormLinker.ErrorList errors, String newName) {
        // Kinds with no key always pass, whatever the stored value holds.
        if (requiredKey == null) {
            return true;
        }
        // optString gives an empty string for a missing key, so absent and blank values fail
        // alike; for example FORM without formDbName adds "FORM: formDbName missing in " plus
        // newName.
        if (TextUtils.isEmpty(cmd.optString(requiredKey))) {
            errors.add(name() + ": " + requiredKey + " missing in " + newName);
            return false;
        }
        return true;
    }

    /** Puts the script name into the stored value where this kind names a form. */
    public void apply(GroupAccess ga, JSONObject values, String scriptName) {
        // Only FORM is touched, and only with a non-empty script name; every other kind leaves the
        // values as they are.
        if (this == FORM && !TextUtils.isEmpty(scriptName)) {
            try {
                values.put("formDbName", scriptName);
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stores the label shown for the value under this kind's key. */
    public void setValue(JSONObject values, String scriptName, String labelText) {
        try {
            // Kinds with no key store the label under "text", the key StandardCommand reads back;
            // for example ALERT with "Hi" gives {"text":"Hi"}.
            values.put(requiredKey != null ? requiredKey : "text", labelText);
            if (scriptName != null) {
                values.put("script", scriptName);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
