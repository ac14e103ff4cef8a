/*
 * Drives one form screen. It builds an EntryData for a form, lays out and attaches its controls
 * into a FormRunView and a FormRunControlView, loads records into a CommandSource and then
 * refreshes the controls from it. Loading is built from RxJava Singles: the record is picked on
 * the caller's or the main thread, the database load runs on an io thread and the refresh runs on
 * the main thread. Most calls into the data source are made while holding the data source object
 * as a lock. initialize must run first, since most methods use dataSource, runContext or form
 * without a null check.
 */
package com.garvalio.views;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garvalio.GarvalioApp;
import com.garvalio.async.PermissionCallback;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;
import com.garvalio.params.FormCommandData;
import com.garvalio.common.AppSettings;
import com.garvalio.common.ViewUtils;
import com.garvalio.form.EntryData;
import com.garvalio.ui.FormControl;
import com.garvalio.entry.EntryControl;
import com.garvalio.entry.layout.ControlLayout;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.data.Form;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormContext;
import com.garvalio.model.FormInfo;
import com.garvalio.data.FormOptions;
import com.garvalio.data.RecordCursor;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class RunViewController {
	public String caption;
	private final FormRunView formRunView;
	private final FormRunControlView controlView;
	private EntryData form;
	private CommandSource dataSource;
	/**
	 * Form position of the shown record: -1 means the record is taken from the data source rather
	 * than the cursor, and values from 0 are cursor positions. It starts at -2, which is neither,
	 * so hasPrevious and hasNext give false until a position is set.
	 */
	private int position;
	private FormContext runContext;
	private Form layoutTemplate;

	public RunViewController(FormRunView formRunView,
			FormRunControlView fullControlView, String caption) {
		super();
		this.formRunView = formRunView;
		this.controlView = fullControlView;
		this.caption = caption;
		this.position = -2;
	}

	private Boolean clearTransaction(Boolean loaded) {
		dataSource.clearTransaction();
		return loaded;
	}

	/**
	 * Fetches the fields again only when the record load succeeded and the caller asked for view
	 * updates; otherwise the flag passes through unchanged.
	 */
	private Single loadIfNeeded(boolean updateViews, Boolean loaded) {
		if (loaded && updateViews) {
			return startLoad();
		}
		return Single.just(loaded);
	}

	/**
	 * Runs on an io thread through loadRecordObservable. It moves the cursor to the position and
	 * takes its record id, or uses the data source's id for position -1. A cursor that cannot
	 * reach the position raises IllegalStateException, which reaches the subscriber as an error.
	 */
	private Single loadRecordAt(int formPos, RecordCursor recordCursor,
			final FormOptions filter, CommandSource.LoadMode mode) {
		synchronized (dataSource) {
			this.setPosition(formPos);
			final long recordId;
			String idString;
			// -1 means the record comes from the data source instead of the cursor
			if (position != -1) {
				if (!recordCursor.moveToFormPosition(position)) {
					throw new IllegalStateException("loadRecordTask "
							+ "cannot moveToFormPosition " + formPos + " "
							+ recordCursor);
				}
				recordId = recordCursor.getRecordId("RunView TA " + dataSource);
				idString = "Pos =" + position + " Cursor RecId=" + recordId
						+ " DSRec=" + dataSource.getRecordId();
			} else {
				recordId = dataSource.getRecordId();
				idString = "Pos =" + position + " DSRec=" + recordId;
			}
			return scheduleRecordTask(recordCursor.getDatabase(), recordId,
					filter, mode, idString);
		}
	}

	/**
	 * First step of loadRecordAndUpdate, run on the main thread. The cursor is acquired here and
	 * released by that chain's doFinally, also after an error. When the chosen id differs from the
	 * data source's current one, the form is cleared and reset before the load.
	 */
	private Single prepareRecord(
			RecordCursor recordCursor, int frmPos) {
		synchronized (dataSource) {
			recordCursor.acquire();
			this.setPosition(frmPos);
			long recordId;
			if (position != -1) {
				if (!recordCursor.moveToFormPosition(position)) {
					throw new IllegalStateException("loadRecordTask "
							+ "cannot moveToFormPosition " + frmPos + " "
							+ recordCursor);
				}
				recordId = recordCursor.getRecordId("RunView TA " + dataSource);
			} else {
				recordId = dataSource.getRecordId();
			}
			if (dataSource.getRecordId() != recordId) {
				form.clear();
				form.reset();
			}
			return Single.just(recordId);
		}
	}

	private Single loadWithId(
			final RecordCursor recordCursor, final FormOptions filter, 
			CommandSource.LoadMode mode, String idString, Long recordId) {
		return scheduleRecordTask(recordCursor.getDatabase(), recordId,
				filter, mode, idString);
	}

	/**
	 * A failed load gives false at once. With reload, the fields are fetched again and the view is
	 * refreshed on the main thread from that result; without it, the view is refreshed
	 * immediately.
	 */
	private Single applyUpdate(final boolean reload, Boolean b) {
		if (b) {
			synchronized (dataSource) {
				if (reload) {
					return dataSource.loadFields(runContext,
							layoutTemplate, this)
							.observeOn(AndroidSchedulers.mainThread()).map(loaded -> refreshAndReturn((Boolean) loaded));
				} else {
					refreshView();
					return Single.just(true);
				}
			}
		}
		return Single.just(false);
	}

	/**
	 * Does nothing and gives false when the activity is finishing. Otherwise, under the lock, the
	 * context state and the data source are reset and the record is loaded, in that order. The
	 * result is true once loadRecord returns.
	 */
	private Single runRecordTask(SQLiteDatabase sdb,
			FormOptions filter, long recordId, CommandSource.LoadMode mode, String idString) {
		if (runContext.getActivity().isFinishing()) {
			return Single.just(false);
		}
		synchronized (dataSource) {
			runContext.resetState();
			dataSource.beginLoad(runContext, "RunView");
			dataSource.reset();
			dataSource.loadRecord(runContext, sdb, filter, recordId,
					mode, 1, idString);
		}
		return Single.just(true);
	}

	private Single runTaskOn(RecordCursor recordCursor, long recordId, 
			final FormOptions filter, CommandSource.LoadMode mode, String idString) {
		return scheduleRecordTask(recordCursor.getDatabase(), recordId,
				filter, mode, idString);
	}

	private void onRecordLoaded(Boolean b) {
		this.refreshView();
	}

	private Boolean refreshTransactionAndReturn(Boolean loaded) {
		refreshView();
		return loaded;
	}

	/**
	 * Layout runs before attaching, and populateControls then skips any control whose layout item
	 * is null. Controls are laid out as not read-only and without a menu, and onBound runs last,
	 * after the controls are in the views.
	 */
	private void bindForm(AppSettings aSet,
			ControlLayout template, ArrayList<String> menuNames) {
		applyLayoutToControls(this.form.getControls(), aSet, template,
				false, false, aSet.getControlCount(),
				aSet.getMaxWidth());
		populateControls(form.getControls(),
				formRunView, controlView, menuNames);
		this.formRunView.setBackgroundColor(AppSettings.getBackgroundColor(this.runContext.theme));
		form.onBound();
	}

	/**
	 * Each control gets defaults from the template by its name, scaled by the template's scale for
	 * these settings; a control with no defaults has its layout cleared. A JSONException is
	 * printed, only that control is skipped and the loop goes on.
	 */
	private void applyLayoutToControls(
			HashMap<String, FormControl> controls, AppSettings appSettings,
			ControlLayout template, boolean readOnly, boolean hasMenu,
			int aNumControls, int aMaxWidth) {
		AppSettings aSet = appSettings;
		ControlLayout mf = template;
		double scale = mf.getScale(aSet);
		for (FormControl control : controls.values()) {
			try {
				DefaultValues defs = mf.getDefaults(
					control.getName(), scale, aSet.getMaxWidth(),
					aSet.getTextSize());
				if (defs != null) {
					control.applyDefaults(defs, aSet);
					control.applyLayout(this.runContext.theme,
							readOnly, hasMenu, aNumControls, aMaxWidth);
				} else {
					control.clearLayout();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deferred, so runRecordTask runs only when the Single is subscribed, and then on an io thread
	 * rather than the caller's.
	 */
	private Single<Boolean> scheduleRecordTask(
			final SQLiteDatabase sdb, final long recordId, 
			final FormOptions filter, CommandSource.LoadMode mode, String idString) {
		return Single.defer(() -> runRecordTask(sdb, filter, recordId,
				mode, idString)).subscribeOn(Schedulers.io());
	}

	/**
	 * All views are removed first. Fixed controls are then attached before the others, numbered
	 * from 1 in one shared sequence, and controls without a layout item get no number. With fixed
	 * A, free B and fixed C, A gets 1, C gets 2 and B gets 3. Within each pass the order is the
	 * HashMap's iteration order.
	 */
	private void populateControls(HashMap<String, FormControl> controls,
			ViewGroup aParent, FormRunControlView compLayView,
			ArrayList<String> menuNames) {
		int cIndex = 1;
		aParent.removeAllViews();
		for (FormControl control : controls.values()) {
			if (control.isFixed()) {
				if (control.getLayoutItem() != null) {
					control.attach(runContext,
							aParent, compLayView, cIndex,
							menuNames);
					control.onAttached();
					cIndex++;
				}
			}
		}
		for (FormControl control : controls.values()) {
			if (!control.isFixed()) {
				if (control.getLayoutItem() != null) {
					control.attach(runContext,
							aParent, compLayView, cIndex,
							menuNames);
					control.onAttached();
					cIndex++;
				}
			}
		}
	}

	/**
	 * Loads the fields on an io thread, then clears the data source's transaction on the main
	 * thread once they arrive, passing the load flag on.
	 */
	private Single<Boolean> startLoad() {
		return dataSource.loadFields(this.runContext, this.layoutTemplate, this)
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(
						loaded -> resetTransaction((Boolean) loaded));
	}

	/**
	 * Places the view at horizontal offset m with its measured size: m = 100 and width 300 give
	 * left 100 and right 400.
	 */
	public void layoutRunView(int m) {
		this.formRunView.layout(m, 0, m
				+ this.formRunView.getMeasuredWidth(),
				this.formRunView.getMeasuredHeight());
	}

	/**
	 * The view is refreshed whatever the final flag is, including false from a finishing activity.
	 */
	void loadAndSubscribe(int formPos, RecordCursor recordCursor, 
			FormOptions filter, CommandSource.LoadMode mode, final boolean updateviews) {
		loadRecordObservable(formPos, recordCursor,
				filter, mode)
				.flatMap(loaded -> loadIfNeeded(updateviews, loaded))
				.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new PermissionCallback<Boolean>() {
					@Override
					public void onResult(Boolean refresh) {
						refreshView();
					}
				});
	}

	Single<Boolean> loadRecordObservable(final int formPos,
			final RecordCursor recordCursor, final FormOptions filter, 
			final CommandSource.LoadMode mode) {
		return Single.defer(() -> loadRecordAt(formPos, recordCursor, filter, mode)).subscribeOn(
				Schedulers.io());
	}

	/**
	 * Picks the record and acquires the cursor on the main thread, loads on io, then applies the
	 * update on the main thread. The cursor is released when the chain ends, whether by success,
	 * error or disposal.
	 */
	Single<Boolean> loadRecordAndUpdate(final int formPos,
			final RecordCursor recordCursor, final FormOptions filter, 
			final CommandSource.LoadMode mode, final boolean reload,
			final String idString) {
		return Single
				.defer(() -> prepareRecord(recordCursor, formPos))
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(Schedulers.io())
				.flatMap(recordId -> loadWithId(recordCursor, filter, mode, idString,
						(Long) recordId))
				.observeOn(AndroidSchedulers.mainThread()).flatMap(loaded -> applyUpdate(reload, (Boolean) loaded))
				.doFinally(recordCursor::release);
	}

	interface RunViewListener {
		void onAttach(RunViewController aRunView);
	}

	/**
	 * Listeners wait here until notifyListeners, which calls each one once and then empties the
	 * list.
	 */
	private List<RunViewListener> pendingListeners = new ArrayList<RunViewListener>();
	public void addListener(RunViewListener initer) {
		synchronized (pendingListeners) {
			this.pendingListeners.add(initer);
		}
	}

	/**
	 * The record is chosen at once on the calling thread and the cursor is acquired. If the cursor
	 * cannot reach the position, it is released before the exception is thrown. Otherwise the load
	 * runs on io, the view refreshes on the main thread, errors are logged and the cursor is
	 * released at the end.
	 */
	void loadRecordAsync(final int frmPos, final RecordCursor recordCursor,
			final FormOptions filter, final CommandSource.LoadMode mode, final String idString) {
		recordCursor.acquire();
		final long recordId;
		synchronized (dataSource) {
			this.setPosition(frmPos);
			if (position != -1) {
				if (!recordCursor.moveToFormPosition(position)) {
					recordCursor.release();
					throw new IllegalStateException("loadRecordTask "
							+ "cannot moveToFormPosition " + frmPos + " "
							+ recordCursor);
				}
				recordId = recordCursor.getRecordId("RunView TA " + dataSource);
			} else {
				recordId = dataSource.getRecordId();
			}
			if (dataSource.getRecordId() != recordId) {
				form.clear();
				form.reset();
			}
		}
		Single.defer(() -> runTaskOn(recordCursor, recordId, filter, mode, idString))
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(recordCursor::release)
				.subscribe(loaded -> onRecordLoaded((Boolean) loaded),
						error -> ViewUtils.logError("SF", (Throwable) error));
	}

	/**
	 * Builds a fresh EntryData from the current form's info, so form must already be set. The
	 * template is reset before binding again.
	 */
	void attachForm(ControlLayout template,
			ArrayList<String> menuNames) {
		FormInfo f = form.getFormInfo();
		this.form = EntryData.create(
				this.runContext, f, this.dataSource,
				false, menuNames);
		template.reset();
		AppSettings aSet = AppSettings.getInstance();
		bindForm(aSet, template, menuNames);
	}

	/**
	 * When the form needs more height than is offered, the height spec is replaced by an exact one
	 * of the needed size: 500 available and 800 needed gives EXACTLY 800. A smaller need leaves
	 * the spec as given.
	 */
	public int measureHeight(int aWidthMeasureSpec, int aHeightMeasureSpec, int padding) {
		int maxH = View.MeasureSpec.getSize(aHeightMeasureSpec);
		if (this.form != null) {
			int reqHeight = this.form.measureHeight(null, true, padding);
			if (reqHeight > maxH) {
				aHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
						reqHeight, View.MeasureSpec.EXACTLY);
			}
		}
		this.formRunView.measure(aWidthMeasureSpec, aHeightMeasureSpec);
		return this.formRunView.getMeasuredHeight();
	}

	/**
	 * The context is stashed under a tag made from this controller's description, and its index is
	 * kept in the state. The data source state is saved only when a data source exists.
	 */
	public void saveState(FormRunControlView.SavedState state) {
		if ( runContext != null) {
			state.stashIndex = runContext.stash(toString() + " onSaveInstanceState");
			state.stashed = true;
		} else {
			state.stashed = false;
		}
		if (hasDataSource()) {
			synchronized (dataSource) {
				state.savedState = dataSource.saveState();
			}
		}
	}

	void closeForm() {
		if (this.form != null) {
			this.form.close();
		}
	}

	void updateUi() {
		synchronized (dataSource) {
			dataSource.fireEvent(this.runContext, DataEvent.EventMode.UPDATE_UI,
					CommandSource.LoadMode.LOAD_ALL_FIELDS, 0, "RunView");
		}
	}

	/**
	 * Acts only when the command's first form parameter names this form. Its second field
	 * parameter names the control, which is enabled for ENABLE_FIELD and disabled for any other
	 * command.
	 */
	void onLayoutChange(Command linkCommand) {
		FormCommandData formParam = linkCommand.getFormParam(0);
		if (formParam != null) {
			if (form.getFormInfo().getFormId().equals(formParam.getValue())) {
				String controlName = linkCommand.getFieldParam(1).
						getValue();
				FormControl ctl = findControl(controlName);
				ctl.setEnabled(runContext, 
						linkCommand.getCommand() ==
								ButtonCommand.ENABLE_FIELD);
			}
		}
	}

	/**
	 * The reload is bracketed by beginUpdate and endUpdate on the context, using the same tag.
	 */
	void reloadConnections(String formid, long recordid) {
		synchronized (dataSource) {
			String tag = "RunView.reloadConnections " + dataSource;
			runContext.beginUpdate(tag);
			dataSource.beginLoad(runContext, tag);
			dataSource.reloadConnections(runContext, formid, recordid,
					0, tag);
			runContext.endUpdate(tag);
		}
	}

	long getRecordId() {
		synchronized (dataSource) {
			return dataSource.getRecordId();
		}
	}

	void updateRecord(long recordId, String msg) {
		synchronized (dataSource) {
			dataSource.updateRecord(runContext,
					DataEvent.EventMode.UPDATE_UI, recordId, msg, 0);
		}
	}

	CommandSource getDataSource() {
		return this.dataSource;
	}

	/**
	 * Each pending listener is called once and the list is then emptied; addListener on another
	 * thread waits while this runs.
	 */
	void notifyListeners() {
		synchronized (this.pendingListeners) {
			for (RunViewListener listener : pendingListeners) {
				listener.onAttach(this);
			}
			pendingListeners.clear();
		}
	}

	EntryControl getFormLayout() {
		if (this.form != null) {
			return this.form.getLayout();
		}
		return null;
	}

	boolean matchesFilter(CommandResult commandResult) {
		return commandResult.appliesTo(dataSource);
	}

	public EntryData getForm() {
		return form;
	}

	/**
	 * A non-null message from validate means the record is refused. The message is shown as a long
	 * toast posted to the UI thread, and false is returned without waiting for it.
	 */
	boolean checkRunnable() {
		synchronized (dataSource) {
			final String message = dataSource.validate(
					this.runContext, 0);
			if (message != null) {
				this.runContext.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((GarvalioApp) runContext.getActivity()
								.getApplication()).showText(message,
								Toast.LENGTH_LONG);
					}
				});
				return false;
			}
			return true;
		}
	}

	public FormInfo getFormInfo() {
		return this.form.getFormInfo();
	}

	void clearData() {
		synchronized (dataSource) {
			dataSource.clearTransaction();
		}
	}

	/**
	 * Linear search by exact name; null when no control matches.
	 */
	FormControl findControl(String controlName) {
		FormControl result = null;
		for (FormControl ctl : form.getControls().values()) {
			if (ctl.getName().equals(controlName)) {
				result = ctl;
				break;
			}
		}
		return result;
	}

	public void setRunContext(FormContext runContext) {
		this.runContext = runContext;
	}

	public FormContext getRunContext() {
		return this.runContext;
	}

	public void setPosition(int n) {
		this.position = n;
	}

	public FormControl getControl(String tag) {
		return this.form.findControl(tag);
	}

	/**
	 * Must run before the loading methods. It sets the data source and context, creates the form,
	 * and fetches the layout template from the context's cache by the form's layout name; later
	 * field loads use that template.
	 */
	void initialize(FormContext runContext, FormInfo info,
			CommandSource dataSource,
			ControlLayout template, ArrayList<String> menuNames) {
		this.dataSource = dataSource;
		this.runContext = runContext;
		form = EntryData.create(this.runContext, info, this.dataSource,
				false, menuNames);
		layoutTemplate = this.runContext.formCache.get(info
				.getLayoutName());
		bindForm(AppSettings.getInstance(), template, menuNames);
	}

	/**
	 * Plain arithmetic with no bounds; hasPrevious and hasNext do the range checks.
	 */
	public int getPreviousPosition() {
		return this.position - 1;
	}

	void onShowFieldChange(Command linkCommand) {
		FormCommandData formParam = linkCommand.getFormParam(0);
		if (formParam != null) {
			if (form.getFormInfo().getFormId().equals(formParam.getValue())) {
				String controlName = linkCommand.getFieldParam(1).
						getValue();
				FormControl ctl = findControl(controlName);
				ctl.setVisible(linkCommand.getCommand() == ButtonCommand.SHOW_FIELD);
			}
		}
	}

	public int getNextPosition() {
		return this.position + 1;
	}

	void refreshView() {
		synchronized (dataSource) {
			form.refresh(dataSource);
		}
	}

	public int getPosition() {
		return position;
	}

	void updateStatusText(String text) {
		synchronized (dataSource) {
			dataSource.setStatusText(runContext, text);
		}
	}

	public long getCurrentRecordId() {
		synchronized (dataSource) {
			return dataSource.getRecordId();
		}
	}

	public boolean isDirty() {
		boolean dirty = false;
		if (hasDataSource()) {
			synchronized (dataSource) {
				dirty = dataSource.isDirty();
			}
		}
		return dirty;
	}

	boolean hasDataSource() {
		return dataSource != null;
	}

	/**
	 * True when the view shows a stored record, false for a new one that is not saved yet.
	 */
	boolean hasRecord() {
		return hasDataSource() && getRecordId() >= 0;
	}

	FormDb getFormDb() {
		return hasDataSource() ? dataSource.getFormDb() : null;
	}

	/**
	 * The view leaves the screen or the screen pauses: the entries give up focus, which commits
	 * a typed value to the data source. The form stays bound.
	 */
	void deactivate() {
		if (this.form != null) {
			this.form.reset();
		}
	}

	/**
	 * Checks the required fields (the message is shown when one is empty) and writes the record:
	 * a new record is added, a loaded one replaced. False when the record was refused.
	 */
	boolean saveReplaceRecord() {
		if (!checkRunnable()) {
			return false;
		}
		synchronized (dataSource) {
			dataSource.saveTo(runContext);
		}
		return true;
	}

	/**
	 * Carries out a record command on this view's data source once the job reports it: save,
	 * save as new, delete or clear. Field commands need nothing here. False when the result is
	 * for another data source or the record was refused.
	 */
	boolean handleResult(CommandResult result) {
		if (!matchesFilter(result)) {
			return false;
		}
		ButtonCommand command = result.getButtonCommand();
		if (command == null) {
			return true;
		}
		switch (command) {
			case SAVE_RECORD:
			case SAVE_NO_UPDATES:
				return saveReplaceRecord();
			case SAVE_AS_NEW:
				if (!checkRunnable()) {
					return false;
				}
				synchronized (dataSource) {
					dataSource.saveAsNew(runContext);
				}
				return true;
			case DELETE_RECORD:
			case DELETE_NO_UPDATES:
				synchronized (dataSource) {
					dataSource.deleteRecord(runContext);
				}
				// Position -1 makes later loads take the record from the data source instead of
				// the cursor.
				setPosition(-1);
				refreshView();
				return true;
			case CLEAR_RECORD:
				// Clearing resets the data source but does not refresh the view.
				synchronized (dataSource) {
					dataSource.reset();
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * False for -1 and -2 as well as for 0.
	 */
	boolean hasPrevious() {
		return this.getPosition() > 0;
	}

	/**
	 * With 5 records, position 3 gives true (4 < 5) and position 4 gives false; negative positions
	 * and a null cursor give false.
	 */
	public boolean hasNext(RecordCursor cursor) {
		return cursor != null
				&& this.getPosition() >= 0
				&& this.getPosition() + 1 < cursor.getCount();
	}

	/**
	 * With no data source, the view counts as unlocked.
	 */
	public boolean isLocked() {
		boolean locked;
		if (this.dataSource == null) {
			locked = false;
		} else {
			synchronized (dataSource) {
				locked = this.dataSource.isLocked();
			}
		}
		return locked;
	}

	public void setEditable(boolean editable) {
		form.setEditable(editable);
	}

	public boolean hasForm() {
		return this.form != null;
	}

	@Override
	public String toString() {
		return "RunView{" + "mPos=" + position + ", mForm=" + form + '}';
	}

	/**
	 * clearTransaction returns its argument, which is ignored here; the flag is passed through for
	 * the Rx map.
	 */
	public Boolean resetTransaction(Boolean loaded) {
		clearTransaction(loaded);
		return loaded;
	}

	/**
	 * Refreshes the view and passes the flag through for the Rx map.
	 */
	public Boolean refreshAndReturn(Boolean loaded) {
		refreshTransactionAndReturn(loaded);
		return loaded;
	}
}
