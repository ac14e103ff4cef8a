/*
 * Lets the user pick a time filter for one form field and hands it back as a where-clause string
 * in the result intent. onCreate reads the field details and the existing clause from the intent,
 * and initFromWhereClause maps that clause back onto one TimeOption. Two control groups, a primary
 * (single value or range start) and a secondary (range end), show the option's values, and a flip
 * view cycles through the options. Each change of option saves any custom entry, then
 * applySelection fills the groups and refreshView sets labels and visibility. The title bar action
 * rebuilds whereClauses from the chosen option, clear returns the clause left after removing every
 * condition, and back cancels.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.FilterCondition;
import com.garvalio.common.FlipView;
import com.garvalio.common.WhereClauses;
import com.garvalio.data.FormContext;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.forms.views.TimeView;
import com.garvalio.runtime.DateUtils2;

import java.util.List;

public class FilterTimeAct extends FilterBaseActivity {
    /**
     * Each constant carries its title and description string ids, up to two preset values and the
     * value type used to read them. value1 feeds the primary group (TIME_EQUAL or TIME_MIN) and
     * value2 the secondary group (TIME_MAX). Declaration order matters: flip view positions are
     * ordinals, and initFromWhereClause takes the first constant that matches.
     */
    private enum TimeOption {
        /**
         * value2 is null, which makes NOW the only SUBSTITUTE option a single TIME_EQUAL condition
         * can map back to.
         */
        NOW(StringIds.nowTitle, StringIds.nowDescription, "%T+0", null, FilterCondition.ValueType.SUBSTITUTE),
        /**
         * No preset values; the time comes from whatever the user enters in the primary group.
         */
        CUSTOM_TIME(StringIds.customTimeTitle, StringIds.customTimeDescription, null, null, FilterCondition.ValueType.VALUE),
        /**
         * Hour windows are stored as a substitute pair: value1 becomes the TIME_MIN condition and
         * value2 the TIME_MAX condition.
         */
        LAST_HOUR(StringIds.lastHourTitle, StringIds.lastHourDescription, "%H-1", "%h+0", FilterCondition.ValueType.SUBSTITUTE),
        THIS_HOUR(StringIds.thisHourTitle, StringIds.thisHourDescription, "%H+0", "%h+1", FilterCondition.ValueType.SUBSTITUTE),
        NEXT_HOUR(StringIds.nextHourTitle, StringIds.nextHourDescription, "%H+1", "%h+2", FilterCondition.ValueType.SUBSTITUTE),

        /**
         * No values are needed; the operand alone selects the ISNOTNULL or ISNULL operator when
         * the clause is built.
         */
        IS_NOT_NULL(StringIds.isNotNullTitle, StringIds.isNotNullDescription, null, null, FilterCondition.ValueType.IS_NOT_NULL),
        IS_NULL(StringIds.isNullTitle, StringIds.isNullDescription, null, null, FilterCondition.ValueType.IS_NULL),

        /**
         * Fixed pairs go through DateUtils2.parseTime for display and are recognised again when
         * both stored conditions carry these two texts, in either order.
         */
        MORNING(StringIds.morningTitle, StringIds.morningDescription, "0800", "1200", FilterCondition.ValueType.FIXED_VALUE),
        AFTERNOON(StringIds.afternoonTitle, StringIds.afternoonDescription, "1200", "1700", FilterCondition.ValueType.FIXED_VALUE),
        EVENING(StringIds.eveningTitle, StringIds.eveningDescription, "1700", "2200", FilterCondition.ValueType.FIXED_VALUE),
        AM(StringIds.amTitle, StringIds.amDescription, "0000", "1200", FilterCondition.ValueType.FIXED_VALUE),
        PM(StringIds.pmTitle, StringIds.pmDescription, "1200", "2359", FilterCondition.ValueType.FIXED_VALUE),

        /**
         * The fallback for any two conditions that match no preset pair, and for a single
         * condition whose operator is not a null check or TIME_EQUAL.
         */
        CUSTOM_RANGE(StringIds.customRangeTitle, StringIds.customRangeDescription, null, null, FilterCondition.ValueType.VALUE);

        final int titleId;
        final int descriptionId;
        final String value1;
        final String value2;
        final FilterCondition.ValueType operand;

        TimeOption(int titleId, int descriptionId, String value1, String value2, FilterCondition.ValueType operand) {
            this.titleId = titleId;
            this.descriptionId = descriptionId;
            this.value1 = value1;
            this.value2 = value2;
            this.operand = operand;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    /**
     * Assigned on every path of initFromWhereClause before the flip view is built, so it is not
     * null once onCreate finishes; its ordinal is the flip view's starting position.
     */
    private TimeOption selectedOption;

    private FlipView flipView;

    /**
     * Positions are TimeOption ordinals, and getNext and getPrevious wrap around so flipping is
     * circular.
     */
    public class TimeOptionAdapter extends FlipView.FlipAdapter {
        @Override
        public String getTitle(int pos) {
            return getString(TimeOption.values()[pos].getTitleId());
        }

        @Override
        public int getNext(int pos) {
            pos++;
            // With 13 constants, moving forward from position 12 (CUSTOM_RANGE) returns 0 (NOW).
            if (pos == TimeOption.values().length)
                pos = 0;

            return pos;
        }

        @Override
        public Object getItem(int pos) {
            return TimeOption.values()[pos];
        }

        @Override
        public int getPrevious(int pos) {
            pos--;
            // Moving back from position 0 (NOW) returns 12 (CUSTOM_RANGE).
            if (pos < 0)
                pos = TimeOption.values().length - 1;

            return pos;
        }
    }

    /**
     * These hooks adapt the base class's generic value handling to Time objects; a value of any
     * other type makes the casts below throw ClassCastException.
     */
    @Override
    protected Object parseValue(String value) {
        return DateUtils2.parseTime(value, null);
    }

    @Override
    protected String formatTimestamp(Object timestampValue) {
        // Produces the storage form of the time, unlike formatTime, which uses the entry type's
        // display formatting.
        return DateUtils2.toStorageString((Time) timestampValue);
    }

    @Override
    protected String formatTime(Object timeValue) {
        return entryType.formatTime((Time) timeValue);
    }

    @Override
    protected Object readValue(View control) {
        // The control must be a TimeView, as are the fields of both groups set up in onCreate.
        return ((TimeView) control).getTime();
    }

    @Override
    protected void writeValue(View control, Object value) {
        ((TimeView) control).setTime((Time) value, entryType);
    }

    /**
     * The extras default to -1 when absent. The group is only updated when createTime returns a
     * Time; otherwise it keeps its earlier value.
     */
    private void setTimeFromPicker(ControlGroup group, int hour, int minute) {
        Time time = DateUtils2.createTime(null, hour, minute);
        if (time != null)
            setGroupValue(group, FilterCondition.ValueType.VALUE, time);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 1 routes the picked hour and minute to the primary group and 2 to the
            // secondary; other codes are ignored here.
            switch (requestCode) {
            case 1:
                setTimeFromPicker(
                        getPrimaryGroup(),
                        data.getIntExtra("time.hour", -1),
                        data.getIntExtra("time.min", -1));
                break;
            case 2:
                setTimeFromPicker(
                        getSecondaryGroup(),
                        data.getIntExtra("time.hour", -1),
                        data.getIntExtra("time.min", -1));
                break;
            }
        }
        // Runs for every result, including cancelled ones and codes not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAddVariable(View view) {
        // Offers only variables in the TIME group.
        super.chooseVariable(view, EntryTypeGroup.TIME);
    }

    /**
     * Turns a preset string into a group value: FIXED_VALUE text is parsed into a Time, SUBSTITUTE
     * text goes through FilterCondition.parseSubstitute, and the null checks store no value. VALUE
     * and GROUP_VAR throw because no preset carries them; the custom options use applyObject
     * instead.
     */
    private void applyFormattedValue(
            ControlGroup group,
            FilterCondition.ValueType valueType,
            String formattedTimestamp) {
        switch (valueType) {
            case GROUP_VAR:
            case VALUE:
                throw new IllegalArgumentException("FilterTimeAct.setEditFromFormat " + valueType.name());
            case FIXED_VALUE:
                setGroupValue(group, valueType, DateUtils2.parseTime(formattedTimestamp, null));
                break;
            case IS_NOT_NULL:
            case IS_NULL:
                setGroupValue(group, valueType, null);
                break;
            case SUBSTITUTE:
                setGroupValue(group, valueType, FilterCondition.parseSubstitute(formattedTimestamp));
                break;
        }
    }

    /**
     * The custom options restore the value each group stored via saveValue when the user last left
     * that option, so flipping away and back keeps the entry. Presets overwrite the groups with
     * their fixed strings.
     */
    private void applySelection() {
        switch (selectedOption) {
            case CUSTOM_TIME:
                applyObject(getPrimaryGroup(), getPrimaryGroup().getStoredValue(entryType));
                break;
            case CUSTOM_RANGE:
                applyObject(getPrimaryGroup(), getPrimaryGroup().getStoredValue(entryType));
                applyObject(getSecondaryGroup(), getSecondaryGroup().getStoredValue(entryType));
                break;

            case IS_NOT_NULL:
            case IS_NULL:
            case NOW:
                // Single-valued options fill only the primary group; the secondary keeps its
                // content but refreshView hides it.
                applyFormattedValue(getPrimaryGroup(), selectedOption.operand, selectedOption.value1);
                break;

            default:
                // Every remaining option is a two-value preset (hour window or fixed day part), so
                // value1 and value2 are both set.
                applyFormattedValue(getPrimaryGroup(), selectedOption.operand, selectedOption.value1);
                applyFormattedValue(getSecondaryGroup(), selectedOption.operand, selectedOption.value2);
                break;
        }

        refreshView();
    }

    private void refreshView() {
        TextView view = (TextView) findViewById(ResourceIds.filterDescription);
        // Description strings may hold HTML markup, so they are rendered with Html.fromHtml.
        view.setText(Html.fromHtml(getString(selectedOption.descriptionId)));

        // Only the primary title changes here; the secondary's end title is set once in onCreate.
        switch (selectedOption) {
        case IS_NOT_NULL:
        case IS_NULL:
            getPrimaryGroup().setTitle(getString(StringIds.singleValueTitle));
            getSecondaryGroup().setContainerVisibility(View.GONE);
            break;

        case NOW:
        case CUSTOM_TIME:
            getPrimaryGroup().setTitle(getString(StringIds.singleValueTitle));
            getSecondaryGroup().setContainerVisibility(View.GONE);
            break;

        default:
            getPrimaryGroup().setTitle(getString(StringIds.rangeStartTitle));
            getSecondaryGroup().setContainerVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Rebuilds the UI state from the parsed conditions. Custom branches call applyCondition and
     * refreshView directly rather than applySelection, so the condition's own value is shown
     * instead of a previously stored group value.
     */
    private void initFromWhereClause() {
        List<FilterCondition> clauses = whereClauses.getConditions();
        if (clauses.size() == 1) {
            FilterCondition filter = clauses.get(0);
            FilterCondition.FilterOperator operator = filter.getOperator();
            if (operator == FilterCondition.FilterOperator.ISNULL) {
                selectedOption = TimeOption.IS_NULL;
                applySelection();
                return;
            }
            else if (operator == FilterCondition.FilterOperator.ISNOTNULL) {
                selectedOption = TimeOption.IS_NOT_NULL;
                applySelection();
                return;
            }
            else if (operator == FilterCondition.FilterOperator.TIME_EQUAL) {
                FilterCondition.FilterValue filterValue = filter.getValue();
                if (filterValue.isSubstitute()) {
                    // A stored substitute is compared by exact text against each option's value1.
                    // For example, "%T+0" from a saved NOW filter selects NOW again.
                    String dbValue = filterValue.getText();
                    for (TimeOption timeOption : TimeOption.values()) {
                        if (timeOption.operand == FilterCondition.ValueType.SUBSTITUTE
                                && timeOption.value2 == null
                                && dbValue.equals(timeOption.value1)) {
                            selectedOption = timeOption;
                            applySelection();
                            return;
                        }
                    }
                }

                // Reached for a TIME_EQUAL that is not a substitute, or a substitute that matches
                // no single-valued preset.
                selectedOption = TimeOption.CUSTOM_TIME;
                applyCondition(getPrimaryGroup(), filter);
            }
            else {
                // A lone TIME_MIN fills only the primary group and a lone TIME_MAX only the
                // secondary; the other group is left for the user.
                selectedOption = TimeOption.CUSTOM_RANGE;
                if (operator == FilterCondition.FilterOperator.TIME_MIN) {
                    applyCondition(getPrimaryGroup(), filter);
                }
                if (operator == FilterCondition.FilterOperator.TIME_MAX) {
                    applyCondition(getSecondaryGroup(), filter);
                }
            }
            refreshView();
        }
        else if (clauses.size() == 2) {
            FilterCondition.FilterValue v1 = clauses.get(0).getValue();
            FilterCondition.FilterValue v2 = clauses.get(1).getValue();
            // Both orders are accepted. For example, texts "%h+1" then "%H+0" still match
            // THIS_HOUR through the reversed comparison. NOW never matches here because its null
            // value2 fails both equals checks.
            if (v1.isSubstitute() && v2.isSubstitute()) {
                String left = v1.getText();
                String right = v2.getText();
                for (TimeOption timeOption : TimeOption.values()) {
                    if (timeOption.operand == FilterCondition.ValueType.SUBSTITUTE) {
                        if ((left.equals(timeOption.value1) && (right.equals(timeOption.value2)))
                                || (right.equals(timeOption.value1) && (left.equals(timeOption.value2)))) {
                            selectedOption = timeOption;
                            applySelection();
                            return;
                        }
                    }
                }

            }
            // Checked after the substitute loop fails. For example, texts "1700" and "2200" select
            // EVENING.
            if (v1.isFixedValue() && v2.isFixedValue()) {
                String left = v1.getText();
                String right = v2.getText();
                for (TimeOption timeOption : TimeOption.values()) {
                    if (timeOption.operand == FilterCondition.ValueType.FIXED_VALUE) {
                        if ((left.equals(timeOption.value1) && (right.equals(timeOption.value2)))
                                || (right.equals(timeOption.value1) && (left.equals(timeOption.value2)))) {
                            selectedOption = timeOption;
                            applySelection();
                            return;
                        }
                    }
                }

            }

            // Clause order, not the operators, decides placement: the first condition goes to the
            // primary (start) group and the second to the secondary.
            selectedOption = TimeOption.CUSTOM_RANGE;
            applyCondition(getPrimaryGroup(), clauses.get(0));
            applyCondition(getSecondaryGroup(), clauses.get(1));
            refreshView();
        }
        else {
            // Zero conditions, or more than two, fall back to NOW.
            selectedOption = TimeOption.NOW;
            applySelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initGroups must run before any group access, and formName and entryType
        // must be read before WhereClauses.parse, which takes both. initFromWhereClause must run
        // before the flip view uses selectedOption.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.filterTime);

        Intent intent = getIntent();
        FormContext formContext = new FormContext(this, intent);
        initGroups(
                formContext,
                (ControlGroup) findViewById(ResourceIds.primaryGroup),
                (ControlGroup) findViewById(ResourceIds.secondaryGroup));

        // The secondary group is only ever a range end, so its title is set once here.
        getSecondaryGroup().setTitle(
                getString(StringIds.rangeEndTitle));

        TextView view = (TextView) findViewById(ResourceIds.fieldTitle);
        view.setText(intent.getStringExtra("com.garvalio.fieldTitle"));

        fullName = intent.getStringExtra("com.garvalio.fullname");
        formName = intent.getStringExtra("com.garvalio.form");
        fieldName = intent.getStringExtra("com.garvalio.fieldName");
        // EntryType.valueOf throws if the extra is missing or names no constant.
        entryType = EntryType.valueOf(intent.getStringExtra("com.garvalio.entryType"));

        whereClauses = WhereClauses.parse(
                intent.getStringExtra("com.garvalio.whereclause"),
                formName,
                entryType);

        initFromWhereClause();

        ((TimeView) getPrimaryGroup().getObjectField()).initialize(
                this,
                entryType,
                entryType.getDisplayFormat(),
                "f1",
                null,
                1,
                null);
        ((TimeView) getSecondaryGroup().getObjectField()).initialize(
                this,
                entryType,
                entryType.getDisplayFormat(),
                "f2",
                null,
                2,
                null);

        flipView = (FlipView) findViewById(ResourceIds.optionFlipView);
        TimeOptionAdapter adaptor = new TimeOptionAdapter();
        // Starts on the option that initFromWhereClause chose.
        flipView.setAdapter(adaptor, selectedOption.ordinal(), flipView.computeItemSize(adaptor));
        // Fires on each flip. Leaving a custom option first saves the groups' current entries so
        // applySelection can restore them later, and landing on the same option again does
        // nothing.
        flipView.setOnItemChangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeOption tempSelectedOption = (TimeOption) flipView.getSelectedObject();
                if (selectedOption != tempSelectedOption) {
                    if (selectedOption == TimeOption.CUSTOM_TIME) {
                        saveValue(getPrimaryGroup());
                    }
                    if (selectedOption == TimeOption.CUSTOM_RANGE) {
                        saveValue(getPrimaryGroup());
                        saveValue(getSecondaryGroup());
                    }

                    selectedOption = tempSelectedOption;
                    applySelection();
                }
            }
        });
    }

    public void onTitlebarActionClick(View view) {
        // Conditions are rebuilt from scratch on each confirm, so earlier clauses never leak into
        // the result.
        whereClauses.clear();

        switch (selectedOption) {
        case IS_NOT_NULL:
            whereClauses.add(new FilterCondition(
                    FilterCondition.FilterOperator.ISNOTNULL,
                    fieldName,
                    fullName,
                    null,
                    FilterCondition.ValueType.IS_NOT_NULL,
                    this.entryType));
                    break;
        case IS_NULL:
            whereClauses.add(new FilterCondition(
                    FilterCondition.FilterOperator.ISNULL,
                    fieldName,
                    fullName,
                    null,
                    FilterCondition.ValueType.IS_NULL,
                    this.entryType));
                    break;

        // Writes one TIME_EQUAL substitute condition, which initFromWhereClause maps back to NOW.
        case NOW:
            whereClauses.add(new FilterCondition(
                    FilterCondition.FilterOperator.TIME_EQUAL,
                    fieldName,
                    fullName,
                    selectedOption.value1,
                    selectedOption.operand,
                    this.entryType));
            break;

        case CUSTOM_TIME:
            // addCondition reads the value the user entered in the group.
            addCondition(getPrimaryGroup(), FilterCondition.FilterOperator.TIME_EQUAL);
            break;

        case CUSTOM_RANGE:
            // Start becomes TIME_MIN and end becomes TIME_MAX. On reopening, the two clauses show
            // as CUSTOM_RANGE unless their texts equal a preset pair.
            addCondition(getPrimaryGroup(), FilterCondition.FilterOperator.TIME_MIN);
            addCondition(getSecondaryGroup(), FilterCondition.FilterOperator.TIME_MAX);
            break;

        default:
            // Two-value presets write value1 as TIME_MIN and value2 as TIME_MAX with the preset's
            // value type, the pair the two-clause branch of initFromWhereClause recognises.
            whereClauses.add(new FilterCondition(
                    FilterCondition.FilterOperator.TIME_MIN,
                    fieldName,
                    fullName,
                    selectedOption.value1,
                    selectedOption.operand,
                    this.entryType));
            whereClauses.add(new FilterCondition(
                    FilterCondition.FilterOperator.TIME_MAX,
                    fieldName,
                    fullName,
                    selectedOption.value2,
                    selectedOption.operand,
                    this.entryType));
            break;
        }

        // The result reuses the launching intent with the where-clause extra replaced.
        setResult(RESULT_OK, getIntent().putExtra(
                "com.garvalio.whereclause",
                whereClauses.toWhereClause()));
        finish();
    }

    public void onTitlebarOnBack(View view) {
        // Leaves the caller's clause untouched by returning no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onTitlebarOnClear(View view) {
        // Returns OK with the clause built from an emptied condition list, unlike back, which
        // cancels.
        whereClauses.clear();
        setResult(RESULT_OK, getIntent().putExtra(
                "com.garvalio.whereclause",
                whereClauses.toWhereClause()));
        finish();
    }
}
