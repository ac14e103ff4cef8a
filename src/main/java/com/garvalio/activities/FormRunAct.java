/*
 * Runs one form in an Android activity. onCreate resolves the form guid, a FormContext and a
 * RunActState from the launching Intent or the restored Bundle. onResume builds or reuses a
 * ControlLayout and hands it, with any startup commands, to FormRunControlView. The toolbar
 * buttons and menu then run command lists through FormRunJob, and runJob feeds the results back
 * through onOutcome and handleSaveResult. Results from launched activities (camera, gallery, crop,
 * pickers, lookups) are kept in pendingResult and replayed by handleResult once the form reports
 * ready in onSaveFinished. pictureCapture and pictureSubjectId link startPicture to the later
 * camera or crop results, and cacheId and savedStateCacheId hold CacheRegistry entries until
 * finish releases them.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.BarcodeView;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.async.PermissionCallback;
import com.garvalio.common.AppSettings;
import com.garvalio.common.BitmapUtils;
import com.garvalio.common.Edition;
import com.garvalio.common.PendingResult;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;
import com.garvalio.command.CommandStatus;
import com.garvalio.command.FormRunJob;
import com.garvalio.command.LifecycleTracker;
import com.garvalio.command.RuntimeMode;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.dialogs.InfoDialog;
import com.garvalio.forms.views.DateView;
import com.garvalio.forms.views.FormPictureView;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.ui.FormControl;
import com.garvalio.ui.controls.DateTimeControl;
import com.garvalio.ui.controls.FileControl;
import com.garvalio.ui.controls.TimeControl;
import com.garvalio.entry.EntryControl;
import com.garvalio.common.EntryType;
import com.garvalio.items.entry.PictureCapture;
import com.garvalio.items.entry.PictureEntry;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.entry.layout.ControlLayout;
import com.garvalio.model.layout.FormPageSize;
import com.garvalio.model.layout.FormRepository;
import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormOptions;
import com.garvalio.data.db.FormNames;
import com.garvalio.runtime.CacheRegistry;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DataEvent.EventMode;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.runtime.NativeData;
import com.garvalio.lists.FormCursorAdapter;
import com.garvalio.lists.FormRef;
import com.garvalio.search.SearchBox;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupView;
import com.garvalio.views.popup.Tip;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the popup, entry, command and job callback interfaces so that controls, popups and
 * FormRunJob call back into this activity. The activity in turn forwards most of these calls to
 * controlView.
 */
