package com.garvalio.ui.controls;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.forms.views.TimeView;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;

/**
 * A time field of a running form: a time view shows the stored time ("HH:mm") as its format shows
 * it; a typed time is read when the view loses the focus, a picked one comes back by the field's
 * name.
 */
public class TimeControl extends FieldViewControl {

    /** The request code of a time picked for a field. */
    public static final int REQUEST_TIME = 3;

    public TimeControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                       CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    @Override
    protected View createView(Activity activity, FormRunControlView runView, boolean editable) {
        TimeView timeView = new TimeView(activity);
        timeView.initialize(activity, getFormat(), getFormat().getDisplayFormat(), getName(), getHint(),
                REQUEST_TIME, null);
        timeView.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                commitTyped();
            }
        });
        timeView.setEditable(editable);
        return timeView;
    }

    @Override
    protected void showValue(View view, NativeData value) {
        ((TimeView) view).setText(value.toDisplayString(null));
    }

    @Override
    protected String readTyped(View view) {
        return ((TimeView) view).getEditText().getText().toString();
    }

    @Override
    protected void setViewEditable(View view, boolean editable) {
        ((TimeView) view).setEditable(editable);
    }

    /** Stores the picked time; a missing part (-1) clears the time. */
    public void setTime(int hour, int minute) {
        Time time = DateUtils2.createTime(null, hour, minute);
        setValue(time == null ? null : DateUtils2.toStorageString(time));
    }
}
