package com.garvalio.runtime;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garvalio.StringIds;
import com.garvalio.command.CommandResult;
import com.garvalio.command.CommandStatus;
import com.garvalio.common.EntryType;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormOptions;
import com.garvalio.data.db.FormNames;
import com.garvalio.lists.FormRef;
import com.garvalio.model.field.FieldFormat;
import com.garvalio.views.RunViewController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

/**
 * The data set a form run works on: the form's current record, its values by field, whether they
 * were changed since loaded, the check of required fields, and the events fired when a record is
 * loaded, saved or a value changes. Records are the form's rows, a JSON object of values each.
 */
public class CommandSource {

    private static final String TAG = "CommandSource";

    /** How a form's data set is opened, and what happens to the messages of a failed open. */
    public enum RunMode {
        OPEN_FULLY_NO_ERRORS, OPEN_FULLY_APPEND_ERRORS, OPEN_FOR_RESTORE
    }

    /** Which values of a record are loaded. */
    public enum LoadMode {
        LOAD_ALL_FIELDS, LOAD_ONLY_CHANGES, LOAD_ONLY_CHANGES_RETURNING
    }

    /** What a report's snapshot of the records loads. */
    public enum Token {
        LOAD_ALL_NO_PICTURES
    }

    /** What happened to the data set. */
    public enum Event {
        LOADED, SAVED, CHANGED, RESET
    }

    /** Told of the data set's events. */
    public interface Listener {
        void onDataSetEvent(FormContext context, CommandSource source, Event event, DataEvent.EventMode mode);
    }

    private final Form2 form;
    private final String tag;
    private final Map<String, DataEvent> events = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    /** The calculated fields, held here as their fields' events hold them weakly. */
    private final List<CalculatedField> calculated = new ArrayList<>();
    private FormContext context;
    private FormOptions options;
    private long recordId = -1;
    private boolean dirty;
    private boolean loading;
    private int transactionDepth;
    private String statusText;

    /** Opens the form's data set with no record; problems with its fields go to errors. */
    public CommandSource(FormContext context, Form2 form, RunMode mode, List<String> errors, String tag) {
        this.context = context;
        this.form = form;
        this.tag = tag;
        for (FormDefinition item : form.getItems()) {
            if (item.getKind() != FormDefinition.KIND_FIELD) {
                continue;
            }
            String name = item.getName();
            if (name == null || name.isEmpty() || events.containsKey(name)) {
                if (errors != null && mode == RunMode.OPEN_FULLY_APPEND_ERRORS) {
                    errors.add("Form " + form.getName() + ": field \"" + name + "\" is missing or named twice.");
                }
                continue;
            }
            events.put(name, new DataEvent(this, name, entryTypeOf(item.getEntryType()), item.isRequired(),
                    item.getDefaultValue()));
        }
        for (FormDefinition item : form.getItems()) {
            if (item.getKind() == FormDefinition.KIND_FIELD && item.getEquation() != null && events.containsKey(item.getName())) {
                calculated.add(new CalculatedField(context, this, events.get(item.getName()), item.getEquation()));
            }
        }
        reset();
    }

    /** A data set of the form with the record loaded, for changes made through links. */
    public static CommandSource openRecord(FormContext context, Form2 form, long recordId, LoadMode mode, String tag) {
        CommandSource source = new CommandSource(context, form, RunMode.OPEN_FULLY_NO_ERRORS, null, tag);
        if (recordId >= 0) {
            source.loadRecord(context, null, null, recordId, mode, 0, tag);
        }
        return source;
    }

    private static EntryType entryTypeOf(FieldFormat format) {
        if (format == null) {
            return EntryType.FORMAT_TEXT;
        }
        String name = format.name();
        return EntryType.fromName(name.startsWith("_") ? name.substring(1) : name, EntryType.FORMAT_TEXT);
    }

    // ---- the form

    /** Works in the context from now on (the screen's or the job's). */
    public void attach(FormContext context, String tag) {
        this.context = context;
    }

    public Form2 getForm() {
        return form;
    }

    public FormDb getFormDb() {
        return form instanceof FormDb ? (FormDb) form : null;
    }

    /** The data set the jobs of a screen run on. */
    public CommandSource getStore() {
        return this;
    }

    public String getFormId() {
        return form.getGuid();
    }

    public String getFormName() {
        return form.getName();
    }

    public String getFormKey() {
        return form.getFormKey();
    }

    /** The layout the records are shown in: the options' one, else the form's current layout. */
    public String getLayoutKey() {
        String key = options != null ? options.getLayoutKey() : null;
        return key != null ? key : form.getLayoutName();
    }

