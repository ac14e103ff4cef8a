/*
 * Edits the filter for one field through two ControlGroups, a primary and a secondary value slot,
 * and converts between those groups and FilterCondition entries in a WhereClauses list. Subclasses
 * supply the type-specific conversions through the five abstract hooks: parsing stored text,
 * formatting for storage and display, and reading or writing the editor view. initGroups must run
 * first, because the other methods read the context and group fields it sets. applyCondition and
 * applyObject fill a group through setGroupValue, while addCondition turns a group's value back
 * into a condition.
 */
package com.garvalio.activities.filters;

import android.text.TextUtils;
import android.view.View;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.BaseActivity;
import com.garvalio.common.FilterCondition;
import com.garvalio.common.FilterCondition.FilterOperator;
import com.garvalio.common.FilterCondition.FilterValue;
import com.garvalio.common.FilterCondition.ValueType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.WhereClauses;
import com.garvalio.data.FormContext;
import com.garvalio.dialogs.ImportDialog;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.popup.ListSource;

import kotlin.Unit;

public abstract class FilterBaseActivity extends BaseActivity {
	
	protected String fullName;
	protected String formName;
	protected String fieldName;
	protected EntryType entryType;
	protected WhereClauses whereClauses;
	protected FormContext formContext;
	
	protected ControlGroup primaryGroup;
	protected ControlGroup secondaryGroup;

	protected abstract Object parseValue(String value);
	protected abstract String formatTimestamp(Object value);
	protected abstract String formatTime(Object value);
	protected abstract Object readValue(View oo);
	protected abstract void writeValue(View oo, Object value);

	protected ControlGroup getSecondaryGroup() {
		return secondaryGroup;
	}

	protected ControlGroup getPrimaryGroup() {
		return primaryGroup;
	}

	/**
	 * A String value is taken as a variable name and stored as GROUP_VAR; any other value is
	 * formatted with formatTimestamp and stored as VALUE. A null value adds nothing, so an empty
	 * group leaves the clause list unchanged.
	 */
	protected void addCondition(ControlGroup group, FilterOperator op) {
		Object settings = group.getValue(entryType);
		if (settings != null) {
			if (settings instanceof String) {
				whereClauses.add(new FilterCondition(op, fieldName, fullName, (String) settings, ValueType.GROUP_VAR, entryType));
			} else {
				whereClauses.add(new FilterCondition(op, fieldName, fullName, formatTimestamp(settings), ValueType.VALUE, entryType));
			}
		}
	}

	protected void initGroups(FormContext formContext, ControlGroup primaryGroup, ControlGroup secondaryGroup) {
		this.formContext = formContext;
		this.primaryGroup = primaryGroup;
		this.secondaryGroup = secondaryGroup;
		// Each group is given the other's title view, so both groups must be non-null here.
		this.primaryGroup.setOtherTitleView(this.secondaryGroup.getTitleView());
		this.secondaryGroup.setOtherTitleView(this.primaryGroup.getTitleView());
	}

	protected void chooseVariable(View spv, EntryTypeGroup filterType) {
		ControlGroup group = primaryGroup;
		// Only the primary group's add-variable button targets the primary group; any other view
		// targets the secondary group.
		if (spv != primaryGroup.addVariableButton) {
			group = secondaryGroup;
		}
		String currentVarName = group.getCurrentVarName();
		ControlGroup targetGroup = group;
		GroupVarManager.INSTANCE.showVariablePopup(formContext, spv, true, currentVarName, filterType,
				(selected, index, enabled) -> {
					PopupViewLayout popv = PopupViewLayout.findParent(spv);
					popv.dismiss();

					ListItem item = (ListItem) ((ListSource) selected).getItem(index);
					// Type 0 is a data variable, 1 resets the group to an empty VALUE, and 2 opens
					// the import dialog; any other type does nothing.
					switch (item.getType()) {
						case 0:
							DataVariable dataVar = (DataVariable) item.getObject();
							String errorMsg = dataVar.formatValue(filterType);
							// A non-empty message from formatValue means the variable does not fit
							// this filter type, so an alert is shown and the group keeps its old
							// value.
							if (!TextUtils.isEmpty(errorMsg)) {
								AlertAct.showMessage(FilterBaseActivity.this, StringIds.variable_error_title, errorMsg);

							} else {
								setGroupValue(targetGroup, ValueType.GROUP_VAR, dataVar.getName());
							}
							break;

						case 2:
							ImportDialog dlg = new ImportDialog(formContext, null);
							dlg.show();
							break;

						case 1:
							setGroupValue(targetGroup, ValueType.VALUE, null);
							break;
					}
					// The callback is a Kotlin lambda returning Unit, so it must return
					// Unit.INSTANCE.
					return Unit.INSTANCE;
				});
	}
	
	/**
	 * Computes the display key for the group: GROUP_VAR uses the variable name itself, SUBSTITUTE
	 * and FIXED_VALUE pass strings through and format other values with formatTime, and any other
	 * type leaves the key null.
	 */
	protected void setGroupValue(ControlGroup group, ValueType type, Object value) {
		String key = null;
		switch (type) {
		case GROUP_VAR:
			key = (String) value;
			break;
		case SUBSTITUTE:
		case FIXED_VALUE:
			if (value != null) {
				key = (value instanceof String) ? (String) value : formatTime(value);
			}
			break;
		case VALUE:
			if (value != null) {
				key = formatTime(value);
			}
			// The editor view is rewritten for VALUE even when value is null, so choosing an empty
			// value also clears the view.
			writeValue(group.getObjectField(), value);
			break;
		default:
			break;
		}
		group.setValue(type, value, key);
	}
	
	protected void applyObject(ControlGroup group, Object settings) {
		// Uses the same String test as addCondition, so a value read from a group is restored with
		// the type it was saved under.
		if (settings instanceof String) {
			setGroupValue(group, ValueType.GROUP_VAR, settings);
		} else {
			setGroupValue(group, ValueType.VALUE, settings);
		}
	}
	
	protected void saveValue(ControlGroup group) {
		// Copies what the user typed in the editor view into the group's stored value, but only
		// while the group holds a literal; a chosen variable is left untouched.
		if (group.getType() == ValueType.VALUE) {
			group.setValue(ValueType.VALUE, readValue(group.getObjectField()), null);
		}
	}

	protected void applyCondition(ControlGroup group, FilterCondition condition) {
		FilterValue value = condition.getValue();
		// Literal, fixed and substitute texts go through parseValue, null checks carry no value,
		// and variable names are kept as text; any other type leaves the group unchanged.
		switch (value.getType()) {
		case VALUE:
			setGroupValue(group, value.getType(), parseValue(value.getText()));
			break;
		case FIXED_VALUE:
		case SUBSTITUTE:
			setGroupValue(group, value.getType(), parseValue(value.getText()));
			break;
		case IS_NOT_NULL:
		case IS_NULL:
			setGroupValue(group, value.getType(), null);
			break;
		case GROUP_VAR:
			setGroupValue(group, value.getType(), value.getText());
			break;
		}
	}	
}