public class FormRunAct extends BaseActivity
		implements PopupPlacement.PopupItemListener, PopupView.Binder, PopupViewLayout.PopupListener,
		Command.Runner, View.OnClickListener, EntryListener, ActionRunner, PopupHost, FormRunJob.JsonListener,
		FormRunJob.Coordinator {
	/**
	 * A null caller id, used for the empty RunActState built when an external launch brings none
	 * of its own.
	 */
	public static final String NONE = null;
	/**
	 * The launching Intent, kept from onCreate; onResume writes pendingResult into it as
	 * "actResult", the same extra onCreate reads back into pendingResult.
	 */
	private Intent intent;
	private String formGuid;
	/**
	 * Built once in onResume and reused on later resumes; setControlLayout lets a caller supply
	 * one before the first resume so that no layout is built.
	 */
	private ControlLayout controlLayout;
	private String formName;
	/**
	 * Width of the search box measured on the first onSearchClick, and zero until then; later
	 * expands reuse it.
	 */
	private int searchWidth;
	/**
	 * Menu entries whose ButtonKind decides the toolbar buttons; null until loadMenuCommands runs,
	 * and setMenuCommands replaces it only with a non-null list.
	 */
	private List<RuntimeMode.MenuItem> menuItems;
	private RuntimeMode menuGroup;
	/**
	 * An activity result held back until the form is attached, then replayed once by
	 * deliverActResult.
	 */
	private PendingResult pendingResult;
	FormRunControlView controlView;
	/**
	 * State restored in onRestoreInstanceState and passed to attachForm; onSaveFinished clears it
	 * so that a later resume starts fresh.
	 */
	private FormRunControlView.SavedState savedState;
	/**
	 * LifecycleTracker id whose observable startPicture returns; it is completed with DONE by
	 * applyBitmap, or with FAILED by failPicture or a cancelled camera.
	 */
	private int pictureSubjectId;
	private PictureCapture pictureCapture;
	/**
	 * Startup command JSON handed to attachForm; onSaveFinished sets it to null so that later
	 * resumes do not run it again.
	 */
	private String commands;
	private RunActState runActState = null;
	/**
	 * Makes the startup alerts show at most once for each activity instance, even if
	 * onSaveFinished runs again.
	 */
	private boolean alertShown;
	/**
	 * True when the launch Intent lacks "internal" set to true; it adds flag 128 in computeFlags
	 * and turns on the password checks in onCreate.
	 */
	private boolean external;
	SurfaceView surfaceView;
	ImageView pictureView;
	private FormContext context;
	/**
	 * CacheRegistry id of the cached FormContext, written to the Bundle in onSaveInstanceState and
	 * released on finish or on the next save.
	 */
	private Integer cacheId;
	/**
	 * CacheRegistry id of a stashed control-view state; tracked only when fillStash reports
	 * stashed, so that finish can release it.
	 */
	private Integer savedStateCacheId;

	/**
	 * Whatever internal is passed, putRunExtras then sets the "internal" extra to true, so
	 * onCreate treats these launches as internal; the argument only reaches makeIntent.
	 */
	public static Intent buildIntent(FormContext context, String formGuid, boolean internal,
									 RunActState runActState, String callerId) {
		Intent intent = context.makeIntent(FormRunAct.class, internal, callerId);
		putRunExtras(intent, formGuid, runActState);
		return intent;
	}
	
	/**
	 * Writes the extras under the exact keys that onCreate reads: "formGuid", "runActState" and
	 * "internal".
	 */
	public static void putRunExtras(Intent intent, String formGuid, RunActState runActState) {
		intent.putExtra("formGuid", formGuid);
		intent.putExtra("runActState", runActState);
		intent.putExtra("internal", true);
	}
	
	/**
	 * Opens the form with no record; callerId goes into the RunActState, while makeIntent receives
	 * a fixed label naming this factory.
	 */
	public static Intent noRecordIntent(FormContext context, String formGuid, boolean search, String callerId) {
		Intent intent = buildIntent(context, formGuid, false,
				RunActState.empty(callerId),
				FormRunAct.class.getSimpleName() + " makeNoRecIntent");
		intent.putExtra("search", search);
		return intent;
	}

	/**
	 * A recId of -1 means no record, so the state is empty and search is forced on, letting the
	 * user find one. For example, recId 42 opens record 42 with search as given, while -1 opens
	 * empty with the search box shown.
	 */
	public static Intent singleRecordIntent1(FormContext context, Form2 form, boolean search, long recId, boolean internal,
			String callerId) {
		RunActState runActState;
		if (recId != -1) {
			runActState = RunActState.forRecord(context, form, recId, callerId);
		}
		else {
			runActState = RunActState.empty(callerId);
			search = true;
		}
		Intent intent = buildIntent(context, form.getGuid(), internal,
				runActState,
				FormRunAct.class.getSimpleName() + " makeSingleRecIntent1");
		intent.putExtra("search", search);
		return intent;
	}

	/**
	 * Like singleRecordIntent1, but the state comes from formOptions, no "search" extra is set (so
	 * onCreate hides the search box), and makeIntent receives internal false.
	 */
	public static Intent singleRecordIntent2(FormContext context, String formGuid, FormOptions formOptions, long recId,
			String callerId) {
		RunActState runActState;
		if (recId != -1) {
			runActState = RunActState.forOptions(formOptions, recId, callerId);
		}
		else {
			runActState = RunActState.empty(callerId);
		}
		return buildIntent(context, formGuid, false, runActState,
				FormRunAct.class.getSimpleName() + " makeSingleRecIntent2");
	}

	public void setControlLayout(ControlLayout controlLayout) {
		this.controlLayout = controlLayout;
	}

	/**
	 * An empty json falls back to the form's stored button string expanded into the default
	 * command set; otherwise the JSON defines the menu itself.
	 */
	public void loadMenuCommands(String json) {
		if (TextUtils.isEmpty(json)) {
			String plain = FormNames.getButtons(context.db, formGuid);
			menuItems = PictureCapture.toMenuItems(context, ButtonKind.defaultCommands(plain, null, null, null, null, null));
		}
		else {
			menuItems = RuntimeMode.parse(context, json);
		}
	}

	/**
	 * The view's tag is the ButtonKind set by setupButton. A close kind goes through requestClose,
	 * MENU opens a popup of the available menu items, and any other kind runs its own command
	 * list.
	 */
	private void handleClick(final View view) {
		ButtonKind kind = (ButtonKind) view.getTag();
		if (kind.isClose()) {
			requestClose();
		}
		else {
			if (kind == ButtonKind.MENU) {
				final PopupViewLayout layout = findPopupLayout();
				final PopupMenu popupMenu = new PopupMenu(FormRunAct.this, "Menu", PopupPlacement.PopupPosition.TOP,
						new PopupPlacement.PopupItemListener() {
					@Override
					public void onItemSelected(PopupItem popupItem, int position, boolean isLeaf) {
						// The popup is dismissed before the command runs; the selected position is
						// passed as the command id, and findMenuItem compares that id with kind
						// ordinals.
						layout.dismiss(popupItem.getPopupId());
						runCommandFromMenu(controlView.getCurGroupContext(), position);
					}
				});
				// Flags are recomputed each time the menu opens, so availability follows the
				// current edition, swipe state and launch type.
				int flags = computeFlags();
				for (RuntimeMode.MenuItem item : menuItems) {
					if (item.getKind().isAvailable(flags)) {
						item.getKind().addTo(this, flags, popupMenu);
					}
				}
				// An empty menu is not shown; otherwise it is anchored at the horizontal centre of
				// the button and just below it.
				if (popupMenu.hasItems()) {
					Rect rect = ViewUtils.getScreenRect(view);
					layout.show(popupMenu, rect.centerX(), rect.bottom, true);
				}
			}
			else {
				// When controlView cannot swipe to next, the command runs directly on the current
				// data set; otherwise it goes through runCommandFromMenu, which also needs an open
				// database.
				showPopup(AnalyticsEvent.FORM_REPLACE);
				if (!controlView.canSwipeNext()) {
					runCommandDirect(controlView.getCurGroupContext(), kind.ordinal());
				}
				else {
					runCommandFromMenu(controlView.getCurGroupContext(), kind.ordinal());
				}
			}
		}
	}

	/**
	 * Fills at most three toolbar slots from the available menu kinds; a later item overwrites an
	 * earlier one of the same role. For example, available close, main-action and one other kind
	 * give close on ibClose, the main action on ibPrimary and MENU on ibSecondary. With no main or
	 * alternate action, MENU takes ibPrimary instead.
	 */
	public void updateButtons() {
		ImageButton ibClose, ibSecondary, ibPrimary;
		ibClose = (ImageButton) findViewById(ResourceIds.closeButton);
		ibSecondary = (ImageButton) findViewById(ResourceIds.secondaryButton);
		ibPrimary = (ImageButton) findViewById(ResourceIds.primaryButton);
		int flags = computeFlags();
		ButtonKind oneButton = null;
		ButtonKind twoButton = null;
		ButtonKind threeButton = null;
		ButtonKind menuButton = null;
		// With menuItems null no kind is found, so all three buttons end up hidden.
		if (menuItems != null) {
			for (RuntimeMode.MenuItem item : menuItems) {
				ButtonKind kind = item.getKind();
				if (kind.isAvailable(flags)) {
					if (kind.isAltAction()) {
						threeButton = kind;
					}
					if (kind.isMainAction()) {
						twoButton = kind;
					}
					// Every available kind that is not a close kind, including the main and
					// alternate actions, makes the menu button appear.
					if (!kind.isClose()) {
						menuButton = ButtonKind.MENU;
					}
					else {
						oneButton = kind;
					}
				}
			}
		}
		// A form that is not editable keeps only the close button.
		if (!controlView.getCurForm().isEditable()) {
			twoButton = null;
			threeButton = null;
			menuButton = null;
		}
		if (oneButton != null) {
			setupButton(ibClose, oneButton);
		}
		else {
			ibClose.setVisibility(View.GONE);
		}
		if (twoButton != null) {
			setupButton(ibPrimary, twoButton);
			// Setting the local to null marks the slot as used; slots still non-null at the end
			// are hidden.
			ibPrimary = null;
		}
		// The alternate action takes the primary slot only when no main action already took it.
		if (threeButton != null && ibPrimary != null) {
			setupButton(ibPrimary, threeButton);
			ibPrimary = null;
		}
		// The menu goes to the secondary slot when primary is taken, and to primary otherwise.
		if (menuButton != null) {
			if (ibPrimary == null) {
				setupButton(ibSecondary, menuButton);
				ibSecondary = null;
			}
			else {
				setupButton(ibPrimary, menuButton);
				ibPrimary = null;
			}
		}
		if(ibSecondary != null)
			ibSecondary.setVisibility(View.GONE);
		if(ibPrimary != null)
			ibPrimary.setVisibility(View.GONE);
	}

	private void setupButton(ImageButton ib, ButtonKind kind) {
		ib.setVisibility(View.VISIBLE);
		ib.setImageResource(kind.getIcon());
		ib.setTag(kind);
		ib.setOnClickListener(this);
	}

	/**
	 * Queries split the typed text into words and search the current form data set. A match hands
	 * the FormNames to a FormCursorAdapter; an empty query or no match delivers null. Picking a
	 * row moves controlView to that record id, collapses the box and clears the text.
	 */
	private void setupSearch() {
		final View searchBoxLayout = findViewById(ResourceIds.searchLayout);
		searchBoxLayout.setVisibility(View.VISIBLE);
		final ScrollingEditText searchBox = (ScrollingEditText) findViewById(ResourceIds.searchBox);
		ViewUtils.setupSearchField(this, searchBox);
		searchBox.setYOverlap(0);
		searchBox.setSearchBox(new SearchBox(context, 0,
				new SearchBox.QueryHandler() {
					@Override
					public void query(FormContext context, CharSequence constraint, SearchBox.ResultSink runnable) {
						if (!TextUtils.isEmpty(constraint)) {
							List<String> queryWords = ViewUtils.splitWords(constraint);
							FormNames formNames = new FormNames(FormRunAct.this.context.db);
							if (queryWords != null) {
								FormOptions formOptions = new FormOptions(false);
								FormRef formRef = controlView.getCurFormDataSet().search(formNames, queryWords,
										formOptions);
								if (formRef != null) {
									runnable.deliver(new FormCursorAdapter(FormRunAct.this, formNames, formRef));
									return;
								}
							}
							// FormNames is closed only on the paths where no adapter took it over.
							formNames.close();
						}
						runnable.deliver(null);
					}
				},
				new SearchBox.SelectionHandler() {
					@Override
					public boolean onSelected(int position, Object value, EventMode eventMode) {
						final FormRef formRef = (FormRef) value;
						long id = formRef.getId(position);
						controlView.resetSelection(id, "FormRunAct onItemSelected");
						onSearchClick(searchBoxLayout);
						searchBox.clearSearch();
						return true;
					}
				}), false);
	}

	/**
	 * Results arrive on the main thread, and each one goes to handleSaveResult before it reaches
	 * the optional observer. The third argument is passed to job.run as its second; runCommands
	 * passes its inTransaction flag here.
	 */
	public void runJob(FormRunJob job, Subject<CommandResult> observer, boolean removeData) {
		job
				.run(false, removeData)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(
					new DisposableObserver<CommandResult>() {
						@Override
						public void onError(Throwable e) {
							// Errors are logged under "SF" and forwarded; no message dialog
							// follows an error.
							ViewUtils.logError("SF", e);
							if (observer != null) {
								observer.onError(e);
							}
						}

						@Override
						public void onComplete() {
							if (observer != null) {
								observer.onComplete();
							}
							// Messages the job collected are shown in one InfoDialog, after the
							// observer has completed.
							List<String> messages = job.getMessages();
							if (messages != null && messages.size() > 0) {
								new InfoDialog(FormRunAct.this,
										StringIds.jobMessagesTitle, -1, -1,
										StringIds.jobMessagesButton, messages).show();
							}
						}

						@Override
						public void onNext(CommandResult result) {
							handleSaveResult(result);
							if (observer != null) {
								observer.onNext(result);
							}
						}
					}
				);
	}

	/**
	 * Finishes when the command status asks for it; the isFinishing check avoids finishing twice
	 * when several results ask.
	 */
	private void handleSaveResult(CommandResult result) {
		CommandStatus status = result.status;
		if (status.getFinish() && !isFinishing()) {
			finish();
		}
	}

	/**
	 * Asks whether to save before leaving. result 7 comes from requestClose; 8, 9 and 10 are
	 * handed back to controlView.onKeyboardEvent. Button -1 saves first, 0 goes on without saving,
	 * and 1 (only for 8 to 10) sends event 8.
	 */
	public void confirmLeave(final int result) {
		ConfirmDialog2 cd = new ConfirmDialog2(FormRunAct.this);
		cd.setTitleRes(StringIds.leaveTitle);
		cd.setMessageRes(StringIds.leaveMessage);
		cd.setNeutralRes(StringIds.leaveNeutral);
		// The listener is set after show; onButton uses the final result captured from the call.
		cd.show();
		cd.setListener(new ConfirmDialog2.ButtonListener() {
			@Override
			public void onButton(int buttonId) {
				switch (result) {
				case 7:
					switch (buttonId) {
					case -1:
						controlView.saveIfChanged()
								.subscribeOn(AndroidSchedulers.mainThread())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeWith(new PermissionCallback<Boolean>() {
							@Override
							public void onResult(Boolean newRecord) {
								// For 7 the activity finishes only if saveIfChanged emits true;
								// false leaves the form open.
								if (newRecord) {
									FormRunAct.this.finish();
								}
							}
						});
						break;
					case 0:
						finish();
						break;
					default:
					}
					break;
				case 8:
				case 9:
				case 10:
					switch (buttonId) {
					case -1:
						controlView.saveIfChanged()
								.subscribeOn(AndroidSchedulers.mainThread())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeWith(new PermissionCallback<Boolean>() {
									@Override
									public void onResult(Boolean newRecord) {
										// After a save, true replays the original event, while
										// false sends event 8 instead.
										if (newRecord) {
											controlView.onKeyboardEvent(result);
										}
										else {
											controlView.onKeyboardEvent(8);
										}
									}
								});
						break;
					case 0:
						controlView.onKeyboardEvent(result);
						break;
					case 1:
						controlView.onKeyboardEvent(8);
						break;
					default:
					}
					break;
				default:
				}
			}
		});
	}

	public CommandSource currentDataSet() {
		return controlView.getCurFormDataSet();
	}

	/**
	 * Opens the alarm settings of a saved record's date or time field, for the date and time it
	 * holds (a time alone is today's); false when the record is new or the field holds none.
	 */
	public boolean setAlarm(String itemName) {
		CommandSource record = currentDataSet();
		DataEvent event = record != null ? record.findEvent(itemName) : null;
		// A record id below 0 is treated as an unsaved record, which cannot have an alarm.
		if (event == null || record.getRecordId() < 0) {
			return false;
		}
		NativeData value = event.getValue();
		// For a TIME item the stored number is converted by timeToCalendar; any other item
		// supplies its calendar directly.
		Double minutes = value.getEntryType().getNativeType() == NativeData.DataType.TIME ? value.getNfDouble() : null;
		GregorianCalendar at = minutes != null ? DateUtils2.timeToCalendar(null, minutes) : value.getCalendar();
		if (at == null) {
			return false;
		}
		// Request code 19 sends the alarm screen's result through handleResult to
		// controlView.handleActivityResult.
		startActivityForResult(new Intent(this, AlarmSettingsAct.class).putExtra("form", formGuid)
				.putExtra("item.name", itemName).putExtra("rec", record.getRecordId())
				.putExtra("time", at.getTimeInMillis()), 19);
		return true;
	}

	@Override
	public Observable<CommandResult> onOutcome(FormRunJob job, final CommandResult result) {
		ButtonCommand command = result.getCommandType();
		if (command != null) {
			switch (command) {
			case CLEAR_RECORD:
			case DELETE_NO_UPDATES:
			case DELETE_RECORD:
			case CLOSE_RECORD:
			case CANCEL_RECORD:
				// Clearing, deleting, closing and cancelling all report RESULT_CANCELED to the
				// caller.
				setResult(RESULT_CANCELED, getIntent());
				break;
			case SAVE_AS_NEW:
			case REPLACE_RECORD:
			case SAVE_RECORD:
				if (result.status == CommandStatus.DONE) {
					if (controlView.getCurForm() != null) {
						Intent intent = getIntent();
						// "formDb" and "returnedrec" are the same keys handleResult reads for
						// request codes 11 and 12, so a caller running this form gets the saved
						// record back through them.
						intent.putExtra("formDb", controlView.getCurForm().getDatabase().getName());
						intent.putExtra("returnedrec", controlView.getCurFormDataSet().getRecordId());
						setResult(RESULT_OK, intent);
					}
				}
				break;
			}
		}
		switch (result.status) {
		case IGNORE_CHANGES:
			finish();
			return result.toObservable();
		case SAVE_CHANGES:
			return controlView.saveIfChanged()
					.observeOn(AndroidSchedulers.mainThread())
					.map(new Function<Boolean, CommandResult>() {
						@Override
						public CommandResult apply(Boolean isDone) {
							if (isDone) {
								finish();
								return result;
							}
							else {
								// A save that did not complete keeps the activity open and reports
								// FAILED_RESULT down the chain.
								return CommandResult.FAILED_RESULT;
							}
						}
					});
		default:
			return controlView.onOutcome(job, result);
		}
	}
	
	@Override
	public void onLayoutReady(PopupViewLayout popupView) {
		controlView.onLayoutReady(popupView);
	}

	@Override
	public Single<Boolean> focusItem(View view) {
		return controlView.focusItemAsync(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!handleUnhandledResult(requestCode, resultCode, data)) {
			pendingResult = new PendingResult(requestCode, resultCode, data);
		}
	}

	private boolean handleUnhandledResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void setMenuCommands(JSONArray json) {
		// A null parse keeps the previous menu.
		List<RuntimeMode.MenuItem> items = RuntimeMode.fromJson(context, json);
		if (items != null) {
			menuItems = items;
		}
	}

	protected void handleResult(int requestCode, int resultCode, Intent data) {
		// Dispatches a replayed result by request code. Several codes chain: camera 6 and gallery
		// 4 both lead to crop 5, whose file becomes the picture.
		switch (requestCode) {
		// The crop screen returns the file name; its bytes are loaded and shown, and on error the
		// previous picture is restored.
		case 5:
			if (resultCode == RESULT_OK) {
				final String fileName = data.getStringExtra("com.picrop.filename");
				final PictureEntry item = entryFromPicture(pictureCapture);
				if (item != null) {
					item.beginUpdate();
					item.showLoading();
					addSubscription(Single
							.defer(() -> loadPictureFile(fileName))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(bytes -> applyPictureBytes(item, bytes),
							error -> {
								item.hideLoading();
								item.restorePicture();
								item.endUpdate();
								Log.d("SF", "Failed to load picture " + error.toString());
							}));
				}
			}
			break;
		// Date, time and file pickers, plus codes 17, 18 and 19 (the alarm screen), belong to
		// controls inside controlView.
		case TimeControl.REQUEST_TIME:
		case DateView.REQUEST_FIELD_DATE:
		case FileControl.REQUEST_FILE:
		case DateTimeControl.REQUEST_DATE:
		case DateTimeControl.REQUEST_TIME:
		case 17:
		case 18:
		case 19:
			controlView.handleActivityResult(requestCode, resultCode, data);
			break;
		case 14:
			// An empty "listvalues" string becomes an empty array; a JSON parse error leaves the
			// list values unchanged.
			if (resultCode == RESULT_OK) {
				String array = data.getStringExtra("listvalues");
				String name = data.getStringExtra("item.name");
				try {
					JSONArray json = !TextUtils.isEmpty(array)?
							new JSONArray(array): new JSONArray();
					controlView.getCurForm().setListValues(name, json);
				}
				catch (JSONException e) {
				}
			}
			break;
		case 6:
			// A successful camera capture is sent on to the crop step with request code 5.
			if (resultCode == RESULT_OK && pictureCapture != null) {
				pictureCapture.prepare(this);
				pictureCapture.cropCapture(this, 5);
			}
			break;
		case 4:
			// The picked content Uri replaces the capture's Uri before cropping with code 5; a
			// null Intent is ignored.
			if (resultCode == RESULT_OK && data != null) {
				pictureCapture.setUri(data.getData());
				pictureCapture.crop(this, 5);
			}
			break;
		case 11:
		case 12:
			// Lookup results update the field; code 12 passes true. A cancelled 11 calls
			// cancelJump, and a cancelled 12 does nothing.
			if (resultCode == RESULT_OK) {
				String dbName = data.getStringExtra("formDb");
				long searchId = data.getLongExtra("returnedrec", -1);
				String jumpName = data.getStringExtra("jumpName");
				controlView.updateFieldValue(dbName, searchId, jumpName, requestCode == 12);
			}
			else if (requestCode == 11) {
				String jumpName = data.getStringExtra("jumpName");
				controlView.cancelJump(jumpName);
			}
			break;
		case 21:
			// Any result other than OK for code 21 closes this form too.
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		case 22:
			// A cancelled camera fails the picture command, as a picture with no entry does.
			final PictureEntry item = resultCode == RESULT_OK ? entryFromPicture(pictureCapture) : null;
			if (item != null) {
				item.beginUpdate();
				item.showLoading();
				// The bitmap is decoded on the io scheduler and applied on the main thread; both
				// outcomes complete the picture subject.
				addSubscription(Single
						.fromCallable(() -> loadPictureBitmap())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(bitmap -> applyBitmap(item, bitmap),
						error -> failPicture(item, error)));
			}
			else {
				pictureCapture = null;
				LifecycleTracker.getInstance().complete(pictureSubjectId, CommandResult.FAILED_RESULT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears pendingResult after handling, so each held result is replayed exactly once.
	 */
	private void deliverActResult() {
		if (pendingResult != null) {
			handleResult(pendingResult.getRequestCode(), pendingResult.getResultCode(), pendingResult.getData());
			pendingResult = null;
		}
	}

	/**
	 * While a scan runs, this stops the camera and animates the frame from the scan rectangle back
	 * to the entry rectangle that onEntryRect left in the view's tag. The true return lets
	 * requestClose treat back as consumed.
	 */
	private boolean hidePictureIfShowing() {
		if (BarcodeView.getInstance().isScanning()) {
			BarcodeView barcodeView = BarcodeView.getInstance();
			final Rect original = (Rect) pictureView.getTag();
			final Rect target = barcodeView.getFrameRect();
			barcodeView.stop();
			pictureView.setImageResource(DrawableIds.scanFrame);
			pictureView.layout(target.left, target.top,
					target.right, target.bottom);
			controlView.animateRect(pictureView, target, original, new Runnable() {
				@Override
				public void run() {
					pictureView.setImageResource(0);
					pictureView.layout(0, 0, 0, 0);
					pictureView.setVisibility(View.GONE);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Tips anchor on the primary button first, then the secondary one; null when both are hidden,
	 * so no tip is shown.
	 */
	private Rect findAnchorRect() {
		View view = findViewById(ResourceIds.primaryButton);
		if (view.getVisibility() == View.VISIBLE) {
			return ViewUtils.getScreenRect(view);
		}
		view = findViewById(ResourceIds.secondaryButton);
		if (view.getVisibility() == View.VISIBLE) {
			return ViewUtils.getScreenRect(view);
		}
		return null;
	}

	// Bit flags deciding which menu commands are available
	private int computeFlags() {
		// For example, a premium edition that is not a team edition, with swipe-next possible and
		// an internal launch, gives 2 | 64 = 66.
		int flags = Edition.getStatus(this).premium? 2: 0;
		flags |= Edition.getStatus(this).isTeam()? 4: 0;
		// Exactly one of 32 and 64 is always set, depending on whether swipe-next is possible.
		flags |= !controlView.canSwipeNext()? 32: 64;
		flags |= external? 128: 0;
		return flags;
	}

	@Override
	public void onBackPressed() {
		requestClose();
	}

	/**
	 * Each step stops the chain when it handles back: no view yet finishes at once, then a running
	 * scan is stopped, then an open popup closes, then the form's back command runs. Only then
	 * does unsaved work ask through confirmLeave(7), and saved work finishes.
	 */
	private void requestClose() {
		if (controlView == null) {
			finish();
		}
		else {
			if (!hidePictureIfShowing()) {
				PopupViewLayout popupLayout = findPopupLayout();
				if (!popupLayout.handleBack()) {
					// runGuarded runs the rest only after focusItem emits true.
					runGuarded(null, new Runnable() {
						@Override
						public void run() {
							if (!runBackAction()) {
								if (!controlView.hasUnsavedChanges()) {
									finish();
								}
								else {
									confirmLeave(7);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * True only when the database is open and some menu item's kind has FORM_BACK's ordinal.
	 */
	private boolean runBackAction() {
		return runCommandFromMenu(controlView.getCurGroupContext(), ButtonKind.FORM_BACK.ordinal());
	}

	/**
	 * Replaces any capture in progress with a new one for the given view.
	 */
	private void setPendingPicture(FormPictureView view, Uri uri) {
		pictureCapture = new PictureCapture(view);
		pictureCapture.setUri(uri);
	}

	@Override
	public void onClick(View v) {
		runGuarded(null,
				new Runnable() {
					@Override
					public void run() {
						handleClick(v);
					}
				});
	}

	@Override
	public void runGuarded(View view, final Runnable runnable) {
		addSubscription(focusItem(view)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(yes -> {
					if (yes && runnable != null) {
						runnable.run();
					}
				},
				throwable -> {
				}));
	}

	@Override
	public void finish() {
		// The isFinishing check means the cache entries are released only on the first call, while
		// super.finish runs every time.
		if (!isFinishing()) {
			BarcodeView.getInstance().stop();
			if (cacheId != null) {
				CacheRegistry.getInstance().release(cacheId, "FormRunAct finish");
			}
			if (savedStateCacheId != null) {
				CacheRegistry.getInstance().release(savedStateCacheId, "FormRunAct ss finish");
			}
		}
		super.finish();
	}

	/**
	 * Returns null when there is no capture, no control name, or when the named control is not a
	 * PictureEntry.
	 */
	private PictureEntry entryFromPicture(PictureCapture pictureCapture) {
		if (pictureCapture != null) {
			String path = pictureCapture.getControlName();
			if (!TextUtils.isEmpty(path)) {
				FormControl formControl = controlView.getFormItem(path);
				if (formControl instanceof PictureEntry) {
					return (PictureEntry) formControl;
				}
			}
		}
		return null;
	}

	private Single<byte[]> loadPictureFile(String fileName) {
		return BitmapUtils.loadBytes(this, fileName);
	}

	/**
	 * Uses pictureCapture's Uri, so the capture must still be set when the crop result arrives.
	 */
	private void applyPictureBytes(PictureEntry item, byte[] bytes) {
		item.hideLoading();
		item.setPicture(bytes, pictureCapture.getUri().toString(), true);
	}

	private void applyBitmap(PictureEntry item, Bitmap bitmap) {
		item.hideLoading();
		item.setPicture(BitmapUtils.toBytes(bitmap), pictureCapture.getUri().toString(), true);
		pictureCapture = null;
		LifecycleTracker.getInstance().complete(pictureSubjectId, CommandResult.DONE_RESULT);
	}

	/**
	 * Runs on the io thread from case 22; a null bitmap is turned into an error so that
	 * failPicture restores the old picture.
	 */
	private Bitmap loadPictureBitmap() {
		pictureCapture.prepare(this);
		Bitmap bm = pictureCapture.loadBitmap(getContentResolver());
		if (bm == null) {
			throw new IllegalArgumentException("Failed to load image");
		}
		return bm;
	}

	/**
	 * Restores the previous picture, drops the capture and fails the subject returned by
	 * startPicture.
	 */
	private void failPicture(PictureEntry item, Throwable throwable) {
		item.hideLoading();
		item.restorePicture();
		item.endUpdate();
		pictureCapture = null;
		LifecycleTracker.getInstance().complete(pictureSubjectId, CommandResult.FAILED_RESULT);
	}

	@Override
	public Observable<CommandResult> startPicture(final CommandResult result,
			FormPictureView pictureView, final PictureCapture pictureCapture) {
		this.pictureCapture = pictureCapture;
		pictureCapture.setWidth(result.getCurrent().getPictureWidth());
		this.pictureCapture.setHeight(result.getCurrent().getPictureHeight());
		this.pictureSubjectId = LifecycleTracker.getInstance().nextId();
		return LifecycleTracker.getInstance().observe(pictureSubjectId);
	}
	
	/**
	 * Returns the first item whose kind ordinal equals the id, or null when there is none or the
	 * list is null.
	 */
	private RuntimeMode.MenuItem findMenuItem(int ordinal) {
		if (menuItems != null) {
			for (RuntimeMode.MenuItem item : menuItems) {
				if (item.getKind().ordinal() == ordinal) {
					return item;
				}
			}
		}
		return null;
	}

	private PopupViewLayout findPopupLayout() {
		return (PopupViewLayout) findViewById(ResourceIds.popupLayout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.formRun);
		surfaceView = (SurfaceView) findViewById(ResourceIds.scanSurface);
		pictureView = (ImageView) findViewById(ResourceIds.scanImage);
		EntryType.init(this);
		intent = getIntent();
		// The result defaults to cancelled, so leaving without a save reports RESULT_CANCELED.
		setResult(RESULT_CANCELED, intent);
		formGuid = intent.getStringExtra("formGuid");
		if (TextUtils.isEmpty(formGuid)) {
			// A second extra key is accepted as the form guid when "formGuid" is absent or empty.
			formGuid = intent.getStringExtra("com.sailform.formguid");
		}
		if (TextUtils.isEmpty(formGuid)) {
			AlertAct.show(this, StringIds.noFormTitle, StringIds.noFormMessage);
			finish();
			return;
		}
		external = !intent.getBooleanExtra("internal", false);
		if (external) {
			runActState = RunActState.empty(NONE);
		}
		// On recreation the context is restored from the CacheRegistry entry whose id
		// onSaveInstanceState wrote under "cacheId".
		if (savedInstanceState == null) {
			context = FormContext.create(this, intent, formGuid, false, 0);
		}
		else {
			context = FormContext.create(this,
					intent, formGuid, savedInstanceState.containsKey("cacheId"),
					savedInstanceState.getInt("cacheId"));
		}
		if (context == null) {
			GarvalioApp app = (GarvalioApp) getApplication();
			app.showText("This Form Not Found in Garvalio.", 1);
			finish();
			return;
		}
		// The state is taken first from an external launch's empty state, then the Bundle, then
		// the Intent; if it is still null, startup fails with an exception.
		if (runActState == null) {
			if (savedInstanceState != null) {
				runActState = savedInstanceState.getParcelable("runActState");
			}
			else {
				runActState = intent.getParcelableExtra("runActState");
			}
		}
		if (runActState == null) {
			throw new IllegalStateException("FormRunAct RunActState is null");
		}
		controlView = (FormRunControlView) findViewById(ResourceIds.formRunControl);
		controlView.registerKeyboardListener();
		formName = FormNames.getName(context.db, formGuid);
		
		boolean showSearchBox = false;
		ScrollingEditText searchBox = (ScrollingEditText) findViewById(ResourceIds.searchBox);
		// The search box starts invisible even when search is on; onSearchClick expands it.
		searchBox.setVisibility(View.INVISIBLE);
		if (intent.getBooleanExtra("search", false)) {
			showSearchBox = true;
		}
		if (showSearchBox) {
			setupSearch();
		}
		else {
			ViewUtils.hide(findViewById(ResourceIds.searchLayout));
		}
		TextView textView = (TextView) findViewById(ResourceIds.formTitle);
		textView.setText(formName);
		menuGroup = RuntimeMode.fromName(intent.getStringExtra("menuGroup"), RuntimeMode.FORM_STANDARD);
		loadMenuCommands(intent.getStringExtra("menuCommands"));
		// On recreation commands stays null because it is not saved in the Bundle, so startup
		// commands are not run again.
		if (savedInstanceState == null) {
			commands = intent.getStringExtra("commands");
			// Without commands from the caller, the form's load commands run when it opens.
			JSONObject load = TextUtils.isEmpty(commands) ? FormNames.getLoadCommands(new Form(context.db, formGuid)) : null;
			if (load != null) {
				commands = load.toString();
			}
		}
		runActState.bind(context.db, formGuid);
		if (external) {
			boolean askPassword = FormNames.isPasswordProtected(context.db, formGuid);
			String password = intent.getStringExtra("password");
			// A protected form opened from outside without a password only gets a dialog whose
			// button closes the activity.
			if (askPassword && TextUtils.isEmpty(password)) {
				ConfirmDialog2 passwordDialog = new ConfirmDialog2(this);
				passwordDialog.setTitleRes(StringIds.passwordTitle);
				passwordDialog.setMessageRes(StringIds.passwordMessage);
				passwordDialog.hideCancel();
				passwordDialog.setListener(new ConfirmDialog2.ButtonListener() {
					@Override
					public void onButton(int buttonId) {
						finish();
					}
				});
				passwordDialog.show();
			}
			// A supplied password goes to ConfirmDialog, and a negative answer finishes the
			// activity.
			if (!TextUtils.isEmpty(password)) {
				ConfirmDialog confirmDialog = new ConfirmDialog(this, password,
						new ConfirmDialog.ConfirmCallback() {
					@Override
					public void onConfirmed(boolean yes) {
						if (!yes) {
							finish();
						}
					}
				});
				confirmDialog.show();
			}
		}
		// Picks up a result that onResume stashed in the Intent before an orientation rebuild.
		pendingResult = intent.getParcelableExtra("actResult");
	}

	@Override
	protected void onPause() {
		LifecycleTracker.getInstance().detach();
		controlView.onPauseView();
		controlView.clearChildFocus();
		BarcodeView.getInstance().stop();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		pictureCapture = savedInstanceState.getParcelable("picCapture");
		pictureSubjectId = savedInstanceState.getInt("picSubjectId");
		menuGroup = RuntimeMode.values()[savedInstanceState.getInt("menuGroup")];
		savedState = (FormRunControlView.SavedState) savedInstanceState
				.getParcelable("savedState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		LifecycleTracker.getInstance().attach(this);
		CategoryItem categoryItem = CategoryItem
				.find(context.db, formGuid, runActState.getLayoutKey());
		// With no layout asked for, the form runs in the layout its designer shows
		if (categoryItem == null) {
			categoryItem = CategoryItem.load(context, formGuid);
		}
		FormPageSize pageSize = FormRepository.getInstance().getPageSize();
		if (categoryItem != null && controlLayout == null) {
			controlLayout = categoryItem
					.createLayout(this, context.db, pageSize, AppSettings.getInstance().isLandscape());
		}
		AppSettings appSettings = AppSettings.getInstance();
		if(controlLayout == null)
		{
			Form2 form = FormLoader.getInstance().find(context, formGuid);
			if (form == null) {
				GarvalioApp app = (GarvalioApp) getApplication();
				app.showText("Form missing in FormRunAct.", 1);
				finish();
				super.onResume();
				return;
			}
			controlLayout = CategoryItem.fromForm(form, pageSize).buildLayout(pageSize);
		}
		AppSettings layoutSettings = controlLayout.getSettings(this);
		// Orientation changed since the layout was built
		if (layoutSettings.isLandscape() != appSettings.isLandscape()) {
			// The view is not attached here; the held result goes into the Intent and any stashed
			// view state is released.
			if (pendingResult != null) {
				intent.putExtra("actResult", pendingResult);
			}
			if (savedState != null && savedState.stashed) {
				CacheRegistry.getInstance()
						.release(savedState.stashIndex, "FormRunView on Rotate");
			}
			super.onResume();
			return;
		}
		// onSaveFinished runs when the view is ready, and only then are buttons, held results and
		// tips handled.
		controlView
				.attachForm(context, layoutSettings, runActState, formGuid, controlLayout,
						savedState, commands,
						(ok, messages) -> onSaveFinished(ok, messages));
		super.onResume();
	}

	/**
	 * A false flag closes the form. Otherwise the buttons are set up, a held result is replayed
	 * and startup alerts are shown once, then a tip is posted 500 ms later so the layout has
	 * settled.
	 */
	private void onSaveFinished(boolean showAlerts, ArrayList messages) {
		commands = null;
		savedState = null;
		if (!showAlerts) {
			finish();
		}
		else {
			updateButtons();
			deliverActResult();
			if (!alertShown) {
				alertShown = true;
				AlertAct.showMessages(FormRunAct.this, StringIds.startupAlertsTitle, messages);
			}
			final PopupViewLayout layout = findPopupLayout();
			layout.postDelayed(new Runnable() {
				@Override
				public void run() {
					showSaveTip(layout);
				}
			}, 500);
		}
	}

	/**
	 * The flip tip takes precedence over the save-new tip; markShownOnce lets each tip appear only
	 * once, and nothing shows after finishing starts.
	 */
	private void showSaveTip(PopupViewLayout layout) {
		if (!isFinishing()) {
			Rect rect = findAnchorRect();
			if (rect != null) {
				if (controlView.canSwipeNextPlaceholder()) {
					if (Tip.SCREEN_FLIP.markShownOnce(FormRunAct.this)) {
						layout
								.showTip(Tip.SCREEN_FLIP,
								layout.getWidth() / 2, rect.bottom,
								PopupPlacement.PopupPosition.TOP,
								FormRunAct.this);
					}
				}
				else if (controlView.canSwipeNext()) {
					if (Tip.SAVE_NEW.markShownOnce(FormRunAct.this)) {
						layout.showTip(Tip.SAVE_NEW,
								rect.centerX(), rect.bottom,
								PopupPlacement.PopupPosition.TOP,
								FormRunAct.this);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (pictureCapture != null) {
			outState.putParcelable("picCapture", pictureCapture);
		}
		if (cacheId != null) {
			CacheRegistry.getInstance().release(cacheId, "FormRunAct finish");
		}
		cacheId = context.cache(toString() + " onSaveInstanceState");
		outState.putInt("cacheId", cacheId);
		if (savedStateCacheId != null) {
			CacheRegistry.getInstance().release(savedStateCacheId, "FormRunAct ss finish");
			savedStateCacheId = null;
		}
		// fillStash may put the view state into the registry; its index is then kept so that
		// finish or the next save can release it.
		FormRunControlView.SavedState state = controlView.fillStash(savedState);
		if (state.stashed) {
			savedStateCacheId = state.stashIndex;
		}
		outState.putParcelable("savedState", state);
		outState.putInt("picSubjectId", pictureSubjectId);
		outState.putInt("menuGroup", menuGroup.ordinal());
		outState.putParcelable("runActState", runActState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Toggles the search box. The first call records its width, the view is marked selected only
	 * when the animation starts, and the title stays hidden while the box is open.
	 */
	public void onSearchClick(final View view) {
		final ScrollingEditText searchBox = (ScrollingEditText) findViewById(ResourceIds.searchBox);
		final View searchIcon = findViewById(ResourceIds.formTitle);
		if (searchWidth == 0) {
			searchWidth = searchBox.getWidth();
			searchBox.bringToFront();
		}
		if (searchBox.getVisibility() != View.VISIBLE) {
			boolean done = searchBox.expand(searchWidth, new Runnable() {
				@Override
				public void run() {
					ViewUtils.showKeyboard(searchBox);
				}
			});
			if (done) {
				view.setSelected(true);
				searchIcon.setVisibility(View.INVISIBLE);
			}
		}
		else {
			boolean done = searchBox.collapse(new Runnable() {
				@Override
				public void run() {
					ViewUtils.hideKeyboard(searchBox);
					searchIcon.setVisibility(View.VISIBLE);
					searchBox.setVisibility(View.INVISIBLE);
				}
			});
			if (done) {
				view.setSelected(false);
			}
		}
	}

	@Override
	public void onEntryRect(EntryControl item, Rect rect) {
		if (BarcodeView.getInstance().isScanning()) {
			return;
		}
		final EntryControl entry = item;
		AppSettings appSettings = AppSettings.getInstance();
		boolean front = appSettings.isLandscape();
		final Rect src = new Rect(rect);
		int margin = getResources().getDimensionPixelSize(DimenIds.scanMargin);
		int screenWidth = appSettings.getScreenWidth();
		final int smallSize = Math.min(
				getResources().getDimensionPixelSize(DimenIds.scanMaxSize), screenWidth - margin*2);
		int left = (screenWidth - smallSize ) / 2;
		final Rect dst = new Rect(left, margin,left + smallSize, margin + smallSize);
		// The entry rectangle is moved into window coordinates by the control view's top minus its
		// scroll; the tag keeps it for the reverse animation.
		src.offset(0, controlView.getTop() - controlView.getScrollY());
		pictureView.setImageResource(DrawableIds.scanFrame);
		pictureView.layout(src.left, src.top, src.right, src.bottom);
		pictureView.setTag(src);
		pictureView.setVisibility(View.VISIBLE);
		controlView.animateRect(pictureView, src, dst,
				new Runnable() {
					@Override
					public void run() {
						BarcodeView.getInstance().startScan(controlView,
								surfaceView,
								pictureView,
								dst, front, CameraSettings.FocusMode.AUTO, new BarcodeView.ScanListener() {
									@Override
									public void onScan(CharSequence result) {
										// The scanned text becomes the entry value, and then the
										// frame animates back to the entry.
										entry.setValue(result.toString());
										pictureView.setImageResource(DrawableIds.scanFrame);
										controlView.animateRect(pictureView, dst, src, new Runnable() {
											@Override
											public void run() {
												pictureView.setImageResource(0);
												pictureView.layout(0, 0, 0, 0);
												pictureView.setVisibility(View.GONE);
											}
										});
									}
								});
					}
		});
	}

	@Override
	public void onItemSelected(PopupItem popupItem, int id, boolean checked) {
		if (checked) {
			Intent intent;
			switch (id) {
			case 0:
				pictureCapture = new PictureCapture((FormPictureView) popupItem
						.getTag());
				pictureCapture.capture(this, 6);
				break;
			case 1:
				setPendingPicture((FormPictureView) popupItem.getTag(), null);
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 4);
				break;
			case 2:
				FormPictureView pictureView = (FormPictureView) popupItem
						.getTag();
				setPendingPicture(pictureView, Uri.parse(pictureView
						.getFormItemPicture().getPicture()));
				pictureCapture.crop(this, 5);
				break;
			case 3:
				FormPictureView clearedView = (FormPictureView) popupItem
						.getTag();
				setPendingPicture(clearedView, null);
				clearedView.getFormItemPicture().setPicture(null,
						null, true);
				break;
			}
			findPopupLayout().dismiss(popupItem.getPopupId());
		}
	}

	@Override
	public void bind(PopupView.Shower shower, View view) {
		Rect rect = ViewUtils.getScreenRect(view);
		shower.show(this, findPopupLayout(), rect, this);
	}


	@Override
	public void runCommands(CommandSource dataSet, List<Command> commands, Subject<CommandResult> observer,
		int startingPosition, boolean removeData, boolean inTransaction,
		Object runData) {
		if (commands != null && commands.size() > 0) {
			FormRunJob job = FormRunJob.create(controlView.getCurGroupContext(), dataSet, commands,
					FormRunJob.MODE_DEFAULT, startingPosition, removeData, runData, "FormRunAct");
			runJob(job, observer, inTransaction);
		}
		else if (observer != null) {
			observer.onNext(CommandResult.DONE_RESULT);
			observer.onComplete();
		}
	}

	/**
	 * Returns false when the database is not open or no menu item matches, which lets requestClose
	 * fall back to its own checks.
	 */
	private boolean runCommandFromMenu(FormContext formContext, int commandId) {
		if (controlView.getSQLiteDatabase() != null) {
			RuntimeMode.MenuItem menuItem = findMenuItem(commandId);
			if (menuItem != null) {
				runCommands(currentDataSet(), menuItem.getCommands(), FormRunJob.NO_OBSERVER, -1, false, false,
						null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike runCommandFromMenu, this skips the database check and reports nothing back.
	 */
	private void runCommandDirect(FormContext formContext, int commandId) {
		RuntimeMode.MenuItem menuItem = findMenuItem(commandId);
		if (menuItem != null) {
			runCommands(controlView.getCurFormDataSet(), menuItem.getCommands(), FormRunJob.NO_OBSERVER, -1, false, false,
					null);
		}
	}
}
