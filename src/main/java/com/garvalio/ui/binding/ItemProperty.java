package com.garvalio.ui.binding;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The properties an item editor screen hands back and forth in its intent, each under its own
 * key. The editor keeps one ValueBinder per property (createBinders), indexed by the property's
 * ordinal, which remembers the value the screen started with to tell a change.
 */
public enum ItemProperty {
    /** The item's prompt or label text. */
    PROMPT_VALUE("item.prompt", null),
    /** The colour of the prompt's text. */
    PROMPT_TEXT_COLOR("item.promptColor", Color.BLACK);

    private final String key;
    private final Object defaultValue;

    ItemProperty(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    /** One binder per property, at the property's ordinal. */
    public static ValueBinder<?>[] createBinders() {
        ValueBinder<?>[] binders = new ValueBinder<?>[values().length];
        for (ItemProperty property : values()) {
            binders[property.ordinal()] = property.defaultValue instanceof Integer
                    ? new IntBinder((Integer) property.defaultValue) : new StringBinder((String) property.defaultValue);
        }
        return binders;
    }

    private ValueBinder<?> binderOf(ValueBinder<?>[] binders) {
        return binders[ordinal()];
    }

    /** Loads the property from the intent as the value the screen starts with. */
    public void readFrom(ValueBinder<?>[] binders, Intent intent) {
        binderOf(binders).loadFromIntent(key, intent);
    }

    public void load(ValueBinder<?>[] binders, Intent intent) {
        readFrom(binders, intent);
    }

    /** Puts the property, as its view shows it now, in the intent. */
    public void writeTo(ValueBinder<?>[] binders, Intent intent) {
        ValueBinder<?> binder = binderOf(binders);
        binder.readFromView();
        binder.putIntoIntent(key, intent);
    }

    public void save(ValueBinder<?>[] binders, Intent intent) {
        writeTo(binders, intent);
    }

    /** Whether the property, as its view shows it now, differs from the value loaded. */
    public boolean isChanged(ValueBinder<?>[] binders) {
        ValueBinder<?> binder = binderOf(binders);
        binder.readFromView();
        return binder.isChanged();
    }

    /** Shows the property in the view, which is read back when the property is written. */
    public void bindView(ValueBinder<?>[] binders, View view) {
        binderOf(binders).bindView(view);
    }

    /** Sets the property; with onlyIfUnset, only when it has no value yet. */
    @SuppressWarnings("unchecked")
    public void setValue(ValueBinder<?>[] binders, Object value, boolean onlyIfUnset) {
        ValueBinder<Object> binder = (ValueBinder<Object>) binderOf(binders);
        if (!onlyIfUnset || !binder.hasValue()) {
            binder.setValue(value);
        }
    }

    public String getString(Intent intent) {
        return intent.getStringExtra(key);
    }

    public String readString(Intent intent) {
        return getString(intent);
    }

    public void writeString(Intent intent, String value) {
        intent.putExtra(key, value);
    }

    public int readInt(Intent intent) {
        return intent.getIntExtra(key, defaultValue instanceof Integer ? (Integer) defaultValue : 0);
    }

    public void writeInt(Intent intent, int value) {
        intent.putExtra(key, value);
    }

    private static final class StringBinder extends ValueBinder<String> {
        private final String defaultValue;

        StringBinder(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean matchesIntent(String key, Intent intent) {
            return intent != null && intent.hasExtra(key);
        }

        @Override
        public void putIntoIntent(String key, Intent intent) {
            intent.putExtra(key, getCurrentValue());
        }

        @Override
        public void putIntoJson(String key, JSONObject out) throws JSONException {
            out.put(key, getCurrentValue());
        }

        @Override
        public boolean matchesIntentOrFlag(String key, Intent intent, boolean keepWhenMissing) {
            if (matchesIntent(key, intent)) {
                setValue(intent.getStringExtra(key));
                return true;
            }
            if (!keepWhenMissing) {
                setValue(null);
            }
            return false;
        }

        @Override
        public String getDefaultValue() {
            return defaultValue;
        }
    }

    private static final class IntBinder extends ValueBinder<Integer> {
        private final int defaultValue;

        IntBinder(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean matchesIntent(String key, Intent intent) {
            return intent != null && intent.hasExtra(key);
        }

        @Override
        public void putIntoIntent(String key, Intent intent) {
            intent.putExtra(key, getCurrentValue().intValue());
        }

        @Override
        public void putIntoJson(String key, JSONObject out) throws JSONException {
            out.put(key, getCurrentValue().intValue());
        }

        @Override
        public boolean matchesIntentOrFlag(String key, Intent intent, boolean keepWhenMissing) {
            if (matchesIntent(key, intent)) {
                setValue(intent.getIntExtra(key, defaultValue));
                return true;
            }
            if (!keepWhenMissing) {
                setValue(null);
            }
            return false;
        }

        @Override
        public Integer getDefaultValue() {
            return defaultValue;
        }
    }
}
