package com.garvalio.command;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.garvalio.activities.AlertBuilderAct;
import com.garvalio.activities.MenuCommandsAct;
import com.garvalio.command.params.DialogParams;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.ScreenContext;
import com.garvalio.data.db.DbLayoutDao;
import com.garvalio.layout.LayoutItem;
import com.garvalio.records.RecordTransaction;
import com.garvalio.params.CommandFactory;
import com.garvalio.params.CommandTask;
import com.garvalio.params.ConfirmCommand;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.ListBoxData;
import com.garvalio.params.QueryParam;
import com.garvalio.params.ReportParam;
import com.garvalio.params.StandardCommand;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import io.reactivex.subjects.Subject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command of a chain: its kind (a ButtonCommand) and the values of the kind's parameters, one
 * per slot. Stored as {"cmd": name, "values": [one object per parameter]}.
 */
public class Command {

    /** Told when a command changes and asked whether a value may be taken. */
    public interface CommandListener {
        default void onChanged(Command command, int cmdResult, boolean complete) {
        }

        default boolean onValue(Command command, boolean isParam, Object value) {
            return true;
        }

        default boolean validate(Command command, boolean insert, Object value) {
            return onValue(command, insert, value);
        }

        /**
         * Asked to offer the choices of the slot (turnOver false), or told a choice was taken; a
         * screen that does not take the offer leaves it to the command.
         */
        default void onCommandRun(Command command, int resId, boolean turnOver) {
            if (!turnOver) {
                command.offerParam(resId);
            }
        }

        default boolean canChange(Command command, boolean isRemote, Object value) {
            return validate(command, isRemote, value);
        }

        default void onCommandChanged(Command command, int state, boolean isEmpty) {
            onChanged(command, state, isEmpty);
        }
    }

    /** The parameter values of a command, by slot. */
    public final class Params {
        public ListBoxData getParam(int slot) {
            return Command.this.getParam(slot);
        }

        public ConnectionField getConnectionField(int slot) {
            return getFieldParam(slot);
        }

        public FormCommandData getFormData(int slot) {
            return getFormParam(slot);
        }

        public FormCommandData getFormCommandData(int slot) {
            return getFormParam(slot);
        }
    }

    /** A run screen that runs commands on one of its data sources. */
    public interface Runner {
        void runCommands(CommandSource dataSet, List<Command> commands, Subject<CommandResult> observer, int startingPosition,
                         boolean removeData, boolean inTransaction, Object runData);
    }

    /** A list screen that runs commands on one of its records. */
    public interface Listener {
        void runCommands(RecordTransaction record, List<Command> commands, Subject<CommandResult> handler, int position,
                         boolean clearRefs, boolean verifyClauses, Object refs);
    }

    /** Makes a parameter value from a picked list item. */
    public interface CommandCallback<T extends ListBoxData> {
        T create(ListItem<T> item);
    }

    public static final String ROOT = "ROOT";
    public static final String DEFAULT_LABEL = "";
    public static final String DEFAULT_SCRIPT = null;
    public static final String DEFAULT_FORM = null;
    public static final String DEFAULT_MODE = null;
    public static final String DEFAULT_SCOPE = null;
    public static final ButtonCommand DEFAULT_TYPE = null;
    public static final List<String> DEFAULT_MAP = Collections.emptyList();

    private final ScreenContext context;
    private ButtonCommand type;
    private String label;
    private String formDbName;
    private String formName;
    private List<String> cmap;
    private List<ButtonCommand> allowed;
    private final CommandListener listener;
    private boolean collapsed;
    private boolean changed;
    private boolean selected;
    private ListBoxData[] params;
    private Object[] values;
    private int nextParam;
    private int pendingSlot = -1;

    public Command(ScreenContext context, ButtonCommand type) {
        this(context, DEFAULT_MAP, type, DEFAULT_LABEL, DEFAULT_SCRIPT, null);
    }

    public Command(ScreenContext context, List<String> cmap, ButtonCommand type, String label, String scriptName, CommandListener listener) {
        this.context = context;
        this.cmap = cmap;
        this.label = label;
        this.listener = listener;
        setType(type);
    }

