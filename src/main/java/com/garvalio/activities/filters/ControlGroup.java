package com.garvalio.activities.filters;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.common.EntryType;
import com.garvalio.common.FilterCondition.ValueType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.forms.views.DateView;
import com.garvalio.forms.views.TimeView;
import com.garvalio.forms.views.TimestampView;

/**
 * One operand of a filter: a title, then either the field to type or pick a value in (a date,
 * time or timestamp field, as the filter screen needs) or the text of what stands in for it (a
 * group variable, a relative date), and a button to choose a group variable. The value typed last
 * is kept while a preset is shown, so it comes back when the user returns to it.
 */
public class ControlGroup extends LinearLayout {

    private final TextView titleView;
    private final View objectField;
    private final TextView valueText;
    final ImageButton addVariableButton;
    private View otherTitleView;

    private ValueType type = ValueType.VALUE;
    /** The value last typed, picked or saved. */
    private Object customValue;
    private String varName;

    public ControlGroup(Context context) {
        this(context, null);
    }

    public ControlGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        objectField = createField(context);
        addView(objectField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        valueText.setVisibility(GONE);
        addView(valueText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addVariableButton = new ImageButton(context);
        addVariableButton.setImageResource(DrawableIds.ic_group_var);
        addVariableButton.setContentDescription("Group variable");
        addVariableButton.setOnClickListener(this::onAddVariable);
        addView(addVariableButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The field of the screen's kind of value. */
    private static View createField(Context context) {
        if (context instanceof FilterTimeAct) {
            return new TimeView(context);
        }
        if (context instanceof FilterTimestampAct) {
            return new TimestampView(context);
        }
        return new DateView(context);
    }

    private void onAddVariable(View button) {
        if (getContext() instanceof FilterBaseActivity) {
            FilterBaseActivity activity = (FilterBaseActivity) getContext();
            EntryTypeGroup group = activity.entryType != null ? activity.entryType.getGroup() : null;
            activity.chooseVariable(button, group != null ? group : EntryTypeGroup.DATE);
        }
    }

    public View getTitleView() {
        return titleView;
    }

    /** The other operand's title: both titles take the width of the wider. */
    public void setOtherTitleView(View otherTitleView) {
        this.otherTitleView = otherTitleView;
        alignTitles();
    }

    public void setTitle(String title) {
        titleView.setText(title);
        alignTitles();
    }

    private void alignTitles() {
        if (otherTitleView instanceof TextView) {
            TextView other = (TextView) otherTitleView;
            int width = (int) Math.max(titleView.getPaint().measureText(titleView.getText().toString()),
                    other.getPaint().measureText(other.getText().toString()));
            titleView.setMinWidth(width + titleView.getPaddingLeft() + titleView.getPaddingRight());
            other.setMinWidth(width + other.getPaddingLeft() + other.getPaddingRight());
        }
    }

    public void setContainerVisibility(int visibility) {
        setVisibility(visibility);
    }

    public View getObjectField() {
        return objectField;
    }

    public ValueType getType() {
        return type;
    }

    /** The group variable's name, or null when the operand is no variable. */
    public String getCurrentVarName() {
        return type == ValueType.GROUP_VAR ? varName : null;
    }

    /**
     * The operand: a variable's name (a String), the value the field shows when the operand is a
     * value, else the value kept from the field.
     */
    public Object getValue(EntryType entryType) {
        switch (type) {
            case GROUP_VAR:
                return varName;
            case VALUE:
                Object shown = readField(entryType);
                return shown != null ? shown : customValue;
            default:
                return customValue;
        }
    }

    public Object getStoredValue(EntryType entryType) {
        return getValue(entryType);
    }

    private Object readField(EntryType entryType) {
        if (objectField instanceof DateView) {
            return ((DateView) objectField).getValue(entryType);
        }
        if (objectField instanceof TimeView) {
            return ((TimeView) objectField).getTime();
        }
        if (objectField instanceof TimestampView) {
            return ((TimestampView) objectField).getValue();
        }
        return null;
    }

    /**
     * Sets the operand. A value is shown in the field; a variable, relative or fixed value shows
     * its key text instead; a null test shows neither.
     */
    public void setValue(ValueType type, Object value, String key) {
        this.type = type;
        switch (type) {
            case VALUE:
                customValue = value;
                objectField.setVisibility(VISIBLE);
                valueText.setVisibility(GONE);
                break;
            case GROUP_VAR:
                varName = (String) value;
                showKey(key);
                break;
            case SUBSTITUTE:
            case FIXED_VALUE:
                showKey(key);
                break;
            default:
                objectField.setVisibility(GONE);
                valueText.setVisibility(GONE);
                break;
        }
        addVariableButton.setVisibility(type == ValueType.IS_NULL || type == ValueType.IS_NOT_NULL ? GONE : VISIBLE);
    }

    private void showKey(String key) {
        objectField.setVisibility(GONE);
        valueText.setText(TextUtils.isEmpty(key) ? "" : key);
        valueText.setVisibility(VISIBLE);
    }
}
