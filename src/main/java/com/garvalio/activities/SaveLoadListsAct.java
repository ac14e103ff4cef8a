/*
 * Shows a form's saved reports below an input row for a report title. The user can save the title,
 * pick a report to return, check one report as selected, or delete one after confirmation.
 * onCreate adds the input row first, so report rows start at child index 1, and registers the
 * launching intent as an OK result. saveReport and onLVItemClick then add the chosen report's guid
 * and title to that same intent. selectReport gives state 4 to the checked row and moves any other
 * row holding 4 to 3, both on the row objects and through DbReportDao.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.common.PopupViewLayout;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.Drawables;
import com.garvalio.Ids;
import com.garvalio.Layouts;
import com.garvalio.Strings;
import com.garvalio.adapters.ReportAdapter;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.data.db.FormNames;
import com.garvalio.views.TextInputRow;
import com.garvalio.views.TitleBarView;

/**
 * Save and Load form's (state) lists / reports.
 */
public class SaveLoadListsAct extends BaseActivity
		implements PopupViewLayout.PopupListener,
				CompoundButton.OnCheckedChangeListener {
	private FormContext formContext;
	private String formGuid;
	private String reportGuid;
	/**
	 * Guid of the report whose title prefills the input; it is reused as the id when the saved
	 * title is unchanged.
	 */
	private String chosenReportGuid;
	/**
	 *  Report title before edit.
	 */
	private String originalReportTitle;
	private LinearLayout listLayout;
	private TextInputRow newReportView;

	private void closeScreen() {
		finish();
	}
	/**
	 * An unchanged title updates the chosen report, and any other non-empty title inserts a new
	 * one, so editing "Weekly" to "Weekly 2" creates a new report rather than renaming. Returns
	 * true when the caller should finish; an empty title shows a toast and returns false.
	 */
	private boolean saveReport(GroupAccess account) {
		String newTitle = newReportView.getEditTextValue();
		if (!TextUtils.isEmpty(newTitle)) {
			String reportId;
			if (newTitle.equals(originalReportTitle)) {
				reportId = chosenReportGuid;
				DbReportDao.updateReport(
						account, formGuid, reportId, reportGuid, newTitle);
			}
			else {
				reportId = DbReportDao.insertReport(
						account, formGuid, newTitle);
			}
			// Extras go onto the launching intent, which onCreate already passed to setResult, so
			// they travel with the result.
			Intent intent = getIntent();
			intent.putExtra("reportTitle", newTitle);
			String finalReportId = reportId;
			intent.putExtra("reportGuid", finalReportId);
			return true;
		}
		else {
			Toast.makeText(this,
					Strings.emptyReportTitle,
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Detaching the listener keeps this programmatic change from re-entering onCheckedChanged and
	 * writing the state a second time.
	 */
	private void setCheckedSilently(View chosenView, boolean doCheck) {
		CheckBox checkBox = (CheckBox) chosenView.findViewById(Ids.checkbox);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(doCheck);
		checkBox.setOnCheckedChangeListener(this);
	}

	private void setupTitleBar() {
		TitleBarView titleBar = (TitleBarView) findViewById(Ids.titleBar);
		titleBar.setTitleText(Strings.saveLoadListsTitle);
		titleBar.setIcon(Drawables.listsIcon);
		titleBar.setLeftButton(Drawables.backIcon,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						closeScreen();
					}
				});
		titleBar.setRightButton(Drawables.saveIcon,
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isClosing = saveReport(formContext.groupAccess);
				if (isClosing) {
					finish();
				}
			}
		});
	}

	/**
	 * Unselect previously selected and select the newly chosen.
	 */
	public void selectReport(String formGuid, ReportAdapter.ReportRow report) {
		// One dao serves the whole loop and is closed in finally, even if a write throws.
		DbReportDao reportDao = DbReportDao.open(formContext.groupAccess);
		try {
			int childCount = listLayout.getChildCount();
			// Index 0 is the new-report input row, which carries no ReportRow tag, so the loop
			// starts at 1.
			if (childCount > 1) {
				for (int childIndex = 1; childIndex < childCount; childIndex++) {
					View childView = listLayout.getChildAt(childIndex);
					ReportAdapter.ReportRow reportByTag = (ReportAdapter.ReportRow) childView.getTag();
					// Selecting current | unselecting previous.
					if (reportByTag == report) {
						// Rows are matched by reference to the given ReportRow, and a row already
						// in state 4 is not written again.
						if (reportByTag.getState() != 4) {
							reportDao.setState(
									formGuid, reportByTag.getGuid(), 4);
							reportByTag.setState(4);
							setCheckedSilently(childView, true);
						}
					}
					else if (reportByTag.getState() == 4) {
						reportDao.setState(formGuid,
								reportByTag.getGuid(), 3);
						reportByTag.setState(3);
						setCheckedSilently(childView, false);
					}
				}
				listLayout.invalidate();
			}
		}
		finally {
			reportDao.close();
		}
	}

	private static final String FORM_GUID = "formGuid";
	private static final String REPORT_GUID = "reportGuid";
	private static final String CHOSEN_REPORT_GUID = "chosenReportGuid";
	private static final String REPORT_TITLE = "reportTitle";

	/**
	 * Returns null when reportGuid is null, so callers must check the result; an empty
	 * chosenReportGuid is simply left out.
	 */
	public static Intent createIntent(FormContext form_context, String formGuid, String reportGuid, String chosenReportGuid) {
		Intent intent = form_context.newIntent(SaveLoadListsAct.class);
		intent.putExtra(FORM_GUID, formGuid);
		if (!TextUtils.isEmpty(chosenReportGuid)) {
			intent.putExtra(CHOSEN_REPORT_GUID, chosenReportGuid);
		}
		if (reportGuid != null) {
			intent.putExtra(REPORT_GUID, reportGuid);
		}
		else {
			return null;
		}
		return intent;
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	public void onLayoutReady(PopupViewLayout panel) {
		// Focus the new report only after the popout has become visible.
		if (listLayout.getChildCount() == 1) {
			newReportView.postDelayed(new Runnable() {
				@Override
				public void run() {
					newReportView.focusInput();
				}
			}, 100);
		}
	}

	/**
	 * Unselect previous report when newly selecting another.
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		// The checkbox tag must be the row's ReportRow.
		ReportAdapter.ReportRow report = (ReportAdapter.ReportRow) checkBox.getTag();
		// Record touched state while row-checks change, excluding the active row.
		if (isChecked) {
			selectReport(formGuid, report);
		}
		else {
			// Unchecking writes state 3 for this row only; checking goes through selectReport,
			// which also clears the previously selected row.
			DbReportDao.updateState(
					formContext.groupAccess, formGuid, report.getGuid(), 3);
			report.setState(3);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(Layouts.saveLoadList);
		Intent intent = getIntent();

		formContext = new FormContext(this, getIntent());
		formGuid = intent.getStringExtra(FORM_GUID);
		// Registered up front, so leaving by back still returns RESULT_OK with this intent and any
		// extras added to it later.
		setResult(RESULT_OK, intent);

		reportGuid = intent.getStringExtra(REPORT_GUID);
		chosenReportGuid = intent.getStringExtra(CHOSEN_REPORT_GUID);
		listLayout = (LinearLayout) findViewById(Ids.list);
		TextView textView = (TextView) findViewById(Ids.formName);
		textView.setText(
				FormNames.getFormName(formContext.groupAccess, formGuid));
		textView = ((TextView) findViewById(Ids.listHeader));
		textView.setText(Strings.savedListHeader);

		setupTitleBar();

		newReportView = new TextInputRow(
				this,
				null,
				Strings.newReportTitle,
				Strings.newReportHint,
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean shouldClose = saveReport(formContext.groupAccess);
				if (shouldClose) {
					finish();
				}
			}
		});

		listLayout.addView(newReportView);

		// Prefill the title of the chosen report, or focus the empty input.
		ReportAdapter reportAdapter =
				new ReportAdapter(this);
		// This title becomes originalReportTitle, which saveReport compares against to choose
		// between update and insert.
		originalReportTitle = reportAdapter.getReportTitle(
				formContext.groupAccess, formGuid, chosenReportGuid);
		if (!TextUtils.isEmpty(originalReportTitle)) {
			newReportView.setText(originalReportTitle);
		}
		else {
			newReportView.focusInput();
		}

		// Report rows follow the input row, which matches the start index of 1 in selectReport.
		int count = reportAdapter.getCount();
		for (int index = 0; index < count; index++) {
			listLayout.addView(
					reportAdapter.getView(
							index, null, listLayout));
		}
	}

	/**
	 * Activate the selected report.
	 */
	public void onLVItemClick(View layoutItemView) {
		ReportAdapter.ReportRow report =
				(ReportAdapter.ReportRow) layoutItemView.getTag();
		Intent intent = getIntent();
		// Returns the tapped report without saving whatever is typed in the input row.
		intent.putExtra(REPORT_GUID, report.getGuid());
		intent.putExtra(REPORT_TITLE, report.getTitle());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onLVItemRemove(View layoutItemView) {
		ReportAdapter.ReportRow report =
				(ReportAdapter.ReportRow) layoutItemView.getTag();

		int childCount = listLayout.getChildCount();
		// The instanceof check skips rows without a ReportRow tag, such as the input row.
		for (int index = 0; index < childCount; index++) {
			View childView = listLayout.getChildAt(index);
			Object viewTag =
					childView.getTag();
			if (viewTag instanceof ReportAdapter.ReportRow) {
				ReportAdapter.ReportRow reportByTag =
						(ReportAdapter.ReportRow) viewTag;
				if (report.equals(reportByTag)) {
					ConfirmDialog2 confirmation =
							new ConfirmDialog2(this);
					confirmation.setTitleRes(
							Strings.deleteReportTitle);
					confirmation.setMessage(
							getString(
									Strings.deleteReportMessage,
									report.getTitle()));
					final String reportGuid = report.getGuid();
					confirmation.setListener(
							new ConfirmDialog2.ResultListener() {
						@Override
						public void onResult(int which) {
							// Only a result of -1 removes the row and deletes the report; any
							// other answer leaves both in place.
							if (which == -1) {
								listLayout.removeView(childView);
								DbReportDao.deleteReport(
										formContext.groupAccess,
												formGuid, reportGuid);
							}
						}
					});
					confirmation.show();
					// The search ends at the first matching row.
					break;
				}
			}
		}
	}

	public void onLVItemDefault(View layoutItemView) {
		// No default.
	}
}
