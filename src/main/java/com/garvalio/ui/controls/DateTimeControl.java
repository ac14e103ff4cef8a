package com.garvalio.ui.controls;

import android.app.Activity;
import android.view.View;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A timestamp field of a running form: a date and a time, each typed or picked; the value is
 * stored as seconds since the epoch. The date and the time part come back from their pickers
 * separately.
 */
public class DateTimeControl extends FieldViewControl {

    public static final int REQUEST_DATE = 15;
    public static final int REQUEST_TIME = 16;

    public DateTimeControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                           CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    @Override
    protected View createView(Activity activity, FormRunControlView runView, boolean editable) {
        TimestampView timestampView = new TimestampView(activity);
        timestampView.setEntryType(getFormat(), !editable);
        timestampView.bindPickers(activity, getFormat(), getName(), getHint(), REQUEST_DATE, REQUEST_TIME, null);
        View.OnFocusChangeListener commit = (v, hasFocus) -> {
            if (!hasFocus) {
                applyPickResult();
            }
        };
        timestampView.getDateView().getEditText().setOnFocusChangeListener(commit);
        timestampView.getTimeView().getEditText().setOnFocusChangeListener(commit);
        return timestampView;
    }

    private static Long secondsOf(NativeData value) {
        return value.isEmpty() ? null : DateUtils2.parseTimestamp(value.getStringValue());
    }

    @Override
    protected void showValue(View view, NativeData value) {
        ((TimestampView) view).setEditsFromTimestamp(secondsOf(value));
    }

    @Override
    protected String readTyped(View view) {
        Long seconds = ((TimestampView) view).getValue();
        return seconds == null ? "" : DateUtils2.formatTimestamp(seconds);
    }

    @Override
    protected void commitTyped() {
        applyPickResult();
    }

    @Override
    protected void setViewEditable(View view, boolean editable) {
        ((TimestampView) view).setEditable(editable);
    }

    /** The stored date and time, or now when there is none. */
    private GregorianCalendar current() {
        GregorianCalendar c = new GregorianCalendar();
        Long seconds = secondsOf(getDataValue());
        if (seconds != null) {
            c.setTimeInMillis(seconds * 1000L);
        } else {
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c;
    }

    /** Sets the date part (month counted from 0); a missing part (-1) leaves the value as it is. */
    public void setDate(int year, int month, int day) {
        if (year < 0 || month < 0 || day < 0) {
            return;
        }
        GregorianCalendar c = current();
        c.set(year, month, day);
        setValue(DateUtils2.formatTimestamp(c.getTimeInMillis() / 1000L));
    }

    /** Sets the time part; a missing part (-1) leaves the value as it is. */
    public void setTime(int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return;
        }
        GregorianCalendar c = current();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        setValue(DateUtils2.formatTimestamp(c.getTimeInMillis() / 1000L));
    }

    /** Makes what the date and time fields show the value. */
    public void applyPickResult() {
        if (fieldView == null) {
            return;
        }
        String text = readTyped(fieldView);
        if (!text.equals(getDataValue().getValueString())) {
            setValue(text);
        }
    }
}
