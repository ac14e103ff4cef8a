package com.garvalio.runtime;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.command.ButtonCommand;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.r.Suggestion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A link from a field of a running form (the target) to a field of a linked form (the source, a
 * {@link Suggestion}'s form): values of the running record are copied into the linked record,
 * or added up there for the remote totals.
 */
public class ConnectionInfo {

    /** What a connection read from a link is used for. */
    public enum Usage {
        ADD_TO_CONNECTION_FORM;

        /** What the link does, in words for a message. */
        public String describe(Context context) {
            return name().toLowerCase(Locale.US).replace('_', ' ');
        }
    }

    private final ButtonCommand command;
    private final Usage usage;
    private final String formGuid;
    private final String formName;
    private final String fieldGuid;
    private final String fieldName;
    private final String targetFormName;
    private final String targetFieldName;
    private Form2 linkedForm;
    private boolean discarded;

    public ConnectionInfo(ButtonCommand command, Usage usage, String formGuid, String formName, String fieldGuid,
                          String fieldName, String targetFormName, String targetFieldName) {
        this.command = command;
        this.usage = usage;
        this.formGuid = formGuid;
        this.formName = formName;
        this.fieldGuid = fieldGuid;
        this.fieldName = fieldName;
        this.targetFormName = targetFormName;
        this.targetFieldName = targetFieldName;
    }

    /**
     * Reads a connection of a link's JSON: its "formGuid", "formName" and "fieldName" name the
     * linked form and field; otherwise the command's "values" do (the last form and the last field
     * are the linked ones, a field before them is the running form's).
     */
    public static ConnectionInfo fromJson(FormContext context, JSONObject json, Usage usage, String tag)
            throws JSONException {
        ButtonCommand command = ButtonCommand.parse(json.optString("cmd", ""), null);
        List<JSONObject> forms = new ArrayList<>();
        List<JSONObject> fields = new ArrayList<>();
        JSONArray values = json.optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) {
                    continue;
                }
                if (value.has("formDbName")) {
                    forms.add(value);
                } else if (value.has("fieldName")) {
                    fields.add(value);
                }
            }
        }
        JSONObject form = forms.isEmpty() ? null : forms.get(forms.size() - 1);
        JSONObject field = fields.isEmpty() ? null : fields.get(fields.size() - 1);
        JSONObject target = fields.size() > 1 ? fields.get(0) : null;
        String formGuid = json.optString("formGuid", form != null ? form.optString("formDbName", null) : null);
        String formName = json.optString("formName", form != null ? form.optString("formName", null) : null);
        String fieldName = json.optString("fieldName", field != null ? field.optString("fieldName", null) : null);
        String fieldGuid = json.optString("fieldGuid", field != null ? field.optString("reportName", fieldName) : fieldName);
        if (formGuid == null && formName == null) {
            throw new JSONException("No linked form in " + tag);
        }
        return new ConnectionInfo(command, usage, formGuid, formName != null ? formName : formGuid, fieldGuid,
                fieldName, target != null ? target.optString("tableName", null) : null,
                target != null ? target.optString("fieldName", null) : null);
    }

    /** The key of the linked form. */
    public String getRemoteName() {
        return formGuid;
    }

    public String getFormGuid() {
        return formGuid;
    }

    public String getFieldGuid() {
        return fieldGuid;
    }

    /** The field of the linked form the link writes. */
    public String getFieldName() {
        return fieldName;
    }

    public String getSourceFormName() {
        return formName;
    }

    public String getTargetFormName() {
        return targetFormName;
    }

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public ButtonCommand getCommand() {
        return command;
    }

    public Usage getTarget() {
        return usage;
    }

    // ---- state in a Suggestion

    /** True when the linked form is the suggestion's form and has the linked field; remembers the form. */
    public boolean isValidFor(Suggestion suggestion) {
        Form2 form = suggestion.getForm();
        if (discarded || form == null || !java.util.Objects.equals(form.getName(), formName)) {
            return false;
        }
        for (FormDefinition item : form.getItems()) {
            if (item.getKind() == FormDefinition.KIND_FIELD && item.getName().equals(fieldName)) {
                linkedForm = form;
                return true;
            }
        }
        return false;
    }

    /** A link with no field of the running form to read from has nothing to apply. */
    public boolean isComplete() {
        return targetFieldName == null && !isTotal();
    }

    public void discard() {
        discarded = true;
        linkedForm = null;
    }

    public boolean isEnabled() {
        return !discarded;
    }

    public boolean isConnected() {
        return !discarded && linkedForm != null;
    }

    /** A link that finds the linked record by its value ranks first; totals never choose a record. */
    public int getPriority() {
        if (isTotal()) {
            return 0;
        }
        return command == ButtonCommand.REMOTE_MATCH || command == ButtonCommand.SEARCH_REMOTE ? 2 : 1;
    }

    private boolean isTotal() {
        return command == ButtonCommand.TOTAL_REMOTE || command == ButtonCommand.REMOTE_COUNT
                || command == ButtonCommand.REMOTE_COUNT_ALL || command == ButtonCommand.REMOTE_MIN
                || command == ButtonCommand.REMOTE_MAX;
    }

    // ---- applying

    private NativeData targetValue(CommandSource queryInfo) {
        DataEvent event = queryInfo != null ? queryInfo.findEvent(targetFieldName) : null;
        return event != null ? event.getValue() : null;
    }

    /** Copies the running record's value into the linked record (totals are put by putRemoteEntries). */
    public void applyTo(FormContext context, CommandSource queryInfo, CommandSource commit, DataEvent.EventMode mode) {
        if (isTotal()) {
            return;
        }
        NativeData value = targetValue(queryInfo);
        DataEvent linked = commit.findEvent(fieldName);
        if (value != null && linked != null) {
            linked.updateRecord(context, value, mode, false);
        }
    }

    /**
     * The linked record whose field holds the running record's value; when none does, one is
     * added with that value if the link adds to the connection form or create is set. -1 when there
     * is no value or no record.
     */
    public long saveLinkedRecord(FormContext context, SQLiteDatabase db, CommandSource queryInfo, boolean create) {
        NativeData value = targetValue(queryInfo);
        if (linkedForm == null || value == null || value.isEmpty()) {
            return -1L;
        }
        CommandSource linked = new CommandSource(context, linkedForm, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS,
                null, "saveLinkedRecord " + formName);
        long id = linked.findRecordId(fieldName, value.getStringValue());
        if (id < 0 && (create || usage == Usage.ADD_TO_CONNECTION_FORM)) {
            DataEvent field = linked.findEvent(fieldName);
            if (field != null) {
                field.updateRecord(context, value, DataEvent.EventMode.NO_UPDATE_UI, false);
                id = linked.saveTo(context);
            }
        }
        return id;
    }

    /** Puts the running record's share into the linked record's total; true when it changed. */
    public boolean putRemoteEntries(FormContext context, SQLiteDatabase db, CommandSource queryInfo,
                                    boolean processingDeferred, CommandSource commit) {
        return changeTotal(queryInfo, commit, 1);
    }

    /** Takes the running record's share out of the linked record's total; true when it changed. */
    public boolean zeroFields(SQLiteDatabase db, CommandSource queryInfo, CommandSource commit) {
        return changeTotal(queryInfo, commit, -1);
    }

    private boolean changeTotal(CommandSource queryInfo, CommandSource commit, int sign) {
        if (!isTotal() || discarded) {
            return false;
        }
        DataEvent linked = commit.findEvent(fieldName);
        if (linked == null) {
            return false;
        }
        NativeData total = linked.getValue();
        Double current = total.isEmpty() ? null : total.getNfDouble();
        NativeData share = targetValue(queryInfo);
        Double amount = share == null || share.isEmpty() ? null : share.getNfDouble();
        Double result;
        switch (command) {
            case REMOTE_COUNT:
            case REMOTE_COUNT_ALL:
                result = (current != null ? current : 0) + sign;
                break;
            case TOTAL_REMOTE:
                if (amount == null) {
                    return false;
                }
                result = (current != null ? current : 0) + sign * amount;
                break;
            case REMOTE_MIN:
                if (amount == null || sign < 0) {
                    return false;
                }
                result = current == null ? amount : Math.min(current, amount);
                break;
            case REMOTE_MAX:
                if (amount == null || sign < 0) {
                    return false;
                }
                result = current == null ? amount : Math.max(current, amount);
                break;
            default:
                return false;
        }
        return total.setFromString(String.valueOf(result), true);
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" + command + " " + formName + "." + fieldName + " <- " + targetFormName + "."
                + targetFieldName + "}";
    }
}
