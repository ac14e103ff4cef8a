package com.garvalio.runtime;

import com.garvalio.common.EntryType;
import com.garvalio.common.ItemDataSet;
import com.garvalio.data.FormContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One field of a data set: its value in the current record, and who is told when that value
 * changes (screen controls through {@link Listener}, equations through {@link ItemDataSet}).
 */
public class DataEvent {

    /** How a change of a value is passed on: not at all, to the data only, or to the screen too. */
    public enum EventMode {
        IGNORE, NO_UPDATE_UI, UPDATE_UI
    }

    /** The pass in which an equation is evaluated: the initial value, or the running value. */
    public enum EventPhase {
        INIT, MAIN
    }

    /** Told when the field's value changed. */
    public interface Listener {
        void onValueChanged(FormContext context, DataEvent event, EventMode mode);
    }

    private final CommandSource source;
    private final String key;
    private final EntryType entryType;
    private final boolean required;
    private final String defaultValue;
    private final NativeData value;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<WeakReference<ItemDataSet>> initListeners = new ArrayList<>();
    private final List<WeakReference<ItemDataSet>> mainListeners = new ArrayList<>();

    DataEvent(CommandSource source, String key, EntryType entryType, boolean required, String defaultValue) {
        this.source = source;
        this.key = key;
        this.entryType = entryType;
        this.required = required;
        this.defaultValue = defaultValue;
        this.value = entryType.createNativeData(key);
        this.value.event = this;
    }

    public CommandSource getSource() {
        return source;
    }

    /** The field's name, the key of its value in a record. */
    public String getKey() {
        return key;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** The field's value in the current record. */
    public NativeData getRecord() {
        return value;
    }

    public NativeData getValue() {
        return value;
    }

    /**
     * Gives the field the record's value; the field's listeners are told when it changed, or
     * always when force is set (unless the mode is IGNORE).
     */
    public void updateRecord(FormContext context, NativeData record, EventMode mode, boolean force) {
        boolean changed = record.assignTo(context, value, EventMode.IGNORE);
        if (changed || force) {
            fire(context, mode);
        }
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** An equation that reads the field, evaluated again in the phase when the value changes. */
    public void addListener(ItemDataSet itemDataSet, EventPhase phase) {
        (phase == EventPhase.INIT ? initListeners : mainListeners).add(new WeakReference<>(itemDataSet));
    }

    /**
     * Tells the listeners that the value changed: equations always, screen controls when the mode
     * is UPDATE_UI; nothing for IGNORE. The data set is marked changed.
     */
    public void fire(FormContext context, EventMode mode) {
        if (mode == EventMode.IGNORE) {
            return;
        }
        source.onValueChanged(context, this, mode);
        notify(initListeners, context, false, true);
        notify(mainListeners, context, true, false);
        if (mode == EventMode.UPDATE_UI) {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onValueChanged(context, this, mode);
            }
        }
    }

    private static void notify(List<WeakReference<ItemDataSet>> list, FormContext context, boolean main, boolean init) {
        Iterator<WeakReference<ItemDataSet>> it = list.iterator();
        List<ItemDataSet> alive = new ArrayList<>();
        while (it.hasNext()) {
            ItemDataSet target = it.next().get();
            if (target == null) {
                it.remove();
            } else {
                alive.add(target);
            }
        }
        for (ItemDataSet target : alive) {
            target.onDataChanged(context, main, init);
        }
    }

    @Override
    public String toString() {
        return key + "=" + value.getStringValue();
    }
}