    /**
     * A command row still to be given its kind, chosen among the allowed ones, for the named form.
     */
    public Command(ScreenContext context, String formDbName, String formName, String scriptName, boolean listProcess,
                   List<String> cmap, boolean hasValue, List<ButtonCommand> allowed, CommandListener listener) {
        this(context, cmap, null, DEFAULT_LABEL, scriptName, listener);
        this.formDbName = formDbName;
        this.formName = formName;
        this.allowed = allowed;
        this.collapsed = hasValue;
    }

    private void setType(ButtonCommand type) {
        this.type = type;
        CommandParam[] kinds = type != null ? type.getParams() : null;
        int count = kinds != null ? kinds.length : 0;
        params = new ListBoxData[count];
        values = new Object[count];
        nextParam = 0;
    }

    public ButtonCommand getButtonCommand() {
        return type;
    }

    public ButtonCommand getType() {
        return type;
    }

    public ButtonCommand getCommand() {
        return type;
    }

    public List<String> getMap() {
        return cmap;
    }

    // Parameter slots

    /** Fills the next empty slot, in the order of the kind's parameters. */
    public void addParam(ListBoxData param) {
        if (nextParam < params.length) {
            params[nextParam++] = param;
        }
    }

    public ListBoxData getParam(int slot) {
        return slot >= 0 && slot < params.length ? params[slot] : null;
    }

    /** Puts the value into the slot unless the listener refuses it. */
    public void setParam(Context context, int slot, ListBoxData param) {
        if (slot >= 0 && slot < params.length && (param == null || listener == null || listener.validate(this, false, param))) {
            params[slot] = param;
            nextParam = Math.max(nextParam, slot + 1);
            changed();
        }
    }

    public void clearParam(int slot) {
        setParam(null, slot, null);
    }

    public void clearSlot(int slot) {
        clearParam(slot);
    }

    public Params getParams() {
        return new Params();
    }

    public Params getData() {
        return new Params();
    }

    public void setConnectionField(int slot, ConnectionField field) {
        setParam(null, slot, field);
    }

    public void setFormData(Context context, int slot, FormCommandData form) {
        setParam(context, slot, form);
    }

    public void setFormCommand(Context context, int slot, FormCommandData form) {
        setParam(context, slot, form);
    }

    /** The report form of a connection (slot 1). */
    public FormCommandData getFormCommand() {
        return getFormParam(1);
    }

    public boolean isReportSet() {
        return getFormParam(1) != null;
    }

    /** The stored report connection, or null while its report is not chosen. */
    public JSONObject toReportJson() throws JSONException {
        return isReportSet() ? toJson() : null;
    }

    /** Puts the named form into a form slot. */
    public void loadForm(FormContext context, int slot, String formName, boolean complete) {
        CommandParam param = paramKindAt(slot);
        if (param != null && param.getKind() == com.garvalio.params.CommandKind.FORM && formName != null) {
            setParam(context.getContext(), slot, new FormCommandData(param, false, formName, formName));
        }
    }

    /** Takes the slot's value again for the form key. */
    public void reloadParam(FormContext context, int slot, String key, boolean complete) {
        loadForm(context, slot, key, complete);
    }

    public void setValue(ScreenContext context, int slot, Object value, boolean complete) {
        if (slot >= 0 && slot < values.length && (listener == null || listener.onValue(this, false, value))) {
            values[slot] = value;
            changed = true;
            if (listener != null) {
                listener.onCommandChanged(this, slot, complete);
            }
        }
    }

    public FormCommandData getFormParam(int slot) {
        ListBoxData param = getParam(slot);
        return param instanceof FormCommandData ? (FormCommandData) param : null;
    }

    public ConnectionField getFieldParam(int slot) {
        ListBoxData param = getParam(slot);
        return param instanceof ConnectionField ? (ConnectionField) param : null;
    }

    /** The first form the command names. */
    public FormCommandData getForm() {
        return findParam(FormCommandData.class);
    }

    /**
     * The form whose fields the parameter offers: the first form the command names, but a first
     * field (Field 1) of a command naming no first form is one of the form the command is built for.
     */
    public String getFormNameOf(CommandParam param) {
        FormCommandData form = getForm();
        boolean own = param.name().endsWith("1") && (form == null || !form.getKind().name().endsWith("1"));
        return own && !TextUtils.isEmpty(formName) ? formName : form != null ? form.getFormName() : null;
    }

    /** The first parameter of the given class. */
    public <T extends ListBoxData> T findParam(Class<T> paramClass) {
        for (ListBoxData param : params) {
            if (paramClass.isInstance(param)) {
                return paramClass.cast(param);
            }
        }
        return null;
    }

