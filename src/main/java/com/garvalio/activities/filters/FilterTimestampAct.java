/*
 * Edits a timestamp field's filter: the user flips through preset periods (hours, days, weeks,
 * months, years), null checks, a single custom timestamp or a custom range, and the result is
 * returned as a serialized where-clause in the result intent. onCreate reads the field and the
 * current clause from the intent extras, binds the two TimestampViews to date and time pickers,
 * then loadConditions maps the existing conditions onto a TimestampOption. selectedOption is the
 * state shared by every step: applySelection pushes it into the groups, refreshViews adjusts
 * titles and visibility, and onTitlebarActionClick turns it back into conditions. The week-layout
 * list box controls which week presets the flip view offers.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.FilterCondition;
import com.garvalio.common.FilterCondition.FilterOperator;
import com.garvalio.common.FilterCondition.FilterValue;
import com.garvalio.common.FilterCondition.ValueType;
import com.garvalio.common.FlipView;
import com.garvalio.common.WhereClauses;
import com.garvalio.data.FormContext;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

public class FilterTimestampAct extends FilterBaseActivity {
	
	/**
	 * Set by loadConditions, the flip listener and the week list; read by applySelection,
	 * refreshViews and onTitlebarActionClick.
	 */
	private TimestampOption selectedOption;
	
	private FlipView flipView;
	private OptionAdapter adapter;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.filter_timestamp);
		
		Intent intent = getIntent();

		FormContext cc = new FormContext(this, intent);
		ControlGroup primaryGroup = (ControlGroup) findViewById(ResourceIds.f1);
		ControlGroup secondaryGroup = (ControlGroup) findViewById(ResourceIds.f2);
		initGroups(cc, primaryGroup, secondaryGroup);
		
		getSecondaryGroup().setTitle(getString(StringIds.range_end_title));
		
		TextView textView = (TextView) findViewById(ResourceIds.fieldTitle);
		textView.setText(intent.getStringExtra("com.garvalio.fieldTitle"));
		
		adapter = new OptionAdapter();
		// Starts with week layout 0; loadConditions may switch the layout when a stored week
		// preset uses another one.
		adapter.filterOptions(0);
		
        fullName = intent.getStringExtra("com.garvalio.fullname");
		formName = intent.getStringExtra("com.garvalio.form");
		fieldName = intent.getStringExtra("com.garvalio.fieldName");
		// Enum.valueOf throws if the extra is missing or does not name a constant.
		entryType = EntryType.valueOf(intent.getStringExtra("com.garvalio.entryType"));
		// These fields must be set before loadConditions, which reads whereClauses and entryType.
		whereClauses = WhereClauses.parse(intent.getStringExtra("com.garvalio.whereclause"), formName, entryType);
		
		// request codes: 1/2 date of primary/secondary, 3/4 time of primary/secondary
		TimestampView timestamp = (TimestampView) getPrimaryGroup().getObjectField();
		timestamp.setEntryType(entryType, false);
		timestamp.bindPickers(this, entryType,"f1", null, 1, 3, null);
		
		timestamp = (TimestampView) getSecondaryGroup().getObjectField();
		timestamp.setEntryType(entryType, false);
		timestamp.bindPickers(this, entryType, "f2", null, 2, 4, null);

		// Must run before setAdapter, because the starting flip position comes from
		// adapter.indexOf(selectedOption).
		loadConditions();
		
		flipView = (FlipView) findViewById(ResourceIds.flipper);
		flipView.setAdapter(adapter, adapter.indexOf(selectedOption), flipView.measureAdapter(adapter));
		flipView.setOnItemChangeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimestampOption newOption = (TimestampOption) flipView.getSelectedObject();
				// Custom values are saved before leaving a custom option, so applySelection can
				// restore them through applyObject if the user flips back.
				if (selectedOption != newOption) {
					if (selectedOption == TimestampOption.CUSTOM_TIMESTAMP) {
						saveValue(getPrimaryGroup());
					}
					if (selectedOption == TimestampOption.CUSTOM_RANGE) {
						saveValue(getPrimaryGroup());
						saveValue(getSecondaryGroup());
					}
					selectedOption = newOption;
					applySelection();
				}
			}
		});
        
        // The three entries sit at indexes 0, 1 and 2, which match the weekStart values of the SS,
        // MS and MF presets.
        ListBox weekParity = (ListBox) findViewById(ResourceIds.weekParity);
        ArrayList<ListItem<String>> values = new ArrayList<ListItem<String>>();
        values.add(new ListItem<String>(null, "Week: Sunday to Saturday", false, false));
        values.add(new ListItem<String>(null, "Week: Monday to Sunday", false, false));
        values.add(new ListItem<String>(null, "Week: Monday to Friday", false, false));
        weekParity.setValues(values);
        // Uses the layout chosen by the adapter, which loadConditions may have changed from 0.
        weekParity.setSelectedIndex(adapter.getSelectedIndex());
        
        weekParity.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<String>>() {
			@Override
			public void onItemSelected(View view, int index, ListItem<String> selected) {
                // The flip position is kept while the list is refiltered; week presets always sit
                // at positions 7 to 9, so THIS_WEEK_SS at position 8 becomes THIS_WEEK_MS at
                // position 8.
                adapter.filterOptions(index);
				selectedOption = adapter.getItem(flipView.getSelected());
                applySelection();
			}
			@Override
			public boolean onItemLongClick(View view, int index, ListItem<String> selected) {
                return true;
			}
        });
	}

	/**
	 * Maps the stored clause list onto an option: one condition is a null check, an equality or a
	 * half-open range, and two conditions are a preset key pair or a custom range. Zero or more
	 * than two conditions fall back to TODAY.
	 */
	private void loadConditions() {
		
		List<FilterCondition> clauses = whereClauses.getConditions();
		if (clauses.size() == 1) {
			FilterCondition condition = clauses.get(0);
			
			FilterOperator firstOp = condition.getOperator();
			if (firstOp == FilterOperator.ISNULL) {
				selectedOption = TimestampOption.IS_NULL;
				applySelection();

			} else if (firstOp == FilterOperator.ISNOTNULL) {
				selectedOption = TimestampOption.IS_NOT_NULL;
				applySelection();
				
			} else if (firstOp == FilterOperator.TIMESTAMP_EQUAL) {
				FilterValue value = condition.getValue();
				if (value.isSubstitute()) {
					String key = value.getText();
					
					for (TimestampOption item : TimestampOption.values()) {
						if (item.endKey == null && key.equals(item.startKey)) {
							selectedOption = item;
							applySelection();
							return;
						}
					}
				}
				// An equality that matches no preset is shown as a custom timestamp in the primary
				// group.
				selectedOption = TimestampOption.CUSTOM_TIMESTAMP;
				applyCondition(getPrimaryGroup(), condition);
			} else {
				// A lone TIMESTAMP_MIN or TIMESTAMP_MAX is a custom range with one end left
				// empty; only the matching group is filled.
				selectedOption = TimestampOption.CUSTOM_RANGE;
				applyCondition(firstOp == FilterOperator.TIMESTAMP_MAX ? getSecondaryGroup() : getPrimaryGroup(), condition);
			}
			// The custom branches fill the groups through applyCondition instead of
			// applySelection, so the views are refreshed here.
			refreshViews();
		
		} else if (clauses.size() == 2) {

			FilterValue minValue = clauses.get(0).getValue();
			FilterValue maxValue = clauses.get(1).getValue();
			// Matches a preset by its key pair in either order; for example "%W+0" and "%w+1"
			// select THIS_WEEK_SS.
			if (minValue.isSubstitute() && maxValue.isSubstitute()) {
				String minKey = minValue.getText();
				String maxKey = maxValue.getText();
	
				for (TimestampOption item : TimestampOption.values()) {
					if (item.valueType == ValueType.SUBSTITUTE) {
						if (minKey.equals(item.startKey) && maxKey.equals(item.endKey)
							|| maxKey.equals(item.startKey) && minKey.equals(item.endKey)) {
							selectedOption = item;
							if (item.weekStart != -1) {
								// Switches the week layout so the matched week preset is in the
								// flip list; otherwise indexOf would miss it.
								adapter.filterOptions(item.weekStart);
							}
							applySelection();
							return;
						}
					}
				}
			}

			if (minValue.isFixedValue() && maxValue.isFixedValue()) {
				String minKey = minValue.getText();
				String maxKey = maxValue.getText();
	
				for (TimestampOption item : TimestampOption.values()) {
					if (item.valueType == ValueType.FIXED_VALUE) {
						if (minKey.equals(item.startKey) && maxKey.equals(item.endKey)
							|| maxKey.equals(item.startKey) && minKey.equals(item.endKey)) {
							selectedOption = item;
							if (item.weekStart != -1) {
								adapter.filterOptions(item.weekStart);
							}
							applySelection();
							return;
						}
					}
				}
			}
			
			// The first clause fills the start and the second fills the end, matching the
			// MIN-then-MAX order that onTitlebarActionClick writes.
			selectedOption = TimestampOption.CUSTOM_RANGE;
			applyCondition(getPrimaryGroup(), clauses.get(0));
			applyCondition(getSecondaryGroup(), clauses.get(1));
			refreshViews();

		} else {
			// Zero clauses or more than two clauses reset the filter to TODAY.
			selectedOption = TimestampOption.TODAY;
            applySelection();
		}
	}

	private void applyGroupValue(ControlGroup group, ValueType type, String code) {
		if (type == ValueType.SUBSTITUTE) {
			// A substitute key is resolved to a concrete value for display, while the group keeps
			// the SUBSTITUTE type.
			setGroupValue(group, type, FilterCondition.resolveSubstitute(code));
			
		} else {
			// Any other type clears the group's value.
			setGroupValue(group, type, null);
		}
	}

	private void applySelection() {

		// Week presets fill both groups and also sync the week list to the preset's layout. Null
		// checks fill only the primary group. The custom options re-apply each group's own stored
		// value so the editor shows it again. All other presets fill both groups from their start
		// and end keys.
		switch (selectedOption) {
		case THIS_WEEK_SS:
		case LAST_WEEK_SS:
		case NEXT_WEEK_SS:
		case THIS_WEEK_MS:
		case LAST_WEEK_MS:
		case NEXT_WEEK_MS:
		case THIS_WEEK_MF:
		case LAST_WEEK_MF:
		case NEXT_WEEK_MF:
			applyGroupValue(getPrimaryGroup(), selectedOption.valueType, selectedOption.startKey);
			applyGroupValue(getSecondaryGroup(), selectedOption.valueType, selectedOption.endKey);
			((ListBox)findViewById(ResourceIds.weekParity)).setSelectedIndex(selectedOption.weekStart);
			break;

		case IS_NULL:
		case IS_NOT_NULL:
			applyGroupValue(getPrimaryGroup(), selectedOption.valueType, selectedOption.startKey);
			break;

		case CUSTOM_TIMESTAMP:
			applyObject(getPrimaryGroup(), getPrimaryGroup().getValue(entryType));

			break;
		
		case CUSTOM_RANGE:
			applyObject(getPrimaryGroup(), getPrimaryGroup().getValue(entryType));
			applyObject(getSecondaryGroup(), getSecondaryGroup().getValue(entryType));

			break;
			
		default:
			applyGroupValue(getPrimaryGroup(), selectedOption.valueType, selectedOption.startKey);
			applyGroupValue(getSecondaryGroup(), selectedOption.valueType, selectedOption.endKey);

			break;
		}
		
		refreshViews();
	}
	
	private void refreshViews() {
		
		TextView summary = (TextView) findViewById(ResourceIds.summary);
		// The summary string resource is rendered as HTML.
		summary.setText(Html.fromHtml(getString(selectedOption.summaryRes)));

		// The secondary group is hidden for null checks and for a single timestamp. Every range
		// shows it with a start title on the primary group. The week list is visible only for week
		// presets.
		switch (selectedOption) {

		case IS_NULL:
		case IS_NOT_NULL:
			getPrimaryGroup().setTitle(getString(StringIds.value_title));
			getSecondaryGroup().setContainerVisibility(View.GONE);
			findViewById(ResourceIds.weekParity).setVisibility(View.GONE);
			break;
		case CUSTOM_TIMESTAMP:
			getPrimaryGroup().setTitle(getString(StringIds.value_title));
			getSecondaryGroup().setContainerVisibility(View.GONE);
			findViewById(ResourceIds.weekParity).setVisibility(View.GONE);
			break;
		case CUSTOM_RANGE:
			getPrimaryGroup().setTitle(getString(StringIds.range_start_title));
			getSecondaryGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ResourceIds.weekParity).setVisibility(View.GONE);
			break;
			
		case THIS_WEEK_SS:
		case LAST_WEEK_SS:
		case NEXT_WEEK_SS:
		case THIS_WEEK_MS:
		case LAST_WEEK_MS:
		case NEXT_WEEK_MS:
		case THIS_WEEK_MF:
		case LAST_WEEK_MF:
		case NEXT_WEEK_MF:
			getPrimaryGroup().setTitle(getString(StringIds.range_start_title));
			getSecondaryGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ResourceIds.weekParity).setVisibility(View.VISIBLE);
			break;
			
		default:
			getPrimaryGroup().setTitle(getString(StringIds.range_start_title));
			getSecondaryGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ResourceIds.weekParity).setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Each preset holds its title and summary resources, the start and end keys written as
	 * TIMESTAMP_MIN and TIMESTAMP_MAX, its value type, and a weekStart that indexes the week list,
	 * or -1 when the preset does not depend on the week layout. Declaration order is the flip
	 * order, because filterOptions walks values(). Options with null keys are handled by explicit
	 * cases in the switches.
	 */
	private enum TimestampOption {
		LAST_HOUR(StringIds.last_hour, StringIds.last_hour_summary, "%H-1", "%h+0", ValueType.SUBSTITUTE, -1),
		THIS_HOUR(StringIds.this_hour, StringIds.this_hour_summary, "%H+0", "%h+1", ValueType.SUBSTITUTE, -1),
		NEXT_HOUR(StringIds.next_hour, StringIds.next_hour_summary, "%H+1", "%h+2", ValueType.SUBSTITUTE, -1),

		YESTERDAY(StringIds.yesterday, StringIds.yesterday_summary, "%D-1", "%d-1", ValueType.SUBSTITUTE, -1),
		TODAY(StringIds.today, StringIds.today_summary, "%D+0", "%d+0", ValueType.SUBSTITUTE, -1),
		TOMORROW(StringIds.tomorrow, StringIds.tomorrow_summary, "%D+1", "%d+1", ValueType.SUBSTITUTE, -1),

		CUSTOM_TIMESTAMP(StringIds.custom_timestamp, StringIds.custom_timestamp_summary, null, null, ValueType.VALUE, -1),

		LAST_WEEK_SS(StringIds.last_week, StringIds.last_week_ss_summary, "%W-1", "%w+0", ValueType.SUBSTITUTE, 0),
		THIS_WEEK_SS(StringIds.this_week, StringIds.this_week_ss_summary, "%W+0", "%w+1", ValueType.SUBSTITUTE, 0),
		NEXT_WEEK_SS(StringIds.next_week, StringIds.next_week_ss_summary, "%W+1", "%w+2", ValueType.SUBSTITUTE, 0),
		
		LAST_WEEK_MS(StringIds.last_week, StringIds.last_week_ms_summary, "%X-1", "%x+0", ValueType.SUBSTITUTE, 1),
		THIS_WEEK_MS(StringIds.this_week, StringIds.this_week_ms_summary, "%X+0", "%x+1", ValueType.SUBSTITUTE, 1),
		NEXT_WEEK_MS(StringIds.next_week, StringIds.next_week_ms_summary, "%X+1", "%x+2", ValueType.SUBSTITUTE, 1),
		
		LAST_WEEK_MF(StringIds.last_week, StringIds.last_week_mf_summary, "%Z-1", "%z+0", ValueType.SUBSTITUTE, 2),
		THIS_WEEK_MF(StringIds.this_week, StringIds.this_week_mf_summary, "%Z+0", "%z+1", ValueType.SUBSTITUTE, 2),
		NEXT_WEEK_MF(StringIds.next_week, StringIds.next_week_mf_summary, "%Z+1", "%z+2", ValueType.SUBSTITUTE, 2),

		LAST_MONTH(StringIds.last_month, StringIds.last_month_summary, "%M-1", "%m+0", ValueType.SUBSTITUTE, -1),
		THIS_MONTH(StringIds.this_month, StringIds.this_month_summary, "%M+0", "%m+1", ValueType.SUBSTITUTE, -1),
		NEXT_MONTH(StringIds.next_month, StringIds.next_month_summary, "%M+1", "%m+2", ValueType.SUBSTITUTE, -1),

		LAST_YEAR(StringIds.last_year, StringIds.last_year_summary, "%Y-1", "%y-1", ValueType.SUBSTITUTE, -1),
		THIS_YEAR(StringIds.this_year, StringIds.this_year_summary, "%Y+0", "%y+0", ValueType.SUBSTITUTE, -1),

		IS_NOT_NULL(StringIds.is_not_null, StringIds.is_not_null_summary, null, null, ValueType.IS_NOT_NULL, -1),
		IS_NULL(StringIds.is_null, StringIds.is_null_summary, null, null, ValueType.IS_NULL, -1),

		CUSTOM_RANGE(StringIds.custom_range, StringIds.custom_range_summary, null, null, ValueType.VALUE, -1);
		
		final int titleRes;
		final int summaryRes;
		final String startKey;
		final String endKey;
		final int weekStart;
		final ValueType valueType;
		
		private TimestampOption(int titleRes, int summaryRes, String startKey, String endKey, ValueType valueType, int weekStart) {
			this.titleRes = titleRes;
			this.summaryRes = summaryRes;
			this.startKey = startKey;
			this.endKey = endKey;
			this.weekStart = weekStart;
			this.valueType = valueType;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}	
	
	/**
	 * Timestamps are Long values: formatTimestamp produces the stored condition text, while
	 * formatTime uses the entry type to produce the display text.
	 */
	@Override 
	protected Object parseValue(String value) {
		return DateUtils2.parseTimestamp(value);
	}
	
	@Override 
	protected String formatTimestamp(Object value) {
		return DateUtils2.formatTimestamp((Long) value);
	}
	
	@Override 
	protected String formatTime(Object value) {
		return entryType.format((Long) value);
	}
	
	@Override 
	protected Object readValue(View oo) {
		return ((TimestampView) oo).getValue();
	}
	
	@Override
	protected void writeValue(View oo, Object value) {
		((TimestampView) oo).setEditsFromTimestamp((Long) value);
	}
	
	/**
	 * The request codes come from bindPickers. Date results carry year, month and day, and time
	 * results carry hour and minute, with -1 for a missing extra. Results other than OK change
	 * nothing, and super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
		    switch (requestCode) {
		    case 1:
				((TimestampView) getPrimaryGroup().getObjectField())
					.setDate(data.getIntExtra("calendar.year",  -1),
							data.getIntExtra("calendar.month", -1),
							data.getIntExtra("calendar.day", -1));
		    	break;
			case 2:
				((TimestampView) getSecondaryGroup().getObjectField())
					.setDate(data.getIntExtra("calendar.year",  -1),
							data.getIntExtra("calendar.month", -1),
							data.getIntExtra("calendar.day", -1));
				break;
			case 3:
				((TimestampView) getPrimaryGroup().getObjectField())
				.setTime(data.getIntExtra("time.hour", -1),
						data.getIntExtra("time.min", -1));
				break;
			case 4:
				((TimestampView) getSecondaryGroup().getObjectField())
					.setTime(data.getIntExtra("time.hour", -1),
							data.getIntExtra("time.min", -1));
				break;
		    }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onAddVariable(View spv) {
		chooseVariable(spv, EntryTypeGroup.TIMESTAMP);
	}
	
	public void onTitlebarActionClick(View spv) {
		
		// The clauses are rebuilt from scratch. The custom options go through addCondition, which
		// drops empty groups, so a range with only a start yields a lone TIMESTAMP_MIN, which
		// loadConditions reads back as a custom range with only the primary group filled.
		whereClauses.clear();
		
		switch (selectedOption) {
		case IS_NULL:
			whereClauses.add(new FilterCondition(FilterOperator.ISNULL, fieldName, fullName, null, ValueType.IS_NULL, entryType));
			break;
			
		case IS_NOT_NULL:
			whereClauses.add(new FilterCondition(FilterOperator.ISNOTNULL, fieldName, fullName, null, ValueType.IS_NOT_NULL, entryType));
			break;
			
		case CUSTOM_TIMESTAMP:
			addCondition(getPrimaryGroup(), FilterOperator.TIMESTAMP_EQUAL);
			break;
			
		case CUSTOM_RANGE:
			addCondition(getPrimaryGroup(), FilterOperator.TIMESTAMP_MIN);
			addCondition(getSecondaryGroup(), FilterOperator.TIMESTAMP_MAX);
			break;
			
		default:
			whereClauses.add(new FilterCondition(FilterOperator.TIMESTAMP_MIN, fieldName, fullName, selectedOption.startKey, selectedOption.valueType, entryType));
			whereClauses.add(new FilterCondition(FilterOperator.TIMESTAMP_MAX, fieldName, fullName, selectedOption.endKey, selectedOption.valueType, entryType));
			break;
		}
		// The serialized clause is put back into the launching intent and returned with it.
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClauses.serialize()));
		finish();
	}

	public void onTitlebarOnBack(View spv) {
		// Cancelling returns no clause, so the caller keeps its old filter.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onTitlebarOnClear(View spv) {
		// Clearing returns OK with an empty clause list, unlike back, which cancels.
		whereClauses.clear();
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClauses.serialize()));
		finish();
	}

	/**
	 * Holds the options of the current week layout, 18 in all, with wrap-around navigation:
	 * getNext(17) returns 0 and getPrevious(0) returns 17.
	 */
	public class OptionAdapter extends FlipView.FlipAdapter {
		
		ArrayList<TimestampOption> options = new ArrayList<TimestampOption>();
		private int selectedIndex;
		
		@Override
		public String getTitle(int index) {
			return getString(options.get(index).getTitleRes());
		}

		@Override
		public int getNext(int index) {
			return ++index == options.size() ? 0 : index;
		}

		@Override
		public int getPrevious(int index) {
			return --index < 0 ? options.size() - 1 : index;
		}

		@Override
		public TimestampOption getItem(int index) {
			return options.get(index);
		}

		public int indexOf(TimestampOption selected) {
			for (int i = 0; i < options.size(); i++) {
				if (options.get(i) == selected) {
					return i;
				}
			}
			// An option that is not in the list maps to position 0.
			return 0;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		// keeps the options that do not depend on the week layout plus those of the given one
		public void filterOptions(int i) {
			// Stores the week-layout index, not a flip position; onCreate reads it back through
			// getSelectedIndex to set the week list.
			selectedIndex = i;
			options.clear();
			for (TimestampOption item : TimestampOption.values()) {
				if (item.weekStart == -1 || item.weekStart == i) {
					options.add(item);
				}
			}
		}
	};
}
