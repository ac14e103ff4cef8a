/*
 * Lets the user build a list of filter conditions for one form field and returns them as a
 * where-clause string. onCreate reads the field and form details from the launching intent and
 * parses the incoming where clause. It loads that clause's conditions into the inner adapter that
 * backs the list. The operator button's tag holds the current operator, and the value field is
 * disabled whenever it holds a null placeholder or a variable name. The anchorRect field is shared
 * between onPickOperator and the keyboard listener, so the operator popup can wait until the
 * keyboard has closed.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.BaseActivity;
import com.garvalio.common.FilterCondition;
import com.garvalio.common.FilterCondition.FilterOperator;
import com.garvalio.common.FilterCondition.FilterValue;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.common.WhereClauses;
import com.garvalio.dialogs.ImportDialog;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.search.SearchBox;
import com.garvalio.search.LookupQuery;
import com.garvalio.data.FormContext;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.FieldSource;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.popup.ListSource;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupPlacement.PopupItemListener;

import java.util.ArrayList;

import kotlin.Unit;

public class FilterTextAct extends BaseActivity {

	/**
	 * Built from the launching intent; used by the value field's search box, the variable popup
	 * and the import dialog.
	 */
	private FormContext session;
	
	private String fieldDb;
	private String fieldName;
	private String fullFieldName;
	private String fieldLookup;
	private String formLookup;
	private String formName;
	private ScrollingEditText valueField;
	private EntryType entryType;
	private ListView filterList;
	private FilterAdapter filterAdapter;
	/**
	 * Screen rectangle of the view that asked for the operator popup; non-null means a popup is
	 * still waiting to be shown.
	 */
	private Rect anchorRect;
	private FieldSource fieldSource;
	/**
	 * Parsed once in onCreate; it is cleared and refilled from the adapter only when the user
	 * confirms.
	 */
	private WhereClauses whereClause;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutIds.filterText);
        Intent intent = getIntent();
        this.session = new FormContext(this, intent);
        String fieldTitle = intent.getStringExtra("com.garvalio.fieldTitle");
		TextView view = (TextView) findViewById(ResourceIds.fieldTitle);
		view.setText(fieldTitle);
		
		valueField  = (ScrollingEditText)findViewById(ResourceIds.valueEdit);
		valueField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		
        fullFieldName = intent.getStringExtra("com.garvalio.fullname");
        
        formName = intent.getStringExtra("com.garvalio.form");
    	formLookup = '"' + intent.getStringExtra("formLookup") + '"';
		fieldDb  = intent.getStringExtra("com.garvalio.fielddb");
		String quotedFieldDb = '"' + fieldDb + '"';

		fieldLookup  = '"' + intent.getStringExtra("fieldLookup") + '"';
		fieldName  = intent.getStringExtra("com.garvalio.fieldName");
		String fieldEntryType = intent.getStringExtra("com.garvalio.entryType");
		entryType = EntryType.valueOf(fieldEntryType) ;

		fieldSource = entryType.createFieldSource(null, null, null, fieldDb, null);
		// The search box on the value field looks up entries using the quoted form and field
		// lookup names and this session's id.
		valueField.setSearchBox(new SearchBox(session, 0, new LookupQuery(this.formLookup, this.fieldLookup, session.sessionId, fieldSource, false), null), false);
		entryType.configureEditor(valueField, true, false);
            
        whereClause = WhereClauses.parse(intent.getStringExtra("com.garvalio.whereclause"), formName, entryType);
       

		// The operator button has no tag yet, so oldOp in setOperator is null and only the icon
		// and tag change; the value field stays enabled and empty.
		setOperator(FilterOperator.EQUALS);
		
		filterList  = (ListView)findViewById(ResourceIds.filterList);
        FilterAdapter myAdapter = new FilterAdapter();
		this.filterAdapter = myAdapter;
		
		// Conditions are added before setAdapter, so the adapter has no observer yet and sends no
		// change notice; the list reads them when it is attached.
		for (FilterCondition condition : whereClause.getConditions()){
			myAdapter.addItem(condition);
		}
		filterList.setAdapter(filterAdapter);
		

		PopupViewLayout popupLayout = (PopupViewLayout)findViewById(ResourceIds.popupLayout);
		// Works with onPickOperator: a keyboard-hidden event while anchorRect is set means the
		// user asked for the operator popup while typing.
		popupLayout.setOnKeyboardListener(new PopupViewLayout.OnKeyboardListener() {
			@Override
			public void onKeyboardChanged(boolean showing) {
				// show the pending operator popup once the keyboard has been hidden
				if (!showing && anchorRect != null) showOperatorPopup();
			}
		});
    }

	
	/**
	 * If the keyboard is showing, it is hidden and the popup is left to the keyboard listener;
	 * otherwise the popup opens at once. anchorRect must be set first in both cases.
	 */
	public void onPickOperator(final View relativeView) {
		final PopupViewLayout layout = (PopupViewLayout)findViewById(ResourceIds.popupLayout);

		anchorRect = ViewUtils.getScreenRect(relativeView);

		if (layout.getKeyboardOn()){
			ViewUtils.hideKeyboard(findViewById(ResourceIds.valueEdit));
		}
		else {
			showOperatorPopup();
		}
	}


	/**
	 * Needs anchorRect to be non-null; both callers make sure of that. Item ids 1 to 10 map to
	 * operators in the switch below, but the display order differs, with MAX (9) and MIN (10)
	 * listed right after LESS.
	 */
	private void showOperatorPopup() {
		PopupViewLayout layout = (PopupViewLayout)findViewById(ResourceIds.popupLayout);
		PopupMenu popupList = new PopupMenu(this, "Operator", PopupPlacement.PopupPosition.TOP, new PopupItemListener() {
			@Override
			public void onItemSelected(PopupItem me, int index, boolean value) {
				layout.closePopup(me.getPopupId());
				// Each break move leaves only the labelled switch, the same as a plain break.
				move: switch (index) {
				case 1:
					setOperator(FilterOperator.EQUALS);
					break move;
				case 2:
					setOperator(FilterOperator.GREATER);
					break move;
				case 3:
					setOperator(FilterOperator.LESS);
					break move;
				case 4:
					setOperator(FilterOperator.GREATER_EQUAL);
					break move;
				case 5:
					setOperator(FilterOperator.LESS_EQUAL);
					break move;
				case 6:
					setOperator(FilterOperator.NOT_EQUAL);
					break move;
				case 7:
					setOperator(FilterOperator.ISNOTNULL);
					break move;
				case 8:
					setOperator(FilterOperator.ISNULL);
					break move;
				case 9:
					setOperator(FilterOperator.MAX);
					break move;
				case 10:
					setOperator(FilterOperator.MIN);
					break move;
				}
			}
		});
			
		popupList.addItem(this, 1, FilterCondition.FilterOperator.EQUALS.getIconRes(), StringIds.operatorEquals, true);
		popupList.addItem(this, 2, FilterCondition.FilterOperator.GREATER.getIconRes(), StringIds.operatorGreater, true);
		popupList.addItem(this, 3, FilterCondition.FilterOperator.LESS.getIconRes(), StringIds.operatorLess, true);
		popupList.addItem(this, 9, FilterCondition.FilterOperator.MAX.getIconRes(), StringIds.operatorMax, true);
		popupList.addItem(this, 10, FilterCondition.FilterOperator.MIN.getIconRes(), StringIds.operatorMin, true);
		popupList.addItem(this, 4, FilterCondition.FilterOperator.GREATER_EQUAL.getIconRes(), StringIds.operatorGreaterEqual, true);
		popupList.addItem(this, 5, FilterCondition.FilterOperator.LESS_EQUAL.getIconRes(), StringIds.operatorLessEqual, true);
		popupList.addItem(this, 6, FilterCondition.FilterOperator.NOT_EQUAL.getIconRes(), StringIds.operatorNotEqual, true);
		popupList.addItem(this, 7, FilterCondition.FilterOperator.ISNOTNULL.getIconRes(), StringIds.operatorIsNotNull, true);
		popupList.addItem(this, 8, FilterCondition.FilterOperator.ISNULL.getIconRes(), StringIds.operatorIsNull, true);

		// The popup is placed at the anchor's horizontal centre and bottom edge. anchorRect is
		// then cleared so a later keyboard-hidden event does not reopen it.
		layout.showPopup(popupList, anchorRect.centerX(), anchorRect.bottom, true);
		anchorRect = null;
	}


	/**
	 * Returns null while the field is editable. When it is disabled, the text is either a variable
	 * name or the null or not-null placeholder set by setOperator.
	 */
	private String getValueText() {
		String valueText = null;
		// only a value set from a variable (field disabled) is passed on
		if (!valueField.isEnabled()) {
			String value = valueField.getText().toString();
			
			valueText = value;
		}
	
		return valueText;
	}

	public void onAddFilter(View view) {
		
		submitFilter();
	}


	/**
	 * An empty field adds nothing but is still reset. Editable text becomes a VALUE condition.
	 * Disabled text becomes IS_NULL or IS_NOT_NULL for those operators, and otherwise is taken as
	 * a variable name (GROUP_VAR). The operator tag is left as it was.
	 */
	private void submitFilter() {
		String value = valueField.getText().toString();
		if (!TextUtils.isEmpty(value)){
			if (valueField.isEnabled()) {
				FilterCondition.FilterOperator operator = (FilterCondition.FilterOperator) ((ImageButton)findViewById(ResourceIds.operatorButton)).getTag();
				FilterCondition filterCondition = new FilterCondition(operator, fieldName, fullFieldName,value , FilterCondition.ValueType.VALUE, entryType);
				filterAdapter.addItem(filterCondition);
			}
			else {
				FilterCondition.FilterOperator operator = (FilterCondition.FilterOperator) ((ImageButton)findViewById(ResourceIds.operatorButton)).getTag();
				FilterCondition.ValueType valueType = operator == FilterCondition.FilterOperator.ISNULL ? FilterCondition.ValueType.IS_NULL
						: operator == FilterCondition.FilterOperator.ISNOTNULL ? FilterCondition.ValueType.IS_NOT_NULL
						: FilterCondition.ValueType.GROUP_VAR;
				filterAdapter.addItem(new FilterCondition(operator, fieldName, fullFieldName, value, valueType, entryType));
			}
		}
		valueField.setEnabled(true);
		valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		valueField.setText("");
		
	}

	
	/**
	 * The lambda adapts the callback to onVariableSelected, which returns Unit as the Kotlin-typed
	 * listener expects.
	 */
	public void onAddVariable(View relativeView) {
		String value = getValueText();

		GroupVarManager.INSTANCE.showVariablePopup(this.session, relativeView, true, value, EntryTypeGroup.TEXT, 
				(PopupItem me, Integer index, Boolean value2) -> onVariableSelected(relativeView, me, index, value2));
	}

    /**
     * The previous operator must be read before the tag is overwritten. For example, going from
     * ISNULL to GREATER enables the field and clears the placeholder, while going from EQUALS to
     * GREATER keeps the typed text or chosen variable and the enabled state.
     */
    private void setOperator(FilterCondition.FilterOperator operator) {
		ImageButton view = (ImageButton)findViewById(ResourceIds.operatorButton);
		FilterCondition.FilterOperator oldOp = (FilterCondition.FilterOperator)view.getTag();
	
		view.setImageResource(operator.getIconRes());
		view.setTag(operator);
		
		if (operator == FilterCondition.FilterOperator.ISNULL) {
			valueField.setEnabled(false);
			valueField.setText(StringIds.isNullText);
			valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else if (operator == FilterCondition.FilterOperator.ISNOTNULL) {
			valueField.setEnabled(false);
			valueField.setText(StringIds.isNotNullText);
			valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else if (oldOp == FilterCondition.FilterOperator.ISNULL || oldOp == FilterCondition.FilterOperator.ISNOTNULL) {
			valueField.setEnabled(true);
			valueField.setText("");
		}
	}
    

	/**
	 * All popups are closed first. Actions: 0 puts a variable name into the field and locks it, 1
	 * unlocks and clears the field, and 2 opens the import dialog. Any other action only closes
	 * the popups.
	 */
	private Unit onVariableSelected(View relativeView, PopupItem me, Integer index, Boolean value) {
		final ListItem listItem = (ListItem) ((ListSource)me).getListItem(index);
		PopupViewLayout layout = PopupViewLayout.from(relativeView);
		layout.dismissAll();
	
		switch (listItem.getAction()) {
		case 0:	// use selected variable
			// set text to variable name
			DataVariable varInUse = (DataVariable) listItem.getData();
			// Non-empty text from formatValue is treated as an error message; the field is then
			// left unchanged.
			String errorMsg = varInUse.formatValue(EntryTypeGroup.TEXT);
			if (!TextUtils.isEmpty(errorMsg)) {
				AlertAct.showMessage(this, StringIds.error, errorMsg);
				return Unit.INSTANCE;
			}
	
			valueField.setText(varInUse.getName());
			valueField.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.variable, 0, 0, 0);
			valueField.setEnabled(false);
			break;
			
		case 1:	// clear variable
			
			valueField.setText("");
			valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			valueField.setEnabled(true);
			break;
			
		case 2:	// import variable
			ImportDialog dialog = new ImportDialog(this.session, null);
			dialog.show();
	
			break;
		}
	
		return Unit.INSTANCE;
	}

	
	/**
	 * Keeps the conditions in insertion order and holds a single observer slot. Unregistering
	 * clears that slot whatever observer is passed in.
	 */
	private class FilterAdapter implements ListAdapter {
		
		private DataSetObserver observer;
		ArrayList<FilterCondition>  items = new ArrayList<FilterCondition>();


		/**
		 * Each change notifies the observer, if the list has registered one, so the ListView
		 * redraws.
		 */
		public void addItem(FilterCondition item) {
			
			items.add(item);
			DataSetObserver observer2 = observer;
			if (observer2 != null) observer2.onChanged();
		}

		/**
		 * ArrayList.remove(Object) drops only the first element that is equal to the item.
		 */
		public void removeItem(FilterCondition item) {
			items.remove(item);
			DataSetObserver observer2 = observer;
			if (observer2 != null) observer2.onChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
			this.observer = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			this.observer = null;
		}

		@Override
		public int getCount() {
			
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			
			return items.get(pos);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			
			return 0;
		}

		/**
		 * Reuses the recycled row when there is one. The condition is stored as the tag of both
		 * the row and its remove button, so onLVItemClick and onLVItemAdd can find it from the
		 * clicked view.
		 */
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null){
				view = getLayoutInflater().inflate(LayoutIds.filterItem, null);
			}
			
			FilterCondition filterCondition = items.get(pos);
			view.setTag(filterCondition);
			
			ImageView opView  = (ImageView)view.findViewById(ResourceIds.filterItemOperator);
			opView.setImageResource(filterCondition.getOperator().getIconRes());
			
			TextView textView = (TextView) view.findViewById(ResourceIds.filterItemValue);
			FilterValue value = filterCondition.getValue();
			// The icon is set in every case, because a recycled row may still show the variable
			// icon from an earlier GROUP_VAR item.
			switch (value.getType()) {
			case IS_NULL:
			case IS_NOT_NULL:
			case VALUE:
				textView.setText(value.getText());
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
				
			case GROUP_VAR:
				textView.setText(value.getText());
				textView.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.variable, 0, 0, 0);
				break;
			}
			
			ImageButton button = (ImageButton) view.findViewById(ResourceIds.filterItemRemove);
			button.setImageResource(DrawableIds.remove);
			button.setTag(filterCondition);
			
			return view;
		}

		@Override
		public int getViewTypeCount() {
			
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			
			return true;
		}

		@Override
		public boolean isEmpty() {
			return items.size() == 0;
		}
		
	}

	
	/**
	 * Text still waiting in the value field is submitted first, so a typed but unadded value is
	 * included. The clause is then rebuilt in list order and written back into the launching
	 * intent under the same key.
	 */
	public void onTitlebarActionClick(View view) {
		submitFilter();

		int amOfItems = filterAdapter.getCount();
		
		whereClause.clear();
		for (int i = 0; i < amOfItems; ++i){
			whereClause.add((FilterCondition) filterAdapter.getItem(i));
		}
		
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toClause()));
		finish();
	}
	
	
	/**
	 * Returns RESULT_OK with the cleared clause; conditions added in this screen are discarded.
	 */
	public void onTitlebarOnClear(View view) {
		
		whereClause.clear();
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toClause()));
		finish();
	}
	
	/**
	 * Returns no where clause, so the caller keeps its previous filter.
	 */
	public void onTitlebarOnBack(View view) {
		
		setResult(RESULT_CANCELED);
		finish();
	}


	/**
	 * Moves a condition back into the editor and removes it from the list. setOperator must run
	 * before setText: if the previous operator was ISNULL, setOperator clears the field, so a
	 * value set earlier would be lost. For IS_NULL and IS_NOT_NULL, setOperator has already set
	 * the placeholder and disabled the field.
	 */
	public void onLVItemClick(View clickedView) {
		FilterCondition condition = (FilterCondition) clickedView.getTag();
		setOperator(condition.getOperator());
		
		FilterValue value = condition.getValue();
		switch (value.getType()) {
		case VALUE:
			valueField.setText(value.getText());
			valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			valueField.setEnabled(true);
			break;
		case GROUP_VAR:
			valueField.setText(value.getText());
			valueField.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.variable, 0, 0, 0);
			valueField.setEnabled(false);
			break;
		case IS_NULL:
		case IS_NOT_NULL:
			valueField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		}
		
		filterAdapter.removeItem(condition);
	}


	/**
	 * The view's tag is the condition stored on the row's remove button in getView.
	 */
	public void onLVItemAdd(View removeNode) {
		filterAdapter.removeItem((FilterCondition) removeNode.getTag());
	}
}
