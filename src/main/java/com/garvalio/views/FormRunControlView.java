/*
 * Shows one record of a form at a time on two alternating page controllers, and moves between the
 * records of a shared record cursor by dragging, by key gestures or by the next and last buttons.
 * attachForm sets up the activity state and the cursor session, then either loads the form
 * asynchronously (setupViews, bindViews, then any pending commands) or re-attaches pages that are
 * already loaded; onPauseView stores the position and releases the session. Each navigation runs
 * through the ViewState machine: focus is committed and a save is confirmed, the inactive page
 * loads the neighbouring record, and an animation feeds scroll increments into onDragDelta, which
 * swaps the active page once a full width is crossed. Results from form command jobs come back
 * through onOutcome, which saves, clears or reselects records, switches layouts, or forwards field
 * commands to the pages.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.garvalio.DimenIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.activities.BaseActivity;
import com.garvalio.activities.PopupHost;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.PictureHost;
import com.garvalio.activities.RunActState;
import com.garvalio.async.PermissionCallback;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandResult;
import com.garvalio.command.CommandStatus;
import com.garvalio.command.FormRunJob;
import com.garvalio.command.CommandParam;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.command.params.PickerMode;
import com.garvalio.command.params.PickerParam;
import com.garvalio.common.AppSettings;
import com.garvalio.common.BoundedCache;
import com.garvalio.common.GestureHandler;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ScrollAnimator;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.DbManager;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormOptions;
import com.garvalio.data.RecordCursor;
import com.garvalio.forms.views.DateView;
import com.garvalio.forms.views.FormPictureView;
import com.garvalio.pdf.PdfJob;
import com.garvalio.views.popup.AnalyticsEvent;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.progress.ProgressDialogHelper;
import com.garvalio.form.EntryData;
import com.garvalio.ui.FormControl;
import com.garvalio.ui.controls.DateControl;
import com.garvalio.ui.controls.DateTimeControl;
import com.garvalio.entry.EntryControl;
import com.garvalio.ui.controls.FileControl;
import com.garvalio.ui.controls.ImageControl;
import com.garvalio.items.entry.PictureCapture;
import com.garvalio.ui.controls.SignatureControl;
import com.garvalio.ui.controls.TimeControl;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.entry.layout.ControlLayout;
import com.garvalio.model.layout.FormPageSize;
import com.garvalio.model.layout.FormRepository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for the current record in a form, and animation of the current
 * record to the next or last record. On restore the FormRunAct calls into here
 * with the contexts so we can attach to the db and load the layout. When the app
 * is paused we release the database connection.
 */
public class FormRunControlView extends GestureScrollLayout implements PopupViewLayout.PopupListener, PopupViewLayout.OnKeyboardListener, FormRunJob.OutcomeListener {
    /**
     * Activity-level run state, set in attachForm; the record position, record id and layout guid
     * are read from it and written back to it.
     */
    private RunActState runState;
    private int viewWidth;
    private int viewHeight;
    /**
     * Last absolute position reported by the scroll animator; the listener subtracts the new
     * position from it to get the increment for each frame.
     */
    private int dragDelta;
    /**
     * Navigation state machine: VIEW_LOCKED accepts a new navigation, LOOSING_FOCUS waits for the
     * focus commit and save prompt, SCROLLING loads and drags, and ANIMATING ignores input.
     */
    private ViewState state = ViewState.VIEW_LOCKED;
    /**
     * Signed pixels requested but not yet animated; positive moves toward the previous record,
     * negative toward the next, and a full page is plus or minus viewWidth.
     */
    private int pendingScroll;
    private ImageButton nextButton;
    private ImageButton lastButton;
    /**
     * Form margin in pixels, passed to each controller when its height is measured.
     */
    private int buttonMargin;
    /**
     * Options that wrap the data source of view 0; every cursor and record load in this class is
     * given this object.
     */
    private FormOptions dataSet;
    private boolean readOnly;
    /**
     * Whether swiping is allowed; updateNavButtons sets it to true only when at least one
     * neighbouring record exists, and many paths set it to false until that recomputation.
     */
    private boolean swipeEnabled;
    /**
     * True while the save prompt is shown; onDragDelta ignores increments while it is set, so the
     * pages cannot slide under the dialog.
     */
    boolean showingProgress;
    /**
     * Timer started by gesture 25 that calls onScrollIdle after 20 ms; gesture 0 disposes it.
     */
    private Disposable keyRepeat;
    /**
     * Two page controllers: activeIndex picks the one on screen, and the other is the one that
     * preloads the neighbouring record during a scroll.
     */
    private RunViewController[] formViews = new RunViewController[2];
    private int activeIndex = 0;
    /**
     * Fade-in from transparent to opaque that is replayed on a nav button each time it is shown.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * At most one load runs per direction; each field is null when no load is running, and
     * starting a load in one direction cancels the other.
     */
    private Disposable nextLoad;
    private Disposable prevLoad;
    private AppSettings settings;
    /**
     * Commands parsed from the menu JSON given to attachForm; they run as a save chain after setup
     * and when switching records.
     */
    private List<Command> pendingActions;
    /**
     * Control whose commit started the last focus move; consumePendingFocus checks it once and
     * then clears it.
     */
    private EntryControl pendingFocusItem;
    /**
     * Record cursor session shared by both pages; it is opened in attachForm or setupViews and
     * released in onPauseView or before a new one is opened.
     */
    private RecordCursor dbSession;
    private FormContext groupContext;
    /**
     * When false, the next onMeasure places the active page at 0 and the inactive page one width
     * to the right, and locks the view state.
     */
    private boolean layoutValid;
    private ScrollAnimator.ScrollListener scrollListener;

