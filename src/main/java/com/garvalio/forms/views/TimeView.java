package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garvalio.activities.TimePickerAct;
import com.garvalio.common.EntryType;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.views.PickerView;

/**
 * A time field: the time as text, typed or picked on the time screen that the button beside it
 * opens. The picked time comes back to the activity under the view's request code.
 */
public class TimeView extends LinearLayout implements PickerView {

    private final EditText editText;
    private final ImageButton pickButton;
    private Activity activity;
    private EntryType entryType;
    private String itemName;
    private int requestCode;
    private OnClickListener onPick;
    private boolean editable = true;

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setId(View.generateViewId());
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        pickButton = new ImageButton(context);
        pickButton.setImageResource(android.R.drawable.ic_menu_recent_history);
        pickButton.setContentDescription("Time");
        pickButton.setOnClickListener(v -> pickTime());
        addView(pickButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the view up for a format; itemName, when given, goes with the picker's answer (which
     * comes back under requestCode), onPick, when given, handles the button instead.
     */
    public void initialize(Activity activity, EntryType entryType, String displayFormat, String itemName,
                           String hint, int requestCode, OnClickListener onPick) {
        this.activity = activity;
        this.entryType = entryType;
        this.itemName = itemName;
        this.requestCode = requestCode;
        this.onPick = onPick;
        editText.setTag(itemName);
        editText.setHint(hint);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        editText.setEnabled(editable);
        pickButton.setEnabled(editable);
    }

    public boolean hasEditFocus() {
        return editText.hasFocus();
    }

    /** Shows the time as the format shows it; null empties the field. */
    public void setTime(Time time, EntryType entryType) {
        if (entryType != null) {
            this.entryType = entryType;
        }
        if (time == null) {
            editText.setText("");
        } else {
            editText.setText(this.entryType != null ? this.entryType.formatTime(time) : DateUtils2.toStorageString(time));
        }
    }

    /** Shows a time given as text (stored or as shown). */
    public void setText(String text) {
        editText.setText(text == null ? "" : text);
    }

    /** The time the field holds, typed or stored; null when none. */
    public Time getTime() {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return DateUtils2.parseTime(text, null);
    }

    @Override
    public void showPicker() {
        pickTime();
    }

    /** Opens the time screen on the time the field holds. */
    public void pickTime() {
        if (onPick != null) {
            onPick.onClick(this);
            return;
        }
        if (activity == null || !editable) {
            return;
        }
        Intent intent = new Intent(activity, TimePickerAct.class);
        if (itemName != null) {
            intent.putExtra("item.name", itemName);
        }
        Time time = getTime();
        intent.putExtra("time.hour", time != null ? time.hour : -1);
        intent.putExtra("time.min", time != null ? time.minute : -1);
        intent.putExtra("time.24", entryType == EntryType.FORMAT_TIME24 || entryType == EntryType.FORMAT_TIMESTAMP24);
        intent.putExtra("time.enabled", editable);
        activity.startActivityForResult(intent, requestCode);
    }
}
