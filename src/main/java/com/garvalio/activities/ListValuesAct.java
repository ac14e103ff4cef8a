/*
 * Edits a list of allowed values for one form entry and returns it to the caller as a JSON array
 * string. The list lives in the inner adapter, which onCreate seeds from the "listvalues" extra.
 * Each typed value is normalized through the entry type's value helper before it joins the list.
 * Rows carry their item as a view tag, which the button handlers and the gesture subscriber read
 * back. The screen closes through returnResult, which writes the values and the four option flags
 * into the launching intent, or through confirmDiscard, which asks first when anything differs
 * from the incoming extras.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.ActivityObserver;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.common.EntryType;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.PopupPlacement;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListValuesAct extends BaseActivity implements PopupViewLayout.PopupListener {
	/**
	 * One row of the list: the shown text and whether it is preselected. Both fields are changed
	 * in place by toggling, de-duplication and comma replacement.
	 */
	private class ValueItem {
		String text;
		boolean isDefault;

		ValueItem(String text, boolean isDefault) {
			this.text = text;
			this.isDefault = isDefault;
		}
	}

	/**
	 * Backs the reorderable list and holds a single observer, so a second registration replaces
	 * the first. Items have no equals override, so remove and indexOf match the exact tagged
	 * objects.
	 */
	private class ValueListAdapter implements DraggingListView.ReorderListener {
		private DataSetObserver observer;
		ArrayList<ValueItem> items = new ArrayList<>();

		/**
		 * True when another object in the list has equal text. The item itself is skipped by
		 * reference, so a list holding only that item yields false. Matching is case-sensitive.
		 */
		private boolean containsDuplicate(ValueItem item, ArrayList<ValueItem> items) {
			for (ValueItem i : items) {
				if (item != i && item.text.equals(i.text)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * In single-default mode a new default clears every existing flag, but duplicate text is
		 * still accepted. In multi-default mode an item whose text already appears is dropped
		 * silently, together with its default flag.
		 */
		public void addItem(ValueItem item) {
			if (!allowsMultipleDefaults()) {
				if (item.isDefault) {
					for (ValueItem defaultCandidate : items) {
						defaultCandidate.isDefault = false;
					}
				}
				this.items.add(item);
			} else {
				if (!containsDuplicate(item, items)) {
					this.items.add(item);
				}
			}
			// Notify if available
			if (observer != null) {
				observer.onChanged();
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ValueItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(LayoutIds.listItemLayout, null);
			}

			ValueItem item = items.get(position);

			// The item is stored on the row and on each button so onLVItemDefault, onLVItemRemove
			// and the tap handler can recover the ValueItem without a position lookup. Recycled
			// views are retagged on every call.
			convertView.setTag(item);

			ImageButton b = (ImageButton) convertView.findViewById(ResourceIds.defaultButton);
			if (item.isDefault) {
				b.setImageResource(DrawableIds.iconChecked);
			}
			else {
				b.setImageResource(DrawableIds.iconUnchecked);
			}
			b.setTag(item);

			TextView valueEntry = (TextView) convertView.findViewById(ResourceIds.valueText);
			valueEntry.setText(item.text);
			valueEntry.setTag(item);

			ImageButton r = (ImageButton) convertView.findViewById(ResourceIds.removeButton);
			r.setImageResource(DrawableIds.iconDelete);
			r.setTag(item);

			return convertView;
		}

		@Override
		public void onDragFinished() {
		}

		@Override
		public void moveAfter(Object item, Object target) {
			// The item is removed before the target is looked up so the index reflects the
			// shortened list. For example, moving a after c in [a,b,c] gives [b,c], finds c at 1,
			// inserts at 2 and yields [b,c,a]. No observer is notified here.
			items.remove(item);
			int index = items.indexOf(target);
			items.add(index + 1, (ValueItem) item);
		}

		@Override
		public void moveBefore(Object item, Object target) {
			// The removal happens first for the same reason: moving c before a in [a,b,c] gives
			// [a,b], finds a at 0, inserts at 0 and yields [c,a,b].
			items.remove(item);
			int index = items.indexOf(target);
			items.add(index, (ValueItem) item);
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
			return getCount() == 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		void notifyChanged() {
			if (observer != null) {
				observer.onChanged();
			}
		}

		/**
		 * Fills the list without notifying, so it must run before the adapter is set. An entry is
		 * kept only when the value helper turns its "N" text into a non-empty value string, but
		 * the raw "N" text is what gets stored. A malformed entry stops loading and keeps the
		 * entries read before it. Null or empty input leaves the list empty.
		 */
		public void loadValues(String values) {
			if (!TextUtils.isEmpty(values)) {
				try {
					JSONArray array;
					array = new JSONArray(values);
					int itemCount = array.length();
					for (int i = 0; i < itemCount; ++i) {
						JSONObject item = array.getJSONObject(i);
						valueHelper.setValue(access, item.getString("N"), DataEvent.EventMode.NO_UPDATE_UI);
						if (!TextUtils.isEmpty(valueHelper.getValueString())) {
							items.add(new ValueItem(item.getString("N"), item.getBoolean("D")));
						}
					}
				} catch (JSONException ex) {
					/* eat it */
				}
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			this.observer = observer;
		}

		public void removeItem(ValueItem item) {
			items.remove(item);
			// Notify if available
			if (observer != null) {
				observer.onChanged();
			}
		}

		void sortItems() {
			// Sorts case-insensitively, e.g. "apple", "Banana", "cherry". Collections.sort is
			// stable, so texts that are equal ignoring case keep their relative order.
			Collections.sort( items, new Comparator<ValueItem>(){
				@Override
				public int compare( ValueItem lhs, ValueItem rhs ) {
					return lhs.text.compareToIgnoreCase(rhs.text);
				}
			} );

			notifyChanged();
		}

		/**
		 * Normalizes the items in place before serializing, so the visible list changes too.
		 * Returns null rather than "[]" when no item remains.
		 */
		public String toJsonString() {
			JSONArray container = new JSONArray();

			JSONObject item;

			if (allowsMultipleDefaults()) {
				for (ValueItem i : items) {
					// Commas become spaces, e.g. "red,blue" becomes "red blue". This can create
					// new duplicates, which the next loop removes.
					i.text = i.text.replace(',',' ');
				}
				// Strip out all duplicates 'N'
				for (Iterator<ValueItem> iter = items.iterator(); iter.hasNext(); ) {
					ValueItem i = iter.next();
					if (containsDuplicate(i, items)) {
						iter.remove();
					}
				}
			}
			else {
				// Only the first default in list order keeps its flag, so [x*, y*, z] becomes [x*,
				// y, z].
				boolean foundDefault = false;
				for (ValueItem i : items) {
					if (i.isDefault) {
						if (foundDefault) {
							i.isDefault = false;
						}
						foundDefault = true;
					}
				}
			}

			for (ValueItem i : items) {
				item = new JSONObject();
				try {
					item.put("N", i.text);
					item.put("D", i.isDefault);
					container.put(item);
				} catch (JSONException e) {
				}
			}

			if (container.length() > 0) {
				return container.toString();
			}

			return null;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			this.observer = null;
		}
	}

	/**
	 * onCreate reads the values from a "listvalues" extra, which this method does not add. The
	 * option flags go into the extras that onCreate and hasChanges read back.
	 */
	public static Intent createEditIntent(FormContext access, EntryType entryType, String title, boolean isMultiSelect, boolean ordered, boolean editable, boolean lastDefault) {
		Intent intent = access.newIntent(ListValuesAct.class);
		intent.putExtra("entryType", entryType.toString());
		intent.putExtra("item.displayName", title);
		intent.putExtra("multiSelect", isMultiSelect);
		intent.putExtra("listClear", ordered);
		intent.putExtra("listEdit", editable);
		intent.putExtra("lastDefault", lastDefault);
		return intent;
	}

	/**
	 * Launches the limited variant, in which the option checkboxes are hidden and hasChanges
	 * reports no changes.
	 */
	public static Intent createNewIntent(FormContext access, boolean isLimitedEdit, EntryType type, String name, String title, boolean isMultiSelect) {
		Intent intent = access.newIntent(ListValuesAct.class);
		intent.putExtra("limited", isLimitedEdit);
		intent.putExtra("entryType", type.toString());
		intent.putExtra("item.name", name);
		intent.putExtra("item.displayName", title);
		intent.putExtra("multiSelect", isMultiSelect);
		return intent;
	}

	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private FormContext access;
	private boolean limited;
	private EditText valueInput;
	private EntryType entryType;
	private NativeData valueHelper;
	private MaterialListView valueList;
	private ValueListAdapter adapter;
	private String originalValues;
	private boolean multiSelect;

	private static final int CONFIRM_DISCARD = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CONFIRM_DISCARD:
				// OK keeps the changes, cancel drops them
				if (resultCode == RESULT_CANCELED) {
					cancelAndFinish();
				} else if (resultCode == RESULT_OK) {
					returnResult();
				}
				break;
		}
	}

	/**
	 * The input and the default checkbox are cleared even when the text was blank or the value
	 * helper rejected it.
	 */
	public void onAddValue(View view) {
		ValueItem item = buildInputItem();
		if (item != null) {
			adapter.addItem(item);
		}
		valueInput.setText("");
		((CheckBox) findViewById(ResourceIds.defaultCheck)).setChecked(false);
	}

	@Override
	public void onBackPressed() {
		PopupViewLayout popup = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
		// Back first closes an open popup. Otherwise confirmDiscard either shows the alert, whose
		// answer arrives in onActivityResult, or returns false and the screen is cancelled.
		if (!popup.closePopup() && !confirmDiscard()) {
			cancelAndFinish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.listValuesLayout);

		Intent intent = getIntent();
		access = new FormContext(this, intent);
		limited = intent.getBooleanExtra("limited", false);
		multiSelect = intent.getBooleanExtra("multiSelect", false);

		// In limited mode the option controls are hidden, the checkboxes are not loaded from the
		// intent, and the back button is wired to onTitlebarOnBack.
		if (limited) {
			findViewById(ResourceIds.titlebarClearButton).setVisibility(View.GONE);
			findViewById(ResourceIds.optionsPanel).setVisibility(View.GONE);
			findViewById(ResourceIds.optionsDivider).setVisibility(View.GONE);
			findViewById(ResourceIds.optionsLabel).setVisibility(View.GONE);
			findViewById(ResourceIds.optionsHelpButton).setVisibility(View.GONE);
			ImageButton backButton = (ImageButton) findViewById(ResourceIds.titlebarBackButton);
			backButton.setImageResource(DrawableIds.iconBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTitlebarOnBack( v );
				}
			});
		} else {
			((CheckBox) findViewById(ResourceIds.listClearCheck)).setChecked(intent.getBooleanExtra("listClear", true));
			((CheckBox) findViewById(ResourceIds.listEditCheck)).setChecked(intent.getBooleanExtra("listEdit", true));
			((CheckBox) findViewById(ResourceIds.lastDefaultCheck)).setChecked(intent.getBooleanExtra("lastDefault", false));
			((CheckBox) findViewById(ResourceIds.multiSelectCheck)).setChecked(multiSelect);
		}
		valueInput = (EditText) findViewById(ResourceIds.valueInput);

		TextView title = (TextView) findViewById(ResourceIds.titleText);
		title.setText(intent.getStringExtra("item.displayName"));

		entryType = EntryType.valueOf(intent.getStringExtra("entryType"));
		valueHelper = entryType.createValue();

		valueList = (MaterialListView) findViewById(ResourceIds.valueList);
		valueList.enableReordering();
		adapter = new ValueListAdapter();
		// Kept unchanged so confirmDiscard can compare it with the rebuilt JSON.
		originalValues = intent.getStringExtra("listvalues");
		adapter.loadValues( originalValues );
		valueList.setAdapter(adapter);
		valueList.setItemsCanFocus(true);
		entryType.setupInput(valueInput, true, true);
	}

	/**
	 * Returns null when the input is blank or the value helper yields an empty string.
	 */
	private ValueItem buildInputItem() {
		String text = readInputName();
		if (!TextUtils.isEmpty(text)) {
			boolean isDefault = ((CheckBox) findViewById(ResourceIds.defaultCheck)).isChecked();
			return new ValueItem(text, isDefault);
		}
		return null;
	}

	private String readInputName() {
		String text = valueInput.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			// The helper's normalized value string is returned rather than the raw text.
			valueHelper.setValue(access, text, DataEvent.EventMode.NO_UPDATE_UI);
			return valueHelper.getValueString();
		}
		return null;
	}

	/**
	 * Toggles the tapped row's flag. Turning a flag on in single-default mode clears every other
	 * row's flag.
	 */
	public void onLVItemDefault(View view) {
		ValueItem item = (ValueItem) view.getTag();
		if (item.isDefault) {
			item.isDefault = false;
		} else {
			item.isDefault = true;
			if (!allowsMultipleDefaults()) {
				for (ValueItem defaultCandidate : adapter.items) {
					if (defaultCandidate != item) {
						defaultCandidate.isDefault = false;
					}
				}
			}
		}
		adapter.notifyChanged();
	}

	/**
	 * Returns true in limited mode with multiSelect set. Otherwise it follows the multi-select
	 * checkbox live, so flipping that box changes how later adds, toggles and serialization treat
	 * defaults.
	 */
	private boolean allowsMultipleDefaults() {
		if (multiSelect && limited) {
			return true;
		}
		return ((CheckBox) findViewById(ResourceIds.multiSelectCheck)).isChecked();
	}

	public void onLVItemRemove(View view) {
		ValueItem item = (ValueItem) view.getTag();
		adapter.removeItem(item);
	}

	@Override
	public void onLayoutReady(PopupViewLayout popup) {
		// Each tip shows at most once, as tracked by markShownOnce. The add hint appears under the
		// add button while the list is empty, and the reorder hint appears centred once three or
		// more rows exist.
		if (valueList.isListEmpty()) {
			Tip t = Tip.ADD_VALUES;
			if (t.markShownOnce(this)) {
				Rect r = ViewUtils.getScreenRect(findViewById(ResourceIds.addValueButton));
				popup.showTip(t, r.centerX(), r.bottom, PopupPlacement.PopupPosition.TOP, this);
			}
		}
		if (valueList.getCount() >= 3) {
			Tip t = Tip.CHANGE_ORDER;
			if (t.markShownOnce(this)) {
				popup.showTip(t, popup.getWidth() / 2, popup.getHeight() / 2, PopupPlacement.PopupPosition.BOTTOM, this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registration with ActivityObserver is held only between onResume and onPause.
		ActivityObserver.getInstance().unregister( this );
	}

	@Override
	protected void onResume() {
		ActivityObserver.getInstance().register( this );
		super.onResume();
	}

	/**
	 * Holds the row whose long press started a drag. It is reset and cleared at the start of the
	 * next gesture event.
	 */
	private ListViewGroup.GestureEvent pendingEvent;

	private Runnable clearPendingRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingEvent != null) {
				pendingEvent.getItemView().resetDragState();
				pendingEvent = null;
			}
		}
	};

	/**
	 * Compares the four option checkboxes with the launch extras, using the same defaults as
	 * onCreate. Limited mode hides these options, so it always reports no change.
	 */
	private boolean hasChanges() {
		if (limited) {
			return false;
		}
		Intent intent = getIntent();
		if (((CheckBox) findViewById(ResourceIds.listClearCheck)).isChecked() != intent.getBooleanExtra("listClear", true)
			|| ((CheckBox) findViewById(ResourceIds.listEditCheck)).isChecked() != intent.getBooleanExtra("listEdit", true)
			|| ((CheckBox) findViewById(ResourceIds.lastDefaultCheck)).isChecked() != intent.getBooleanExtra("lastDefault", false)
			|| ((CheckBox) findViewById(ResourceIds.multiSelectCheck)).isChecked() != intent.getBooleanExtra("multiSelect", false)) {
			return true;
		}
		return false;
	}

	private boolean confirmDiscard() {
		// buildValuesValue commits any typed text into the list and normalizes it, so this check
		// also alters the list. Returns true when the alert is shown, which leaves the outcome to
		// onActivityResult.
		if (hasChanges() || ViewUtils.differs(originalValues, buildValuesValue())) {
			AlertAct.startWithNotify(this, StringIds.discardTitle, StringIds.discardMessage, CONFIRM_DISCARD, true);
			return true;
		}
		return false;
	}

	public void onSort(View view) {
		adapter.sortItems();
	}

	private void returnResult() {
		Intent intent = getIntent().putExtra("listvalues", buildValuesValue());
		intent.putExtra("listClear", ((CheckBox) findViewById(ResourceIds.listClearCheck)).isChecked());
		intent.putExtra("listEdit", ((CheckBox) findViewById(ResourceIds.listEditCheck)).isChecked());
		intent.putExtra("lastDefault", ((CheckBox) findViewById(ResourceIds.lastDefaultCheck)).isChecked());
		intent.putExtra("multiSelect", ((CheckBox) findViewById(ResourceIds.multiSelectCheck)).isChecked());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Pending input is added before serializing so a value that was typed but never added is kept.
	 * The result is null when the list ends up empty.
	 */
	private String buildValuesValue() {
		ValueItem item = buildInputItem();
		if (item != null) {
			adapter.addItem(item);
			valueInput.setText("");
		}
		return adapter.toJsonString();
	}

	public void onTitlebarActionClick(View view) {
		returnResult();
	}

	public void onTitlebarOnBack(View view) {
		if (!confirmDiscard()) {
			cancelAndFinish();
		}
	}

	public void onTitlebarOnClear(View view) {
		// Returns OK with a null list rather than cancelling, so the caller sees an explicit empty
		// value.
		Intent intent = getIntent().putExtra("listvalues", (String) null);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Subscribe
	public void onViewEvent( ListViewGroup.GestureEvent event ) {
		// Every gesture first resets any drag left over from an earlier long press.
		clearPendingRunnable.run();
		switch ( event.getType() ) {
			case SINGLE_TAP_FINISH:
				// A tap the row does not consume moves its item out of the list into the input and
				// default checkbox for editing. The item comes back only through onAddValue or a
				// save.
				if (!event.getItemView().consumeTap(event)) {
					ValueItem item = (ValueItem) event.getItemView().getTag();
					if (item != null) {
						valueInput.setText(item.text);
						((CheckBox) findViewById(ResourceIds.defaultCheck)).setChecked(item.isDefault);
						adapter.removeItem(item);
					}
				}
				break;
			case LONG_PRESS:
				// The event is kept so the next gesture can reset this row's drag state.
				pendingEvent = event;
				MaterialListView matList = (MaterialListView) event.getListView();
				matList.startDrag( event );
				break;
			default:
				break;
		}
	}


}
