package com.garvalio.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandParam;
import com.garvalio.command.RuntimeMode;
import com.garvalio.data.FormContext;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.params.ListBoxData;
import com.garvalio.views.CommandView;
import com.garvalio.views.DraggingListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of commands being edited, one row each. The chain is read from and written to the
 * stored form {"key": [command, ...]}. One row at a time is selected. Each row's view carries its
 * Command as tag.
 */
public class RecordListAdapter extends BaseAdapter implements Command.CommandListener, DraggingListView.ReorderListener {

    /** Told about the rows of a chain; each screen takes the calls it needs. */
    public interface Listener {
        default boolean allowMove(RecordListAdapter adapter, Command q, boolean drop, Object group) {
            return true;
        }

        default void onItemDone(RecordListAdapter adapter, Command q, int attachTo, boolean turnOver) {
        }

        default void onItemChanged(RecordListAdapter adapter, Command item, int itemIndex, boolean justSelection) {
        }

        default boolean validateItemOption(RecordListAdapter adapter, Command item, boolean isEdit, Object option) {
            return true;
        }
    }

    private final Listener listener;
    private final List<Command> items = new ArrayList<>();
    private FormContext context;
    private RuntimeMode mode = RuntimeMode.FORM_RUNTIME;
    private boolean modified;

    /** @param listener may be null */
    public RecordListAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Reads the command chain stored under "command" in linkValue. */
    public void initList(FormContext context, String formDbName, String formName, Command.CommandListener commandListener,
                         RuntimeMode mode, String linkValue) {
        init(context, formDbName, "command", commandListener, mode, linkValue);
    }

    /** Reads the connections stored under "connection" in linkValue. */
    public void initRecords(FormContext context, String formDbName, String formName, List<String> linkedForms,
                            Command.CommandListener commandListener, RuntimeMode mode, int flags, String linkValue) {
        init(context, formDbName, "connection", commandListener, mode, linkValue);
    }

    private void init(FormContext context, String formDbName, String key, Command.CommandListener commandListener,
                      RuntimeMode mode, String linkValue) {
        this.context = context;
        this.mode = mode;
        items.clear();
        if (!TextUtils.isEmpty(linkValue)) {
            try {
                readCommands(formDbName, new JSONObject(linkValue).optJSONArray(key), commandListener);
            } catch (JSONException e) {
                // An unreadable link starts an empty chain.
            }
        }
        modified = false;
        notifyDataSetChanged();
    }

    /** Reads the chain stored under "command" in json; the commands report to commandListener. */
    public void loadFromJson(FormContext context, Command.CommandListener commandListener, JSONObject json,
                             String formDbName, String formName, RuntimeMode mode) {
        this.context = context;
        this.mode = mode;
        readCommands(formDbName, json.optJSONArray("command"), commandListener);
        modified = false;
        notifyDataSetChanged();
    }

