package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;

import com.garvalio.activities.TimePickerAct;
import com.garvalio.common.EntryType;
import com.garvalio.runtime.DateUtils2;

/**
 * A time field: the time as text, typed or picked on the time screen that the button beside it
 * opens. The picked time comes back to the activity under the view's request code.
 */
public class TimeView extends PickerTextView {

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.drawable.ic_menu_recent_history, "Time");
    }

    /**
     * Sets the view up for a format; itemName, when given, goes with the picker's answer (which
     * comes back under requestCode), onPick, when given, handles the button instead.
     */
    public void initialize(Activity activity, EntryType entryType, String displayFormat, String itemName,
                           String hint, int requestCode, OnClickListener onPick) {
        bind(activity, entryType, itemName, hint, requestCode, onPick);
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
        if (!mayOpenPicker()) {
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
