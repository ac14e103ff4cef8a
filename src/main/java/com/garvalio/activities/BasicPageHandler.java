package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garvalio.ResourceIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

/**
 * The first page of the PDF field editor: the field's name and the form field whose value it
 * prints. The value travels in the intent as "item.value"; the page type says what it means.
 */
public class BasicPageHandler extends FormItemControl {
    private final String initialValue;

    BasicPageHandler(FormContext formContext, TabView tabView, TabViewPage page, Intent intent, boolean readOnly,
                     boolean newItem) {
        this(formContext, tabView, page, intent, readOnly, newItem, "Field to print");
    }

    protected BasicPageHandler(FormContext formContext, TabView tabView, TabViewPage page, Intent intent,
                               boolean readOnly, boolean newItem, String valueHint) {
        super(formContext, tabView, page, intent, readOnly, newItem);
        initialValue = intent.getStringExtra("item.value");
        if (findControl(ResourceIds.itemNameEdit) == null) {
            page.addView(newEdit(ResourceIds.itemNameEdit, "Name"));
            page.addView(newEdit(ResourceIds.valueEdit, valueHint));
        }
        setEditText(ResourceIds.valueEdit, initialValue);
    }

    private EditText newEdit(int id, String hint) {
        EditText edit = new EditText(activity);
        edit.setId(id);
        edit.setHint(hint);
        edit.setSingleLine(true);
        return edit;
    }

    @Override
    void initControls() {
        // An existing field keeps its name; its value can still change.
        findControl(ResourceIds.itemNameEdit).setEnabled(!isReadOnly());
        findControl(ResourceIds.valueEdit).requestFocus();
    }

    /** A picker that returns an "item.value" fills the value in. */
    @Override
    void onResult(int request, int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null && data.hasExtra("item.value")) {
            setEditText(ResourceIds.valueEdit, data.getStringExtra("item.value"));
        }
    }

    @Override
    boolean fillIntent(Intent data) {
        if (!super.fillIntent(data)) {
            return false;
        }
        data.putExtra("item.value", getTextOf(ResourceIds.valueEdit));
        return true;
    }

    @Override
    boolean isModified() {
        return super.isModified() || ViewUtils.differs(initialValue == null ? "" : initialValue,
                getTextOf(ResourceIds.valueEdit));
    }
}
