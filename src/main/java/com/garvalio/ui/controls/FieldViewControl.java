package com.garvalio.ui.controls;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.ViewUtils;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.entry.EntryControl;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

import io.reactivex.Single;

/**
 * An entry shown on the form by a view of its own (a time, a timestamp, a signature, a picture or
 * a file) instead of a plain edit box. The view shows the stored value; what the user types or
 * picks becomes the value.
 */
abstract class FieldViewControl extends EntryControl {

    protected View fieldView;

    FieldViewControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                     CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    /** The view that shows the value on the form. */
    protected abstract View createView(Activity activity, FormRunControlView runView, boolean editable);

    /** Shows the value in the view. */
    protected abstract void showValue(View view, NativeData value);

    /** The text typed into the view, to be read as the value; null when the view takes no typing. */
    protected String readTyped(View view) {
        return null;
    }

    protected abstract void setViewEditable(View view, boolean editable);

    protected boolean isEditable(FormRunControlView runView) {
        return isEnabled() && (entryOptions & OPTION_READ_ONLY) == 0 && getRunState(runView);
    }

    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                           ArrayList<String> menuNames) {
        int prompt = addPromptView(context.getActivity(), parent);
        View v = createView(context.getActivity(), runView, isEditable(runView));
        fieldView = v;
        view = v;
        parent.addView(v);
        Rect bounds = getScreenRect();
        bounds.left += prompt;
        v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, bounds.width()), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, bounds.height()), View.MeasureSpec.EXACTLY));
        v.layout(bounds.left, bounds.top, bounds.left + v.getMeasuredWidth(), bounds.top + v.getMeasuredHeight());
        updateBackground();
        show();
    }

    /** Makes the typed text the value, as when the view loses the focus. */
    protected void commitTyped() {
        if (fieldView != null) {
            String text = readTyped(fieldView);
            if (text != null && !text.equals(getDataValue().toDisplayString(null))) {
                setValue(text);
            }
        }
    }

    protected void show() {
        if (fieldView != null) {
            showValue(fieldView, getDataValue());
        }
    }

    @Override
    public void setValue(String text) {
        super.setValue(text);
        show();
    }

    @Override
    public void bindValue(DataEvent event) {
        super.bindValue(event);
        show();
    }

    @Override
    public void clearValue() {
        super.clearValue();
        show();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        show();
    }

    @Override
    public Single<Boolean> commitAsync() {
        return Single.fromCallable(() -> {
            String text = fieldView != null ? readTyped(fieldView) : null;
            if (text == null) {
                return true;
            }
            getDataValue().setValue(formContext, text, DataEvent.EventMode.NO_UPDATE_UI);
            return text.isEmpty() || !getDataValue().isEmpty();
        });
    }

    @Override
    public void updateBackground() {
        if (fieldView != null) {
            DefaultValues defaults = getLayoutItem();
            fieldView.setBackgroundColor(defaults != null ? defaults.background : DefaultValues.backgroundColor);
        }
    }

    @Override
    protected void setDateEditable(boolean enabled) {
        if (fieldView != null) {
            setViewEditable(fieldView, enabled);
        }
    }

    @Override
    public void setVisibilityState(boolean visible) {
        super.setVisibilityState(visible);
        if (fieldView != null) {
            fieldView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean hasDateFocus() {
        return fieldView != null && fieldView.hasFocus();
    }

    @Override
    public View requestDateFocus() {
        if (fieldView != null) {
            fieldView.requestFocus();
            return fieldView;
        }
        return null;
    }

    @Override
    public void hideKeyboard() {
        if (fieldView != null) {
            ViewUtils.hideKeyboard(fieldView);
        }
    }

    @Override
    public void releaseFocus() {
        commitTyped();
        hideKeyboard();
        if (fieldView != null) {
            fieldView.clearFocus();
        }
    }

    @Override
    public void detach() {
        super.detach();
        fieldView = null;
    }
}
