/*
 * Holds one typed value for a form field and can mirror it into a bound ValueView. savedValue is
 * the live value, where null means use getDefaultValue. value is the snapshot taken by
 * loadFromIntent, against which isChanged compares.
 */
package com.garvalio.ui.binding;

import android.content.Intent;
import android.view.View;

import com.garvalio.ui.form.widget.ValueView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValueBinder<T> {

    private T value;
    private T savedValue;

    private ValueView<T> boundView;

    public abstract boolean matchesIntent(String key, Intent intent);

    public abstract void putIntoIntent(String key, Intent intent);

    public abstract void putIntoJson(String key, JSONObject out) throws JSONException;

    public abstract boolean matchesIntentOrFlag(String key, Intent intent, boolean b);


    public abstract T getDefaultValue();

    private void pushToView() {
        if (boundView != null) {
            boundView.setValue(getCurrentValue());
        }
    }

    /**
     * A view that is not a ValueView leaves any earlier binding in place; the current value is
     * pushed either way.
     */
    public final void bindView(View view) {
        if (view instanceof ValueView) {
            boundView = view instanceof ValueView ? (ValueView) view : null;
            if (boundView == null) {
                throw new IllegalArgumentException("View Binder not the same type");
            }
        }
        pushToView();
    }

    public final T getCurrentValue() {
        return hasValue() ? savedValue : getDefaultValue();
    }

    public final void readFromView() {
        if (boundView != null) {
            this.savedValue = boundView.getValue();
        }
    }

    public final boolean isChanged() {
        // Two nulls count as unchanged, and exactly one null counts as changed.
        if (savedValue == null && value == null) {
            return false;
        } else if (savedValue != null && value != null) {
            return !savedValue.equals(value);
        } else {
            return true;
        }

    }

    protected final boolean hasValue() {
        return this.savedValue != null;
    }

    /**
     * The false flag forces matchesIntentOrFlag to store the extra, and copying it into the
     * snapshot makes isChanged false right after loading.
     */
    public final void loadFromIntent(String key, Intent intent) {
        matchesIntentOrFlag(key, intent, false);
        this.value = this.savedValue;
    }

    public final void setValue(T t) {
        this.savedValue = t;
        this.pushToView();
    }

}
