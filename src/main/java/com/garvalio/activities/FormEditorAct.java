/*
 * Hosts the form layout editor: it loads a form through FormLoader, binds it to a FormEditorView,
 * and applies a chosen layout, page size and page orientation, locking screen rotation to match.
 * In onCreate, start-up goes either to the layout picker (PDF mode, or Pro edition) or straight to
 * loadForm. loadForm's prepare step opens the form, and its onLoaded step binds the view and
 * applies the layout. Activity results that arrive before the view is bound are held in
 * pendingResult and replayed once loading finishes. Layout changes, rotation and leaving the
 * editor all pass through confirmUnsaved, which offers to save pending edits first.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.Edition;
import com.garvalio.common.PendingResult;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.data.db.FormNames;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.dialogs.ItemPickerDialog;
import com.garvalio.dialogs.LayoutPickerDialog;
import com.garvalio.form.EntryData;
import com.garvalio.ui.FormControl;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.entry.layout.ControlLayout;
import com.garvalio.model.layout.FormPageSize;
import com.garvalio.model.layout.FormRepository;
import com.garvalio.runtime.CommandSource;
import com.garvalio.views.FormEditorView;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.Tip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Also receives onLayoutReady from the tips PopupViewLayout, which it uses to position the tree
 * frame under the title bar.
 */
public class FormEditorAct extends BaseActivity implements PopupViewLayout.PopupListener
{
    /**
     * Read once from the "isPdf" extra in onCreate. It selects the PDF path in the picker mode,
     * the load and save steps, the orientation handling and the menu contents.
     */
    private boolean isPdf;
    /**
     * Captured in onCreate. It decides whether start-up and back navigation go through the layout
     * picker or finish the activity.
     */
    private Edition.EditionStatus edition;

    /**
     * Stays null until loadForm's onLoaded binds it, and is set back to null by finishWithResult.
     * That is why confirmUnsaved, the title bar menu and the trackball handler check it before
     * use.
     */
    private FormEditorView editorView = null;
    /**
     * Entry data built in onLoaded. It is released when the user reselects a layout or leaves the
     * editor.
     */
    private EntryData formLayout;

    private FormContext appContext;

    /**
     * Starts as the repository default in onCreate. The picker and applyLayout replace it, and
     * applyLayout stores the size it last applied.
     */
    private FormPageSize pageSize;
    /**
     * Orientation of the last applied layout. onResume re-locks the screen from it, so returning
     * to the editor restores the same rotation.
     */
    private boolean portrait;

    /**
     * Layout the editor is showing or is about to load. loadForm's prepare step creates or reloads
     * it when it is null or reports needsReload.
     */
    private CategoryItem currentLayout;

    /**
     * Result of form.open in loadForm's prepare step. saveChanges writes it back through
     * appContext in non-PDF mode.
     */
    private CommandSource loadedFormResult;
    private Form2 formRecord;

    /**
     * Set when a non-Pro edition opens a form that requires Pro. It is passed to the view when
     * binding and makes hasUnsavedChanges report false, so such a form never prompts to save.
     */
    private boolean blockSaved;

    /**
     * The tree frame that slides in and out below the title bar. Its VISIBLE state is what counts
     * as an open panel.
     */
    private View hiddenPanel;

    /**
     * resultReady turns true once the first load has bound the view. Until then, dispatchResult
     * stores at most one result in pendingResult, and a later result replaces an earlier one.
     */
    private boolean resultReady;
    private PendingResult pendingResult;

    /**
     * Created on the first confirmed field deletion and filled by the view. saveChanges hands it
     * to formRecord in non-PDF mode.
     */
    private List<FormDefinition> removedItems;

