package com.garvalio.adapters.selection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvalio.data.Form;

/**
 * A row of a picker: a form, or an entry (field) of a form. A row with a state is shown with a
 * check box; a row at work shows its progress, status, detail and message.
 */
public class FormData {

    private final String name;
    private final String dbName;
    private final String itemName;
    private final String groupGuid;
    private final String guid;
    private final Long id;
    private final String data;
    private final Object value;
    private final Form form;
    private ItemState state;
    private boolean spinner;
    private int progress = -1;
    private CharSequence status;
    private String detail;
    private String message;
    private boolean error;

    /**
     * @param name     the text shown
     * @param dbName   the title of the form
     * @param itemName the entry's field name; null for a form row
     * @param id       the row id in its table
     * @param data     the stored data of the row
     * @param value    what the row stands for
     */
    public FormData(String name, String dbName, String itemName, String groupGuid, String guid, Long id, String data,
                    Object value, Form form) {
        this.name = name;
        this.dbName = dbName;
        this.itemName = itemName;
        this.groupGuid = groupGuid;
        this.guid = guid;
        this.id = id;
        this.data = data;
        this.value = value;
        this.form = form;
    }

    public String getName() {
        return name;
    }

    public String getDbName() {
        return dbName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    /** The form's guid. */
    public String getGuid() {
        return guid;
    }

    public Long getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public Object getValue() {
        return value;
    }

    public Form getForm() {
        return form;
    }

    /** ON or OFF for a row that can be picked; null for a plain row. */
    public ItemState getState() {
        return state;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    /** Shows the row as busy, with no count yet. */
    public void showSpinner() {
        spinner = true;
    }

    public void setProgress(int progress) {
        spinner = false;
        this.progress = progress;
    }

    public void setStatus(CharSequence status) {
        this.status = status;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Marks the row as failed; its detail says why. */
    public void setError() {
        error = true;
        spinner = false;
    }

    /** A row view for bindView. */
    static View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        CheckBox check = new CheckBox(context);
        check.setClickable(false);
        check.setFocusable(false);
        row.addView(check);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 4; i++) {
            texts.addView(new TextView(context));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Shows this row in a view made by createView. A non-null title, subTitle or checkListener
     * takes the place of the name, the status and the check box's own handling.
     */
    public void bindView(Context context, View view, CharSequence title, CharSequence subTitle,
                         View.OnClickListener checkListener) {
        ViewGroup row = (ViewGroup) view;
        CheckBox check = (CheckBox) row.getChildAt(0);
        check.setVisibility(state != null ? View.VISIBLE : View.GONE);
        check.setChecked(state == ItemState.ON);
        if (checkListener != null) {
            check.setClickable(true);
            check.setOnClickListener(checkListener);
        } else {
            check.setOnClickListener(null);
            check.setClickable(false);
        }
        ViewGroup texts = (ViewGroup) row.getChildAt(1);
        setText(texts.getChildAt(0), title != null ? title : name);
        setText(texts.getChildAt(1), subTitle != null ? subTitle : status);
        setText(texts.getChildAt(2), detail);
        setText(texts.getChildAt(3), message);
        ProgressBar bar = (ProgressBar) row.getChildAt(2);
        bar.setVisibility(spinner || progress >= 0 ? View.VISIBLE : View.GONE);
        bar.setIndeterminate(spinner);
        if (!spinner && progress >= 0) {
            bar.setProgress(progress);
        }
        if (error) {
            ((TextView) texts.getChildAt(2)).setTextColor(0xFFCC0000);
        } else {
            ((TextView) texts.getChildAt(2)).setTextColor(((TextView) texts.getChildAt(3)).getTextColors());
        }
    }

    private static void setText(View view, CharSequence text) {
        TextView textView = (TextView) view;
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public String toString() {
        return name;
    }
}