    /**
     * The scroll listener turns the absolute positions reported by the animator into per-frame
     * increments for onDragDelta.
     */
    public FormRunControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new BoundedCache<>(5);
        scrollListener = new ScrollAnimator.ScrollListener() {
            @Override
            public void onScrollTo(final int newScrollPos) {
                // Example: positions reported as 0, 300 and 600 give increments of -300 and -300,
                // so an animation toward a positive target pushes currentScroll in the negative
                // direction.
                onDragDelta(dragDelta - newScrollPos);
                dragDelta = newScrollPos;
            }
        };
    }

    /**
     * Maps a scroll amount to a direction: a positive amount (content moving right) means LAST, a
     * negative one means NEXT, and zero means NONE.
     */
    private static ScrollDirection directionOf(final int scrollAmount) {
        if (scrollAmount > 0) {
            return ScrollDirection.LAST;
        } else if (scrollAmount < 0) {
            return ScrollDirection.NEXT;
        } else {
            return ScrollDirection.NONE;
        }
    }

    /**
     * Pairs a data source with the form context it was opened in during setup; view 0 and, when
     * there is a record position, view 1 each get one.
     */
    private static class ViewContext {
        final CommandSource dataSet;
        final FormContext groupContext;
        private Form cachedKey;

        ViewContext(CommandSource dataSet, FormContext g) {
            this.dataSet = dataSet;
            groupContext = g;
        }

        /**
         * Looks the form up in the context database by the data source's form id on first use and
         * reuses the result afterwards.
         */
        Form getKey() {
            if (cachedKey == null) {
                cachedKey = groupContext.database.getForm(dataSet.getFormId());
            }

            return cachedKey;
        }

    }

    /**
     * Find a control in the form of a view controller by name.
     *
     * @param viewController
     * @param name
     * @return the control or null
     */
    private FormControl findFormItem(RunViewController viewController, final String name) {
        if (viewController != null) {
            EntryData form = viewController.getForm();
            if (form != null) {
                return form.findControl(name);
            }
        }

        return null;
    }

    /**
     * The old entry releases focus before the new view asks for it, so the committed control is no
     * longer focused when focus moves.
     */
    private void focusItemThen(
            final EntryControl entry,
            View newFocus) {
        entry.releaseFocus();
        focusOrSelf(newFocus);
    }

    /**
     * Focus a view allowing a null view to be empty focused to close the keyboard.
     *
     * @param newFocus
     */
    private void focusOrSelf(final View newFocus) {
        if (newFocus != null) {
            newFocus.requestFocus();
        } else {
            requestFocus();
        }

    }

    /**
     * Finds record position in session even if it is not under the cursor.
     *
     * @param currentRecordId
     * @param hintPosition
     * @return -1 if the record was not found near the hint position.
     */
    private int findRecordPosition(final long currentRecordId, int hintPosition, RecordCursor dbSession) {
        // Tries the hint position first; a hit returns at once without searching.
        Cursor cursor = dbSession.getCursor("findNewPos");
        if (cursor.moveToPosition(hintPosition) && cursor.getLong(0) == currentRecordId) {
            return hintPosition;
        }

        final int recordCount = cursor.getCount();
        // Searches outward from the hint, alternating one step up and one step down.
        int above = hintPosition + 1;
        int below = hintPosition - 1;
        // Each round checks at most one row above and one row below, for at most 10 rounds.
        // Example: hint 5 with 8 rows checks 6, 4, 7, 3, then only 2, 1, 0 because the upper side
        // has run out, and returns -1 if none of these rows hold the id.
        for (int overflowCount = 10; overflowCount > 0 && (above < recordCount || below > -1); overflowCount--) {
            if (above < recordCount) {
                if (cursor.moveToPosition(above)) {
                    if (cursor.getLong(0) == currentRecordId) {
                        return above;
                    }
                    above++;
                } else {
                    // When a move fails, the upper side is marked as exhausted so later rounds
                    // only search downward.
                    above = recordCount;
                }
            }

            if (below > -1) {
                if (cursor.moveToPosition(below) && cursor.getLong(0) == currentRecordId) {
                    return below;
                }
                below--;
            }
        }

        return -1;
    }

    /**
     * Restore from an attached stash
     *
     * @return 2 if we restored from stash, 1 if we defaulted
     */
    private int restoreFromStash(ViewContext quickSetup, SavedState savedState) {
        // The data source is first updated without refreshing the UI; a stash, when one is
        // present, is then restored over that state.
        int result;
        quickSetup.dataSet.update(quickSetup.groupContext, DataEvent.EventMode.NO_UPDATE_UI, 0);
        if (savedState == null || savedState.savedState == null) {
            result = 1;
        } else {
            quickSetup.dataSet.restoreStash(quickSetup.groupContext, savedState.savedState, 0);
            result = 2;
        }

        return result;
    }

    /**
     * Setup View 0 only
     *
     * @param formDb
     * @param activityState
     * @param errors
     * @return 0 for fail, 1 for resetup, 2 for restore from stash, 3 for requires
     * setup from empty.
     */
    private int setupViews(final FormDb formDb,
                           final RunActState activityState,
                           final SavedState savedState,
                           final ViewContext[] quickContexts,
                           ArrayList<String> errors) {
        // Debug captions that name the form being loaded on both controllers.
        formViews[0].caption = "FormDb 0 Loading " + formDb.getName();
        formViews[1].caption = "FormDb 1 Loading " + formDb.getName();
        // View 0 gets either a context rebuilt from the stash index or a copy of the group
        // context; see createGroupContext.
        final FormContext secondaryGroupContext0 = createGroupContext(savedState);
        formViews[0].setRunContext(secondaryGroupContext0);
        CommandSource localSetup = formDb.openDataSet(secondaryGroupContext0,
                CommandSource.RunMode.OPEN_FULLY_APPEND_ERRORS,
                errors, "ControlView 0");
        quickContexts[0] = new ViewContext(localSetup, secondaryGroupContext0);
        localSetup.attach(secondaryGroupContext0, "ControlView 0");
        dataSet = new FormOptions();
        dataSet.setDataSet(localSetup);
        // A new session is opened only when the activity state has a query and no session exists
        // yet; it is acquired and placed on row 0.
        if (activityState.hasQuery() && dbSession == null) {
            dbSession = DbManager.getInstance().openSession(secondaryGroupContext0.database, dataSet, activityState.getQuery(), "FormRunControlView " + formDb.getGuid());
            dbSession.acquire();
            dbSession.setPosition(0);
        }

        // Without a session no record can be loaded, so setup reports failure (0).
        if (dbSession == null) {
            return 0;
        }

        // A record position of -1 means there is no record to load; only the stash or the default
        // state is applied, giving 1 or 2.
        if (activityState.getRecordPosition() == -1) {
            return restoreFromStash(quickContexts[0], savedState);
        } else if (dbSession.moveTo(activityState.getRecordPosition())) {
            return startSetupNewViews(secondaryGroupContext0, localSetup, savedState);
        }

        return 0;
    }

    private int startSetupNewViews(FormContext secondaryContext, CommandSource localSetup, SavedState savedState) {
        // Returns 2 when a stash was restored and only the changes were loaded, or 3 when the data
        // source was reset and all fields were loaded from the current row.
        int result = 3;
        // With a stash, the stashed values stay in place and only fields that changed in the
        // database are loaded over them.
        if (savedState != null && savedState.savedState != null) {
            localSetup.restoreStash(secondaryContext, savedState.savedState, 0);
            long recordId = dbSession.getCurrentId("FormRunControlView return from start");
            localSetup.load(secondaryContext, dbSession.getDatabase(), dataSet, recordId, CommandSource.LoadMode.LOAD_ONLY_CHANGES_RETURNING, 1, "setupNewViews");
            result = 2;
        } else {
            // Without a stash, the data source is reset so no values from an earlier record remain
            // before all fields are loaded.
            final long currentRecordId = dbSession.getCurrentId("FormRunControlView ");
            localSetup.reset();
            localSetup.load(secondaryContext, dbSession.getDatabase(), dataSet, currentRecordId, CommandSource.LoadMode.LOAD_ALL_FIELDS, 1, "setupNewViews");
        }

        return result;
    }

    /**
     * Restore the views that are still attached to a form.
     *
     * @param formContext
     * @param activityState
     * @param callback
     */
    private void restoreViews(final FormContext formContext,
                              final RunActState activityState,
                              final ControlLayout controlLayout,
                              final RestoreCallback callback) {
        ArrayList<String> errors = new ArrayList<>();
        // Re-attaches pages that already hold a loaded form after a resume, keeping the current
        // record if it can still be found in the requeried cursor.
        RunViewController currentView = currentView();
        boolean needsLoadCurrent;
        if (!currentView.hasRecord()) {
            currentView.setPosition(-1);
            needsLoadCurrent = true;
        } else {
            final int recordNumber = currentView.getPosition();
            // Position -1 marks a record that is not in the cursor, so it is reloaded by position
            // -1 with changes only and no lookup is done.
            if (recordNumber == -1) {
                currentView.loadAndSubscribe(recordNumber, dbSession, dataSet, CommandSource.LoadMode.LOAD_ONLY_CHANGES, false);
                needsLoadCurrent = false;
            } else {
                final long rowId = currentView.getRecordId();
                // After a requery the record may sit on another row; it is looked for near its old
                // row by id.
                int newPosition = findRecordPosition(rowId, recordNumber, dbSession);
                if (newPosition == -1) {
                    // The record is no longer near its old position, so the record is cleared and
                    // the page is refreshed after the callback.
                    clearRecord(formContext);
                    needsLoadCurrent = true;
                } else {
                    runState.setRecordPosition(newPosition);
                    currentView.loadAndSubscribe(newPosition, dbSession, dataSet, CommandSource.LoadMode.LOAD_ONLY_CHANGES, false);
                    needsLoadCurrent = false;
                }
            }
        }

        // Swiping stays off unless updateNavButtons turns it back on for a valid record position.
        swipeEnabled = false;
        if (activityState.getRecordPosition() != -1) {
            updateNavButtons();
        }

        controlLayout.setContext(groupContext.getActivity());
        // The callback reports success before the refresh, and errors is always empty on this
        // path.
        callback.onRestored(true, errors);
        if (needsLoadCurrent) {
            currentView.refreshView();
        }
    }

    private FormContext createGroupContext(SavedState savedState) {
        FormContext result;
        // A stashed saved state rebuilds the context from its stash index, otherwise the group
        // context is copied.
        if (savedState != null && savedState.stashed) {
            result = new FormContext(groupContext.getActivity(), groupContext.database, savedState.stashed, savedState.stashIndex, "FormRunControlView Setup New Views");
        } else {
            result = FormContext.copyOf(groupContext);
        }

        return result;
    }

    /**
     * Run the db query to set up the form and show the stash. This is a long
     * running UI blocker so we show progress dialogs.
     *
     * @param setupLoadCache
     * @param callback
     */
    private void loadFormAsync(final RunActState activityState,
                               final SavedState savedState,
                               final ControlLayout setupLoadCache,
                               String formGuid,
                               final RestoreCallback callback) {
        // transactionState collects deferred commands from the pending save; finishSetupSave
        // applies them once setup has succeeded.
        final ArrayList<Command> transactionState = new ArrayList<>();
        final ArrayList<String> errors = new ArrayList<>();
        final ViewContext[] quickContexts = new ViewContext[2];
        formViews[0].caption = "FormDb 0 Loading " + formGuid;
        formViews[1].caption = "FormDb 1 Loading " + formGuid;
        // Holds the session for the length of the load; onError and onComplete each release that
        // hold.
        if (dbSession != null) {
            dbSession.acquire();
        }

        final ProgressDialogHelper progressDialogHelper = new ProgressDialogHelper(groupContext.getActivity());
        // The form loads off the UI thread with progress updates; setup and save run on the main
        // thread, and the observer receives whether the form is ready.
        FormLoader.getInstance().load(groupContext,
                formGuid,
                progressDialogHelper.progressUpdates(),
                FormDb.FormConvertMode.CONVERT_GUID_SETUP_REMOTES,
                FormDb.FormErrorMode.APPEND_ERRORS,
                errors)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(db -> {
                    return handleSetupResult(activityState, savedState, quickContexts, errors, setupLoadCache, transactionState, db);

                }).map(needsSave -> {
                    // Runs only when handleSetupResult emitted a value; false skips applying
                    // commands and showing the view.
                    return finishSetupSave(transactionState, savedState, activityState, needsSave);

                }).subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onError(final Throwable e) {
                        // On error the dialog is closed, the hold is released and the callback
                        // gets false with the collected errors.
                        progressDialogHelper.dismiss();
                        ViewUtils.logError("SF", e);
                        if (dbSession != null) {
                            dbSession.release();
                        }
                        callback.onRestored(false, errors);
                    }

                    @Override
                    public void onComplete() {
                        progressDialogHelper.dismiss();
                        if (dbSession != null) {
                            dbSession.release();
                        }
                    }

                    @Override
                    public void onNext(final Boolean success) {
                        // Each emitted value is passed to the callback; the pipeline emits once
                        // per setup, so the callback runs once on success.
                        callback.onRestored(success, errors);
                    }
                });


    }

    /**
     * Run the setup steps during form load and setup.
     *
     * @param activityState
     * @param savedState
     * @param quickContexts
     * @param errors
     * @param setupLoadCache
     * @param transactionState
     * @param db
     * @return
     */
    private Observable<Boolean> handleSetupResult(
            final RunActState activityState,
            final SavedState savedState,
            final ViewContext[] quickContexts,
            ArrayList<String> errors,
            final ControlLayout setupLoadCache,
            final ArrayList<Command> transactionState,
            final FormDb db) {
        // The setup result picks what follows: 0 fails, 1 binds and runs any pending commands, 3
        // binds and waits for the setup form before running them, and 2 (the default) binds and
        // succeeds.
        int result = setupViews(db, activityState, savedState, quickContexts, errors);
        switch (result) {
            case 0:
                return Observable.just(false);
            // A restore without a stash only runs pending commands when there are some.
            case 1:
                bindViews(activityState, quickContexts, setupLoadCache, errors);
                if (pendingActions != null && !pendingActions.isEmpty()) {
                    return runPendingSave(quickContexts[0], transactionState);
                } else {
                    return Observable.just(true);
                }
            // Case 3 loaded all fields of a fresh record, so pending commands wait until the setup
            // form has loaded.
            case 3:
                //Wait for the setup load
                bindViews(activityState, quickContexts, setupLoadCache, errors);
                return checkSetupLoaded(quickContexts[0]).flatMap(loaded -> {
                    return chainLoadResult(quickContexts, transactionState, loaded);
                });
            default:
                bindViews(activityState, quickContexts, setupLoadCache, errors);
                return Observable.just(true);
        }
    }

    private Observable<Boolean> chainLoadResult(final ViewContext[] quickContexts, final ArrayList<Command> transactionState, Boolean loaded) {
        // A failed setup-form load ends the chain with false and skips the pending commands.
        if (!loaded) {
            return Observable.just(Boolean.FALSE);
        }

        return runPendingSave(quickContexts[0], transactionState);
    }

    /**
     * Applies the deferred commands gathered during setup to the pages, refreshes view 0's UI when
     * there was no saved state, and shows view 0.
     */
    private Boolean finishSetupSave(ArrayList<Command> transactionState, SavedState savedState, RunActState activityState, Boolean needsSave) {
        if (!needsSave) {
            return Boolean.FALSE;
        }

        for (Command c : transactionState) {
            applyCommand(c, null);
        }

        if (savedState == null) {
            formViews[0].updateUi();
        }

        showLoadedView(activityState, formViews[0]);
        return Boolean.TRUE;
    }

    /**
     * Bind the views to the loaded data sets.
     *
     * @param stubs
     * @param setupLoadCache
     */
    private void bindViews(
            final RunActState activityState,
            final ViewContext[] stubs,
            ControlLayout setupLoadCache,
            ArrayList<String> errors) {
        // The secondary context must exist before applyLoadedViews, which initializes view 1 only
        // when stubs[1] is set.
        setupSecondaryView(activityState, stubs);
        ((FormRunAct) stubs[0].groupContext.getActivity()).setControlLayout(setupLoadCache);
        applyLoadedViews(stubs, activityState, setupLoadCache, errors);
    }

    /**
     * Open a second data set for the inactive view when there is a record position.
     */
    private void setupSecondaryView(final RunActState activityState, final ViewContext[] stubs) {
        // View 1 is only given a data set when there is a record position to navigate from;
        // otherwise stubs[1] stays null and view 1 is not initialized.
        if (activityState.getRecordPosition() != -1) {
            final FormDb formDb = stubs[0].dataSet.getFormDb();
            final FormContext secondaryContext = FormContext.copyOf(groupContext);
            CommandSource secondarySetup = formDb.openDataSet(secondaryContext, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, new ArrayList<>(), "ControlView 1");
            stubs[1] = new ViewContext(secondarySetup, secondaryContext);
            formViews[1].setRunContext(secondaryContext);
        } else {
            stubs[1] = null;
        }
    }

    /**
     * We have the setup form loaded. Give the view controllers their data sets.
     */
    private void applyLoadedViews(final ViewContext[] stubs, final RunActState activityState, ControlLayout setupLoadCache, ArrayList<String> errors) {
        // Both controllers share the form database and the control layout, but only view 0 reports
        // setup errors.
        final FormDb formDb = stubs[0].dataSet.getFormDb();
        formViews[0].initialize(stubs[0].groupContext, formDb, stubs[0].dataSet, setupLoadCache, errors);
        formViews[0].setPosition(activityState.getRecordPosition());
        if (stubs[1] != null) {
            formViews[1].initialize(stubs[1].groupContext, formDb, stubs[1].dataSet, setupLoadCache, null);
        }
        // Marking the layout invalid makes the next onMeasure place both pages at their resting
        // offsets.
        layoutValid = false;

        requestLayout();
    }

    /**
     * Waits for the setup form of a view context to be loaded.
     *
     * @return emits false if loading the setup failed
     */
    public Observable<Boolean> checkSetupLoaded(ViewContext rightContext) {
        // Waits for the setup form of the given context's data source, using the lazily found form
        // as the key.
        return loadSetup(rightContext.groupContext, rightContext.getKey(), rightContext.dataSet)
                .toObservable();
    }

    private Single<Boolean> loadSetup(FormContext formContext, Form key, CommandSource source) {
        // A null result counts as loaded; only a result whose status is a failure gives false.
        return source.loadSetupForm(formContext, key, null).map(result -> result == null || !result.status.isFailure());
    }

    /**
     * Go to the next or last record as soon as possible. Depending on the state
     * we start a new load, adjust the pending scroll, or scroll right away.
     */
    private void onNavigate(ScrollDirection direction) {
        // In VIEW_LOCKED a new scroll starts; in LOOSING_FOCUS the request replaces the pending
        // scroll; in SCROLLING it is added and resolved at once; while ANIMATING it is dropped.
        switch (state) {
            case VIEW_LOCKED:
                startScroll(directionDelta(direction));
                break;
            case LOOSING_FOCUS:
                pendingScroll = directionDelta(direction);
                break;
            // Example with viewWidth 1000: a NEXT press while SCROLLING with pendingScroll 0 gives
            // -1000, so scrollToNext runs; a NEXT and a LAST cancel out to 0 and the view settles
            // back.
            case SCROLLING:
                pendingScroll = pendingScroll + directionDelta(direction);
                settleCurrentScroll();
                if (pendingScroll > 0) {
                    scrollToPrevious(null);
                } else if (pendingScroll < 0) {
                    scrollToNext(null);
                } else {
                    setState(ViewState.VIEW_LOCKED);
                    settleScroll();
                }

                pendingScroll = 0;

                break;
            case ANIMATING:
                break;
            default:
                break;
        }
    }

    /**
     * @param direction
     * @return If direction is someplace is more records.
     */
    private boolean canNavigate(ScrollDirection direction) {

        // NONE never navigates, and read-only or a swipe-disabled state blocks both directions
        // before the cursor is asked.
        if (direction == ScrollDirection.NONE) {
            return false;
        } else if (!canSwipe()) {
            return false;
        }

        if (direction == ScrollDirection.LAST) {
            // LAST asks the current page for a previous record; NEXT asks the cursor session for a
            // following one.
            return currentView().hasPrevious();
        } else {
            return currentView().hasNext(dbSession);
        }
    }

    /**
     * @return can we start an animation right now.
     */
    private boolean canSwipe() {
        return !readOnly && swipeEnabled;
    }

    /**
     * Returns the amount we need to add to current + pending scroll for some direction
     *
     * @param direction
     * @return
     */
    private int directionDelta(ScrollDirection direction) {
        // Example with viewWidth 1080: NEXT gives -1080 and LAST gives 1080, matching the sign
        // rule of directionOf.
        int result;
        switch (direction) {
            case NEXT:
                result = -viewWidth;
                break;
            case LAST:
                result = viewWidth;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Called when a key scroll has finished.
     */
    private void onScrollIdle() {
        // Called once the key-repeat timer ends.
        switch (state) {
            case VIEW_LOCKED:
                break;
            case LOOSING_FOCUS:
                // While focus is still being released, any partial pending scroll is rounded up to
                // a full page in its direction, so the scroll completes once focus is released.
                if (pendingScroll > 0) {
                    pendingScroll = viewWidth;
                }

                if (pendingScroll < 0) {
                    pendingScroll = -viewWidth;
                }
                return;
            case SCROLLING:
                // While scrolling, the page snaps to the nearer resting point.
                settleScroll();
                break;
            case ANIMATING:
                break;
            default:
                break;
        }
    }

    /**
     * Snaps by position: beyond half a width the page moves on, otherwise it springs back. Example
     * with viewWidth 1000: currentScroll 600 goes to the previous record, -400 returns to rest.
     */
    private void settleScroll() {
        if (currentScroll != 0) {
            final int half = viewWidth / 2;
            if (currentScroll > half) {
                scrollToPrevious(null);
            } else if (currentScroll < -half) {
                scrollToNext(null);
            } else {
                animateToRest();
            }
        }
    }

    /**
     * Tells the record cursor to refresh, with a reason.
     *
     * @param message
     */
    private void logState(String message) {
        // Requeries the cursor so its count and rows match the database; nothing happens without a
        // session.
        if (dbSession != null) {
            dbSession.requery("FormRunControlView " + message);
        }
    }

    /**
     * Called also just at start of animation or on start of focus change
     *
     * @see #canNavigate(ScrollDirection)
     */
    private void updateNavButtons() {
        // Lays out and shows each nav button only when a record exists in its direction, and sets
        // swipeEnabled to true only if at least one button is shown.
        if (dbSession != null && !dbSession.isClosed()) {
            layoutNavButtons();
            fadeAnimation.reset();
            swipeEnabled = false;
            if (currentView().hasPrevious()) {
                lastButton.setVisibility(VISIBLE);
                lastButton.startAnimation(fadeAnimation);
                fadeAnimation.setDuration(800);
                swipeEnabled = true;
            } else {
                lastButton.setAnimation(null);
                lastButton.setVisibility(GONE);
            }

            if (currentView().hasNext(dbSession)) {
                nextButton.setVisibility(VISIBLE);
                nextButton.startAnimation(fadeAnimation);
                fadeAnimation.setDuration(800);
                swipeEnabled = true;
            } else {
                nextButton.setAnimation(null);
                nextButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Drops the current record: position -1 in both the run state and the page, a requery, a
     * refresh, then the pending actions run as a save chain whose outcome is not used.
     */
    private void clearRecord(FormContext modelContext) {
        swipeEnabled = false;
        runState.clearRecordPosition();
        currentView().setPosition(-1);
        logState("CLEAR_RECORD");
        updateNavButtons();
        currentView().refreshView();
        saveRecordsForSwitch(modelContext).subscribeWith(new PermissionCallback<Boolean>() {
            @Override
            public void onResult(Boolean item) {

            }
        });

    }

    /**
     * Runs the pending actions against the current page's data source; a FAILED result gives
     * false, any other result first applies the deferred commands to the pages and updates the UI,
     * then gives true.
     */
    private Observable<Boolean> saveRecordsForSwitch(FormContext modelContext) {
        final List<Command> newActions = new ArrayList<>();
        return runSaveChain(modelContext, pendingActions, currentView().getDataSource(), newActions, true).flatMap(new Function<CommandResult, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(CommandResult commandResult) {
                final Observable<Boolean> result;
                switch (commandResult.status) {
                    case FAILED:
                        result = Observable.just(false);
                        break;
                    default:
                        if (newActions.size() > 0) {
                            for (Command c : newActions) {
                                applyCommand(c, null);
                            }

                            currentView().updateUi();
                        }

                        result = Observable.just(true);
                        break;
                }

                return result;
            }
        });
    }

    /**
     * Runs the actions as a saving job and post-processes each result on the main thread; without
     * actions it returns CommandResult.empty().
     */
    private Observable<CommandResult> runSaveChain(FormContext modelContext,
                                            List<Command> actions,
                                            CommandSource source,
                                            final List<Command> deferred,
                                            boolean saving) {
        if (actions != null) {
            return createCommandJob(modelContext, actions, source, saving).run(false).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<CommandResult, Observable<CommandResult>>() {
                @Override
                public Observable<CommandResult> apply(CommandResult commandResult) {
                    ButtonCommand buttonCommand = commandResult.getButtonCommand();
                    if (buttonCommand == null) {
                        return commandResult.asObservable();
                    }
                    // Only kind 1 button commands are handled here; every other kind passes
                    // through unchanged.
                    int kind = buttonCommand.getKind();
                    if (kind != 1) {
                        if (kind != 2 && kind != 3) {
                            return commandResult.asObservable();
                        }
                        return commandResult.asObservable();
                    }
                    // A deferred kind 1 command is queued for the caller to apply later and
                    // reported as skipped; a finished one is applied to the pages now and reported
                    // as DONE.
                    if (commandResult.status.isDeferred()) {
                        deferred.add(commandResult.getCommand());
                        return CommandResult.skipped();
                    }
                    applyCommand(commandResult.getCommand(), null);
                    return new CommandResult(CommandStatus.DONE, commandResult).asObservable();
                }
            });
        }

        return CommandResult.empty();
    }

    /**
     * The job runs in the current page's run context when it has one, otherwise in the given
     * context, and the source is attached to that context before the job is built.
     */
    private FormRunJob createCommandJob(FormContext modelContext, List<Command> actions, CommandSource source, boolean saving) {
        FormContext jobContext = currentView().getRunContext();
        if (jobContext == null) {
            jobContext = modelContext;
        }
        source.attach(jobContext, "FormRunControlView");
        return new FormRunJob(jobContext, source, FormRunJob.DEFAULT_OPTIONS, actions, -1, saving, true, false, FormRunJob.DEFAULT_SCOPE,
                null);
    }

    /**
     * Differs from runSaveChain in reporting deferred kind 1 commands as DONE rather than skipped,
     * so the setup save does not see them as a failure.
     */
    private Observable<CommandResult> runPendingCommands(ViewContext context,
                                                  List<Command> actions,
                                                  final List<Command> deferred,
                                                  boolean saving) {
        if (actions != null) {
            return createCommandJob(context.groupContext, actions, context.dataSet, saving).run(false).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<CommandResult, Observable<CommandResult>>() {
                @Override
                public Observable<CommandResult> apply(CommandResult commandResult) {
                    ButtonCommand buttonCommand = commandResult.getButtonCommand();
                    if (buttonCommand != null && buttonCommand.getKind() == 1) {
                        if (commandResult.status.isDeferred()) {
                            deferred.add(commandResult.getCommand());
                            return new CommandResult(CommandStatus.DONE, commandResult).asObservable();
                        }
                        applyCommand(commandResult.getCommand(), null);
                        return new CommandResult(CommandStatus.DONE, commandResult).asObservable();
                    }
                    return commandResult.asObservable();
                }
            });
        }

        return CommandResult.empty();
    }

    /**
     * An AsyncSubject emits only its last value on completion: TRUE is seeded first, and any
     * failed result overwrites it with FALSE, so the caller gets one Boolean after all commands
     * have run.
     */
    private Observable<Boolean> runPendingSave(ViewContext context, List<Command> deferred) {
        final AsyncSubject subject = AsyncSubject.create();
        subject.onNext(Boolean.TRUE);
        runPendingCommands(context, pendingActions, deferred, true).subscribeWith(new DisposableObserver<CommandResult>() {
            @Override
            public void onError(Throwable e) {
                ViewUtils.logError("SF", e);
                subject.onError(e);
            }

            @Override
            public void onComplete() {
                subject.onComplete();
            }

            @Override
            public void onNext(CommandResult commandResult) {
                if (commandResult.status.isFailure()) {
                    subject.onNext(Boolean.FALSE);
                }
            }
        });
        return subject;
    }

    /**
     * Swiping is reset; nav buttons, and with them swiping, are restored only when the activity
     * state allows navigation.
     */
    private void showLoadedView(RunActState activityState, RunViewController viewController) {
        swipeEnabled = false;
        if (activityState.isNavigable()) {
            updateNavButtons();
        }
        viewController.refreshView();
    }

    /**
     * Finds the layout category item for the form and run guids, then applies it as a picked
     * layout.
     */
    private boolean applyLayoutPick(FormContext formContext, String formGuid, String runGuid, RunViewController target) {
        final CategoryItem layout = CategoryItem.find(formContext.database, formGuid, runGuid);
        return applyPickedLayout(formContext, layout, target);
    }

    private boolean applyPickedLayout(FormContext formContext, CategoryItem layout, RunViewController target) {
        if (layout != null) {
            final FormPageSize ps = FormRepository.getInstance().getPageSize();
            final ControlLayout newLayout = layout.createLayout(formContext.owner, formContext.database, ps, AppSettings.getInstance().isLandscape());
            // A layout is only applied when the run state sees its guid as new; the same layout
            // picked again returns false and the pages are left as they are.
            if (newLayout != null && runState.isNewLayout(newLayout.getGuid())) {
                runState.setLayoutGuid(newLayout.getGuid());
                // With a target, the target gets the layout now and the other page gets it through
                // a listener; with no target, both pages get it.
                forEachView(target, view -> {
                    view.attachForm(newLayout, new ArrayList<>());
                    view.refreshView();
                });

                return true;
            }
        }

        return false;
    }

    /**
     * Starts leaving the current record in a direction
     *
     * @param newDirectionDelta
     */
    private void startScroll(int newDirectionDelta) {
        // Nothing starts unless a record exists in the direction of the delta.
        if (!canNavigate(directionOf(newDirectionDelta))) {
            return;
        }

        // Loads left over from an earlier scroll are cancelled so that their results are not
        // shown.
        cancelPendingLoads();
        pendingScroll = newDirectionDelta;
        // The state stays LOOSING_FOCUS until focus is committed and any save prompt is answered;
        // input meanwhile only adjusts pendingScroll.
        setState(ViewState.LOOSING_FOCUS);
        final BaseActivity activity = (BaseActivity) getContext();
        // The subscription is owned by the activity; a true result moves on to scrolling, false or
        // an error springs back.
        activity.addSubscription(confirmSaveChain().subscribe(ok -> onFocusReleased(ok), err -> onScrollError(err)));
    }

    /**
     * Focus and save were accepted: the state enters SCROLLING and the load of the target record
     * starts.
     */
    private void onFocusReleased(Boolean ok) {
        if (!ok) {
            restOnFailure();
            return;
        }
        setState(ViewState.SCROLLING);
        settleCurrentScroll();
    }

    /** A save or load that failed keeps the current record: the view locks and springs back to it. */
    private void restOnFailure() {
        setState(ViewState.VIEW_LOCKED);
        pendingScroll = 0;
        if (currentScroll != 0) {
            animateToRest();
        }
    }

    /**
     * After an error the view locks, drops the pending scroll and snaps to the nearer resting
     * point.
     */
    private void onScrollError(Throwable err) {
        setState(ViewState.VIEW_LOCKED);
        pendingScroll = 0;
        settleScroll();
    }

    private void setState(ViewState s) {
        state = s;
    }

    /**
     * Loads the neighbouring record into the inactive page; success may start the scroll
     * animation, and runnable runs when that animation ends.
     */
    private Disposable startLoadTask(ScrollDirection direction,
                            Runnable runnable) {
        return loadView(direction).subscribe(ok -> onLoadFinished(runnable, ok), err -> onLoadError(err));
    }

    private void onLoadError(Throwable err) {
        ViewUtils.logError("SF", err);
        setState(ViewState.VIEW_LOCKED);
        pendingScroll = 0;
        settleScroll();
    }

    /**
     * LAST loads the previous record; every other direction loads the next one.
     */
    private Single<Boolean> loadView(ScrollDirection direction) {
        final Single<Boolean> result;
        if (direction == ScrollDirection.LAST) {
            result = loadLastView();
        } else {
            result = loadNextView();
        }
        return result;
    }

    /**
     * Start an animation if a full page is pending.
     *
     * @param runnable
     * @param ok
     */
    private void onLoadFinished(Runnable runnable,
                                Boolean ok) {
        if (!ok) {
            restOnFailure();
            return;
        }
        // The animation only starts once a full page is pending, as from a button press or a
        // rounded-up drag; a smaller drag is left to the drag handler.
        if (pendingScroll >= viewWidth) {
            scrollToPrevious(runnable);
        } else if (pendingScroll <= -viewWidth) {
            scrollToNext(runnable);
        }
    }

    /**
     * Animates by currentScroll, which the listener turns into increments that bring currentScroll
     * back to 0.
     */
    private void animateToRest() {
        animateScroll(currentScroll, null, scrollListener);
    }

    /**
     * Example with viewWidth 1000 and currentScroll -200: the target is 800, the listener adds
     * -800 in total, currentScroll reaches -1000 and onDragDelta swaps to the next page.
     */
    private void scrollToNext(final Runnable runnable) {
        animateScroll(currentScroll + viewWidth, runnable, scrollListener);
    }

    private void scrollNextAfterFocus(final Runnable runnable) {
        // Focus is committed and the keyboard hidden before the next page slides in.
        clearFocusThen(() -> {
            scrollNextThen(runnable);
        });
    }

    /**
     * The runnable runs after the focused control's commit whether it succeeds or fails, and at
     * once when nothing has focus.
     */
    private void clearFocusThen(final Runnable runnable) {
        final View currentFocus = findFocus();
        if (currentFocus != null) {
            focusItemAsync(null).subscribe(b -> {
                ViewUtils.hideKeyboard(currentFocus);
                if (runnable != null) {
                    runnable.run();
                }
            }, e -> {
                ViewUtils.hideKeyboard(currentFocus);
                if (runnable != null) {
                    runnable.run();
                }
            });
        } else if (runnable != null) { runnable.run(); }

    }

    /**
     * Run after an auto-advance toward LAST: the cursor is requeried and the buttons updated, with
     * no change to the position.
     */
    private void slideToLastRecord() {
        logState("slideLastRec");
        updateNavButtons();
    }

    private void slideToNextRecord() {
        // Lowers the current page's stored position by one before the requery and the button
        // update.
        currentView().setPosition(currentView().getPosition() - 1);
        logState("slideNextRec");
        updateNavButtons();
    }

    private void cancelPendingLoads() {
        cancelNextAnim();
        cancelPrevAnim();
    }

    /**
     * Start loading the record in the direction of the current and pending scroll.
     */
    private void settleCurrentScroll() {
        // The direction comes from the sum of the shown offset and the pending request. Example:
        // currentScroll -300 with pendingScroll 0 gives -300, so the next record loads.
        startScrollTo(directionOf(currentScroll + pendingScroll), null);
    }

    /**
     * Call when swiping to make space for the navigation buttons.
     */
    private void hideNavButtons() {
        // INVISIBLE keeps the buttons in the layout while the pages slide.
        nextButton.setVisibility(View.INVISIBLE);
        lastButton.setVisibility(View.INVISIBLE);
    }

    private void scrollInDirection(ScrollDirection scrollDirection,
                                   Runnable slideAction) {
        // Used by auto-advance: any load is cancelled and a full page is requested in the given
        // direction before loading.
        cancelPendingLoads();
        pendingScroll = directionDelta(scrollDirection);
        startScrollTo(scrollDirection, slideAction);
    }

    private Single<Boolean> loadLastView() {
        final Single<Boolean> result;
        // Only when a previous record exists does the swipe popup show and the inactive page load
        // that record with all fields.
        if (currentView().hasPrevious()) {
            ((BaseActivity) getContext()).showPopup(AnalyticsEvent.FORM_SWIPE);
            result = getInactiveView().loadRecordAndUpdate(currentView().getPreviousPosition(),
                    dbSession,
                    dataSet,
                    CommandSource.LoadMode.LOAD_ALL_FIELDS,
                    true,
                    "loadLastView");
        } else {
            result = Single.just(false);
        }

        return result;
    }

    private Single<Boolean> loadNextView() {
        final Single<Boolean> result;
        if (currentView().hasNext(dbSession)) {
            ((BaseActivity) getContext()).showPopup(AnalyticsEvent.FORM_SWIPE);
            result = getInactiveView().loadRecordAndUpdate(currentView().getNextPosition(),
                    dbSession,
                    dataSet,
                    CommandSource.LoadMode.LOAD_ALL_FIELDS,
                    true,
                    "loadNextView");
        } else {
            result = Single.just(false);
        }

        return result;
    }

    private void scrollToPrevious(final Runnable runnable) {
        animateScroll(currentScroll - viewWidth, runnable, scrollListener);
    }

    /**
     * Loads the record in a direction before scrolling to it.
     *
     * @param direction
     * @param runNext   runnable to be called once the scroll is done.
     */
    private void startScrollTo(ScrollDirection direction, Runnable runNext) {
        // A blocked direction drops the pending scroll. Otherwise each direction keeps at most one
        // running load, and starting one cancels the opposite direction.
        if (canNavigate(direction)) {
            switch (direction) {
                case NEXT:
                    cancelPrevAnim();
                    if (nextLoad == null) {
                        nextLoad = startLoadTask(direction, runNext);
                    }
                    break;
                case LAST:
                    cancelNextAnim();
                    if (prevLoad == null) {
                        prevLoad = startLoadTask(direction, runNext);
                    }
                    break;
                default:
                    break;
            }
        } else {
            pendingScroll = 0;
        }
    }

    private void cancelPrevAnim() {
        // If the load has not yet been disposed, one hold on the session is released before it is
        // disposed; clearing the field lets startScrollTo start a fresh load.
        if (prevLoad != null) {
            if (!prevLoad.isDisposed()) {
                dbSession.release();
            }

            prevLoad.dispose();
            prevLoad = null;
        }
    }

    private void cancelNextAnim() {
        if (nextLoad != null) {
            if (!nextLoad.isDisposed()) {
                dbSession.release();
            }

            nextLoad.dispose();
            nextLoad = null;
        }
    }

    /**
     * Clear the focus, then scroll to the previous record
     *
     * @param runnable
     */
    private void scrollPreviousAfterFocus(Runnable runnable) {
        clearFocusThen(() -> {
            scrollPreviousThen(runnable);
        });
    }

    private void scrollPreviousThen(Runnable runnable) {
        animateScroll(currentScroll - viewWidth, runnable, scrollListener);
    }

    private void scrollNextThen(Runnable runnable) {
        animateScroll(currentScroll + viewWidth, runnable, scrollListener);
    }

    /**
     * The duration scales with distance, with a floor of 100 ms. Example with viewWidth 1000: a
     * target of 1000 takes 350 ms, and a target of 200 computes 70 and uses 100 ms.
     */
    private void animateScroll(int target, Runnable runnable, ScrollAnimator.ScrollListener listener) {
        setState(ViewState.ANIMATING);
        int duration = Math.max(100, Math.abs(target) * 350 / viewWidth);
        scroller.animate(0, target, duration, listener, runnable);
        // The animation reports positions from 0, so the previous position must restart at 0 as
        // well.
        dragDelta = 0;
        invalidate();
    }

    private void onDragDelta(int delta) {
        // Increments are ignored while swiping is off or the save prompt is open.
        if (delta != 0 && canSwipe() && !showingProgress) {
            int newScroll = currentScroll + delta;
            currentScroll = newScroll;
            // Crossing a full width in either direction means the neighbouring page is now fully
            // shown: the offset resets to 0 and the pages swap roles.
            if (newScroll >= viewWidth || newScroll <= -viewWidth) {
                currentScroll = 0;
                swapActiveView();
            }

            // While off rest both pages follow the offset and the buttons hide; at rest the
            // inactive page is parked one width to the right.
            if (currentScroll != 0) {
                hideNavButtons();
                updateScrollPosition();
            } else {
                getInactiveView().layoutRunView(viewWidth);
                currentView().layoutRunView(0);
            }

            // Reaching rest, by swap or by spring-back, recomputes the buttons and unlocks the
            // view for the next navigation.
            if (currentScroll == 0) {
                updateNavButtons();
                setState(ViewState.VIEW_LOCKED);
            }

            invalidate();
        }
    }

    private void swapActiveView() {
        // The leaving page is deactivated before the index flips, so the other page becomes
        // current.
        formViews[activeIndex].deactivate();
        if (activeIndex == 0) {
            activeIndex = 1;
        } else {
            activeIndex = 0;
        }
    }

    private RunViewController currentView() {
        return formViews[activeIndex];
    }

    private RunViewController getInactiveView() {
        if (activeIndex == 0) {
            return formViews[1];
        }

        return formViews[0];
    }

    /**
     * The inactive page sits on the side the content moves away from. Example with viewWidth 1000
     * and currentScroll 300: the current page is at 300 and the inactive page at -700.
     */
    private void updateScrollPosition() {
        currentView().layoutRunView(currentScroll);
        if (currentScroll > 0) {
            getInactiveView().layoutRunView(currentScroll - viewWidth);
        } else {
            getInactiveView().layoutRunView(currentScroll + viewWidth);
        }
    }

    private Single<Boolean> clearFocusAsync() {
        final Single<Boolean> result1;
        final View currentFocus = findFocus();
        // The keyboard is hidden after the focus commit finishes, whether it succeeds or fails;
        // with no focus the result is true at once.
        if (currentFocus != null) {
            result1 =
                    focusItemAsync(null).doFinally(() -> {
                        ViewUtils.hideKeyboard(currentFocus);
                    });
        } else {
            result1 = Single.just(true);
        }

        return result1;
    }

    /**
     * Only moves when the cursor has more than one record; it returns true when a slide was
     * started and false otherwise.
     */
    private boolean autoAdvance(ButtonCommand result) {
        final int currentRow = currentView().getPosition();
        final int recordCount = dbSession.getCount();
        if (recordCount > 1) {
            if (currentRow == recordCount - 1) {
                //last record in data set will slide to
                //empty new record
                scrollInDirection(ScrollDirection.LAST, () ->
                        slideToLastRecord());
            } else {
                scrollInDirection(ScrollDirection.NEXT, () -> {
                    slideToNextRecord();
                });
            }

            return true;
        }

        return false;
    }

    public void registerKeyboardListener() {
        final PopupViewLayout p = getPopupViewLayout();
        p.setOnKeyboardListener(this);
    }

    /**
     * Showing the save prompt ends with any key event. Code 9 scrolls to the previous record and
     * code 10 to the next, each after committing focus; any other code only recomputes the
     * buttons.
     */
    public void onKeyboardEvent(int keyCode) {
        showingProgress = false;
        switch (keyCode) {
            case 9:
                scrollPreviousAfterFocus(null);
                break;
            case 10:
                scrollNextAfterFocus(null);
                break;
            default:
                updateNavButtons();
        }
    }

    /**
     * Read-only hides the buttons, and canSwipe then stays false, so drags and buttons do nothing.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        currentView().setEditable(!readOnly);
        if (this.readOnly) {
            hideNavButtons();
        } else {
            updateNavButtons();
        }
    }

    /**
     * State of the current view that is passed on to a new run activity.
     */
    public static class SavedState implements Parcelable {

        /**
         * Stash index and flag used by createGroupContext to rebuild the form context instead of
         * copying it.
         */
        public int stashIndex;
        public boolean stashed;
        CommandSource.Stash savedState;

        @Override
        public String toString() {
            return "SavedState{" + ", groupContextStash= " + stashIndex + ", groupContextStashed= " + stashed + '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Write order must match the read order in SavedState(Parcel): index, then the flag as
            // 0/1, then a 0/1 presence mark for the stash, then the stash if present.
            out.writeInt(stashIndex);
            out.writeInt(stashed ? 1 : 0);
            out.writeInt(savedState != null ? 1 : 0);
            if (savedState != null) {
                savedState.writeToParcel(out, flags);
            }
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState() {
        }

        private SavedState(Parcel in) {
            stashIndex = in.readInt();
            stashed = in.readInt() == 1;
            if (in.readInt() == 1) {
                savedState = CommandSource.Stash.CREATOR.createFromParcel(in);
            }
        }
    }

    public interface RestoreCallback {
        void onRestored(boolean success, ArrayList<String> errors);
    }

    /**
     * Fill in the stuff from the views needed to pass to a new run activity.
     *
     * @param outState
     * @return
     */
    public SavedState fillStash(SavedState outState) {
        // A null argument is replaced by a new SavedState, so the result is never null.
        if (outState == null) {
            outState = new SavedState();
        }

        currentView().saveState(outState);
        return outState;
    }

    @Override
    public void onKeyboardChanged(boolean clearing) {
        // When clearing is true, the focused field is scrolled up just enough for its bottom to
        // show, but no further than its top. Example: viewHeight 800, field top 700 and bottom 900
        // scroll by 100.
        if (clearing) {
            final View scrollTarget = findFocus();
            if (scrollTarget != null ) {
                final Rect parentBound = ViewUtils.getScreenRect(this);
                final Rect childBound = ViewUtils.getScreenRect(scrollTarget);
                final int top = childBound.top - parentBound.top;
                final int bottom = childBound.bottom - parentBound.top;
                if (viewHeight < bottom) {
                    int dist = Math.min(bottom - viewHeight, top);
                    animateScrollTo(getScrollY() + dist);
                }
            }
        } else {
            // Otherwise a scroll beyond the page length is pulled back to the page length.
            if (getScrollY() > pageLength) {
                animateScrollTo(pageLength);
            }
        }

        updateNavButtons();
    }

    /**
     * Handles the command results that concern this view, then passes the rest on.
     *
     * @param result
     */
    @Override
    public Observable<CommandResult> onOutcome(FormRunJob jobDetails, CommandResult result) {
        // handleOutcome deals with record-level results first; a non-null answer from it is passed
        // on as it is.
        final CommandResult base = handleOutcome(jobDetails, result);
        if (base != null) {
            return base.asObservable();
        }

        final ButtonCommand returnCommand = result.getButtonCommand();
        if (returnCommand != null) {
            switch (returnCommand) {
                case SHOW_FORM_LAYOUT:
                    // The result data is an Intent carrying the form guid, the run state with the
                    // new layout guid, and the menu commands.
                    final String formGuid = ((Intent) result.data).getStringExtra("formGuid");
                    if (TextUtils.isEmpty(formGuid)) {
                        Log.d("SF", "SHOW FORM LAYOUT for wrong form");
                        return CommandResult.failed();
                    }

                    final String newLayoutGuid = ((RunActState) ((Intent) result.data).getParcelableExtra("runActState")).getLayoutGuid();
                    if (!TextUtils.isEmpty(newLayoutGuid)) {
                        final FormRunAct activity = (FormRunAct) getContext();
                        // When the layout is applied, the pages are relaid out, the menu commands
                        // reloaded and the pending actions saved; a failed save turns the result
                        // into CONTEXT_SWITCH.
                        if (applyLayoutPick(jobDetails.getGroupContext(),
                                formGuid,
                                newLayoutGuid,
                                jobDetails.getTargetView())) {

                            layoutValid = false;
                            requestLayout();
                            activity.loadMenuCommands(((Intent) result.data).getStringExtra("menuCommands"));
                            return saveRecordsForSwitch(jobDetails.getGroupContext())
                                    .flatMap(proceeded -> {
                                        if (!proceeded) {
                                            return new CommandResult(CommandStatus.CONTEXT_SWITCH, result).asObservable();
                                        } else {
                                            activity.updateButtons();
                                            return result.asObservable();
                                        }
                                    });
                        } else {
                            // The same layout was picked again, so the result is skipped.
                            return CommandResult.skipped();
                        }
                    } else {
                        return CommandResult.failed();
                    }


                case TAKE_PICTURE:
                    FormPictureView pictureView = findSavingImage(result);
                    if (pictureView != null) {
                        final PictureCapture capture = new PictureCapture(pictureView);
                        // The picture capture launches with request code 22, and the picture host
                        // then completes the command with the capture.
                        capture.launch((BaseActivity) getContext(), 22);
                        final PictureHost host = (PictureHost) getContext();
                        return host.takePicture(result,
                                pictureView,
                                capture);
                    } else {
                        return CommandResult.failed();
                    }
                default:
                    break;
            }
        }

        return result.asObservable();
    }

    private FormPictureView findSavingImage(CommandResult result) {
        // The image field name comes from field parameter 1 of the command; only an ImageControl
        // yields a picture view, and anything else gives null.
        final String imageFieldName = result.getCommand().getFieldParam(1).getName();
        FormControl formControl = findFormItem(currentView(), imageFieldName);
        FormPictureView pictureView = null;
        if (formControl != null && formControl instanceof ImageControl) {
            pictureView = ((ImageControl) formControl).getSavingImageView();
        }

        return pictureView;
    }

    /**
     * Handles the command results that change the current record or its fields.
     *
     * @return the result to pass on, or null when the caller should keep processing
     */
    private CommandResult handleOutcome(FormRunJob jobDetails, CommandResult result) {
        final CommandResult base;
        // A FAILED result passes straight on; a result without a button command also passes on;
        // the cases that return null let onOutcome go on processing.
        if (result.status == CommandStatus.FAILED) {
            base = result;
        } else {
            final ButtonCommand returnCommand = result.getButtonCommand();
            if (returnCommand != null) {
                switch (returnCommand) {
                    case POP_FORMS:
                        // Record-level commands first require the current page to have a data
                        // source, otherwise the job is asked for a form data set.
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            currentView().refreshView();
                            base = result;
                        }
                        break;
                    case SAVE_RECORD:
                    case SAVE_NO_UPDATES:
                    case DELETE_RECORD:
                    case DELETE_NO_UPDATES:
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            if (currentView().handleResult(result)) {
                                // After a handled save or delete that completed on a page with a
                                // record, autoAdvance is tried, and it may start a slide. If it
                                // does not move and the job does not keep the record, NO_ADVANCE
                                // is returned.
                                if (currentView().hasRecord() && result.status == CommandStatus.DONE && !autoAdvance(returnCommand) && !jobDetails.keepRecord) {
                                    base = CommandResult.NO_ADVANCE;
                                } else {
                                    base = result;
                                }
                            } else {
                                // An unhandled result that still matches the page's filter is
                                // turned into a failure; any other is passed on.
                                base = currentView().matchesFilter(result) ? jobDetails.createResult(CommandStatus.FAILED, result.source, null) : result;
                            }
                        }
                        break;
                    case PICK_LAYOUT:
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            // A picked layout goes to both pages; one that is not new gives
                            // NO_LAYOUT.
                            if (!applyPickedLayout(jobDetails.getGroupContext(), (CategoryItem) result.data, null)) {
                                base = CommandResult.NO_LAYOUT;
                            } else {
                                base = result;
                            }
                        }
                        break;
                    case PICK_PDF_FORM: {
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            String desired = (String) result.data;
                            // The PDF job starts for the current record with the form and run
                            // context of the current page.
                            final PdfJob job = new PdfJob(currentView().getRunContext(), currentView().getFormDb(), desired, null);
                            job.start(jobDetails.getHost(), currentView().getRecordId(), true);
                            base = result;
                        }
                        break;
                    }
                    case SEARCH_FORM:
                    case SAVE_AS_NEW:
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            if (!currentView().handleResult(result)) {
                                base = result;
                            } else {
                                // Swiping stays off until updateNavButtons recomputes it. The
                                // cursor is reselected on the new record, which is then loaded at
                                // its position.
                                swipeEnabled = false;
                                runState.setRecordId(currentView().getRecordId());
                                dbSession.select(dataSet, currentView().getRecordId(), "FormRunControlView SAVE AS NEW");
                                currentView().loadAndSubscribe(dbSession.getCursor("SAVE AS NEW").getPosition(), dbSession, dataSet, CommandSource.LoadMode.LOAD_ALL_FIELDS, false);
                                updateNavButtons();
                                base = result;
                            }
                        }
                        break;
                    case CLEAR_RECORD:
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            if (!currentView().handleResult(result)) {
                                base = result;
                            } else {
                                clearRecord(jobDetails.getGroupContext());
                                base = result;
                            }
                        }
                        break;
                    case HIDE_FIELD:
                    case SHOW_FIELD:
                    case SHOW_BC_READER:
                    case SET_FOCUS:
                    case SHOW_PICKER:
                    case DISABLE_FIELD:
                    case DISABLE_FIELD2:
                    case ENABLE_FIELD:
                        if (!currentView().hasDataSource()) {
                            base = jobDetails.createResult(CommandStatus.NEED_FORM_DATASET, result.source, null);
                        } else {
                            // Field commands the page accepts are also applied here, for focus
                            // popups and to reach the other page, and processing then continues in
                            // onOutcome.
                            if (currentView().handleResult(result)) {
                                applyCommand(result.getCommand(), jobDetails.getTargetView());
                            }

                            base = null;
                        }
                        break;
                    default:
                        base = null;
                        break;
                }
            } else {
                base = result;
            }
        }

        return base;
    }

    /**
     * With a controller, the listener runs on it now and is registered on the other controller;
     * with null, it runs on view 0 and on view 1 only when view 1 holds a form.
     */
    private void forEachView(final RunViewController viewController, final RunViewController.RunViewListener listener) {
        if (viewController != null) {
            listener.onAttach(viewController);
            RunViewController otherViewController = otherView(viewController);
            if (otherViewController != null) {
                otherViewController.addListener(listener);
            }
        } else {
            if (formViews[0] != null) {
                listener.onAttach(formViews[0]);
            }
            if (formViews[1] != null && formViews[1].hasForm()) {
                listener.onAttach(formViews[1]);
            }

        }
    }

    private RunViewController otherView(final RunViewController viewController) {
        final RunViewController result;
        if (formViews[0] == viewController) {
            result = formViews[1];
        } else {
            result = formViews[0];
        }
        return result;
    }

    /**
     * Show and hide go through forEachView, as do disable and enable; focus, picker and reader
     * commands open a popup on the current page.
     */
    private void applyCommand(Command next, final RunViewController target) {
        switch (next.getType()) {
            case HIDE_FIELD:
            case SHOW_FIELD:
                forEachView(target, view -> view.onShowFieldChange(next));
                break;
            case SHOW_BC_READER:
            case SET_FOCUS:
            case SHOW_PICKER: {
                final FormCommandData actualNext = next.getFormParam(0);
                final ConnectionField nextId = next.getFieldParam(1);
                // Only commands addressed to the current form, by its guid in form parameter 0,
                // open a popup.
                if (actualNext != null && currentView().getForm().getFormDb().getGuid().equals(actualNext.getName())) {
                    // The popup opens 50 ms later instead of at once.
                    postDelayed(() -> {
                        showFieldPopup(next, nextId);
                    }, 50);
                }
                break;
            }
            case DISABLE_FIELD:
            case DISABLE_FIELD2:
            case ENABLE_FIELD:
                forEachView(target, view -> view.onLayoutChange(next));
                break;
            default:
                break;
        }
    }

    /**
     * @param action 0 shows the keyboard, 1 shows the picker, 2 shows the field popup
     */
    private void showPopupForField(final ConnectionField nextId, int action) {
        // The field is found by name on the current page; a missing control or view does nothing.
        final String complyFieldName = nextId.getName();
        final FormControl formControl = findFormItem(currentView(), complyFieldName);
        if (formControl != null) {
            final View field = formControl.getView();
            if (field != null) {
                switch (action) {
                    case 0:
                        ViewUtils.showKeyboard(field);
                        break;
                    case 1:
                        ViewUtils.hideKeyboard(field);
                        if (field instanceof PickerView) {
                            ((PickerView) field).showPicker();
                        }
                        break;
                    case 2:
                        ViewUtils.hideKeyboard(field);
                        if (formControl instanceof EntryControl) {
                            int offset = getResources().getDimensionPixelOffset(DimenIds.fieldPopupSize);
                            final Rect r = formControl.getAdjustedViewRect();
                            final int pad = r.left;
                            final int top = r.top;
                            // The popup rect keeps the field's top-left corner and is resized to a
                            // square the size of fieldPopupSize.
                            r.set(pad, top, pad + offset, offset + top);
                            ((PopupHost) getContext()).onEntryRect((EntryControl) formControl, r);
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

    private void showFieldPopup(final Command command, final ConnectionField fieldId) {
        // An open popup is dismissed first, so only one is shown at a time.
        PopupViewLayout layout = PopupViewLayout.find(this);
        if (layout != null) {
            layout.dismiss();
        }

        final PickerParam pickerParam = command.findParam(PickerParam.class);
        // SHOW_PICKER with a picker parameter gives 1 unless the mode takes keyboard input, which
        // gives 0; SHOW_BC_READER gives 2; everything else gives 0.
        showPopupForField(fieldId, command.getType() == ButtonCommand.SHOW_PICKER && pickerParam != null
                ? !((PickerMode) pickerParam.getValue()).isKeyboardInput() ? 1 : 0
                : command.getType() == ButtonCommand.SHOW_BC_READER ? 2 : 0);
    }

    @Override
    protected void onFinishInflate() {

        buttonMargin = getResources().getDimensionPixelSize(DimenIds.formMargin);
        final Activity activity = (Activity) getContext();
        // Both controllers wrap the two inflated form pages; their captions are replaced while
        // loading.
        formViews[0] = new RunViewController((FormRunView) findViewById(ResourceIds.formView0), this, "Don't Know Yet 0");
        formViews[1] = new RunViewController((FormRunView) findViewById(ResourceIds.formView1), this, "Don't Know Yet 1");
        nextButton = (ImageButton) findViewById(ResourceIds.nextButton);
        // The buttons are measured once with unspecified specs, and layoutNavButtons uses those
        // sizes to place them.
        nextButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavButtonClick(v);
            }
        });
        lastButton = (ImageButton) findViewById(ResourceIds.lastButton);
        lastButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        lastButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavButtonClick(v);
            }
        });
        setBackgroundColor(com.garvalio.common.AppSettings.getBackgroundColor(activity));
        super.onFinishInflate();
    }

    /**
     * On a click of a navigation button
     *
     * @param v
     */
    public void onNavButtonClick(final View v) {
        // Each button goes through onNavigate, so a press follows the same state machine as a
        // drag.
        if (v.getId() == ResourceIds.nextButton) {
            onNavigate(ScrollDirection.NEXT);
        }

        if (v.getId() == ResourceIds.lastButton) {
            onNavigate(ScrollDirection.LAST);
        }
    }

    /**
     * Each request code fills the control named by the "item.name" extra on the current page; a
     * missing date or time extra defaults to -1, and a result other than RESULT_OK changes
     * nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DateView.REQUEST_FIELD_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((DateControl) currentView().findControl(itemName))
                            .setDate(data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1),
                                    data.getIntExtra("calendar.day", -1));
                }
                break;
            case TimeControl.REQUEST_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((TimeControl) currentView().findControl(itemName))
                            .setTime(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;
            case FileControl.REQUEST_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((FileControl) currentView().findControl(itemName)).setFile(data.getStringExtra("file"));
                }
                break;
            case DateTimeControl.REQUEST_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((DateTimeControl) currentView().findControl(itemName))
                            .setDate(data.getIntExtra("calendar.year", -1),
                                    data.getIntExtra("calendar.month", -1),
                                    data.getIntExtra("calendar.day", -1));
                }
                break;
            // REQUEST_DATE and REQUEST_TIME set the date and the time part of the same DateTimeControl
            // separately.
            case DateTimeControl.REQUEST_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((DateTimeControl) currentView().findControl(itemName))
                            .setTime(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((SignatureControl) currentView().findControl(itemName)).setSignature(data.getStringExtra("sig"));
                }
                break;
            case 18:
                if (resultCode == Activity.RESULT_OK) {
                    String itemName = data.getStringExtra("item.name");
                    ((DateTimeControl) currentView().findControl(itemName)).applyPickResult();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height is that of the current page, and the view's own measured height is that
        // page's height.
        viewHeight = MeasureSpec.getSize(heightSpec);
        viewWidth = MeasureSpec.getSize(widthSpec);
        final int childHeight = currentView().measureHeight(widthSpec, heightSpec, buttonMargin);
        // After invalidation the current page returns to offset 0 and the state is VIEW_LOCKED.
        if (!layoutValid) {
            currentView().layoutRunView(0);
            setState(ViewState.VIEW_LOCKED);
        }

        // The inactive page is measured and placed only while swiping is possible, since otherwise
        // it is never shown.
        if (canSwipe()) {
            getInactiveView().measureHeight(widthSpec, heightSpec, buttonMargin);
            if (!layoutValid) {
                getInactiveView().layoutRunView(viewWidth);
            }
        }

        layoutValid = true;
        // The scrollable page length is the overflow of the page beyond the view. Example: a page
        // 3000 high in a view 1800 high gives 1200; a shorter page gives 0.
        int heightLimit = Math.max(childHeight - viewHeight, 0);
        setPageLength(heightLimit);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages are placed by layoutRunView; one that a child asked to lay out again is laid out where it stands.
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (page instanceof FormRunView && page.isLaidOut() && page.isLayoutRequested()) {
                page.layout(page.getLeft(), page.getTop(), page.getLeft() + page.getMeasuredWidth(),
                        page.getTop() + page.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        layoutNavButtons();
    }

    private void layoutNavButtons() {
        // Both buttons sit at the bottom of the visible area, so they move with the vertical
        // scroll; last is on the left and next on the right.
        final int top = viewHeight - lastButton.getMeasuredHeight() + getScrollY();
        lastButton.layout(0, top, lastButton.getMeasuredWidth(), top + lastButton.getMeasuredHeight());
        nextButton.layout(viewWidth - nextButton.getMeasuredWidth(), top, viewWidth, top + nextButton.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The animator is stepped on each draw, so animation frames follow invalidate calls.
        scroller.step();
        super.dispatchDraw(canvas);
        final int scrollY = getScrollY();
        // A divider is drawn at the seam between the pages. Example with viewWidth 1000: a scroll
        // of 300 draws it at x 300, a scroll of -300 at x 700.
        if (currentScroll > 0) {
            canvas.drawLine(currentScroll, scrollY, currentScroll, scrollY + viewHeight, settings.getDividerPaint());
        } else if (currentScroll < 0) {
            canvas.drawLine(currentScroll + viewWidth, scrollY, currentScroll + viewWidth, scrollY + viewHeight, settings.getDividerPaint());
        }
    }

    public void attachForm(FormContext formContext,
                           AppSettings settings,
                           final RunActState activityState,
                           String formGuid,
                           final ControlLayout ctlLayout,
                           SavedState savedState,
                           String menuCommands,
                           final RestoreCallback callback) {

        // Stores the context and run state first; later steps and callbacks read them.
        this.groupContext = formContext;
        this.runState = activityState;
        if (!TextUtils.isEmpty(menuCommands)) {
            try {
                // Menu commands that fail to parse are ignored, and pendingActions keeps its
                // earlier value.
                final JSONObject json = new JSONObject(menuCommands);
                pendingActions = CommandBuilder.parseObject(this.groupContext, json);
            } catch (JSONException ignored) {
            }
        }

        this.settings = settings;
        // Any earlier session is released before the run state opens a new one, so each attach
        // holds only one session.
        releaseDbSession("On Resume before make");
        dbSession = activityState.openSession(formContext.database, dataSet, "FormRunControlView onResume");
        // A page without a form needs the full async load; a loaded page must not get a saved
        // state and is only restored.
        if (formViews[0].getForm() == null) {
            loadFormAsync(activityState, savedState, ctlLayout, formGuid, callback);
        } else if (savedState != null) {
            throw new IllegalArgumentException("FormRunControlView has saved State on restore views which it should not.");
        } else {
            restoreViews(formContext, activityState, ctlLayout, callback);
        }
    }

    @Override
    public boolean handleGesture(final GestureHandler.Gesture gesture, float x, float y) {
        // Gesture 0 stops the animation and key repeat; 25 arms the idle timer; 12 and 13
        // navigate; 22 and 23 dismiss any popup, then drag like 7 and 8; every other gesture is
        // not handled.
        int ordinal = gesture.ordinal();
        switch (ordinal) {
            case 0: {
                if (keyRepeat != null) {
                    keyRepeat.dispose();
                    keyRepeat = null;
                }
                scroller.stop();
                return true;
            }
            case 25:
                keyRepeat = Observable
                        .timer(20L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(l -> {
                        }, e -> {
                        }, () -> onScrollIdle());
                break;
            default:
                switch (ordinal) {
                    case 12:
                        onNavigate(ScrollDirection.LAST);
                        return true;
                    case 13:
                        onNavigate(ScrollDirection.NEXT);
                        return true;
                    case 23:
                    case 22:
                        if (getPopupViewLayout() != null) getPopupViewLayout().dismiss();
                        break;
                    case 7:
                    case 8:
                        break;
                    default:
                        return false;
                }
                // The x distance is negated, so a drag distance of 50 becomes a scroll delta of
                // -50 toward the next record.
                onDrag((int) -x);
                return true;
        }
        return false;
    }

    /**
     * A drag starts a scroll when locked, adds to the request while focus is being released, and
     * when scrolling either finishes a full page or moves the pages by the accumulated amount.
     */
    private void onDrag(int delta) {
        if (delta != 0) {
            switch (state) {
                case VIEW_LOCKED:
                    startScroll(delta);
                    break;
                case LOOSING_FOCUS:
                    pendingScroll += delta;
                    break;
                case SCROLLING:
                    pendingScroll += delta;
                    settleCurrentScroll();
                    // Example with viewWidth 1000: an accumulated 1200 goes to the previous
                    // record, -300 only moves the pages by -300 and clears the request.
                    if (pendingScroll >= viewWidth) {
                        scrollToPrevious(null);
                    } else if (pendingScroll <= -viewWidth) {
                        scrollToNext(null);
                    } else {
                        onDragDelta(pendingScroll);
                    }

                    pendingScroll = 0;
                    break;
                case ANIMATING:
                    break;
                default:
                    break;
            }
        }
    }

    public boolean canSwipeNextPlaceholder() {
        // True only when swiping is allowed and records exist on both sides.
        return canSwipe() && dbSession != null && currentView().hasPrevious() && currentView().hasNext(dbSession);
    }


    /**
     * 1. Releases the record cursor
     * 2. Releases the current views
     */
    public void onPauseView() {
        // The position is saved in the run state before the session is released, so the next
        // attachForm can find the record again.
        if (dbSession != null) {
            runState.setRecordPosition(currentView().getPosition());
        }

        releaseDbSession("onPause");
        formViews[0].deactivate();
        formViews[1].deactivate();
    }

    private void releaseDbSession(String source) {
        if (dbSession == null) {
            return;
        }

        dbSession.release();
        dbSession = null;
    }


    public void updateFieldValue(String fieldName, final long recordId, String formFieldValue, boolean isFocus) {
        // A focused field updates the current record's value; otherwise the connections of the
        // named field are reloaded for the record.
        if (isFocus) {
            currentView().updateRecord(recordId, formFieldValue);
        } else {
            currentView().reloadConnections(fieldName, recordId);
        }
    }

    /**
     * The form opened from the field jumpName came back without a record: the current view shows
     * its values again.
     */
    public void cancelJump(String jumpName) {
        currentView().refreshView();
    }

    /**
     * Selects a record in the cursor and reloads the current view.
     *
     * @param stashId
     * @param reason
     */
    public void resetSelection(long stashId, String reason) {
        // The session is first moved to the record of that id, and the current page then loads all
        // fields at the cursor's new row.
        dbSession.select(dataSet, stashId, "FormRunControlView " + reason);
        currentView().loadRecordAsync(dbSession.getCursor("resetSelection").getPosition(), dbSession, dataSet, CommandSource.LoadMode.LOAD_ALL_FIELDS, "resetSelection");
    }

    public boolean hasUnsavedChanges() {
        return currentView().isDirty();
    }

    public void animateRect(View target, Rect realStart, Rect to, Runnable runnable) {
        scroller.animateRect(target, to, realStart, runnable);
        invalidate();
    }

    public boolean canSwipeNext() {
        return currentView().hasRecord();
    }

    public SQLiteDatabase getSQLiteDatabase() {
        if (dbSession == null) {
            return null;
        }

        return dbSession.getDatabase();
    }

    public EntryData getCurForm() {
        return currentView().getForm();
    }

    public FormDb getFormDb() {
        return currentView().getFormDb();
    }

    public FormContext getCurGroupContext() {
        return currentView().getRunContext();
    }

    /**
     * Falls back to null when there is no current controller.
     */
    public CommandSource getCurFormDataSet() {
        final CommandSource result;
        final RunViewController v = currentView();
        if (v != null) {
            result = v.getDataSource();
        } else {
            result = null;
        }
        return result;
    }

    public EntryControl getFocusedItem() {
        return currentView().getFormLayout();
    }

    public FormControl getFormItem(String fieldName) {
        return findFormItem(currentView(), fieldName);
    }

    public void requestFocusFor(View view) {
        // Moves focus to the view after the current entry commits; the outcome and any error are
        // ignored.
        focusItemAsync(view)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                }, e -> {
                });
    }

    /**
     * The focused entry commits on the main thread; afterwards, on success or failure, it releases
     * focus and the new view takes it. With no focused entry the focus moves at once and the
     * result is true.
     */
    public Single<Boolean> focusItemAsync(View newFocus) {
        final EntryControl control = getFocusedItem();
        final Single<Boolean> result;
        if (control != null) {
            pendingFocusItem = control;
            result = control.commitAsync()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> focusItemThen(control, newFocus));
        } else {
            focusOrSelf(newFocus);
            result = Single.just(true);
        }

        return result;
    }

    public boolean consumePendingFocus(FormControl entryControl) {
        // True only for the control that started the last focus move; the marker is cleared on
        // every call, so a second check gives false.
        boolean result = pendingFocusItem == entryControl;
        pendingFocusItem = null;
        return result;
    }


    public void clearChildFocus() {
        final View focusChild = getFocusedChild();
        if (focusChild != null) {
            ViewUtils.hideKeyboard(focusChild);
        }
    }

    public void setCurrentValue(String newValue) {
        currentView().updateStatusText(newValue);
    }

    public interface KeyScrollListener {
        int onKeyScroll(final GestureHandler.Gesture gesture, final float distanceY);
    }

    /**
     * always a direction even if there are no more records in that direction
     */
    private enum ScrollDirection {NONE, NEXT, LAST}

    private enum ViewState {VIEW_LOCKED, LOOSING_FOCUS, SCROLLING, ANIMATING}

    /**
     * Commit focus, then ask about saving, then map the answer to whether navigation may go ahead.
     */
    private Single<Boolean> confirmSaveChain() {
        return clearFocusAsync()
                .flatMap(proceed -> confirmSave(proceed)).flatMap(result -> {
                    return handleSaveResult(result);
                });

    }

    /**
     * Asks whether to save a changed record.
     *
     * @param proceed
     * @return 0 to continue, 1 to stop, or the answer of the dialog
     */
    private Single<Integer> confirmSave(Boolean proceed) {
        Single<Integer> mode;
        if (proceed) {
            // A changed record shows the save prompt and blocks drags while it is open; an
            // unchanged record goes ahead with 0.
            if (currentView().isDirty()) {
                showingProgress = true;
                mode = ConfirmDialog.show(getContext(), getContext().getString(StringIds.saveChangesPrompt));
            } else {
                mode = Single.just(0);
            }
        } else {
            //If you can not clear focus you can not record data.
            mode = Single.just(1);
        }

        return mode;
    }

    private Single<Boolean> handleSaveResult(Integer result) {
        // The prompt has closed, so drag increments are accepted again.
        showingProgress = false;
        final Single<Boolean> resultSequence;
        switch (result) {
            case 0:
                resultSequence = Single.just(true);
                break;
            case 1:
                resultSequence = Single.just(false);
                break;
            // -1 saves the record first, and navigation goes ahead only if the save succeeded.
            case -1:
                resultSequence = saveIfChanged().firstOrError();
                break;
            default:
                // Any other code from the dialog throws, which ends the chain in onScrollError.
                throw new IllegalArgumentException("Invalid Result Code " + result);
        }
        return resultSequence;
    }

    /**
     * Clears the focus, then saves the current record if it has changes.
     */
    public Observable<Boolean> saveIfChanged() {
        // The subject emits exactly one Boolean and then completes, after the focus commit has
        // finished.
        final AsyncSubject result = AsyncSubject.create();
        clearFocusThen(new Runnable() {
            @Override
            public void run() {
                // A successful save requeries the cursor, so its count and rows include the saved
                // record.
                if (currentView().saveReplaceRecord()) {
                    dbSession.requery("saveReplaceRecord");
                    result.onNext(true);
                } else {
                    result.onNext(false);
                }

                result.onComplete();
            }
        });

        return result;
    }

    public void onLayoutReady(PopupViewLayout layout) {
    }

}
