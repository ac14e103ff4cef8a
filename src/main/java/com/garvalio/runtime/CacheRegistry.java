package com.garvalio.runtime;

import android.util.Log;
import android.util.SparseArray;

import java.util.List;

/**
 * Keeps objects (a form's running state) alive across a screen's restart under a number. Each is
 * held under the tag of whoever put it, until it is released by number or all of a tag's are
 * unlocked; what is still held can be listed to find leaks.
 */
public final class CacheRegistry {
    private static final CacheRegistry instance = new CacheRegistry();

    private static final class Entry {
        final Object value;
        final String tag;

        Entry(Object value, String tag) {
            this.value = value;
            this.tag = tag;
        }
    }

    private final SparseArray<Entry> entries = new SparseArray<>();
    private int nextId = 1;

    private CacheRegistry() {
    }

    public static CacheRegistry getInstance() {
        return instance;
    }

    /** Holds the value under the tag and returns its number. */
    public synchronized int put(Object value, String tag) {
        int id = nextId++;
        entries.put(id, new Entry(value, tag));
        return id;
    }

    /** The value held under the number, or null when it was released. */
    public synchronized Object get(int id) {
        Entry e = entries.get(id);
        return e != null ? e.value : null;
    }

    /** Lets go of the value held under the number; the reason goes to the debug log. */
    public synchronized void release(int id, String reason) {
        Log.d("SF", "cache " + id + " released: " + reason);
        entries.remove(id);
    }

    /** Lets go of every value held under the tag. */
    public synchronized void unlock(String tag) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.valueAt(i).tag.equals(tag)) {
                entries.removeAt(i);
            }
        }
    }

    /** Adds "number: tag" for every value still held. */
    public synchronized void collectLocked(List<String> names) {
        for (int i = 0; i < entries.size(); i++) {
            names.add(entries.keyAt(i) + ": " + entries.valueAt(i).tag);
        }
    }
}