    /** Which records of the form are read; they belong to this data set. */
    public FormOptions getOptions() {
        if (options == null) {
            options = new FormOptions();
            options.setDataSet(this);
        }
        return options;
    }

    public DataEvent findEvent(String fieldName) {
        return fieldName == null ? null : events.get(fieldName);
    }

    public Collection<DataEvent> getEvents() {
        return events.values();
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // ---- the record

    public long getRecordId() {
        return recordId;
    }

    /** True when a value was changed since the record was loaded or saved. */
    public boolean isDirty() {
        if (dirty) {
            return true;
        }
        for (DataEvent event : events.values()) {
            if (event.getValue().isChanged()) {
                return true;
            }
        }
        return false;
    }

    /** True while a record loads or a change of several values is under way. */
    public boolean isLocked() {
        return loading || transactionDepth > 0;
    }

    public void beginLoad(FormContext context, String tag) {
        this.context = context;
        loading = true;
    }

    /**
     * No record: every value is its field's default, nothing is changed. Once a load has begun
     * (beginLoad), the values are left to that load, so one of the same record for changes only
     * keeps what was changed here, as a picker's answer on return to the run screen.
     */
    public void reset() {
        if (loading) {
            return;
        }
        recordId = -1;
        for (DataEvent event : events.values()) {
            event.getValue().setFromString(event.getDefaultValue(), false);
            event.getValue().clearChanged();
        }
        dirty = false;
        notifyListeners(context, Event.RESET, DataEvent.EventMode.NO_UPDATE_UI);
    }

    /** The loaded values become the unchanged state. */
    public void clearTransaction() {
        for (DataEvent event : events.values()) {
            event.getValue().clearChanged();
        }
        dirty = false;
        transactionDepth = 0;
        loading = false;
    }

    /**
     * Loads the record's values: all of them, or only those not changed here. The filter, when
     * given, becomes the data set's options. Returns false when the form has no such record.
     */
    public boolean loadRecord(FormContext context, SQLiteDatabase db, FormOptions filter, long recordId,
                              LoadMode mode, int flags, String tag) {
        if (context != null) {
            this.context = context;
        }
        if (filter != null) {
            options = filter;
        }
        loading = true;
        try {
            JSONObject values = recordId >= 0 ? form.loadRecord(recordId) : null;
            if (values == null) {
                if (recordId >= 0) {
                    Log.w(TAG, "no record " + recordId + " in " + form.getName() + " (" + tag + ")");
                }
                return false;
            }
            boolean keepChanges = mode != LoadMode.LOAD_ALL_FIELDS && this.recordId == recordId;
            for (DataEvent event : events.values()) {
                NativeData value = event.getValue();
                if (keepChanges && value.isChanged()) {
                    continue;
                }
                value.setFromString(values.isNull(event.getKey()) ? null : values.optString(event.getKey(), null), false);
                value.clearChanged();
            }
            this.recordId = recordId;
            if (!keepChanges) {
                dirty = false;
            }
        } finally {
            loading = false;
        }
        notifyListeners(this.context, Event.LOADED, DataEvent.EventMode.NO_UPDATE_UI);
        return true;
    }

    public boolean load(FormContext context, SQLiteDatabase db, FormOptions filter, long recordId, LoadMode mode,
                        int flags, String tag) {
        return loadRecord(context, db, filter, recordId, mode, flags, tag);
    }

    /** Loads the record found by the key field's search. */
    public boolean loadRecord(FormContext context, String key, long recordId, LoadMode mode, int flags) {
        return loadRecord(context, null, null, recordId, mode, flags, "key " + key);
    }

    /** Loads the current record again; discardChanges also drops the values changed here. */
    public void reload(FormContext context, boolean discardChanges, int flags) {
        if (recordId >= 0) {
            loadRecord(context, null, null, recordId,
                    discardChanges ? LoadMode.LOAD_ALL_FIELDS : LoadMode.LOAD_ONLY_CHANGES, flags, "reload");
            fireEvent(context, DataEvent.EventMode.UPDATE_UI, LoadMode.LOAD_ALL_FIELDS, flags, "reload");
        }
    }

    /** The record was saved elsewhere: loads it when it is this data set's record. */
    public void updateRecord(FormContext context, DataEvent.EventMode mode, long recordId, String message, int flags) {
        if (recordId >= 0 && recordId == this.recordId) {
            loadRecord(context, null, null, recordId, LoadMode.LOAD_ONLY_CHANGES, flags, message);
            fireEvent(context, mode, LoadMode.LOAD_ALL_FIELDS, flags, message);
        }
    }

    /** A record of the form formId changed: this data set's record is loaded again when it is that one. */
    public void reloadConnections(FormContext context, String formId, long recordId, int flags, String tag) {
        if (getFormId().equals(formId) && (recordId < 0 || recordId == this.recordId)) {
            reload(context, false, flags);
        }
        loading = false;
    }

    /** Gives a new record its fields' defaults where it has no value; emits whether there is a record. */
    public Single<Boolean> loadFields(FormContext context, Form layout, RunViewController controller) {
        return Single.fromCallable(() -> {
            synchronized (CommandSource.this) {
                if (recordId < 0) {
                    for (DataEvent event : events.values()) {
                        if (event.getValue().isEmpty() && event.getDefaultValue() != null) {
                            event.getValue().setFromString(event.getDefaultValue(), false);
                        }
                    }
                }
                loading = false;
                return true;
            }
        });
    }

    /** Waits for the form's definition, which the data set was opened with; DONE, or FAILED without fields. */
    public Single<CommandResult> loadSetupForm(FormContext context, Form key, Object options) {
        return Single.fromCallable(() -> new CommandResult(events.isEmpty() && form.getItems().isEmpty()
                ? CommandStatus.FAILED : CommandStatus.DONE, null, null, this));
    }

    /**
     * Tells the fields' listeners of their values, all of them or only the changed ones, and then
     * the data set's listeners.
     */
    public void fireEvent(FormContext context, DataEvent.EventMode mode, LoadMode loadMode, int flags, String reason) {
        // Telling of values already held changes nothing, so the record does not become dirty.
        boolean wasLoading = loading;
        loading = true;
        try {
            for (DataEvent event : new ArrayList<>(events.values())) {
                if (loadMode == LoadMode.LOAD_ALL_FIELDS || event.getValue().isChanged()) {
                    event.fire(context, mode);
                }
            }
        } finally {
            loading = wasLoading;
        }
        notifyListeners(context, Event.LOADED, mode);
    }

    public void update(FormContext context, DataEvent.EventMode mode, int flags) {
        fireEvent(context, mode, LoadMode.LOAD_ALL_FIELDS, flags, "update");
    }

    /** Called by a field whose value changed. */
    void onValueChanged(FormContext context, DataEvent event, DataEvent.EventMode mode) {
        if (!loading) {
            dirty = true;
        }
        notifyListeners(context, Event.CHANGED, mode);
    }

    private void notifyListeners(FormContext context, Event event, DataEvent.EventMode mode) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDataSetEvent(context, this, event, mode);
        }
    }

    /** Null when every required field has a value, else the message naming the first empty one. */
    public String validate(FormContext context, int flags) {
        for (DataEvent event : events.values()) {
            if (event.isRequired() && event.getValue().isEmpty()) {
                String message = "Fill in the required field.";
                FormContext c = context != null ? context : this.context;
                if (c != null && c.getContext() != null) {
                    message = c.getContext().getString(StringIds.requiredFieldMessage);
                }
                return message + " " + event.getKey();
            }
        }
        return null;
    }

    // ---- saving

    /** The record's values as stored: field name to stored text, empty values left out. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (DataEvent event : events.values()) {
                String value = event.getValue().getStringValue();
                if (value != null) {
                    json.put(event.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Writes the record when it was changed (a new record gets its id) and tells the listeners;
     * returns the record's id.
     */
    public long saveTo(FormContext context) {
        if (isDirty()) {
            recordId = form.saveRecord(recordId, toJson());
            clearTransaction();
            notifyListeners(context != null ? context : this.context, Event.SAVED, DataEvent.EventMode.NO_UPDATE_UI);
        }
        return recordId;
    }

    /** Writes the values as a new record of the form, which becomes this data set's record; returns its id. */
    public long saveAsNew(FormContext context) {
        recordId = form.saveRecord(-1, toJson());
        clearTransaction();
        notifyListeners(context != null ? context : this.context, Event.SAVED, DataEvent.EventMode.NO_UPDATE_UI);
        return recordId;
    }

    /** Deletes the record from the form; the data set then holds a new record. True when one was deleted. */
    public boolean deleteRecord(FormContext context) {
        boolean deleted = recordId >= 0 && form.deleteRecord(recordId);
        reset();
        return deleted;
    }

    /** Starts a change of several values, written together by {@link #end}. */
    public void begin() {
        transactionDepth++;
    }

    /** Ends the change begun last; the outermost end writes the changed record. */
    public void end() {
        if (transactionDepth > 0) {
            transactionDepth--;
        }
        if (transactionDepth == 0) {
            saveTo(context);
        }
    }

    /** Writes the changed record now and tells its fields' listeners in the mode. */
    public void flush(FormContext context, DataEvent.EventMode mode, boolean all, int flags) {
        int depth = transactionDepth;
        transactionDepth = 0;
        boolean changed = isDirty();
        saveTo(context);
        transactionDepth = depth;
        if (changed || all) {
            fireEvent(context, mode, LoadMode.LOAD_ALL_FIELDS, flags, "flush");
        }
    }

    // ---- searching

    /** The id of the form's first record whose field holds the value; -1 when none does. */
    public long findRecordId(String fieldName, String value) {
        if (fieldName == null || value == null) {
            return -1L;
        }
        Cursor c = form.queryRecords();
        try {
            while (c.moveToNext()) {
                try {
                    JSONObject values = new JSONObject(c.getString(1));
                    if (value.equals(values.optString(fieldName, null))) {
                        return c.getLong(0);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "bad record in " + form.getName(), e);
                }
            }
        } finally {
            c.close();
        }
        return -1L;
    }

    /** The records of the form holding all the words, with their first values as text; null for none. */
    public FormRef search(FormNames names, List<String> words, FormOptions query) {
        query.setDataSet(this);
        query.setWords(words);
        FormRef result = new FormRef(getFormId(), getFormName());
        Cursor c = query.query(form.getDb());
        try {
            while (c.moveToNext()) {
                result.add(c.getLong(0), describe(c.getString(1)));
            }
        } finally {
            c.close();
        }
        return result.getCount() > 0 ? result : null;
    }

    public FormRef buildRef(FormNames names, List<String> words, FormOptions query) {
        return search(names, words, query);
    }

    private String describe(String data) {
        StringBuilder text = new StringBuilder();
        try {
            JSONObject values = new JSONObject(data);
            for (String key : events.keySet()) {
                String value = values.optString(key, "");
                if (!value.isEmpty()) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(value);
                    if (text.length() > 60) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            return "";
        }
        return text.toString();
    }

    // ---- messages

    public void setStatusText(FormContext context, String text) {
        statusText = text;
    }

    public String getStatusText() {
        return statusText;
    }

    public void log(FormContext context, String message) {
        Log.d(TAG, message + " (" + tag + ")");
    }

    // ---- keeping the state across a screen's restart

    /** The record id, the values changed here and the status text. */
    public Stash saveState() {
        Stash stash = new Stash();
        stash.present = true;
        stash.recordId = recordId;
        stash.dirty = dirty;
        stash.statusText = statusText;
        for (DataEvent event : events.values()) {
            if (event.getValue().isChanged()) {
                stash.keys.add(event.getKey());
                stash.values.add(event.getValue().getStringValue());
            }
        }
        return stash;
    }

    /** Takes back a saved state: its record and its changed values, which stay changed. */
    public void restoreStash(FormContext context, Stash stash, int flags) {
        if (stash == null || !stash.present) {
            return;
        }
        if (context != null) {
            this.context = context;
        }
        recordId = stash.recordId;
        statusText = stash.statusText;
        for (int i = 0; i < stash.keys.size(); i++) {
            DataEvent event = events.get(stash.keys.get(i));
            if (event != null) {
                event.getValue().setFromString(stash.values.get(i), true);
            }
        }
        dirty = stash.dirty;
    }

    @Override
    public String toString() {
        return "CommandSource{" + form.getName() + " rec=" + recordId + " " + tag + "}";
    }

    /** A data set's state as a parcel carries it. */
    public static class Stash implements Parcelable {
        boolean present;
        long recordId = -1;
        boolean dirty;
        String statusText;
        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();

        Stash() {
        }

        private Stash(Parcel in) {
            present = in.readInt() == 1;
            if (present) {
                recordId = in.readLong();
                dirty = in.readInt() == 1;
                statusText = in.readString();
                in.readStringList(keys);
                in.readStringList(values);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(present ? 1 : 0);
            if (present) {
                out.writeLong(recordId);
                out.writeInt(dirty ? 1 : 0);
                out.writeString(statusText);
                out.writeStringList(keys);
                out.writeStringList(values);
            }
        }

        public static final Creator<Stash> CREATOR = new Creator<Stash>() {
            @Override
            public Stash createFromParcel(Parcel in) {
                return new Stash(in);
            }

            @Override
            public Stash[] newArray(int size) {
                return new Stash[size];
            }
        };
    }
}
