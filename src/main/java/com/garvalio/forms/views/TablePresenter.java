/*
 * Connects a TableView to a ReportAdapter built from the Form2 context. It creates ListSnapshot
 * objects, runs queries on the io scheduler and binds their results to the view on the main
 * thread. It also keeps the current report name and the column set in step with the list's saved
 * JSON column specs. reportAdapter is only created by initReportAdapter, reached directly or
 * through createTableModel, and most methods use it without a null check, so it must have run
 * first. firstVisiblePosition is recorded on a click and reapplied on each rebind. columnsGuid
 * records which list the current columns were built for.
 */
package com.garvalio.forms.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.garvalio.ResourceIds;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.CancelChecker;
import com.garvalio.common.PrintLayout;
import com.garvalio.common.TextFitter;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.FormOptions;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.table.ListDataSource;
import com.garvalio.data.table.ListSnapshot;
import com.garvalio.data.table.ReportAdapter;
import com.garvalio.common.EntryType;
import com.garvalio.common.WhereClauses;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.print.page.PrintPage;
import com.garvalio.progress.ProgressController;
import com.garvalio.report.LoadMode;
import com.garvalio.render.engine.ParseMode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.views.ChartView;
import com.garvalio.views.ColumnCursor;
import com.garvalio.views.ColumnField;
import com.garvalio.views.ColumnMode;
import com.garvalio.views.FontStyle;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListColumn;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TablePresenter {
	/**
	 * The BreakMode received as equationHandler; it is handed to every ReportAdapter this
	 * presenter creates.
	 */
	private final TableView.BreakMode reportListener;
	private final Form2 reportContext;
	private final TableView.ItemClickListener touchListener;
	private final TableView tableView;
	private ReportAdapter reportAdapter;
	private String currentName;
	/**
	 * Scroll position captured in onItemClick and reapplied whenever a snapshot is bound, so the
	 * table reopens where the user tapped.
	 */
	private int firstVisiblePosition;
	private List<ColumnField> columns;
	/**
	 * Guid of the list that columns were built from; null forces the next applyColumns to rebuild
	 * them.
	 */
	private String columnsGuid;

	public TablePresenter(TableView tableView, Form2 reportContext, String reportName, TableView.Margin nr,
					   TableView.BreakMode equationHandler, TableView.Listener formMode, TableView.ItemClickListener touchListener) {
		this.tableView = tableView;
		// The view is given this presenter before anything else, so later view callbacks can reach
		// it.
		tableView.setPresenter(this);
		this.reportContext = reportContext;
		currentName = reportName;
		this.reportListener = equationHandler;
		this.touchListener = touchListener;
		if (nr == TableView.Margin.NO_TOP_MARGIN) {
			tableView.removeTopMargin();
		}
		// Row touches are routed to onItemClick only when a click listener was supplied.
		if (touchListener != null) {
			tableView.setOnItemTouchListener(this::onItemTouch);
		}
	}

	/**
	 * The success flag is ignored; the snapshot is rebound either way.
	 */
	private void refreshTable(ListSnapshot adapter, Boolean success) {
		refreshAdapter(adapter);
	}

	private void onItemTouch(HorzScrollListView listView, ColumnField columnField, ListColumn listColumn) {
		// The touched field is turned into a cursor on the column, which onItemClick passes on to
		// the listener.
		onItemClick(listColumn, listColumn.cursorFor(columnField));
	}

	private void loadAndRun(String reportName, Runnable callback) {
		setCurrentName(resolveName(reportName));
		if (callback != null) {
			callback.run();
		}
	}

	private void applyDefaultName() {
		setCurrentName(resolveName(null));
	}

	private ListSnapshot createTableModel(FormContext formContext, LoadMode.Token context, FormLayout formLayout,
								 CommandSource.RunMode runMode, ArrayList<String> arrayList) {
		// Every call replaces the shared reportAdapter before a snapshot is taken from it.
		initReportAdapter(formContext, context, formLayout, runMode, arrayList);
		return reportAdapter.createSnapshot(CommandSource.Token.LOAD_ALL_NO_PICTURES);
	}

	private void refreshAdapter(ListSnapshot adapter) {
		// The adapter currently on the view is closed before the new snapshot takes its place.
		closeAdapter();
		bindTableModel(adapter);
		adapter.setFirstVisible(firstVisiblePosition);
		tableView.setTableModel(adapter.getTableModel());

	}

	private void bindTableModel(ListSnapshot adapter) {
		adapter.bindTo(tableView);
		adapter.setFirstVisible(firstVisiblePosition);
		tableView.setTableModel(adapter.getTableModel());
		// The chart is fed the snapshot only while it is visible.
		ChartView chartView = tableView.findViewById(ResourceIds.chartView);
		if (chartView.getVisibility() == View.VISIBLE) {
			chartView.setInit(adapter);
		}
	}

	private void closeAdapter() {
		ListDataSource oldAdapter = tableView.getTableViewAdapter();
		if (oldAdapter != null) {
			oldAdapter.close();
		}
	}

	/**
	 * Synchronized because each call replaces the shared reportAdapter, so two builds on this
	 * presenter run one after the other. A null result means the build was cancelled or produced
	 * no snapshot.
	 */
	private synchronized ListSnapshot buildReport(FormContext formContext, LoadMode.Token context, FormLayout formLayout, CommandSource.RunMode runMode,
									 ArrayList<String> arrayList, CancelChecker cancelChecker, String routineName,
									 List<String> list) {
		ListSnapshot adapter = createTableModel(formContext, context, formLayout, runMode, arrayList);
		// Cancellation is checked once after the snapshot is built and again after the query is
		// bound.
		if (adapter == null || cancelChecker.isCancelled("createReportLoadCursorInBackground getNewAdapter")) {
			return null;
		}
		// The current name is re-resolved through the new adapter only when a layout was given.
		if (formLayout != null) {
			setCurrentName(resolveName(routineName));
		}
		FormOptions formOptions = reportAdapter.buildQuery(list, null, null,
				null, CommandSource.Token.LOAD_ALL_NO_PICTURES);
		reportAdapter.bindQuery(adapter, formOptions, formContext.access);
		if (cancelChecker.isCancelled("createReportLoadCursorInBackground doQuery")) {
			return null;
		}
		return adapter;
	}

	private Single<Boolean> runQuery(List<String> list, String tag,
						 EntryType entryType, String reportName, ListSnapshot snapshot, FormContext formContext) {
		FormOptions formOptions = reportAdapter.buildQuery(list, tag, entryType, reportName, snapshot.getLoadToken());
		return reportAdapter.executeQuery(snapshot, formOptions, formContext.access);
	}

	private void refreshAfterQuery(ListSnapshot adapter, Boolean toggle) {
		refreshAdapter(adapter);
	}

	// Blocks the calling thread until the query has delivered its result or failed
	public void loadSync(FormContext formContext, List<String> list, String tag,
						 EntryType entryType, String reportName) {
		// The adapter on the view is closed before a fresh snapshot is taken from the existing
		// reportAdapter.
		closeAdapter();
		final ListSnapshot adapter = reportAdapter.createSnapshot(CommandSource.Token.LOAD_ALL_NO_PICTURES);
		// The latch is released on both success and error, so the wait ends either way. If the
		// thread is interrupted, its interrupt flag is set again and the method returns without
		// waiting further.
		CountDownLatch done = new CountDownLatch(1);
		bindTableModel(adapter);
		FormOptions options = reportAdapter.buildQuery(list, tag, entryType, reportName, adapter.getLoadToken());
		Single<Boolean> query = reportAdapter.executeQuery(adapter, options, formContext.access);
		query
				.subscribeWith(new DisposableSingleObserver<Boolean>() {
					@Override
					public void onSuccess(Boolean success) {
						adapter.setFirstVisible(firstVisiblePosition);
						tableView.setTableModel(adapter.getTableModel());
						done.countDown();
					}
					@Override
					public void onError(Throwable error) {
						done.countDown();
					}
				});
		try {
			done.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public Single<Boolean> loadAsync(ListSnapshot adapter, FormContext formContext, List<String> list, String tag,
						 EntryType entryType, String reportName) {
		// With a report name, the query is deferred so that it is built and run on the io
		// scheduler only when subscribed, and its result is bound on the main thread. The returned
		// Single does nothing until subscribed.
		if (!TextUtils.isEmpty(reportName)) {
			return Single.defer(() -> runQuery(list, tag, entryType, reportName, adapter, formContext))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSuccess((result) -> refreshAfterQuery(adapter, result));
		}
		// Without a name, no query runs and the snapshot is simply rebound on the main thread.
		return Single.just(true).observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess((result) -> refreshTable(adapter, result));
	}

	public FormOptions getQuery(List<String> fields) {
		return reportAdapter.buildFilterQuery(fields);
	}

	public void initReportAdapter(FormContext formContext, LoadMode.Token context, FormLayout formLayout,
											  CommandSource.RunMode runMode, ArrayList<String> arrayList) {
		CommandSource commandSource = reportContext.buildCommandSource(
				formContext, runMode, arrayList, "ReportAdapter.getFooterRowTotal");
		// The command source is built from the same arrayList that the new ReportAdapter receives,
		// so both see the same list.
		this.reportAdapter = new ReportAdapter(formContext, reportContext, commandSource, currentName, formLayout, reportListener, arrayList, context);
	}

	public void onItemClick(ListColumn lastPinned, ColumnCursor position) {
		// The column's tag holds the row id; a column with no id is ignored, and in that case the
		// scroll position is not recorded either.
		Long id = (Long) lastPinned.getTag();
		if (id == null) {
			return;
		}
		// The scroll position is saved before the click is handled, so a rebind caused by the
		// click restores it.
		firstVisiblePosition = tableView.getFirstVisiblePosition();
		// Only normal-mode columns with a resolved cursor reach the click listener.
		if (lastPinned.getMode() == ColumnMode.Mode.MODE_NORMAL && position != null) {
			touchListener.handleClick(lastPinned, position, id);
		}
	}

	public void printTable(PrintPage page, ProgressController progressController, Rect printable, PrintLayout reportType, ListSnapshot adapter, ParseMode.Suggestion parseMode) {
		Context context = page.getContext();
		// In SINGLE_LAYOUT mode this method owns the page: it sets the page's bounds first and
		// finishes the page after rendering.
		if (parseMode == ParseMode.Suggestion.SINGLE_LAYOUT) {
			page.setBounds(printable);
		}
		adapter.bindTo(tableView);
		adapter.setFirstVisible(firstVisiblePosition);
		tableView.setTableModel(adapter.getTableModel());
		TextPaint textPaint = FontStyle.ARIAL.getPaint(context);
		// Text is fitted at size 36 into 80% of the printable width; for example, a width of 1000
		// gives a fitter width of 800.
		textPaint.setTextSize(36);
		TextFitter textFitter = new TextFitter(context, textPaint, 100, (int) (printable.width() * 0.8f));
		ParseMode.renderTable(progressController, tableView, printable, reportType, parseMode,
				false, page, textFitter);
		if (parseMode == ParseMode.Suggestion.SINGLE_LAYOUT) {
			page.finish();
		}
		tableView.finishRender();
	}

	public void scrollToItem(ColumnField findColumn, int position) {
		final HorzScrollListView listView = tableView.getListView();
		final ColumnField columnField = findColumn;
		// Once the list has scrolled to the column, the column is refreshed, locked against
		// resizing and sorting, and applied again. The default name is then reapplied in the
		// background.
		listView.scrollToColumn(findColumn, position,
				new Runnable() {
					@Override
					public void run() {
						columnField.refresh();
						columnField.setResizable(false);
						columnField.setSortable(false);
						listView.applyColumn(columnField);
						resetDefaultName();
					}
				});
	}

	public void refreshReportName() {
		ListDataSource currentListAdapter = tableView.getTableViewAdapter();
		if (currentListAdapter != null) {
			getReportName();
		}
	}

	public String getReportName() {
		return reportAdapter.getReportName();
	}

	public String getDisplayName() {
		ListDataSource currentListAdapter = tableView.getTableViewAdapter();
		if (currentListAdapter != null) {
			DbReportDao.ReportStatus status = getReportStatus();
			// For the listed statuses the name comes from resolving a null name; any other status
			// keeps the current name. Null is returned while the view has no adapter.
			switch(status) {
				case REPORT_NOT_FOUND:
				case NAMED_DEFAULT:
				case NO_NAME_DEFAULT:
				case NAMED_SAVED:
					return resolveName(null);
			}
			return getCurrentName();
		} else {
			return null;
		}
	}

	public void loadReportThen(String reportName, Runnable callback) {
		// Nothing runs, the callback included, while the view has no adapter; otherwise the name
		// is resolved and the callback runs on the background executor.
		if (tableView.getTableViewAdapter() != null) {
			BackgroundExecutor.getInstance().execute(() -> loadAndRun(reportName, callback));
		}
	}


	public String resolveName(String reportName) {
		return reportAdapter.nameFor(reportName);
	}

	public void resetDefaultName() {
		if (tableView.getTableViewAdapter() != null) {
			BackgroundExecutor.getInstance().execute(() -> applyDefaultName());
		}
	}

	public void setCurrentName(String name) {
		currentName = name;
	}

	public void setSaveEnabled(boolean enabled) {
		reportAdapter.setEnabled(enabled);
	}

	public void setButtonLabels(String left, String right) {
		tableView.getBtnRowView().setLabels(left, right, reportContext.getFlags());
	}

	public String getDefaultName() {
		ListDataSource adapter = tableView.getTableViewAdapter();
		if (adapter != null) {
			DbReportDao.ReportStatus status = getReportStatus();
			switch(status) {
				// Unlike getDisplayName, TEMPORARY also falls back here, and the fallback comes
				// from defaultNameFor rather than nameFor.
				case TEMPORARY:
				case REPORT_NOT_FOUND:
				case NAMED_DEFAULT:
				case NO_NAME_DEFAULT:
				case NAMED_SAVED:
					return resolveDefaultName(null);
			}
			return getCurrentName();
		}
		return null;
	}

	public String resolveDefaultName(String reportName) {
		return reportAdapter.defaultNameFor(reportName);
	}

	public void loadReport(FormContext formContext, boolean useRoutine, List<String> list, String reportName, FormLayout formLayout, CancelChecker cancelChecker, TableView.InsertPolicy insertPolicy) {
		// With useRoutine, the name is resolved in the background before loading starts, and no
		// load happens at all while the view has no adapter. In either path, loadReportInternal
		// only starts a chain that itself subscribes on the io scheduler.
		if (useRoutine) {
			loadReportThen(reportName, new Runnable() {
				@Override
				public void run() {
					loadReportInternal(formContext, LoadMode.Token.LOAD_VISIBLE_USE_REPORT_JOINS, list, reportName, formLayout,
							CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, cancelChecker, insertPolicy);
				}
			});
		} else {
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					loadReportInternal(formContext, LoadMode.Token.LOAD_VISIBLE_USE_REPORT_JOINS, list, reportName, formLayout,
							CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, cancelChecker, insertPolicy);
				}
			});
		}
	}

	public void flushEdits() {
		ListSnapshot adapter = getAdapter();
		if (adapter != null) {
			adapter.flush();
		}
	}

	public void saveReportAs(final String reportName, String routineName) {
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					DbReportDao.save(reportContext.getDatabaseKey(), reportContext.getFormKey(),
							reportName, routineName);
				}
			});
	}

	public void loadReportInternal(FormContext formContext, LoadMode.Token context, List<String> list, String routineName, FormLayout formLayout, CommandSource.RunMode runMode, CancelChecker cancelChecker, TableView.InsertPolicy insertPolicy) {
		// The same list is handed to the command source and to the adapter during the build, and
		// it is then passed to insertPolicy.onLoaded.
		final ArrayList<String> collected = new ArrayList<>();
		Single.fromCallable(() -> buildReport(formContext, context, formLayout, runMode, collected, cancelChecker, routineName, list))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new DisposableSingleObserver<ListSnapshot>() {
				@Override
				public void onSuccess(ListSnapshot adapter) {
					// In RxJava 2, a null returned from fromCallable arrives as onError rather
					// than here, and that path also calls onSkip.
					if (adapter == null ||
							cancelChecker.isCancelled("createReportLoadCursorInBackground runOnUiThread")) {
						if (insertPolicy != null) insertPolicy.onSkip();
						return;
					}
					bindTableModel(adapter);
					// Cancellation is checked again after binding; the snapshot stays bound, but
					// the policy is told to skip.
					if (cancelChecker.isCancelled("createReportLoadCursorInBackground addAdapterInUI")) {
						if (insertPolicy != null) {
							insertPolicy.onSkip();
						}
						return;
					}
					if (insertPolicy != null) insertPolicy.onLoaded(collected);
				}

				@Override
				public void onError(Throwable error) {
					if (insertPolicy != null) insertPolicy.onSkip();
				}
			});
	}

	public void bindQueryResults(ListSnapshot snapshot, GroupAccess groupAccess, List<String> list) {
		// Does the same query step as buildReport, without any cancellation checks.
		FormOptions query = reportAdapter.buildQuery(list, null, null, null, CommandSource.Token.LOAD_ALL_NO_PICTURES);
		reportAdapter.bindQuery(snapshot, query, groupAccess);
	}

	public FormLayout formatRow(FormLayout formLayout) {
		return reportAdapter.formatLayout(formLayout);
	}

	public ListSnapshot loadVisibleReport(FormContext formContext) {
		return createTableModel(formContext, LoadMode.Token.LOAD_VISIBLE_USE_REPORT_JOINS,
					null, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, null);
	}

	public FormOptions getReportStats() {
		return reportAdapter.getOptions();
	}

	public String getCurrentName() {
		return currentName;
	}

	public LoadMode.ReportType getReportType() {
		return reportAdapter.getReportKind();
	}

	public DbReportDao.ReportStatus getReportStatus() {
		// A null or empty name is reported as REPORT_NOT_FOUND without a database lookup.
		if (!TextUtils.isEmpty(currentName)) {
			return DbReportDao.statusOf(reportContext.getDatabaseKey(), reportContext.getFormKey(),
					currentName);
		} else {
			return DbReportDao.ReportStatus.REPORT_NOT_FOUND;
		}
	}

	public ListSnapshot getAdapter() {
		return tableView.getTableViewAdapter();
	}

	public boolean hasChanges() {
		return reportAdapter.hasChanges();
	}

	public boolean hasErrors() {
		return reportAdapter.hasErrors();
	}

	public boolean canExport() {
		return reportAdapter.canExport();
	}

	public boolean isSavedDefault() {
		// The adapter check short-circuits, so reportAdapter is only consulted once the view has
		// an adapter.
		return tableView.getTableViewAdapter() != null &&
				(getReportType() == LoadMode.ReportType.REPORT_IS_SAVED_DEFAULT);
	}

	/** Shows the snapshot's list: its columns when the table shows another list (or none) yet. */
	public void applyColumns(ListSnapshot snapshot) {
		JSONArray specs = snapshot.getColumns();
		// A snapshot without column specs leaves the columns and the current name unchanged.
		if (specs == null) {
			return;
		}
		// The current name becomes the list's guid even when the existing columns are kept.
		currentName = snapshot.getListGuid();
		// The same list without a rebuild request keeps the existing fields and only writes them
		// back. For example, with list A shown, another snapshot of A triggers a save, while a
		// snapshot of B rebuilds the columns.
		if (columns != null && currentName.equals(columnsGuid) && !snapshot.isRebuildColumns()) {
			saveColumns();
			return;
		}
		columns = new ArrayList<>();
		for (int i = 0; i < specs.length(); i++) {
			JSONObject spec = specs.optJSONObject(i);
			// Each column is parsed on its own, so a spec that throws, such as a null entry or an
			// unknown grouping name, drops only that column.
			try {
				ColumnSettings settings = ColumnSettings.fromJson(spec);
				ColumnField field = new ColumnField(tableView.getContext(), settings, reportContext.getTitle());
				String where = spec.optString("where");
				if (!TextUtils.isEmpty(where)) {
					field.setWhereClauses(WhereClauses.parse(where, reportContext.getGuid(), settings.getEntryType()));
				}
				// A sort index above zero marks the column as sorted, and its direction defaults
				// to ascending; zero or a missing index leaves it unsorted.
				if (spec.optInt("sort") > 0) {
					field.setAscending(spec.optBoolean("ascending", true));
					field.setSort(true, spec.optInt("sort"));
				}
				field.setGrouping(ColumnField.Grouping.valueOf(spec.optString("grouping", "NONE")));
				field.setCharted(spec.optBoolean("charted"));
				field.setCollapsed(spec.optBoolean("collapsed"));
				// A width is only set when one was stored; otherwise the column keeps its default
				// width.
				if (spec.has("width")) {
					field.setWidth(spec.optInt("width"));
				}
				columns.add(field);
			} catch (RuntimeException e) {
				// a column this version cannot read is left out
			}
		}
		// The guid is recorded only after all columns are built, just before the view receives
		// them.
		columnsGuid = currentName;
		tableView.setColumns(columns);
	}

	/** The columns of the list, shown and hidden. */
	public List<ColumnField> getColumns() {
		return columns;
	}

	/** Writes the columns as they are now (title, place, width, sort, filter ...) to the list. */
	public void saveColumns() {
		// Nothing is written before an adapter exists or before columns have been built.
		if (reportAdapter == null || columns == null) {
			return;
		}
		List<ColumnField> hidden = tableView.getHiddenFields();
		JSONArray specs = new JSONArray();
		try {
			for (ColumnField field : columns) {
				JSONObject spec = field.getSettings().toJson();
				// The hidden flag comes from the view's hidden fields. No filter is written as an
				// empty string and no sort as 0, which is how applyColumns reads them back.
				spec.put("title", field.getTitle()).put("hidden", hidden.contains(field))
						.put("where", field.getWhereClauses() != null ? field.getWhereClauses().serialize() : "")
						.put("sort", field.isSorted() ? field.getSortIndex() : 0).put("ascending", field.isAscending())
						.put("grouping", field.getGrouping().name()).put("charted", field.isCharted())
						.put("collapsed", field.isCollapsed());
				// Width is written only for columns that are not auto-width, so on reading, a
				// missing width leaves the column at its default width.
				if (!field.isAutoWidth()) {
					spec.put("width", field.getCurrentWidth());
				}
				specs.put(spec);
			}
		} catch (JSONException e) {
			return;
		}
		reportAdapter.saveColumns(specs);
	}

	public void setColumnWidth(ColumnField field, int width) {
		field.setWidth(width);
		tableView.getListView().applyColumn(field);
		// The new width is applied to the view and saved at once.
		saveColumns();
	}

	/** Sets the filter of the field's column (WhereClauses JSON; empty for none) and keeps it. */
	public void setFieldFilter(String fieldName, String selection) {
		ColumnField field = tableView.getBtnRowView().findColumn(fieldName);
		if (field != null) {
			// An empty selection removes the field's filter, and the adapter's filter for that
			// field is cleared as well; an unknown field name changes nothing.
			field.setWhereClauses(TextUtils.isEmpty(selection) ? null
					: WhereClauses.parse(selection, reportContext.getGuid(), field.getSettings().getEntryType()));
			if (TextUtils.isEmpty(selection) && reportAdapter != null) {
				reportAdapter.clearFilter(fieldName);
			}
			saveColumns();
		}
	}

	/** The list (guid or title) the next load shows, with its saved columns. */
	public void restoreReport(String reportName) {
		// The name is only resolved once an adapter exists. Clearing columnsGuid makes the next
		// applyColumns rebuild the columns for this list.
		setCurrentName(reportAdapter != null ? resolveName(reportName) : reportName);
		columnsGuid = null;
	}

	/** True when the form has a field, so records can be entered. */
	public boolean allowsEntries() {
		// The first item of field kind is enough to answer true.
		for (FormDefinition item : reportContext.getItems()) {
			if (item.getKind() == FormDefinition.KIND_FIELD) {
				return true;
			}
		}
		return false;
	}

	public void clearTemporary() {
		if (reportAdapter != null) {
			reportAdapter.clearTemporary();
		}
	}

	public boolean hasJoins() {
		return reportAdapter != null && reportAdapter.hasJoins();
	}

	public boolean isShowingJoins() {
		return reportAdapter != null && reportAdapter.isShowingJoins();
	}

	/** Shows or hides the lookup columns from the next load on (the columns are kept first). */
	public void setShowJoins(boolean show) {
		// The current columns are saved before the switch, so their layout is kept across the
		// change.
		saveColumns();
		if (reportAdapter != null) {
			reportAdapter.setShowJoins(show);
		}
	}

	/** Lets go of the rows; the next load shows the list's columns anew. */
	public void reset() {
		tableView.stopLoading();
		// Clearing columnsGuid makes the next applyColumns rebuild the columns even for the same
		// list.
		columnsGuid = null;
	}
}
