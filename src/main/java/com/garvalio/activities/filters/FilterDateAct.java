/*
 * Edits the date filter for one form field as an Android screen. It parses the where-clause passed
 * in the launching intent and matches it to one fixed date option: a relative day, week, month or
 * year, a null check, a custom day or a custom range. loadConditions picks currentOption from the
 * parsed conditions. applyCurrentOption fills the primary and secondary control groups from that
 * option. updateControls shows or hides the second group and the week-style list to suit it. The
 * flip view and the week list box share the adapter's week-style filter, so changing the style
 * changes which options can be flipped to. Confirming turns currentOption back into conditions and
 * returns the rebuilt clause.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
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
import com.garvalio.forms.views.DateView;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class FilterDateAct extends FilterBaseActivity {

	/**
	 * Flip-view adapter over a filtered list of DateOption values, kept in enum order. setFilter
	 * keeps every option whose listIndex is -1, plus the three week options of the chosen week
	 * style, giving 15 entries.
	 */
	public class DateOptionAdapter extends FlipView.FlipAdapter {

		/**
		 * Week style last passed to setFilter. onCreate reads it to set the week list box's
		 * initial row.
		 */
		private int selectedIndex;
		
		ArrayList<DateOption> options = new ArrayList<DateOption>();

		@Override
		public String getTitle(int index) {
			return getString(options.get(index).getTitleRes());
		}

		@Override
		public int getNext(int index) {
			// Wraps around the list: with 15 options, getNext(14) returns 0.
			int next = index + 1;
			if (next == options.size())
				next = 0;
			return next;
		}

		@Override
		public int getPrevious(int index) {
			// Wraps the other way: getPrevious(0) returns the last index, 14.
			int previous = index - 1;
			if (previous < 0)
				previous = options.size() - 1;
			return previous;
		}

		@Override
		public DateOption getItem(int index) {
			return options.get(index);
		}

		/**
		 * Compares by identity. An option that is not in the filtered list, such as a week option
		 * of another style, falls back to index 0, which is YESTERDAY.
		 */
		public int indexOf(DateOption currentOption) {
			for (int ii = 0; ii < options.size(); ii++) {
				if (options.get(ii) == currentOption)
					return ii;
			}
			return 0;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		/**
		 * Rebuilds in enum order, so the week options always sit at positions 6 to 8. For example,
		 * setFilter(1) puts LAST_WEEK_MS, THIS_WEEK_MS and NEXT_WEEK_MS there.
		 */
		public void setFilter(int index) {
			selectedIndex = index;
			options.clear();
			for (DateOption option : DateOption.values()) {
				if (option.listIndex == -1 || option.listIndex == index)
					options.add(option);
			}
		}
	}

	/**
	 * Each option holds title and summary string ids, start and end patterns that go through
	 * FilterCondition.decodeValue, the value type stored in the condition, and a listIndex.
	 * listIndex is -1 for options shown in every week style, or 0 to 2 to match a week list box
	 * row. Single-date options have a null endPattern, which loadConditions relies on.
	 */
	private enum DateOption {
		YESTERDAY(StringIds.yesterdayTitle, StringIds.yesterdaySummary, "%D-1", null, FilterCondition.ValueType.SUBSTITUTE, -1),
		TODAY(StringIds.todayTitle, StringIds.todaySummary, "%D+0", null, FilterCondition.ValueType.SUBSTITUTE, -1),
		TOMORROW(StringIds.tomorrowTitle, StringIds.tomorrowSummary, "%D+1", null, FilterCondition.ValueType.SUBSTITUTE, -1),
		CUSTOM_DAY(StringIds.customDayTitle, StringIds.customDaySummary, null, null, FilterCondition.ValueType.VALUE, -1),
		IS_NULL(StringIds.isNullTitle, StringIds.isNullSummary, null, null, FilterCondition.ValueType.IS_NULL, -1),
		IS_NOT_NULL(StringIds.isNotNullTitle, StringIds.isNotNullSummary, null, null, FilterCondition.ValueType.IS_NOT_NULL, -1),
		LAST_WEEK_SS(StringIds.lastWeekTitle, StringIds.lastWeekSundaySaturdaySummary, "%W-1", "%w+0", FilterCondition.ValueType.SUBSTITUTE, 0),
		THIS_WEEK_SS(StringIds.thisWeekTitle, StringIds.thisWeekSundaySaturdaySummary, "%W+0", "%w+1", FilterCondition.ValueType.SUBSTITUTE, 0),
		NEXT_WEEK_SS(StringIds.nextWeekTitle, StringIds.nextWeekSundaySaturdaySummary, "%W+1", "%w+2", FilterCondition.ValueType.SUBSTITUTE, 0),
		LAST_WEEK_MS(StringIds.lastWeekTitle, StringIds.lastWeekMondaySundaySummary, "%X-1", "%x+0", FilterCondition.ValueType.SUBSTITUTE, 1),
		THIS_WEEK_MS(StringIds.thisWeekTitle, StringIds.thisWeekMondaySundaySummary, "%X+0", "%x+1", FilterCondition.ValueType.SUBSTITUTE, 1),
		NEXT_WEEK_MS(StringIds.nextWeekTitle, StringIds.nextWeekMondaySundaySummary, "%X+1", "%x+2", FilterCondition.ValueType.SUBSTITUTE, 1),
		LAST_WEEK_MF(StringIds.lastWeekTitle, StringIds.lastWeekMondayFridaySummary, "%Z-1", "%z+0", FilterCondition.ValueType.SUBSTITUTE, 2),
		THIS_WEEK_MF(StringIds.thisWeekTitle, StringIds.thisWeekMondayFridaySummary, "%Z+0", "%z+1", FilterCondition.ValueType.SUBSTITUTE, 2),
		NEXT_WEEK_MF(StringIds.nextWeekTitle, StringIds.nextWeekMondayFridaySummary, "%Z+1", "%z+2", FilterCondition.ValueType.SUBSTITUTE, 2),
		LAST_MONTH(StringIds.lastMonthTitle, StringIds.lastMonthSummary, "%M-1", "%m+0", FilterCondition.ValueType.SUBSTITUTE, -1),
		THIS_MONTH(StringIds.thisMonthTitle, StringIds.thisMonthSummary, "%M+0", "%m+1", FilterCondition.ValueType.SUBSTITUTE, -1),
		NEXT_MONTH(StringIds.nextMonthTitle, StringIds.nextMonthSummary, "%M+1", "%m+2", FilterCondition.ValueType.SUBSTITUTE, -1),
		LAST_YEAR(StringIds.lastYearTitle, StringIds.lastYearSummary, "%Y-1", "%y-1", FilterCondition.ValueType.SUBSTITUTE, -1),
		THIS_YEAR(StringIds.thisYearTitle, StringIds.thisYearSummary, "%Y+0", "%y+0", FilterCondition.ValueType.SUBSTITUTE, -1),
		CUSTOM_RANGE(StringIds.customRangeTitle, StringIds.customRangeSummary, null, null, FilterCondition.ValueType.VALUE, -1);

		final int titleRes;
		final int summaryRes;
		final String startPattern, endPattern;
		final ValueType valueType;
		final int listIndex;

		DateOption(int titleRes, int summaryRes, String startPattern, String endPattern, ValueType valueType, int listIndex) {
			this.titleRes = titleRes;
			this.summaryRes = summaryRes;
			this.startPattern = startPattern;
			this.endPattern = endPattern;
			this.valueType = valueType;
			this.listIndex = listIndex;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}

	/**
	 * Every apply, update, save and build path switches on this value.
	 */
	private DateOption currentOption;
	private FlipView flipView;
	private DateOptionAdapter optionAdapter;

	/**
	 * Handles three cases. With one condition: ISNULL and ISNOTNULL map directly; DATE_EQUAL text
	 * equal to a single-pattern option's start (for example "%D+1" gives TOMORROW) maps to that
	 * option, and other DATE_EQUAL values become CUSTOM_DAY; any other operator becomes
	 * CUSTOM_RANGE. With two conditions, it looks for an option whose start and end patterns match
	 * in either order. With none, or more than two, it uses TODAY.
	 */
	private void loadConditions() {
		List<FilterCondition> conditions = whereClauses.getConditions();
		if (conditions.size() == 1) {
			FilterCondition condition = conditions.get(0);
			FilterOperator operator = condition.getOperator();
			if (operator == FilterOperator.ISNULL) {
				currentOption = DateOption.IS_NULL;
				applyCondition(getPrimaryGroup(), condition);
			} else if (operator == FilterOperator.ISNOTNULL) {
				currentOption = DateOption.IS_NOT_NULL;
				applyCondition(getPrimaryGroup(), condition);
			} else {
				if (operator == FilterOperator.DATE_EQUAL) {
					FilterValue filterValue = condition.getValue();
					if (filterValue.isText()) {
						String conditionValue = filterValue.getText();
						for (DateOption option : DateOption.values()) {
							if (option.valueType == ValueType.SUBSTITUTE
									&& option.endPattern == null
									&& conditionValue.equals(option.startPattern)) {
								currentOption = option;
								applyCurrentOption();
								// Returns here because applyCurrentOption already calls
								// updateControls.
								return;
							}
						}
					}
					currentOption = DateOption.CUSTOM_DAY;
					applyCondition(getPrimaryGroup(), condition);
				} else {
					currentOption = DateOption.CUSTOM_RANGE;
					// A lone DATE_MIN fills only the primary group, and a lone DATE_MAX fills only
					// the secondary group. Any other operator still selects CUSTOM_RANGE but fills
					// neither group.
					if (operator == FilterOperator.DATE_MIN) {
						applyCondition(getPrimaryGroup(), condition);
					}
					if (operator == FilterOperator.DATE_MAX) {
						applyCondition(getSecondaryGroup(), condition);
					}
				}
			}
			updateControls();
		} else if (conditions.size() == 2) {
			FilterValue filterValue1 = conditions.get(0).getValue();
			FilterValue filterValue2 = conditions.get(1).getValue();
			if (filterValue1.isText() && filterValue2.isText()) {
				String conditionValue1 = filterValue1.getText();
				String conditionValue2 = filterValue2.getText();
				for (DateOption option : DateOption.values()) {
					// Single-pattern options cannot match here, because equals against their null
					// endPattern is false. Custom options are excluded by their VALUE type.
					if (option.valueType == ValueType.SUBSTITUTE
							&& ((conditionValue1.equals(option.startPattern) && conditionValue2.equals(option.endPattern)) || (conditionValue2.equals(option.startPattern) && conditionValue1.equals(option.endPattern)))) {
						currentOption = option;
						// Switches the adapter to the option's week style before onCreate calls
						// indexOf. Without this, a Monday-based week would be missing from the
						// style-0 list and the flip view would open at index 0.
						if (currentOption.listIndex != -1)
							optionAdapter.setFilter(currentOption.listIndex);
						applyCurrentOption();
						return;
					}
				}
			}
			// The fallback uses stored order, not the operator: the first condition goes to the
			// primary group and the second to the secondary.
			currentOption = DateOption.CUSTOM_RANGE;
			applyCondition(getPrimaryGroup(), conditions.get(0));
			applyCondition(getSecondaryGroup(), conditions.get(1));
			updateControls();
		} else {
			currentOption = DateOption.TODAY;
			applyCurrentOption();
		}
	}

	/**
	 * SUBSTITUTE patterns are decoded with the entry type's parser before being stored. Every
	 * other value type stores null, so the null checks set only the group's type.
	 */
	private void fillGroup(ControlGroup group, ValueType valueType, String pattern) {
		if (valueType == ValueType.SUBSTITUTE) {
			setGroupValue(group, valueType, FilterCondition.decodeValue(pattern, entryType.getParser()));
		} else {
			setGroupValue(group, valueType, null);
		}
	}

	/**
	 * Leaves the group unchanged when makeCalendar returns null. The extras passed in default to
	 * -1 when absent.
	 */
	private void setGroupDate(ControlGroup group, int year, int month, int day) {
		GregorianCalendar value = DateUtils2.makeCalendar(null, year, month, day);
		if (value != null)
			setGroupValue(group, ValueType.VALUE, value);
	}

	/**
	 * Relative options overwrite the groups from their patterns. Custom options re-apply the value
	 * each group already holds, so a date saved by the flip listener before switching away
	 * reappears when the user flips back.
	 */
	private void applyCurrentOption() {
		switch (currentOption) {
		case IS_NOT_NULL:
		case IS_NULL:
			fillGroup(getPrimaryGroup(), currentOption.valueType, currentOption.startPattern);
			break;
		case CUSTOM_DAY:
			applyObject(getPrimaryGroup(), getPrimaryGroup().getValue(entryType));
			break;
		case LAST_YEAR:
		case THIS_YEAR:
		case LAST_MONTH:
		case THIS_MONTH:
		case NEXT_MONTH:
			fillGroup(getPrimaryGroup(), currentOption.valueType, currentOption.startPattern);
			fillGroup(getSecondaryGroup(), currentOption.valueType, currentOption.endPattern);
			break;
		case LAST_WEEK_SS:
		case THIS_WEEK_SS:
		case NEXT_WEEK_SS:
		case LAST_WEEK_MS:
		case THIS_WEEK_MS:
		case NEXT_WEEK_MS:
		case LAST_WEEK_MF:
		case THIS_WEEK_MF:
		case NEXT_WEEK_MF:
			fillGroup(getPrimaryGroup(), currentOption.valueType, currentOption.startPattern);
			fillGroup(getSecondaryGroup(), currentOption.valueType, currentOption.endPattern);
			// Keeps the week list box row in line with the style of the week option being applied.
			ListBox listBox = (ListBox) findViewById(ResourceIds.weekListBox);
			listBox.setSelection(currentOption.listIndex);
			break;
		case TODAY:
		case TOMORROW:
		case YESTERDAY:
			fillGroup(getPrimaryGroup(), currentOption.valueType, currentOption.startPattern);
			break;
		case CUSTOM_RANGE:
			applyObject(getPrimaryGroup(), getPrimaryGroup().getValue(entryType));
			applyObject(getSecondaryGroup(), getSecondaryGroup().getValue(entryType));
			break;
		}
		updateControls();
	}

	/**
	 * Single-date options label the primary group as a date and hide the secondary group. Ranges
	 * show the from/to pair. Only week options show the week-style list.
	 */
	private void updateControls() {
		TextView textView = (TextView) findViewById(ResourceIds.optionSummary);
		textView.setText(Html.fromHtml(getString(currentOption.summaryRes)));
		switch (currentOption) {
		case IS_NOT_NULL:
		case IS_NULL:
		case CUSTOM_DAY:
		case TODAY:
		case TOMORROW:
		case YESTERDAY:
			getPrimaryGroup().setTitle(getString(StringIds.dateLabel));
			getSecondaryGroup().setContainerVisibility(View.GONE);
			findViewById(ResourceIds.weekListBox).setVisibility(View.GONE);
			break;
		case CUSTOM_RANGE:
		case THIS_YEAR:
		case LAST_YEAR:
		case THIS_MONTH:
		case LAST_MONTH:
		case NEXT_MONTH:
			getPrimaryGroup().setTitle(getString(StringIds.fromLabel));
			getSecondaryGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ResourceIds.weekListBox).setVisibility(View.GONE);
			break;
		case LAST_WEEK_SS:
		case THIS_WEEK_SS:
		case NEXT_WEEK_SS:
		case LAST_WEEK_MS:
		case THIS_WEEK_MS:
		case NEXT_WEEK_MS:
		case LAST_WEEK_MF:
		case THIS_WEEK_MF:
		case NEXT_WEEK_MF:
			getPrimaryGroup().setTitle(getString(StringIds.fromLabel));
			getSecondaryGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ResourceIds.weekListBox).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected Object parseValue(String value) {
		// The base-class value hooks below all assume values are GregorianCalendar instances. A
		// value of any other type fails the cast.
		return DateUtils2.parseDate(value, null);
	}

	@Override
	protected String formatTimestamp(Object value) {
		return DateUtils2.formatDate((GregorianCalendar) value);
	}

	@Override
	protected String formatTime(Object value) {
		GregorianCalendar calendar = (GregorianCalendar) value;
		// Uses the entry type's own date pattern through Android's DateFormat.
		return DateFormat.format(entryType.getDatePattern(), calendar).toString();
	}

	@Override
	protected Object readValue(View view) {
		return ((DateView) view).getValue(entryType);
	}

	@Override
	protected void writeValue(View view, Object value) {
		((DateView) view).setValue((GregorianCalendar) value, entryType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request codes 1 and 2 send the picked date to the primary and secondary group. They
			// are the same numbers passed to the two DateView setup calls at the end of onCreate.
			switch (requestCode) {
			case 1:
				setGroupDate(getPrimaryGroup(), data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
				break;
			case 2:
				setGroupDate(getSecondaryGroup(), data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onAddVariable(View view) {
		chooseVariable(view, EntryTypeGroup.DATE);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.filterDateLayout);

		Intent intent = getIntent();
		// Groups must exist before anything reads getPrimaryGroup or getSecondaryGroup.
		initGroups(new FormContext(this, intent), (ControlGroup) findViewById(ResourceIds.primaryGroup), (ControlGroup) findViewById(ResourceIds.secondaryGroup));
		getSecondaryGroup().setTitle(getString(StringIds.toLabel));

		TextView textView = (TextView) findViewById(ResourceIds.fieldTitle);
		textView.setText(intent.getStringExtra("com.garvalio.fieldTitle"));

		// The adapter starts on week style 0. It must exist before loadConditions, which may
		// switch it to another style.
		optionAdapter = new DateOptionAdapter();
		optionAdapter.setFilter(0);

		fullName = intent.getStringExtra("com.garvalio.fullname");
		formName = intent.getStringExtra("com.garvalio.form");
		fieldName = intent.getStringExtra("com.garvalio.fieldName");
		// entryType and whereClauses must be set before loadConditions, because fillGroup and the
		// group value reads depend on entryType.
		entryType = EntryType.valueOf(intent.getStringExtra("com.garvalio.entryType"));

		whereClauses = WhereClauses.parse(intent.getStringExtra("com.garvalio.whereclause"), formName, entryType);
		loadConditions();

		flipView = (FlipView) findViewById(ResourceIds.optionFlipView);
		// The adapter is attached only after loadConditions, so the initial index reflects the
		// loaded option.
		flipView.setAdapter(optionAdapter, optionAdapter.indexOf(currentOption), flipView.getPosition(optionAdapter));
		flipView.setOnItemChangeListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DateOption selectedItem = (DateOption) flipView.getSelectedObject();
				if (currentOption != selectedItem) {
					// Before leaving a custom option, writes the typed dates into the groups so
					// applyCurrentOption can restore them later.
					if (currentOption == DateOption.CUSTOM_DAY) {
						saveValue(getPrimaryGroup());
					}
					if (currentOption == DateOption.CUSTOM_RANGE) {
						saveValue(getPrimaryGroup());
						saveValue(getSecondaryGroup());
					}
					currentOption = selectedItem;
					applyCurrentOption();
				}
			}
		});

		ListBox listBox = (ListBox) findViewById(ResourceIds.weekListBox);
		ArrayList<ListItem<String>> options = new ArrayList<ListItem<String>>();
		options.add(new ListItem<String>(null, "Week: Sunday to Saturday", false, false));
		options.add(new ListItem<String>(null, "Week: Monday to Sunday", false, false));
		options.add(new ListItem<String>(null, "Week: Monday to Friday", false, false));
		listBox.setValues(options);
		// Starts on the adapter's style, which loadConditions may have changed from 0.
		listBox.setSelection(optionAdapter.getSelectedIndex());
		listBox.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<String>>() {
			@Override
			public void onItemSelected(View view, int pos, ListItem<String> item) {
				// The flip view's selected position is kept and reread from the rebuilt list. For
				// example, position 7 is THIS_WEEK_SS in style 0 and becomes THIS_WEEK_MS after
				// picking style 1. Positions outside 6 to 8 keep the same option.
				optionAdapter.setFilter(pos);
				currentOption = optionAdapter.getItem(flipView.getSelected());
				applyCurrentOption();
			}

			@Override
			public boolean onItemLongClick(View v, int index, ListItem<String> item) {
				// Consumes long clicks without doing anything.
				return true;
			}
		});

		DateView field1 = (DateView) getPrimaryGroup().getObjectField();
		// The tags "f1"/"f2" and the numbers 1 and 2 tell the two date fields apart, and the
		// numbers match the request codes in onActivityResult.
		field1.setup(this, entryType, entryType.getDateSource(), "f1", null, 1, null);

		DateView field2 = (DateView) getSecondaryGroup().getObjectField();
		field2.setup(this, entryType, entryType.getDateSource(), "f2", null, 2, null);
	}

	public void onTitlebarActionClick(View view) {
		// Rebuilds the clause from scratch. Null checks add one condition with no value; relative
		// days add one DATE_EQUAL with the start pattern; custom options take their values through
		// addCondition; and ranges add a DATE_MIN/DATE_MAX pair from the start and end patterns.
		// These are the shapes loadConditions recognises the next time the screen opens.
		whereClauses.clear();
		switch (currentOption) {
		case IS_NOT_NULL:
			whereClauses.add(new FilterCondition(FilterOperator.ISNOTNULL, fieldName, fullName, null, currentOption.valueType, entryType));
			break;
		case IS_NULL:
			whereClauses.add(new FilterCondition(FilterOperator.ISNULL, fieldName, fullName, null, currentOption.valueType, entryType));
			break;
		case TODAY:
		case TOMORROW:
		case YESTERDAY:
			whereClauses.add(new FilterCondition(FilterOperator.DATE_EQUAL, fieldName, fullName, currentOption.startPattern, currentOption.valueType, entryType));
			break;
		case CUSTOM_DAY:
			addCondition(getPrimaryGroup(), FilterOperator.DATE_EQUAL);
			break;
		case CUSTOM_RANGE:
			addCondition(getPrimaryGroup(), FilterOperator.DATE_MIN);
			addCondition(getSecondaryGroup(), FilterOperator.DATE_MAX);
			break;
		case LAST_YEAR:
		case THIS_YEAR:
		case LAST_MONTH:
		case THIS_MONTH:
		case NEXT_MONTH:
		case LAST_WEEK_SS:
		case THIS_WEEK_SS:
		case NEXT_WEEK_SS:
		case LAST_WEEK_MS:
		case THIS_WEEK_MS:
		case NEXT_WEEK_MS:
		case LAST_WEEK_MF:
		case THIS_WEEK_MF:
		case NEXT_WEEK_MF:
			whereClauses.add(new FilterCondition(FilterOperator.DATE_MIN, fieldName, fullName, currentOption.startPattern, currentOption.valueType, entryType));
			whereClauses.add(new FilterCondition(FilterOperator.DATE_MAX, fieldName, fullName, currentOption.endPattern, currentOption.valueType, entryType));
			break;
		}
		// Writes the built string into the launching intent's where-clause extra and returns that
		// intent.
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClauses.build()));
		finish();
	}

	public void onTitlebarOnBack(View view) {
		// Cancels with no data, so the caller receives no new where-clause.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onTitlebarOnClear(View view) {
		// Returns OK with whatever build produces for the cleared clause, which removes this
		// field's filter for the caller.
		whereClauses.clear();
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClauses.build()));
		finish();
	}
}
