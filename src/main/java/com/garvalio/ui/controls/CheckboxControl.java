package com.garvalio.ui.controls;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;

/**
 * A checkbox field of a running form: a check box shows the stored value ticked when it is "1";
 * a tap stores "1" or "0", the values the list and its checkbox filter read.
 */
public class CheckboxControl extends FieldViewControl {

    public CheckboxControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                           CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    @Override
    protected View createView(Activity activity, FormRunControlView runView, boolean editable) {
        CheckBox box = new CheckBox(activity);
        box.setTag(getName());
        box.setHint(getHint());
        // A tap, not any change of state, stores the value: showing a record stores nothing in it.
        box.setOnClickListener(v -> setValue(((CheckBox) v).isChecked() ? "1" : "0"));
        box.setEnabled(editable);
        return box;
    }

    @Override
    protected void showValue(View view, NativeData value) {
        ((CheckBox) view).setChecked("1".equals(value.getStringValue()));
    }

    @Override
    protected void setViewEditable(View view, boolean editable) {
        view.setEnabled(editable);
    }
}
