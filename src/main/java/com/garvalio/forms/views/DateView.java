package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.garvalio.DrawableIds;
import com.garvalio.activities.CalendarAct;
import com.garvalio.common.EntryType;
import com.garvalio.entry.DateEntryControl;
import com.garvalio.entry.EntryControl;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date field: the date as text, typed or picked on the calendar screen that the button beside
 * it opens. The calendar's answer comes back to the activity under the request code the view was
 * set up with.
 */
public class DateView extends PickerTextView {

    /** The request code of a date picked for a form's field. */
    public static final int REQUEST_FIELD_DATE = 2;

    private String pattern;
    private DateEntryControl control;

    public DateView(Context context) {
        this(context, null);
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs, DrawableIds.w_calendar, "Calendar");
        requestCode = REQUEST_FIELD_DATE;
    }

    /**
     * Shows the date of a form's field; the typed date goes to the control when the field loses
     * the focus, a picked one comes back under {@link #REQUEST_FIELD_DATE}.
     */
    public void setup(Activity activity, FormRunControlView view, int index, String hint, String dateFormat,
                      int entryOptions, DateEntryControl control, boolean editable) {
        this.activity = activity;
        this.control = control;
        this.pattern = dateFormat;
        this.entryType = control.getFormat();
        this.requestCode = REQUEST_FIELD_DATE;
        editText.setHint(hint);
        editText.setTag(control.getName());
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && this.control != null && this.editable) {
                this.control.setValue(editText.getText().toString());
            }
        });
        setEditable(editable && (entryOptions & EntryControl.OPTION_READ_ONLY) == 0);
    }

    /**
     * Shows a date of a filter in the pattern; a picked one comes back under requestCode, unless
     * onPick is given, which then handles the button.
     */
    public void setup(Activity activity, EntryType entryType, String pattern, String tag, String hint,
                      int requestCode, OnClickListener onPick) {
        this.pattern = pattern;
        bind(activity, entryType, tag, hint, requestCode, onPick);
    }

    /** Shows a field's value. */
    public void setValue(NativeData value) {
        editText.setText(value == null ? "" : value.toDisplayString(null));
    }

    /** Shows the date in the pattern of the format; null empties the field. */
    public void setValue(GregorianCalendar date, EntryType entryType) {
        this.entryType = entryType;
        editText.setText(date == null ? "" : DateFormat.format(patternOf(entryType), date).toString());
    }

    /** The date the field holds, read in the pattern of the format or as stored; null when none. */
    public GregorianCalendar getValue(EntryType entryType) {
        return parse(editText.getText().toString(), entryType);
    }

    private String patternOf(EntryType type) {
        if (!TextUtils.isEmpty(pattern)) {
            return pattern;
        }
        return type != null ? type.getDatePattern() : "yyyy-MM-dd";
    }

    private GregorianCalendar parse(String text, EntryType type) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        GregorianCalendar date = DateUtils2.parseDate(text, null);
        if (date != null) {
            return date;
        }
        if (type != null) {
            try {
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(type.getParser().parse(text.trim()));
                return c;
            } catch (ParseException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void showPicker() {
        pickDate();
    }

    /** Opens the calendar screen on the date the field holds (today when none). */
    public void pickDate() {
        if (!mayOpenPicker()) {
            return;
        }
        GregorianCalendar date = control != null ? control.getDate() : getValue(entryType);
        Intent intent = new Intent(activity, CalendarAct.class);
        String name = control != null ? control.getName() : itemName;
        if (name != null) {
            intent.putExtra("item.name", name);
        }
        if (date != null) {
            intent.putExtra("calendar.year", date.get(Calendar.YEAR));
            intent.putExtra("calendar.month", date.get(Calendar.MONTH));
            intent.putExtra("calendar.day", date.get(Calendar.DAY_OF_MONTH));
        }
        intent.putExtra("calendar.enabled", editable);
        activity.startActivityForResult(intent, requestCode);
    }
}