    public void setAdapter(int slot, ListAdapter adapter, boolean complete) {
        if (adapter != null && adapter.getCount() > 0 && adapter.getItem(0) instanceof ListBoxData) {
            setParam(null, slot, (ListBoxData) adapter.getItem(0));
        }
    }

    public void setItem(int slot, ListBoxItem item, boolean complete) {
        Object data = item != null ? item.getData() : null;
        if (data instanceof ListBoxData) {
            setParam(null, slot, (ListBoxData) data);
        }
    }

    /** Tells the listener of a value set here, which is no stored value being restored. */
    private void changed() {
        changed = true;
        if (listener != null) {
            listener.onCommandChanged(this, -1, false);
        }
    }

    /** Every parameter slot holds a value. */
    public boolean isComplete() {
        for (ListBoxData param : params) {
            if (param == null) {
                return false;
            }
        }
        return type != null;
    }

    public boolean isUnchanged() {
        return !changed;
    }

    public boolean isValid() {
        return isComplete();
    }

    /** The command names a linked (child) form, which must be one of the chain's linked forms. */
    public boolean needsLink() {
        CommandParam[] kinds = type != null ? type.getParams() : null;
        if (kinds != null) {
            for (CommandParam kind : kinds) {
                if (kind == CommandParam.FORM_ALONE2 || kind == CommandParam.FORM_FIELD2) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean canAddItem() {
        return isInsertable();
    }

    // Rows of a chain being edited

    public boolean isInsertable() {
        return type == null && allowed != null && !allowed.isEmpty();
    }

    public boolean isCollapsible() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /** Makes this command a new one of the given kind for the form. */
    public void configure(ScreenContext context, ButtonCommand type, List<String> map, String formDbName) {
        if (listener != null && !listener.validate(this, true, type)) {
            return;
        }
        setType(type);
        this.cmap = map;
        this.formDbName = formDbName;
        CommandParam[] kinds = type.getParams();
        if (kinds != null && kinds.length > 0 && kinds[0].getKind() == com.garvalio.params.CommandKind.FORM) {
            params[0] = new FormCommandData(kinds[0], false, formDbName, formName);
            nextParam = 1;
        }
        // Parameters that are not a form or field start with their default value.
        HashMap<String, String> args = ButtonKind.makeArgs(formDbName, null, null, null, null, null);
        for (int i = 0; kinds != null && i < kinds.length; i++) {
            com.garvalio.params.CommandKind kind = kinds[i].getKind();
            if (params[i] == null && kind != com.garvalio.params.CommandKind.FORM && kind != com.garvalio.params.CommandKind.FIELD) {
                params[i] = kinds[i].createCommand(false, context.group, args, false);
            }
        }
        changed();
    }

    /** The kinds a row without one may take. */
    public List<ButtonCommand> getAllowed() {
        return allowed != null ? allowed : Collections.emptyList();
    }

    /** Gives this row the picked kind, for its form. */
    public void choose(ButtonCommand type) {
        configure(context, type, cmap, formDbName);
    }

    /** A new empty row of the same chain. */
    public Command newRow() {
        return new Command(context, formDbName, formName, DEFAULT_SCRIPT, false, cmap, false, allowed, listener);
    }

    /** Offers the choices of the parameter at the slot through the editing screen, which owns the request codes. */
    public void chooseParam(int slot) {
        if (listener != null) {
            listener.onCommandRun(this, slot, false);
        } else {
            offerParam(slot);
        }
    }

    /** Offers the choices of the parameter at the slot itself. */
    public void offerParam(int slot) {
        CommandBuilder.dispatch(context, this, slot, 0, formName, formDbName, null, null);
    }

    /** Takes kind and values from the stored command; without one, the given kind. */
    public void loadJson(ScreenContext context, ButtonCommand type, String mainForm, JSONObject json) {
        Command stored = json != null ? CommandBuilder.fromJson(context, json, true) : null;
        if (stored != null && (allowed == null || allowed.contains(stored.type))) {
            this.type = stored.type;
            this.params = stored.params;
            this.values = new Object[stored.params.length];
            this.nextParam = stored.nextParam;
        } else if (type != null) {
            setType(type);
        }
        if (mainForm != null) {
            formDbName = mainForm;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cmd", type != null ? type.name() : ROOT);
        if (params.length > 0) {
            JSONArray array = new JSONArray();
            for (ListBoxData param : params) {
                array.put(param != null ? param.toJson() : new JSONObject());
            }
            json.put("values", array);
        }
        return json;
    }

    /** Redraws the command through its listener. */
    public void update(ScreenContext context) {
        if (listener != null) {
            listener.onCommandChanged(this, pendingSlot, isComplete());
        }
    }

    // Choosing a parameter value: each group of kinds has its handler and request code

    public boolean dispatchForm(ScreenContext context, int slot, int requestCode, String formMode, String formDbName, HashMap<String, String> values) {
        return pick(context, slot, com.garvalio.params.CommandKind.FORM);
    }

    public boolean dispatchField(ScreenContext context, int slot, int requestCode) {
        return pick(context, slot, com.garvalio.params.CommandKind.FIELD);
    }

    public boolean dispatchReport(ScreenContext context, int slot, int requestCode) {
        return pick(context, slot, com.garvalio.params.CommandKind.STD_REPORT, com.garvalio.params.CommandKind.PDF_REPORT,
                com.garvalio.params.CommandKind.QUERY, com.garvalio.params.CommandKind.REPORT_FORMAT);
    }

    public boolean dispatchLayout(ScreenContext context, int slot, int requestCode) {
        return pick(context, slot, com.garvalio.params.CommandKind.LAYOUT, com.garvalio.params.CommandKind.PROCESS);
    }

    /**
     * A menu parameter is edited in MenuCommandsAct, for the menu group the parameter names and the
     * form the command opens, whose fields the menu's commands use.
     */
    public boolean dispatchMenu(ScreenContext context, int slot, int requestCode) {
        CommandParam param = paramKindAt(slot);
        if (param == null || param.getKind() != com.garvalio.params.CommandKind.MENU) {
            return false;
        }
        pendingSlot = slot;
        ListBoxData menu = getParam(slot);
        FormCommandData form = getForm();
        Intent intent = context.getFormContext().newIntent(MenuCommandsAct.class)
                .putExtra("formDbName", form != null ? form.getFormId() : formDbName)
                .putExtra("formname", form != null ? form.getFormName() : formName).putExtra("menuGroup", param.getMenuGroup().name())
                .putExtra("garvalio.link", menu instanceof StandardCommand ? ((StandardCommand) menu).getValue() : null);
        context.getActivity().startActivityForResult(intent, requestCode);
        return true;
    }

    /** The texts of a confirm step's alert are edited in AlertBuilderAct. */
    public boolean dispatchOther(ScreenContext context, int slot, int requestCode) {
        CommandParam param = paramKindAt(slot);
        if (param == CommandParam.ASK_DELETE) {
            pendingSlot = slot;
            ConfirmCommand confirm = getParam(slot) instanceof ConfirmCommand ? (ConfirmCommand) getParam(slot) : ConfirmCommand.create(false);
            DialogParams dialog = confirm.getValue();
            AlertBuilderAct.start(context.getActivity(), new com.garvalio.model.params.RecordTransaction(dialog.getTitle(),
                    dialog.getMessage(), dialog.getPositive(), dialog.getNegative()), requestCode);
            return true;
        }
        return param != null && showChoices(context, slot, param);
    }

    private boolean pick(ScreenContext context, int slot, com.garvalio.params.CommandKind... kinds) {
        CommandParam param = paramKindAt(slot);
        if (param == null) {
            return false;
        }
        for (com.garvalio.params.CommandKind kind : kinds) {
            if (param.getKind() == kind) {
                return showChoices(context, slot, param);
            }
        }
        return false;
    }

    private CommandParam paramKindAt(int slot) {
        CommandParam[] kinds = type != null ? type.getParams() : null;
        return kinds != null && slot >= 0 && slot < kinds.length ? kinds[slot] : null;
    }

    private boolean showChoices(ScreenContext context, int slot, CommandParam param) {
        pendingSlot = slot;
        param.display(new CommandTask(context, this), getParam(slot), new ListBoxData.ListBoxCallback<ListBoxData>() {
            @Override
            public void onItem(ListBoxItem item) {
                setItem(slot, item, true);
            }

            @Override
            public void onAdapter(ListAdapter from) {
                setAdapter(slot, from, true);
            }

            @Override
            public void onLoaded(List<? extends ListItem<? extends ListBoxData>> items, ListBoxData selection,
                                 ListBoxListener.ListBoxItemCallback mode, CommandCallback<? extends ListBoxData> creator) {
                pickItem(context, slot, items);
            }
        });
        return true;
    }

    /** Lists the loaded choices; the picked one fills the slot. */
    private void pickItem(ScreenContext context, int slot, List<? extends ListItem<? extends ListBoxData>> items) {
        CharSequence[] texts = new CharSequence[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).getText();
        }
        new AlertDialog.Builder(context.getActivity()).setItems(texts, (dialog, which) -> {
            setParam(context.appContext, slot, items.get(which).getValue());
            if (listener != null) {
                listener.onCommandRun(this, slot, true);
            }
        }).show();
    }

    // Values coming back from a picker screen, for the slot being chosen

    public void applyResult(Intent data) {
        String formDb = data.getStringExtra("PickFormAct.dbname");
        if (formDb != null) {
            applyFormResult(null, data);
        }
    }

    public void applyFormResult(Context context, Intent data) {
        CommandParam param = paramKindAt(pendingSlot);
        if (param != null) {
            setParam(context, pendingSlot, new FormCommandData(param, false, data.getStringExtra("PickFormAct.dbname"), data.getStringExtra("PickFormAct.name")));
        }
    }

    public void applyFieldResult(Context context, Intent data) {
        CommandParam param = paramKindAt(pendingSlot);
        if (param != null) {
            setParam(context, pendingSlot, new ConnectionField(param, false, data.getStringExtra("fieldName"), data.getStringExtra("reportName"), data.getStringExtra("tableName")));
        }
    }

    public void applyReportResult(Context context, Intent data) {
        CommandParam param = paramKindAt(pendingSlot);
        if (param != null) {
            setParam(context, pendingSlot, new ReportParam(param, false, data.getStringExtra("reportGuid"), data.getStringExtra("reportTitle")));
        }
    }

    public void applyPictureResult(Context context, Intent data) {
        CommandParam param = paramKindAt(pendingSlot);
        if (param != null && param.getKind() == com.garvalio.params.CommandKind.MENU) {
            setParam(context, pendingSlot, new StandardCommand(param, false, StandardCommand.Style.STANDARD, data.getStringExtra("garvalio.link")));
        } else {
            setValue(this.context, pendingSlot, data.getData(), true);
        }
    }

    public void applyFileResult(Context context, Intent data) {
        com.garvalio.model.params.RecordTransaction alert = data.getParcelableExtra("alertParam");
        if (alert != null && paramKindAt(pendingSlot) == CommandParam.ASK_DELETE) {
            setParam(context, pendingSlot, new ConfirmCommand(false, new DialogParams(alert.getTitle(), alert.getMessage(),
                    alert.getOkText(), alert.getCancelText())));
        } else {
            setValue(this.context, pendingSlot, data.getStringExtra("filename"), true);
        }
    }

    // Running

    /** The event of the field at the slot, in the source. */
    public DataEvent resolveEvent(CommandSource source, int slot) {
        ConnectionField field = getFieldParam(slot);
        return field != null ? source.findEvent(field.getName()) : null;
    }

    /** The layout the command names for the form, or null without one. */
    public LayoutItem findLayout(String formId, String formName) {
        CommandFactory layout = findParam(CommandFactory.class);
        if (layout == null || layout.getLayoutGuid() == null) {
            return null;
        }
        return DbLayoutDao.find(context.group.getDb(), formId, layout.getLayoutGuid());
    }

    /** The filtered layout of the command's query, or null without a query. */
    public FormLayout loadLayout(FormContext formContext, String formName, CommandSource.LoadMode mode) {
        QueryParam query = findParam(QueryParam.class);
        if (query == null) {
            return null;
        }
        try {
            return FormLayout.create(formContext, formName, query.toJson().optString("filterGuid", null), null, "Command", mode);
        } catch (JSONException e) {
            return null;
        }
    }

    public int getPictureWidth() {
        return intValue(0);
    }

    public int getPictureHeight() {
        return intValue(1);
    }

    private int intValue(int index) {
        int found = 0;
        for (Object value : values) {
            if (value instanceof Integer) {
                if (found == index) {
                    return (Integer) value;
                }
                found++;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "Command{" + (type != null ? type.name() : ROOT) + (TextUtils.isEmpty(label) ? "" : " " + label) + "}";
    }
}
