package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garvalio.activities.FormRunAct;
import com.garvalio.common.EntryType;
import com.garvalio.views.PickerView;

/**
 * A value as text, typed or picked on the screen that the button beside it opens; the answer comes
 * back to the activity under the view's request code, unless onPick handles the button instead.
 */
public abstract class PickerTextView extends LinearLayout implements PickerView {

    protected final EditText editText;
    protected final ImageButton pickButton;
    protected Activity activity;
    protected EntryType entryType;
    protected String itemName;
    protected int requestCode;
    protected OnClickListener onPick;
    protected boolean editable = true;

    protected PickerTextView(Context context, AttributeSet attrs, int icon, String description) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setId(View.generateViewId());
        addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        pickButton = new ImageButton(context);
        pickButton.setImageResource(icon);
        pickButton.setContentDescription(description);
        pickButton.setAdjustViewBounds(true);
        pickButton.setOnClickListener(v -> showPicker());
        // On the run screen a long press sets an alarm for the saved record's field instead.
        pickButton.setOnLongClickListener(v -> activity instanceof FormRunAct
                && ((FormRunAct) activity).setAlarm(String.valueOf(editText.getTag())));
        addView(pickButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The box keeps the width its text needs and the button takes what is left, down to a square of
     * the height, its face scaled to fit, so both lie inside the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            editText.measure(MeasureSpec.UNSPECIFIED, heightMeasureSpec);
            pickButton.setMaxWidth(Math.max(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.getSize(widthMeasureSpec) - editText.getMeasuredWidth()));
            pickButton.forceLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Sets the view up for a format; itemName, when given, goes with the picker's answer. */
    protected void bind(Activity activity, EntryType entryType, String itemName, String hint, int requestCode,
                        OnClickListener onPick) {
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

    /** Hands the button to onPick when given; else whether the picker screen may open. */
    protected boolean mayOpenPicker() {
        if (onPick != null) {
            onPick.onClick(this);
            return false;
        }
        return activity != null && editable;
    }
}
