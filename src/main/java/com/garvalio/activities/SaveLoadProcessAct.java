/*
 * Lists the saved layouts of one form and returns the chosen layout's guid under LAYOUT_GUID, with
 * "executeProcess" telling the caller whether to run it. loadLayouts reads the layouts through a
 * FormExporter listener, and showLayouts adds one row per layout on the UI thread. Outside
 * pick-only mode, an input row on top lets the user create a new layout, whose guid is returned
 * once creation reports back. Back and the title bar's back button cancel.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.GarvalioApp;
import com.garvalio.common.ButtonStyle;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.Drawables;
import com.garvalio.Ids;
import com.garvalio.Layouts;
import com.garvalio.Strings;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.FormExporter;
import com.garvalio.data.db.FormNames;
import com.garvalio.views.ListRow;
import com.garvalio.views.RowView;
import com.garvalio.views.TextInputRow;
import com.garvalio.views.TitleBarView;
import com.garvalio.layout.LayoutItem;

import java.util.List;

/**
 * List of data layouts included in this process.
 */
public class SaveLoadProcessAct extends BaseActivity
		implements PopupViewLayout.PopupListener {
	private FormContext formContext;
	private String formGuid;
	/**
	 * When true there is no input row, and an empty layout list closes the screen instead of
	 * creating defaults.
	 */
	private boolean pickOnly;
	private LinearLayout listLayout;
	private TextInputRow newLayoutView;
	/**
	 * Open button on each row: returns the row's layout without execution.
	 */
	private ButtonStyle openClickAdapter =
			new ButtonStyle(
					Drawables.openIcon,
					ButtonStyle.Alignment.CENTER,
					new View.OnClickListener() {
						@Override
						public void onClick(View row) {
							// Row tags are ListRow objects whose data is the LayoutItem, as set in
							// addLayoutRow.
							LayoutItem layout = (LayoutItem)
									((ListRow) row.getTag()).getData();
							returnLayoutResult(layout.getGuid(), false);
						}
					});
	/**
	 * Used for a tap on the row itself: returns the layout with execute set.
	 */
	private View.OnClickListener executeClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View layoutItem) {
					LayoutItem layout = (LayoutItem)
							((ListRow) layoutItem.getTag()).getData();
					returnLayoutResult(layout.getGuid(), true);
				}
			};

	private void ensureDefaultItems() {
		FormExporter.createDefaults(
				formContext,
				FormNames.getForm(formContext.groupAccess, formGuid),
				formGuid);
	}

	/**
	 * Add row to list and configure it.
	 */
	private void addLayoutRow(LayoutItem layout) {
		ListRow listRow =
				new ListRow(
						ListRow.RowKind.STANDARD, null, 0,
						new SpannableString(layout.getTitle()), null,
								ListRow.DEFAULT_START,
								ListRow.DEFAULT_END,
								openClickAdapter,
								executeClickListener,
								false,
								layout, null);
		RowView listRowView =
				new RowView(this, listRow.getLayoutType());
		listRowView.bind(
				listRow, executeClickListener, null, null, null);
		listRow.setRowView(listRowView);

		listRowView.setOnClickListener(executeClickListener);
		listRowView.setTag(listRow);
		listLayout.addView(listRowView);
	}

	private void showLayouts(final List<LayoutItem> layouts) {
		// Rows are added on the UI thread whichever thread the listener calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Add to list.
				for (LayoutItem layout : layouts) {
					addLayoutRow(layout);
				}
			}
		});
	}

	/**
	 * Return RESULT_CANCELLED.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Read from the database.
	 */
	private void loadLayouts() {
		FormExporter.loadLayouts(
				formContext.groupAccess, formGuid, pickOnly,
				new FormExporter.LayoutsListener() {

					/**
					 * When no layouts are found, create the default ones and read again,
					 * unless only picking is allowed.
					 */
					@Override
					public void onLayouts(List<LayoutItem> layouts) {
						// After the defaults are created the list is read only once more, and that
						// result is shown even if it is still empty.
						if (layouts.isEmpty()) {
							// In pick-only mode nothing is created: an alert is shown and the
							// screen finishes without setResult, which Android reports as
							// RESULT_CANCELED.
							if (!pickOnly) {
								// Make sure that "the default" layout also exists.
								ensureDefaultItems();
								// And read again.
								FormExporter.reloadLayouts(
										formContext.groupAccess, formGuid, pickOnly,
										new FormExporter.LayoutsListener() {
											@Override
											public void onLayouts(List<LayoutItem> layouts) {
												showLayouts(layouts);
											}
									});
							}
							else {
								// Show an information message and cancel this screen.
								AlertAct.show(
										SaveLoadProcessAct.this, Strings.noLayoutsTitle, Strings.noLayoutsMessage);
								// close this screen as it is meaningless
								finish();
							}
						}
						else {
							showLayouts(layouts);
						}
					}
				});
	}

	public static final String FORM_GUID = "formGuid";
	public static final String LAYOUT_GUID = "layoutGuid";

	public static Intent createIntent(
			FormContext formContext, String formGuid, boolean pickOnly) {
		Intent intent = formContext.newIntent(SaveLoadProcessAct.class);
		intent.putExtra(FORM_GUID, formGuid);
		intent.putExtra("pickOnly", pickOnly);
		return intent;
	}

	private void createNewLayout() {
		// Null in pick-only mode, where there is no input row.
		if (newLayoutView != null) {
			String newTitle = newLayoutView.getEditTextValue();
			if (!TextUtils.isEmpty(newTitle)) {
				// Do not allow editing the non-saved title anymore - avoid possible multiple-taps.
				newLayoutView.setEditEnabled(false);
				// The result is returned only from the creation callback, with execute false; an
				// empty title instead shows a message and leaves the input editable.
				FormExporter.createLayout(
						formContext.groupAccess, formGuid, newTitle, false,
						new FormExporter.CreateListener() {
							@Override
							public void onCreated(long c, String layoutGuid) {
								returnLayoutResult(layoutGuid, false);
							}
					});
			}
			else {
				((GarvalioApp) getApplication()).showResource(
						Strings.emptyLayoutTitle, 0);
			}
		}
	}

	/**
	 * Finish this activity with OK or with execution action in addition
	 * @param layoutGuid New layout guid
	 * @param execute true if the completed layout shall be executed after return
	 */
	private void returnLayoutResult(String layoutGuid, boolean execute) {
		// Extras go onto the launching intent, which is returned as the OK result.
		Intent intent = getIntent();
		intent.putExtra(LAYOUT_GUID, layoutGuid);
		intent.putExtra("executeProcess", execute);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setupTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(Ids.titleBar);
		titleBar.setTitleText(Strings.saveLoadProcessTitle);
		titleBar.setIcon(Drawables.processIcon);
		titleBar.setLeftButton(Drawables.backIcon,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cancel();
					}
				});
	}

	@Override
	public void onLayoutReady(PopupViewLayout panel) {
	}

	/**
	 * Finish returning RESULT_CANCELLED.
	 */
	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(Layouts.saveLoadList);
		Intent intent = getIntent();

		formContext = new FormContext(this, intent);
		formGuid = intent.getStringExtra(FORM_GUID);
		pickOnly = intent.getBooleanExtra("pickOnly", false);
		listLayout = (LinearLayout) findViewById(Ids.list);

		TextView textView = (TextView) findViewById(Ids.formName);
		textView.setText(
				FormNames.getFormName(formContext.groupAccess, formGuid));
		textView = ((TextView) findViewById(Ids.listHeader));
		textView.setText(Strings.savedListHeader);

		setupTitleBar();

		// The input row comes first, so loadLayouts appends the layout rows below it.
		if (!pickOnly) {
			newLayoutView =
					new TextInputRow(
							this,
							null,
							Strings.newLayoutTitle,
							Strings.newLayoutHint,
							new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							createNewLayout();
						}
					});
			listLayout.addView(newLayoutView);
		}

		loadLayouts();
	}
}