    private void readCommands(String formDbName, JSONArray array, Command.CommandListener commandListener) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                items.add(CommandBuilder.createCommand(context, Command.DEFAULT_LABEL, Command.DEFAULT_MAP,
                        commandListener, null, Command.DEFAULT_SCRIPT, formDbName, json));
            }
        }
    }

    /** The chain as {"key": [...]}, or null when it holds no command of a kind yet. */
    public JSONObject toJson(String key) {
        JSONArray array = new JSONArray();
        try {
            for (Command command : items) {
                if (command.getType() != null) {
                    array.put(command.toJson());
                }
            }
            if (array.length() == 0) {
                return null;
            }
            return new JSONObject().put(key, array);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The chain in its stored form, or null when it is empty. */
    public String getValue(String key) {
        JSONObject json = toJson(key);
        return json != null ? json.toString() : null;
    }

    public void add(Command command) {
        items.add(command);
        modified = true;
        notifyDataSetChanged();
    }

    public void addItem(Command command) {
        add(command);
    }

    public boolean contains(Command command) {
        return items.contains(command);
    }

    /** The first row, which starts the chain; null for an empty chain. */
    public Command getRoot() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** True when some row holds a command of a kind. */
    public boolean hasItems() {
        for (Command command : items) {
            if (command.getType() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnmodified() {
        if (modified) {
            return false;
        }
        for (Command command : items) {
            if (!command.isUnchanged()) {
                return false;
            }
        }
        return true;
    }

    /** True when another row than q already holds a command of the code (1 goto, 2 return). */
    public boolean isDuplicate(Command q, int code) {
        for (Command command : items) {
            if (command != q && command.getType() != null && command.getType().getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /** True when another row than item already holds a command of the type. */
    public boolean hasConflict(Command item, int type) {
        for (Command command : items) {
            if (command != item && command.getType() != null && command.getType().getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** The index of the commands' policy: connections of any entry type follow the chain's mode. */
    public int indexFor(int code, EntryTypeGroup group) {
        return mode.ordinal();
    }

    public Command getSelected() {
        for (Command command : items) {
            if (command.isSelected()) {
                return command;
            }
        }
        return null;
    }

    /** Selects q alone. */
    public void select(Command q) {
        for (Command command : items) {
            command.setSelected(command == q);
        }
        if (listener != null) {
            listener.onItemChanged(this, q, items.indexOf(q), true);
        }
        notifyDataSetChanged();
    }

    /** Selects item, or clears its selection when it is selected. */
    public void toggleItem(Command item) {
        if (item.isSelected()) {
            item.setSelected(false);
            notifyDataSetChanged();
        } else {
            select(item);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onChanged(Command command, int cmdResult, boolean complete) {
        modified = true;
        if (listener != null) {
            listener.onItemChanged(this, command, cmdResult, false);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCommandRun(Command command, int resId, boolean turnOver) {
        if (listener != null) {
            // The menu screen opens the editor of the chosen parameter, or just redraws (turnOver).
            listener.onItemChanged(this, command, resId, turnOver);
        }
    }

    @Override
    public void moveBefore(Object item, Object target) {
        move((Command) item, (Command) target, 0);
    }

    @Override
    public void moveAfter(Object item, Object target) {
        move((Command) item, (Command) target, 1);
    }

    /** Moves a row when the listener allows it; the first row stays first. */
    private void move(Command item, Command target, int offset) {
        int at = items.indexOf(target) + offset;
        if (item == getRoot() || at < 1 || (listener != null && !listener.allowMove(this, item, true, target))) {
            return;
        }
        items.remove(item);
        items.add(Math.min(items.indexOf(target) + offset, items.size()), item);
        modified = true;
    }

    @Override
    public void onDragFinished() {
        notifyDataSetChanged();
    }

    @Override
    public boolean validate(Command command, boolean insert, Object value) {
        return listener == null || listener.validateItemOption(this, command, insert, value);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Command getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row shows its command's kind; tapping it goes to the screen's onLVItemButton. The selected
     * row offers its choices: the kinds for a row without one, else its parameters and their values.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Command command = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout row = (LinearLayout) inflater.inflate(LayoutIds.command_list_row, parent, false);
        TextView label = (TextView) row.getChildAt(0);
        ButtonCommand type = command.getType();
        label.setText(type != null ? type.getLabel(parent.getContext()) : "+");
        label.setSelected(command.isSelected());
        label.setTag(command);
        row.setTag(command);
        if (command.isSelected()) {
            if (type == null) {
                addChoice(inflater, row, parent.getContext().getString(StringIds.pickCommand), v -> pickKind(v.getContext(), command));
            } else {
                CommandParam[] params = type.getParams();
                for (int slot = 0; params != null && slot < params.length; slot++) {
                    ListBoxData value = command.getParam(slot);
                    int at = slot;
                    addChoice(inflater, row, params[slot].rowText(value), v -> command.chooseParam(at));
                }
            }
        }
        return row;
    }

    private void addChoice(LayoutInflater inflater, ViewGroup row, String text, View.OnClickListener click) {
        TextView choice = (TextView) inflater.inflate(LayoutIds.command_row, row, false);
        choice.setText(text);
        choice.setOnClickListener(click);
        row.addView(choice);
    }

    /** Lists the kinds the row may take; the picked one is set up, and a new empty row follows the last. */
    private void pickKind(Context context, Command command) {
        CommandView.pickKind(context, command, () -> {
            if (command.getType() != null && items.indexOf(command) == items.size() - 1) {
                items.add(command.newRow());
            }
            modified = true;
            notifyDataSetChanged();
        });
    }
}