    /**
     * Handles picks from the layout pickers opened by menu commands 14 and 15. Nothing happens if
     * the pick is cancelled or the page guid matches no known size.
     */
    private LayoutPickerDialog.PickCallback layoutPickerCallback = new LayoutPickerDialog.PickCallback()
    {
        @Override
        public void onResult(boolean result, final CategoryItem pickedLayout, final String pagePickedGuid, final Boolean convertPortrait)
        {
            if (result)
            {
                final FormPageSize pickedSize = FormRepository.get().findPageSize(pagePickedGuid, null);

                if (pickedSize != null)
                {
                    // If nothing is unsaved, the Runnable below runs at once. Otherwise the
                    // dialog's choice decides, and any choice other than save or continue leaves
                    // the current layout untouched.
                    confirmUnsaved(new ConfirmDialog2.ChoiceListener()
                    {
                        @Override
                        public void onChoice(int resultId)
                        {
                            switch (resultId)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Saves first, so the edits land on the layout being left. If
                                    // the same layout id was picked again, the live currentLayout
                                    // object is reapplied instead of the picker's copy.
                                    saveChanges();
                                    if (!pickedLayout.getId().equals(currentLayout.getId()))
                                        applyLayoutWithOrientation(pickedLayout, pickedSize, convertPortrait);
                                    else
                                        applyLayoutWithOrientation(currentLayout, pickedSize, convertPortrait);
                                    break;

                                // Choice id 0 is the dialog's continue-without-saving answer.
                                // Unlike the save branch, it applies the picked layout object even
                                // when its id matches the current one.
                                case 0:
                                    // Continue without saving
                                    applyLayoutWithOrientation(pickedLayout, pickedSize, convertPortrait);
                                    break;
                            }
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!pickedLayout.getId().equals(currentLayout.getId()))
                                applyLayoutWithOrientation(pickedLayout, pickedSize, convertPortrait);
                            else
                                applyLayoutWithOrientation(currentLayout, pickedSize, convertPortrait);
                        }
                    });
                }
            }
        }
    };

    /**
     * Run at the end of onLoaded. It marks the editor ready and replays a result that arrived
     * while the form was still loading. Once replayed, the stored result is cleared so it is
     * handled only once.
     */
    private Runnable flushPendingResult = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (this)
            {
                resultReady = true;
                if (pendingResult != null)
                {
                    handleActivityResult(pendingResult.getRequestCode(), pendingResult.getData());
                    pendingResult = null;
                }
            }
        }
    };

    //************************ I N T E N T **************************

    public static Intent createIntent(FormContext context, String formId, boolean pdf)
    {
        // Stores the form guid and PDF flag under the same keys that onCreate reads back. A
        // missing or empty guid makes onCreate finish immediately.
        Intent intent = context.intentFor(FormEditorAct.class);
        intent.putExtra("formGuid", formId);
        intent.putExtra("isPdf", pdf);
        return intent;
    }

    /**
     * PDF mode takes precedence over the device setting. Otherwise the app setting picks portrait
     * or landscape.
     */
    private ControlLayout.PageOrientation currentOrientation()
    {
        if (isPdfMode())
            return ControlLayout.PageOrientation.PDF;
        else if (AppSettings.getInstance().isPortrait())
            return ControlLayout.PageOrientation.PORTRAIT;
        else
            return ControlLayout.PageOrientation.LANDSCAPE;
    }

    /**
     * Needs a bound editorView, which is why every caller goes through dispatchResult and its
     * pending queue. Request code 5 is the page size activity launched from the menu.
     */
    private void handleActivityResult(int requestCode, Intent data)
    {
        switch (requestCode)
        {
            case FormEditorView.REQUEST_FIELD:
                // A delete request asks the user for confirmation first. A "hide" request, by
                // contrast, removes the selected field straight away without asking.
                if (data.getBooleanExtra("garvalio.deleteField", false))
                {
                    showDeleteConfirm();
                }
                else if (data.getBooleanExtra("hide", false))
                {
                    editorView.deleteSelected();
                }
                else
                {
                    // After a new field is added, at most one tip from each of the two checks
                    // below is shown. A tip is shown only when markShownOnce returns true for it.
                    editorView.addFieldResult(data);

                    // The field-layout tip appears when the form now has exactly one field and it
                    // has focus. The tip is anchored at the bottom centre of the focused field's
                    // bounds and points up from there.
                    if (editorView.getFieldCount() == 1 && editorView.getFocusedItem() != null)
                    {
                        if (Tip.FIELD_LAYOUT.markShownOnce(this))
                        {
                            PopupViewLayout tips = (PopupViewLayout)findViewById(ViewIds.tipsA);
                            Rect viewBounds = new Rect();
                            editorView.getFocusedBounds(viewBounds);
                            int[] location = ViewUtils.anchorPosition(editorView, viewBounds.centerX(), viewBounds.bottom);
                            tips.showPopup(Tip.FIELD_LAYOUT, location[0], location[1], PopupPlacement.PopupPosition.TOP, this);
                        }
                    }

                    // With more than two fields, the rotate tip takes priority. The layout-select
                    // tip is offered only once the rotate tip has already been shown.
                    if (editorView.getFieldCount() > 2)
                    {
                        if (Tip.SCREEN_ROTATE.markShownOnce(this))
                        {
                            PopupViewLayout tips = (PopupViewLayout)findViewById(ViewIds.tipsA);
                            tips.showPopup(Tip.SCREEN_ROTATE, tips.getWidth() / 2, tips.getWidth(), PopupPlacement.PopupPosition.BOTTOM, this);
                        }
                        else if (Tip.LAYOUT_SELECT.markShownOnce(this))
                        {
                            PopupViewLayout tips = (PopupViewLayout)findViewById(ViewIds.tipsA);
                            tips.showPopup(Tip.LAYOUT_SELECT, tips.getWidth() / 2, tips.getWidth(), PopupPlacement.PopupPosition.TOP, this);
                        }
                    }
                }
                break;

            case FormEditorView.REQUEST_PDF_FIELD:
                // PDF fields have no hide option here, so the delete flag removes the selected
                // field directly, without the confirmation used for form fields.
                if (data.getBooleanExtra("garvalio.deleteField", false))
                {
                    editorView.deleteSelected();
                }
                else
                {
                    editorView.applyLayoutResult(data);

                    if (Tip.LAYOUT_SELECT.markShownOnce(this))
                    {
                        PopupViewLayout tips = (PopupViewLayout)findViewById(ViewIds.tipsA);
                        tips.showPopup(Tip.LAYOUT_SELECT, tips.getWidth() / 2, tips.getWidth(), PopupPlacement.PopupPosition.BOTTOM, this);
                    }
                }
                break;

            case 5:
                // A missing width or height extra arrives as -1. After resizing, the page is
                // refitted to the view's current width and redrawn.
                editorView.applyPageSize(
                    data.getIntExtra("pageWidth", -1),
                    data.getIntExtra("pageHeight", -1),
                    data.getBooleanExtra("landscape", false)
                );
                editorView.fitToWidth(editorView.getWidth());
                editorView.invalidate();
                break;
        }
    }

    /**
     * If the first load has not finished, the result is stored instead of handled, because
     * handleActivityResult needs the bound editorView.
     */
    private void dispatchResult(int requestCode, Intent data)
    {
        synchronized (FormEditorAct.this)
        {
            if (resultReady)
                handleActivityResult(requestCode, data);
            else
                pendingResult = new PendingResult(requestCode, data);
        }
    }

    /**
     * Returns whether the panel was open. If it was, the view's edit is cancelled, and callers use
     * the true result to swallow a back press.
     */
    private boolean hidePanelIfVisible()
    {
        boolean visible = isPanelVisible();
        if (visible)
        {
            editorView.cancelEdit();
        }
        return visible;
    }

    /**
     * Only VISIBLE counts as open, so INVISIBLE (the state set after the hide animation) and GONE
     * both read as closed.
     */
    public boolean isPanelVisible()
    {
        return hiddenPanel.getVisibility() == View.VISIBLE;
    }

    private boolean isPdfMode()
    {
        return isPdf;
    }

    /**
     * Opens the picker in PDF-edit or sub-layout mode, preselecting the current layout's key if
     * there is one. A pick loads the form, and a cancel leaves the editor with RESULT_OK.
     */
    private void openLayoutPicker(final String formId)
    {
        final Dialog dialog = new LayoutPickerDialog(appContext,
            FormRepository.get().defaultPageSize(),
            StringIds.selectLayoutTitle,
            FormNames.nameFor(appContext.storage, formId),
            formId,
            currentLayout != null ? currentLayout.getKey() : null,
            null,
            isPdf ? LayoutPickerDialog.PickMode.PICK_EDIT_PDF : LayoutPickerDialog.PickMode.PICK_SUB_LAYOUTS,
            new LayoutPickerDialog.PickCallback()
                {
                    @Override
                    public void onResult(boolean result, CategoryItem layout, String pageGuid, Boolean convertPortrait)
                    {
                        if (result)
                        {
                            // Get the layout to start with
                            currentLayout = layout;
                            ControlLayout.PageOrientation orientation = currentOrientation();

                            // For forms with a page guid, the picked size replaces pageSize, and
                            // the current size is kept if the guid is unknown. An explicit
                            // convertPortrait choice wins; otherwise orientation flips only when
                            // the layout misses the current axis but fits the other. For example,
                            // landscape that fails fitsWidth but passes fitsHeight becomes
                            // portrait, while a layout that fits neither stays landscape.
                            if (!isPdf)
                            {
                                if (!TextUtils.isEmpty(pageGuid))
                                {
                                    // Get the page size of the layout we picked
                                    pageSize = FormRepository.get().findPageSize(pageGuid, pageSize);
                                    if (convertPortrait != null)
                                    {
                                        if (convertPortrait)
                                            orientation = ControlLayout.PageOrientation.PORTRAIT;
                                        else
                                            orientation = ControlLayout.PageOrientation.LANDSCAPE;
                                    }
                                    else
                                    {
                                        switch (orientation)
                                        {
                                            case LANDSCAPE:
                                                if (!currentLayout.fitsWidth(pageSize.getSize()))
                                                {
                                                    if (currentLayout.fitsHeight(pageSize.getSize()))
                                                        orientation = ControlLayout.PageOrientation.PORTRAIT;
                                                }
                                                break;

                                            case PORTRAIT:
                                                if (!currentLayout.fitsHeight(pageSize.getSize()))
                                                {
                                                    if (currentLayout.fitsWidth(pageSize.getSize()))
                                                        orientation = ControlLayout.PageOrientation.LANDSCAPE;
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // In PDF mode the orientation from currentOrientation is used
                                // unchanged, and only the title shows the picked layout.
                                TextView tvTitle = (TextView) findViewById(ViewIds.titleTextC);
                                tvTitle.setText(currentLayout.getTitle());
                            }

                            loadForm(formId, orientation);
                        }
                        else
                        {
                            finishWithResult();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Runs only after unsaved edits are saved or discarded. Pro users return to the picker with
     * the view reset and the orientation unlocked; other editions leave the editor.
     */
    private void reselectLayout()
    {
        runAfterConfirm(new Runnable()
        {
            @Override
            public void run()
            {
                if (edition == Edition.EditionStatus.GarvalioPro)
                {
                    // Unlocking before the picker opens lets the device rotate freely while the
                    // user chooses, until applyLayout locks it again.
                    ControlLayout.setOrientation(FormEditorAct.this, ControlLayout.OrientationLock.ANY);
                    editorView.reset();

                    if (formLayout != null)
                    {
                        formLayout.release();
                        formLayout = null;
                    }

                    if (formRecord != null)
                    {
                        // The picker is opened with the guid before the loader entry is released
                        // and formRecord is cleared. A new pick then goes through loadForm again.
                        openLayoutPicker(formRecord.getGuid());
                        FormLoader.getInstance().release(formRecord.getGuid());
                        formRecord = null;
                    }
                }
                else
                {
                    finishWithResult();
                }
            }
        });
    }

    /**
     * The PDF path writes nothing here. Both paths record the current layout on the view, which
     * the layout picker callback relies on before switching.
     */
    private void saveChanges()
    {
        if (!isPdfMode())
        {
            if (removedItems != null)
            {
                formRecord.setRemovedItems(removedItems);
            }

            loadedFormResult.saveTo(appContext);
        }

        editorView.setCurrentLayout(currentLayout);
    }

    /**
     * Locks the screen, updates the title bar, gets the ControlLayout for the orientation and
     * size, attaches a built layout if none is registered, and binds it to the view. The layout
     * and size fields are assigned only at the end, so updateFor still receives the previous
     * pageSize and currentLayout.
     */
    private void applyLayout(CategoryItem layout, FormPageSize size, ControlLayout.PageOrientation orientation, boolean updated)
    {
        switch (orientation)
        {
            case LANDSCAPE:
                portrait = false;
                ControlLayout.setOrientation(this, ControlLayout.OrientationLock.LANDSCAPE);
                ((TextView)findViewById(ViewIds.titlebarTextE)).setText(layout.getTitle() + " " + size.getName());
                updated = layout.updateFor(pageSize, currentLayout, size, updated);
                break;
            case PORTRAIT:
                portrait = true;
                ControlLayout.setOrientation(this, ControlLayout.OrientationLock.PORTRAIT);
                ((TextView)findViewById(ViewIds.titlebarTextE)).setText(layout.getTitle() + " " + size.getName());
                updated = layout.updateFor(pageSize, currentLayout, size, updated);
                break;
            case PDF:
                // PDF pages follow the device: portrait comes from the app setting and rotation is
                // left unlocked. The title bar and updateFor are skipped here.
                portrait = AppSettings.getInstance().isPortrait();
                ControlLayout.setOrientation(this, ControlLayout.OrientationLock.ANY);
                break;
        }

        // Throws rather than binding nothing when the orientation has no layout for this page
        // size.
        ControlLayout formItem = orientation.layoutFor(layout, size);
        if (formItem == null)
            throw new IllegalStateException("No form layout for " + layout.getTitle() + " at " + size.getName() + " at orientation " + orientation);

        if (updated) formItem.refresh();

        // Built only once per orientation. A later call with the same ControlLayout reuses the
        // attached layout and refreshes it only when updated is true.
        if (orientation.lookup(formItem) == null) {
            formItem.attach(orientation, layout.buildLayout(formRecord, portrait));
            formItem.refresh();
        }

        currentLayout = layout;
        pageSize = size;
        editorView.setLayout(appContext, formItem, size, orientation);
    }

    /**
     * Picks the orientation for an already known layout and loads the form. It does nothing when
     * currentLayout is null, so onCreate calls loadForm directly in that case.
     */
    private void initLayoutForForm(String formGuid)
    {
        if (currentLayout != null)
        {
            ControlLayout.PageOrientation orientation = currentOrientation();

            // Same fit rule as the picker: stay on the device orientation unless the layout misses
            // that axis and fits the other one.
            switch (orientation)
            {
                case LANDSCAPE:
                    if (!currentLayout.fitsWidth(pageSize.getSize()))
                    {
                        if (currentLayout.fitsHeight(pageSize.getSize()))
                            orientation = ControlLayout.PageOrientation.PORTRAIT;
                    }
                    break;

                case PORTRAIT:
                    if (!currentLayout.fitsHeight(pageSize.getSize()))
                    {
                        if (currentLayout.fitsWidth(pageSize.getSize()))
                            orientation = ControlLayout.PageOrientation.LANDSCAPE;
                    }
                    break;
            }

            loadForm(formGuid, orientation);
        }
    }

    private boolean hasUnsavedChanges()
    {
        return !blockSaved && editorView.hasChanges();
    }

    /**
     * The messages list is shared by open in prepare, by EntryData.create in onLoaded, and by the
     * message dialog. Load messages from every step are therefore shown together.
     */
    private void loadForm(String formGuid, final ControlLayout.PageOrientation orientation)
    {
        final ArrayList<String> messages = new ArrayList<String>();

        FormLoader.getInstance().load(appContext, formGuid, FormLoader.LoadMode.SHOW, Form2.FormConvertMode.CONVERT_GUID_SETUP_REMOTES, Form2.FormErrorMode.APPEND_ERRORS, messages,
            new FormLoader.LoadCallback()
            {
                // Runs before onLoaded. Its return value reaches onLoaded as context and is cast
                // there to CommandSource.
                @Override
                public Object prepare(Form2 form)
                {
                    formRecord = form;
                    if (currentLayout == null)
                    {
                        // In PDF mode the layout is built with create, and a stale layout is
                        // passed in so it can be rebuilt from it. In form mode a stale layout is
                        // reloaded in place with the app settings.
                        if (isPdfMode())
                            currentLayout = CategoryItem.create(FormEditorAct.this, formRecord, pageSize, null, true);
                        else
                            currentLayout = CategoryItem.createFor(formRecord, pageSize);
                    }
                    else if (currentLayout.needsReload())
                    {
                        if (isPdfMode())
                            currentLayout = CategoryItem.create(FormEditorAct.this, formRecord, pageSize, currentLayout, true);
                        else
                            currentLayout.reloadWith(formRecord, AppSettings.getInstance(), pageSize);
                    }

                    return form.open(appContext, CommandSource.RunMode.OPEN_FULLY_APPEND_ERRORS, messages, "FormEditor");
                }

                @Override
                public void onLoaded(Form2 form, Object context)
                {
                    // A result that arrives after the activity started finishing is dropped, so
                    // nothing is bound to a closing screen.
                    if (!FormEditorAct.this.isFinishing())
                    {
                        loadedFormResult = (CommandSource)context;

                        EntryData entryData = EntryData.create(appContext, formRecord, loadedFormResult, !isPdf, messages);
                        AlertAct.showMessages(FormEditorAct.this, StringIds.loadMessagesTitle, messages);

                        if (entryData != null)
                        {
                            // The view is looked up only here, which is why editorView stays null
                            // until the first successful load.
                            editorView = (FormEditorView)findViewById(ViewIds.formEditor);
                            if (isPdfMode())
                            {
                                // In PDF mode the title bar button F gets a menu icon and opens
                                // the menu directly, and the hide button is removed.
                                ImageButton editBtn = (ImageButton)findViewById(ViewIds.titlebarButtonF);
                                editBtn.setImageResource(DrawableIds.menuIcon);
                                editBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        onTitlebarMenuClick(view);
                                    }
                                });

                                ImageButton hideBtn = (ImageButton)findViewById(ViewIds.titlebarButtonD);
                                hideBtn.setVisibility(View.GONE);
                            }

                            formLayout = entryData;
                            // Only non-Pro editions can block saving, and only for forms whose key
                            // requires Pro. The flag must be set before bindData receives it.
                            if (!Edition.getStatus(FormEditorAct.this).isPro())
                            {
                                if (FormNames.requiresPro(formLayout.getFormKey()))
                                    blockSaved = true;
                            }
                            editorView.bindData(entryData, formRecord, loadedFormResult, blockSaved);
                            // The initial apply passes updated as false, so the layout is
                            // refreshed only if it is newly attached.
                            applyLayout(currentLayout, pageSize, orientation, false);

                            if (blockSaved)
                            {
                                ConfirmDialog2 dlg = new ConfirmDialog2(FormEditorAct.this);
                                dlg.setTitleRes(StringIds.proRequiredTitle);
                                dlg.setMessageResWithMode(StringIds.proRequiredMessage, AlertAct.CancelMode.GARVALIO_PRO);
                                dlg.show();
                            }

                            // Runs last, so a replayed result sees a fully bound view and layout.
                            flushPendingResult.run();
                        }
                        else
                        {
                            // Died loading the form
                            FormEditorAct.this.finish();
                            AlertAct.show(FormEditorAct.this, StringIds.loadFailedTitle, StringIds.loadFailedMessage);
                        }
                    }
                }
            }
        );
    }

    /**
     * The message names the selected field. When the field has linked fields, a different message
     * with a warning icon is used. On confirm, the view moves its removals into removedItems,
     * which is created the first time.
     */
    private void showDeleteConfirm()
    {
        String fieldName = editorView.getSelectedName();
        boolean linkedFields = editorView.hasLinkedFields();
        ConfirmDialog2 dlg = new ConfirmDialog2(FormEditorAct.this);
        dlg.setTitle(getString(StringIds.deleteTitle));
        if (linkedFields)
        {
            dlg.setMessage(getString(StringIds.deleteFieldMessage, fieldName));
            dlg.setIconRes(DrawableIds.warningIcon);
        }
        else
        {
            dlg.setMessage(getString(StringIds.deleteConfirmMessage, fieldName));
        }
        dlg.show();
        dlg.setOnConfirm(new Runnable()
        {
            @Override
            public void run()
            {
                if (removedItems == null)
                {
                    removedItems = new ArrayList<FormDefinition>();
                }
                editorView.applyRemovals(removedItems);
            }
        });
    }

    /**
     * The device-derived orientation is overridden by the picker's portrait choice only when that
     * orientation is not rotatable. A null choice keeps it either way.
     */
    private void applyLayoutWithOrientation(CategoryItem loadedLayout, FormPageSize loadedPageSize, Boolean convertPortrait)
    {
        ControlLayout.PageOrientation orientation = currentOrientation();
        if (!orientation.isRotatable() && convertPortrait != null)
        {
            if (convertPortrait)
                orientation = ControlLayout.PageOrientation.PORTRAIT;
            else
                orientation = ControlLayout.PageOrientation.LANDSCAPE;
        }

        applyLayout(loadedLayout, loadedPageSize, orientation, false);
    }

    /**
     * Swaps orientation as if the device had been rotated: a portrait setting applies landscape
     * and vice versa. The prepare call's result tells applyLayout whether the layout must be
     * refreshed.
     */
    private void applyDeviceOrientation() throws JSONException
    {
        // React as if the screen was rotated. Make the reported screen orientation match the device position
        if (AppSettings.getInstance().isPortrait())
        {
            // Device is portrait, make it appear we rotated to landscape
            boolean reorient = currentLayout.prepareLandscape(pageSize);
            applyLayout(currentLayout, pageSize, ControlLayout.PageOrientation.LANDSCAPE, reorient);
        }
        else
        {
            // Device is landscape, make it appear we rotated to portrait
            boolean reorient = currentLayout.preparePortrait(pageSize);
            applyLayout(currentLayout, pageSize, ControlLayout.PageOrientation.PORTRAIT, reorient);
        }
    }

    /**
     * Save runs saveChanges and discard drops the loader's changes; both then continue. With no
     * unsaved edits the action runs at once, and any other dialog answer cancels it.
     */
    private void runAfterConfirm(final Runnable ifContinues)
    {
        confirmUnsaved(new ConfirmDialog2.ChoiceListener()
            {
                @Override
                public void onChoice(int resultId)
                {
                    switch (resultId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveChanges();
                            ifContinues.run();
                            break;

                        case 0:
                            // Drop the unsaved changes
                            FormLoader.getInstance().discard();
                            ifContinues.run();
                            break;
                    }
                }
            },
            ifContinues
        );
    }

    /**
     * The listener is used only when a dialog is shown. Otherwise ifContinues runs immediately,
     * including before the first load when editorView is still null.
     */
    private void confirmUnsaved(ConfirmDialog2.ChoiceListener listener, Runnable ifContinues)
    {
        if (editorView != null)
        {
            if (hasUnsavedChanges())
            {
                ConfirmDialog2 dlg = new ConfirmDialog2(FormEditorAct.this);
                dlg.setTitleRes(StringIds.unsavedChangesTitle);
                dlg.setMessageRes(StringIds.unsavedChangesMessage);
                dlg.setPositiveRes(StringIds.saveButton);
                dlg.setListener(listener);
                dlg.show();
            }
            else
            {
                ifContinues.run();
            }
        }
        else
        {
            ifContinues.run();
        }
    }

    /**
     * Back does nothing while a tip or menu popup is showing. An open panel is closed first, and
     * only a further back press goes on to reselectLayout.
     */
    private void onBackRequested()
    {
        boolean showing = ((PopupViewLayout) findViewById(ViewIds.tipsA)).isShowing();
        if (!showing)
        {
            if (!hidePanelIfVisible())
            {
                reselectLayout();
            }
        }

    }

    /**
     * Releases the entry data and the loader's hold on the form when they exist. It returns the
     * launching intent as the RESULT_OK data.
     */
    private void finishWithResult()
    {
        if (formLayout != null)
        {
            formLayout.release();
        }
        editorView = null;
        if (formRecord != null)
        {
            FormLoader.getInstance().release(formRecord.getGuid());
        }
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Animates the panel from the rectangle ending at the title bar bottom to the one starting
     * there, then hides it. For example, with the bar bottom at 48 and a panel 200 high, it moves
     * from 48-200..48 to 48..248.
     */
    public void hidePanelAnimated()
    {
        // Determine the final resting place of the tree view
        int bottom = findViewById(ViewIds.titlebar).getBottom();
        int left = hiddenPanel.getLeft();
        Rect treeFinalLoc = new Rect(left, bottom, left + hiddenPanel.getWidth(), bottom + hiddenPanel.getHeight());
        Rect treeStartLoc = new Rect(left, bottom - hiddenPanel.getHeight(), left + hiddenPanel.getWidth(), bottom);

        editorView.animatePanel(hiddenPanel, treeStartLoc, treeFinalLoc, new Runnable()
        {
            @Override
            public void run()
            {
                // Set only after the animation ends, so isPanelVisible reports open until the
                // panel has finished moving.
                hiddenPanel.setVisibility(View.INVISIBLE);
            }
        });

        editorView.invalidate();
    }

    /**
     * Lays the panel out at its final place and makes it visible before animating. The animation
     * then runs from the rectangle below the bar bottom up to the one ending there, and the action
     * buttons are reset to cut/copy mode.
     */
    public void showPanelAnimated()
    {
        // Determine the final resting place of the tree view
        int bottom = findViewById(ViewIds.titlebar).getBottom();
        int left = hiddenPanel.getLeft();
        Rect treeFinalLoc = new Rect(left, bottom - hiddenPanel.getHeight(), left + hiddenPanel.getWidth(), bottom);
        hiddenPanel.layout(treeFinalLoc.left, treeFinalLoc.top, treeFinalLoc.right, treeFinalLoc.bottom);
        hiddenPanel.setVisibility(View.VISIBLE);

        // Make controls appear
        Rect treeStartLoc = new Rect(left, bottom, left + hiddenPanel.getWidth(), bottom + hiddenPanel.getHeight());

        editorView.animatePanel(hiddenPanel, treeStartLoc, treeFinalLoc, null);

        updateActionButtons(false);
    }

    /**
     * Alpha 100 dims a disabled button and 255 shows it fully. Cut and copy are available only
     * when not pasting, and paste only while pasting.
     */
    private void updateActionButtons(boolean pasting)
    {
        ImageButton cutButton = (ImageButton)findViewById(ViewIds.cutPasteButtonD);
        cutButton.setEnabled(!pasting);
        cutButton.setAlpha(pasting ? 100 : 255);

        ImageButton copyButton = (ImageButton)findViewById(ViewIds.cutPasteButtonL);
        copyButton.setEnabled(!pasting);
        copyButton.setAlpha(pasting ? 100 : 255);

        ImageButton pasteButton = (ImageButton)findViewById(ViewIds.cutPasteButtonA);
        pasteButton.setEnabled(pasting);
        pasteButton.setAlpha(pasting ? 255 : 100);
    }

    //************************ L I F E C Y C L E ********************

    @Override
    public void onLayoutReady(PopupViewLayout layout)
    {
        // Keeps the tree frame's size and top at the title bar bottom but moves its left edge to x
        // = 10. For example, a 300x200 frame under a bar ending at 48 is laid out at
        // (10,48)-(310,248).
        View view = findViewById(ViewIds.treeFrame);
        int top = findViewById(ViewIds.titlebar).getBottom();
        int left = view.getLeft();
        Rect rcFinalTree = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        view.layout(10, rcFinalTree.top, rcFinalTree.width() + 10, rcFinalTree.bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 6 is ignored, and only RESULT_OK results reach the editor, so cancelled
        // child activities change nothing.
        if (requestCode != 6)
        {
            if (resultCode == Activity.RESULT_OK)
                dispatchResult(requestCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Routed through onBackRequested so the system back key and the title bar back button
        // behave the same way.
        onBackRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.formEditorLayout);
        final Intent intent = getIntent();

        final String formGuid = intent.getStringExtra("formGuid");
        // Without a form guid the activity closes at once and none of the fields below are set.
        if (TextUtils.isEmpty(formGuid))
        {
            finish();
        }
        else
        {
            appContext = new FormContext(this, intent);
            hiddenPanel = findViewById(ViewIds.treeFrame);
            // The default page size must be in place before CategoryItem.load and the picker, both
            // of which read pageSize.
            pageSize = FormRepository.get().defaultPageSize();

            isPdf = intent.getBooleanExtra("isPdf", false);
            portrait = AppSettings.getInstance().isPortrait();
            edition = Edition.getStatus(this);

            if (!isPdf)
            {
                ((TextView)findViewById(ViewIds.titleTextC)).setText(FormNames.nameFor(appContext.storage, formGuid));
                CategoryItem.load(appContext, formGuid, pageSize, new FormDeleter.SaveCallback()
                {
                    @Override
                    public void onSaved(CategoryItem layout)
                    {
                        FormEditorAct.this.currentLayout = layout;
                        // Pro users always choose a layout first, among the page layouts of the
                        // form's layout set; a form without one gets its set made first. Other
                        // editions use the stored layout, or load with none so that a default is
                        // built during load.
                        if (edition.isPro() && layout != null)
                            openLayoutPicker(formGuid);
                        else if (edition.isPro())
                            FormDeleter.createCategory(appContext.groupAccess, formGuid,
                                FormNames.nameFor(appContext.storage, formGuid), true, true, new FormDeleter.SaveCallback()
                            {
                                @Override
                                public void onSaved(CategoryItem made)
                                {
                                    FormEditorAct.this.currentLayout = made;
                                    openLayoutPicker(formGuid);
                                }
                            });
                        else
                        {
                            if (FormEditorAct.this.currentLayout != null)
                                initLayoutForForm(formGuid);
                            else
                                loadForm(formGuid, currentOrientation());
                        }
                    }
                });
            }
            else
            {
                // PDF mode always starts in the picker. The PDF pick mode does not need the stored
                // layout loaded first.
                openLayoutPicker(formGuid);
            }
        }
    }

    public void onCutPasteActionClick(View clickedView)
    {
        // Cut and copy switch the buttons into paste mode. Cancel and paste leave the button state
        // as it is here.
        if (clickedView.getId() == ViewIds.cutPasteButtonB)
        {
            // Cancel
            editorView.cancelEdit();
        }
        else if (clickedView.getId() == ViewIds.cutPasteButtonD)
        {
            // Cut
            editorView.cut();
            updateActionButtons(true);
        }
        else if (clickedView.getId() == ViewIds.cutPasteButtonL)
        {
            // Copy
            editorView.copy();
            updateActionButtons(true);
        }
        else if (clickedView.getId() == ViewIds.cutPasteButtonA)
        {
            // Paste
            editorView.paste();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unlocks rotation while the editor is in the background. onResume restores the lock from
        // the portrait flag.
        ControlLayout.setOrientation(this, ControlLayout.OrientationLock.ANY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (editorView != null)
        {
            // Restores only if the view was already bound and the bundle carries the marker
            // written by onSaveInstanceState. Otherwise the saved view state is not applied.
            if (savedInstanceState.getBoolean("isSaved"))
            {
                blockSaved = savedInstanceState.getBoolean("blockSaved");

                editorView.restoreState(savedInstanceState);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (portrait)
            ControlLayout.setOrientation(this, ControlLayout.OrientationLock.PORTRAIT);
        else
            ControlLayout.setOrientation(this, ControlLayout.OrientationLock.LANDSCAPE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (editorView != null)
        {
            // The marker tells onRestoreInstanceState that a bound view wrote this bundle. It is
            // written together with blockSaved.
            outState.putBoolean("isSaved", true);
            outState.putBoolean("blockSaved", blockSaved);

            editorView.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Any title bar action closes an open panel first. In form mode, button F enters the same mode
     * as the menu's add-field command; in PDF mode F opens the menu through the listener set in
     * onLoaded.
     */
    public void onTitlebarActionClick(View clickedView)
    {
        hidePanelIfVisible();

        if (clickedView.getId() == ViewIds.titlebarButtonF && editorView != null && !isPdfMode())
        {
            editorView.setMode(1);
        }
        if (clickedView.getId() == ViewIds.titlebarButtonAlpha)
        {
            // Go back
            onBackRequested();
        }
    }

    public void onTitlebarMenuClick(View clickedView)
    {
        // Does nothing before a form is bound, because every menu entry acts on the view.
        if (editorView == null)
            return;

        final PopupViewLayout layout = (PopupViewLayout)findViewById(ViewIds.tipsA);
        PopupMenu menu = new PopupMenu(this, "Menu", PopupPlacement.PopupPosition.TOP,
        new PopupPlacement.PopupItemListener()
        {
            @Override
            public void onItemSelected(final PopupItem sender, int commandId, boolean isChecked)
            {
                // The popup is dismissed before the command runs, so dialogs opened below are not
                // covered by the menu.
                layout.dismiss(sender.getPopupId());

                switch (commandId)
                {
                    case 1:
                        editorView.setMode(1);
                        break;

                    case 2:
                        editorView.nextTool();
                        break;

                    // The Done command closes the panel and reuses the back-button path, including
                    // the unsaved-changes prompt.
                    case 6:
                        hidePanelIfVisible();
                        reselectLayout();
                        break;

                    case 7:
                        Intent propsIntent = appContext.intentFor(FormNameAct.class);
                        propsIntent.putExtra("formGuid", formRecord.getGuid());
                        startActivity(propsIntent);
                        break;

                    case 4:
                        showDeleteConfirm();
                        break;

                    case 8:
                        editorView.deleteSelected();
                        break;

                    case 11:
                        editorView.undo();
                        break;

                    case 12:
                        editorView.redo();
                        break;

                    case 13:
                        editorView.clearAll();
                        break;

                    // Opens the picker for a single sub-layout of the current page size. The
                    // result is handled by layoutPickerCallback, which may save and switch
                    // layouts.
                    case 14:
                        LayoutPickerDialog.PickMode pickDefaultMode = LayoutPickerDialog.PickMode.PICK_SINGLE_SUB_LAYOUTS;

                        Dialog dialog = new LayoutPickerDialog(appContext,
                            pageSize,
                            StringIds.defaultLayoutTitle,
                            currentLayout.getTitle(),
                            formRecord.getGuid(),
                            currentLayout.getId(),
                            pageSize.getSize(),
                            pickDefaultMode,
                            layoutPickerCallback
                        );
                        dialog.show();
                        break;

                    case 15:
                        LayoutPickerDialog.PickMode pickMode = LayoutPickerDialog.PickMode.PICK_SUB_LAYOUTS;
                        dialog = new LayoutPickerDialog(appContext,
                            pageSize,
                            StringIds.selectLayoutTitle,
                            formRecord.getName(),
                            formRecord.getGuid(),
                            currentLayout.getId(),
                            pageSize.getSize(),
                            pickMode,
                            layoutPickerCallback
                        );
                        dialog.show();
                        break;

                    // The rotation is applied only after any unsaved edits are saved or discarded.
                    // A JSONException from preparing the layout is printed and the layout stays as
                    // it was.
                    case 16:
                        runAfterConfirm(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Apply the physical orientation of the device
                                    applyDeviceOrientation();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    case 9:
                        // Lists every field of the view as a selectable item. A null selection,
                        // such as from a cancelled dialog, leaves the current filter unchanged.
                        List<ItemPickerDialog.SelectableItem> items = new ArrayList<ItemPickerDialog.SelectableItem>();
                        for (FormControl control : editorView.getFields())
                        {
                            items.add(new ItemPickerDialog.SourceItem(control));
                        }

                        new ItemPickerDialog(FormEditorAct.this, items,
                            StringIds.filterFieldsTitle,
                            StringIds.filterFieldsPrompt,
                            new ItemPickerDialog.SelectionCallback()
                            {
                                @Override
                                public void onItemsSelected(List<ItemPickerDialog.SelectableItem> selections)
                                {
                                    if (selections != null)
                                        editorView.applyFilter(selections);
                                }
                            }).show();
                        break;

                    case 10:
                        Intent intent = new Intent(FormEditorAct.this, PDFPageSizeAct.class);
                        editorView.fillPageSize(intent);
                        // Request code 5 routes the result to the page size branch of
                        // handleActivityResult, through the pending queue if needed.
                        startActivityForResult(intent, 5);
                        break;
                }
            }
        });

        // PDF menus offer page size and field filtering only when fields exist. Form menus add new
        // fields, rotation and, for Pro, a default layout choice. Most entries are disabled on a
        // read-only view, and selection-based entries also need a selection.
        if (isPdfMode())
        {
            menu.add(this, 2,
                DrawableIds.copyIcon, StringIds.menuNextTool,
                editorView.hasSelection() && !editorView.isReadOnly());
            menu.add(this, 11,
                DrawableIds.undoIcon, StringIds.menuUndo,
                true);
            menu.add(this, 12,
                DrawableIds.redoIcon, StringIds.menuRedo,
                true);
            menu.add(this, 13,
                DrawableIds.clearIcon, StringIds.menuClear,
                !editorView.isReadOnly());
            menu.add(this, 8,
                DrawableIds.deleteIcon, StringIds.menuHideField,
                editorView.hasSelection() && !editorView.isReadOnly());
            menu.add(this, 9,
                -1, StringIds.menuFilterFields,
                editorView.hasFields() && !editorView.isReadOnly());
            menu.add(this, 10,
                DrawableIds.pageIcon, StringIds.menuPageSize,
                !editorView.isReadOnly());
        }
        else
        {
            menu.add(this, 1,
                DrawableIds.addIcon, StringIds.menuAddField,
                !editorView.isReadOnly());
            menu.add(this, 2,
                DrawableIds.copyIcon, StringIds.menuNextTool,
                editorView.hasSelection() && !editorView.isReadOnly());
            menu.add(this, 16,
                DrawableIds.rotateIcon, StringIds.menuRotate,
                !editorView.isReadOnly());
            if (edition.isPro())
                menu.add(this, 14,
                    DrawableIds.layoutIcon, StringIds.menuDefaultLayout,
                    !editorView.isReadOnly());
            menu.add(this, 11,
                DrawableIds.undoIcon, StringIds.menuUndo,
                true);
            menu.add(this, 12,
                DrawableIds.redoIcon, StringIds.menuRedo,
                true);
            menu.add(this, 13,
                DrawableIds.clearIcon, StringIds.menuClear,
                !editorView.isReadOnly());
            menu.add(this, 8,
                DrawableIds.deleteIcon, StringIds.menuHideField,
                editorView.hasSelection() && !editorView.isReadOnly());
            menu.add(this, 9,
                -1, StringIds.menuFilterFields,
                !editorView.isReadOnly());
            Edition.getStatus(this).isPro();
            menu.add(this, 4,
                DrawableIds.historyIcon, StringIds.deleteTitle,
                editorView.hasSelection() && !editorView.isReadOnly());
        }
        // Done is the one entry both menus share, and it is always enabled.
        menu.add(this, 6,
            DrawableIds.okIcon, StringIds.menuDone,
            true);

        Rect r = ViewUtils.getScreenRect(clickedView);
        // The menu is anchored at the bottom centre of the clicked button's screen rectangle.
        layout.showMenu(menu, r.centerX(), r.bottom, true);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        // A trackball press cycles the editor's tool and consumes the event. Before a form is
        // bound, the event is passed to the default handling instead.
        if (event.getAction() == MotionEvent.ACTION_DOWN && editorView != null)
        {
            editorView.nextTool();
            return true;
        }
        return super.onTrackballEvent(event);
    }
}
