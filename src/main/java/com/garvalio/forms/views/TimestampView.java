package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garvalio.common.EntryType;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.views.PickerView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A timestamp field: a date field over a time field, or beside it where the height holds one row,
 * each typed or picked on its own screen. The value is the seconds since the epoch of the date at the
 * time (midnight when no time is given).
 */
public class TimestampView extends LinearLayout implements PickerView {

    private final DateView dateView;
    private final TimeView timeView;
    private EntryType entryType;

    public TimestampView(Context context) {
        this(context, null);
    }

    public TimestampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dateView = new DateView(context);
        timeView = new TimeView(context);
        addView(dateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(timeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** In a field too low for two rows, as a new field is, the time goes beside the date. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        layOut(VERTICAL);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && 2 * dateView.getMeasuredHeight() > MeasureSpec.getSize(heightMeasureSpec)) {
            layOut(HORIZONTAL);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void layOut(int orientation) {
        setOrientation(orientation);
        for (LinearLayout part : new LinearLayout[]{dateView, timeView}) {
            LayoutParams params = (LayoutParams) part.getLayoutParams();
            params.width = orientation == HORIZONTAL ? 0 : LayoutParams.MATCH_PARENT;
            params.weight = orientation == HORIZONTAL ? 1 : 0;
        }
    }

    private static EntryType timeFormatOf(EntryType entryType) {
        return entryType == EntryType.FORMAT_TIMESTAMP24 ? EntryType.FORMAT_TIME24 : EntryType.FORMAT_TIME;
    }

    public void setEntryType(EntryType entryType, boolean readOnly) {
        this.entryType = entryType;
        setEditable(!readOnly);
    }

    public EntryType getEntryType() {
        return entryType;
    }

    /**
     * Sets up the date and the time pickers; their answers come back under dateRequest and
     * timeRequest, with itemName when given.
     */
    public void bindPickers(Activity activity, EntryType entryType, String itemName, String hint,
                            int dateRequest, int timeRequest, OnClickListener onPick) {
        this.entryType = entryType;
        dateView.setup(activity, EntryType.FORMAT_DATE, EntryType.FORMAT_DATE.getDatePattern(), itemName, hint,
                dateRequest, onPick);
        EntryType timeFormat = timeFormatOf(entryType);
        timeView.initialize(activity, timeFormat, timeFormat.getDisplayFormat(), itemName, null, timeRequest, onPick);
    }

    public DateView getDateView() {
        return dateView;
    }

    public TimeView getTimeView() {
        return timeView;
    }

    /** Opens the date picker; the time picker is the time field's button. */
    @Override
    public void showPicker() {
        dateView.pickDate();
    }

    public void setEditable(boolean editable) {
        dateView.setEditable(editable);
        timeView.setEditable(editable);
    }

    public boolean hasEditFocus() {
        return dateView.hasEditFocus() || timeView.hasEditFocus();
    }

    /** The seconds since the epoch the two fields give; null when there is no date. */
    public Long getValue() {
        GregorianCalendar date = dateView.getValue(EntryType.FORMAT_DATE);
        if (date == null) {
            return null;
        }
        Time time = timeView.getTime();
        GregorianCalendar c = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), time != null ? time.hour : 0, time != null ? time.minute : 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** Shows the timestamp (seconds since the epoch) in the two fields; null empties them. */
    public void setEditsFromTimestamp(Long seconds) {
        if (seconds == null) {
            dateView.setValue((GregorianCalendar) null, EntryType.FORMAT_DATE);
            timeView.setTime(null, timeFormatOf(entryType));
            return;
        }
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(seconds * 1000L);
        dateView.setValue(c, EntryType.FORMAT_DATE);
        timeView.setTime(DateUtils2.createTime(null, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)),
                timeFormatOf(entryType));
    }

    /** Sets the date part, month counted from 0; a missing part (-1) leaves it as it is. */
    public void setDate(int year, int month, int day) {
        GregorianCalendar date = DateUtils2.makeCalendar(null, year, month, day);
        if (date != null) {
            dateView.setValue(date, EntryType.FORMAT_DATE);
        }
    }

    /** Sets the time part; a missing part (-1) leaves it as it is. */
    public void setTime(int hour, int minute) {
        Time time = DateUtils2.createTime(null, hour, minute);
        if (time != null) {
            timeView.setTime(time, timeFormatOf(entryType));
        }
    }
}
