/*
 * Shows a dialog listing the stored categories of one form and reports the user's pick through a
 * PickCallback. The PickMode decides which rows are built and which controls they get. Those
 * controls include a new-category row, delete, rename, default-layout and orientation buttons, and
 * a current-category checkbox. The constructor wires the views and calls reloadData, which loads
 * categories from the form database; the add*Rows methods turn them into RowViews inside
 * listContainer. Row listeners fill selectedItem, selectedKey and checkedFlag before confirm()
 * hands them to the callback and dismisses. Edit actions save through FormDeleter and then reload
 * the list.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.data.FormContext;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.command.Command;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.common.AppSettings;
import com.garvalio.common.ButtonStyle;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.model.layout.FormPageSize;
import com.garvalio.model.layout.FormRepository;
import com.garvalio.reactive.ResultObserver;
import com.garvalio.views.ListRow;
import com.garvalio.views.RowView;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.Tip;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LayoutPickerDialog extends Dialog implements PopupViewLayout.PopupListener, PopupViewLayout.PopupStateListener

{
    /**
     * The constructor takes its arguments in the order layouts, edit, pdf, which differs from the
     * field order. PICK_EDIT_PDF(false, true, true), for example, gives allowsLayouts false,
     * allowsEdit true and allowsPdf true.
     */
    public enum PickMode
    {
	PICK_ONLY_PDF(true, false, true),
	PICK_ONLY_FORM_LAYOUTS(true, false, false),
	PICK_EDIT_PDF(false, true, true),
	PICK_SUB_LAYOUTS(false, false, false),
	PICK_SINGLE_SUB_LAYOUTS(true, false, false);

        /**
         * When true, styleFor hides every per-row button, so the rows can only be selected.
         */
        final boolean allowsLayouts;
	/**
	 * Passed to loadCategories and, negated, to createCategory, so it decides which kind of
	 * category is listed and created.
	 */
	final boolean allowsPdf;
	/**
	 * A new-category input is set up only when this is true and allowsLayouts is false, which
	 * among the constants holds for PICK_EDIT_PDF alone.
	 */
	final boolean allowsEdit;

	PickMode(boolean allowsLayouts, boolean allowsEdit, boolean allowsPdf)
	{
	    this.allowsLayouts = allowsLayouts;
	    this.allowsPdf = allowsPdf;
	    this.allowsEdit = allowsEdit;
	}
    }

    public interface PickCallback
    {
	/**
	 * yes is false with all other arguments null on any cancel. layout is selectedKey, and
	 * subLayout is checkedFlag: TRUE after an enable click, FALSE after a disable click, otherwise
	 * whatever an earlier click left, starting as null.
	 */
	public void onResult(boolean yes, CategoryItem item, String layout, Boolean subLayout);
    }

    PickMode mode;
    private String currentCategory;
    LinearLayout searchRow;
    private PickCallback callback;
    private AppSettings settings;
    /**
     * Set only by confirm(); read back by isPaused(), so the cancel paths leave it false.
     */
    private boolean resultSet;

    public LayoutPickerDialog(FormContext host, FormPageSize layout,
                              int captionResId, String captionArg, String formId, String category,
                              String lastLayoutKey, PickMode mode,
                              PickCallback callback)
	{
	super(host.getActivity(), StyleIds.pickerDialog);
	setContentView(LayoutIds.layoutPickerDialog);
	// The rows take the screen's width, so their names and page sizes can be read
	getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	((PopupViewLayout)findViewById(ViewIds.popupLayout)).setOnLayoutListener(this);
	this.host = host;
	this.currentLayout = layout;
	this.currentCategory = category;
	this.mode = mode;
	this.callback = callback;
        // Converted to pixels once here; the page-size rows in addLayoutRows use half of this
        // value.
        rowHeight = host.getContext().getResources().getDimensionPixelSize(DimenIds.listRowHeight);
	// The three layout-picking modes replace the header title and icon; the PDF modes keep
	// whatever the inflated layout shows.
	switch(mode)
	    {
	    case PICK_ONLY_FORM_LAYOUTS:
	    case PICK_SUB_LAYOUTS:
	    case PICK_SINGLE_SUB_LAYOUTS:
		((TextView)findViewById(ViewIds.headerTitle)).setText(StringIds.layoutsHeader);
		((ImageView)findViewById(ViewIds.headerIcon)).setImageResource(DrawableIds.layoutsHeaderIcon);
		break;
	    default:
	    }
	// Taps outside the dialog do nothing. A back-press cancel still reaches the listener below and
	// reports a negative result.
	setCanceledOnTouchOutside(false);
	setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			    LayoutPickerDialog.this.callback.onResult(false, null, null, null);
			}
		    });
	this.formId = formId;
        listContainer = (LinearLayout)findViewById(ViewIds.listContainer);
	settings = AppSettings.getInstance();
	ImageButton backButton = (ImageButton)findViewById(ViewIds.backButton);
	backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        cancelPicker();
                    }
            });
        TextView categoryView = (TextView)findViewById(ViewIds.captionText);
	categoryView.setText(captionArg);
        TextView titleView = (TextView)findViewById(ViewIds.titleText);
	titleView.setText(captionResId);
	// True only for PICK_EDIT_PDF, the one mode that lets the user type a new category name.
	if(!mode.allowsLayouts && mode.allowsEdit)
	    {
		searchRow = (LinearLayout)LayoutInflater.from(host.getActivity()).inflate(LayoutIds.newCategoryRow, null);
                ImageButton submitButton = (ImageButton)searchRow.findViewById(ViewIds.submitButton);
                submitButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                submitNewCategory();
                            }
                    });
                searchInput = (EditText)searchRow.findViewById(ViewIds.nameInput);
		searchInput.setHint(StringIds.newCategoryHint);
		TextView searchLabel = (TextView)searchRow.findViewById(ViewIds.nameLabel);
                // The help text is parsed as HTML with the app's image getter, so image tags in
                // the string can render inline.
                searchLabel.setText(Html.fromHtml(this.host.getString(StringIds.newCategoryHelp), settings.getImageGetter(), null));
		searchInput.requestFocus();
	    }
	// The first load passes removeOld true; every later reload after an edit passes false.
	reloadData(true);
    }

    /**
     * Returns the empty style when the row is selected or the mode allows layouts, otherwise the
     * given button. In PICK_EDIT_PDF, for example, every category except the current one gets its
     * delete button.
     */
    private ButtonStyle styleFor(boolean selected, ButtonStyle button)
    {
        return selected || mode.allowsLayouts ? ListRow.emptyStyle : button;
    }

    private EditText searchInput;

    /**
     * An empty or whitespace-only name is ignored. Otherwise the new category is saved, and the
     * saved item becomes the selection and is confirmed.
     */
    private void submitNewCategory()
    {
	String name = searchInput.getText().toString().trim();
        if(!TextUtils.isEmpty(name)) {
                // The last flag marks a screen layout: a category created in a PDF-allowing mode is
                // a PDF layout.
                FormDeleter.createCategory(host.db, formId, name, false, !mode.allowsPdf, new FormDeleter.SaveCallback() {
                        public void onSaved(CategoryItem item) {
                                LayoutPickerDialog.this.selectedItem = item;
                                // The save callback posts confirm to the UI thread, because
                                // confirm dismisses the dialog and invokes the callback that
                                // touches views.
                                host.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                                LayoutPickerDialog.this.confirm();
                                            }
                                    });
                            }
                    });
            // Both inputs are disabled right after the save is started, so a second tap cannot
            // create a duplicate while the first save is pending.
            searchInput.setEnabled(false);
            ((ImageButton)findViewById(ViewIds.submitButton)).setEnabled(false);
        }
    }

    FormContext host;
    private FormPageSize currentLayout;
    private String formId;

    /**
     * Adds one STANDARD row per category, each selectable through selectListener. The flag passed
     * is true only for the row whose key equals currentCategory; a null currentCategory matches
     * none.
     */
    final void addCategoryRows(List<CategoryItem> list)
    {
	for(CategoryItem item : list)
	    {
		ListRow row = new ListRow(ListRow.RowKind.STANDARD, null, rowHeight,
                                      Html.fromHtml(item.getName()), null,
					  ListRow.plainStyle, ListRow.flatStyle, styleFor(false, clearRow), selectListener,
					  item.getKey().equals(currentCategory), item, null);
                listContainer.addView(createRowView(row, null));
	    }
    }

    private void reloadData(boolean removeOld)
    {
	// Loading is asynchronous. The callback gets this dialog and the removeOld flag, so rows are
	// rebuilt only after the categories arrive.
	FormDeleter.loadCategories(host.db, formId, mode.allowsPdf, new ReloadCallback(this, removeOld));
    }

    /**
     * The selection fields persist between clicks. A click on a row without a layout sets
     * selectedItem but leaves selectedKey as the last layout key set.
     */
    private CategoryItem selectedItem;
    private String selectedKey;
    private Boolean checkedFlag;

    /**
     * A message-only dialog with no cancel button; its result listener does nothing, so closing it
     * leaves the picker unchanged.
     */
    private void showError()
    {
	ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
	dialog.setTitleRes(StringIds.errorTitle);
	dialog.setMessage(getContext().getString(StringIds.notAllowedMessage));
	dialog.hideCancel();
	dialog.setResultListener(new ConfirmDialog2.ResultListener() {
		public void onResult(int result) {	
		}
	    });
	dialog.show();
    }

    /**
     * Builds rows only for the category whose key equals currentCategory. It adds one SUBLEVEL1
     * row for each page size in the repository, in repository order.
     */
    final void addSubLayoutRows(List<CategoryItem> list)
    {
        ButtonStyle enabledButton = new ButtonStyle(DrawableIds.sublayoutOnIcon, ButtonStyle.Alignment.TOP);
        ButtonStyle disabledButton = new ButtonStyle(DrawableIds.sublayoutOffIcon, ButtonStyle.Alignment.TOP);
        List<FormPageSize> plist = FormRepository.getInstance().getPages();
	for(CategoryItem item : list)
	    {
		if(!item.getKey().equals(currentCategory)) {
                    continue;
                }
                JSONObject sublayouts = item.getLayoutsJson();
                for(FormPageSize size : plist)
                    {
                        // A page size whose key maps to a JSON object in the category's layouts
                        // gets the "on" icon; a missing or non-object entry gets the "off" icon.
                        ButtonStyle button = sublayouts.optJSONObject(size.getKey()) == null
                            ? disabledButton : enabledButton;
                        ListRow row = new ListRow(ListRow.RowKind.SUBLEVEL1, null, rowHeight,
                                                  Html.fromHtml(size.getLabel()),
                                                  Html.fromHtml("<b>" + size.getName() + "</b><br>"
                                                                + size.getDescription()),
                                                  button, ListRow.flatStyle, ListRow.emptyStyle,
                                                  selectListener,
                                                  item.getKey().equals(currentCategory) && size.getKey().equals(currentLayout.getKey()),
                                                  item, size);
                        listContainer.addView(createRowView(row, null));
                    }
            }
    }

    /**
     * Builds one DUP_CATEGORY row per category with a checkbox and rename button. Under it come
     * page-size rows, plus their orientation subrows, for each layout the category contains.
     */
    final void addEditableCategoryRows(List<CategoryItem> list, boolean removeOld)
    {
        SpannedString landscape = new SpannedString(host.getString(StringIds.landscapeLabel));
        SpannedString portrait = new SpannedString(host.getString(StringIds.portraitLabel));
        ButtonStyle landscapeButton = new ButtonStyle(DrawableIds.landscapeIcon, ButtonStyle.Alignment.CENTER);
        ButtonStyle portraitButton = new ButtonStyle(DrawableIds.portraitIcon, ButtonStyle.Alignment.CENTER);
        // The default category's checkbox is created checked and disabled, so it cannot be
        // unchecked. The others are unchecked and route changes to checkListener.
        ButtonStyle currentCheck = new ButtonStyle(StringIds.currentCategoryLabel, checkListener, true);
        currentCheck.setEnabled(false);
        ButtonStyle otherCheck = new ButtonStyle(StringIds.currentCategoryLabel, checkListener, false);
	for(CategoryItem item : list)
	    {
                boolean isCurrent = item.getKey().equals(currentCategory);
		ListRow row = new ListRow(ListRow.RowKind.DUP_CATEGORY, null, rowHeight,
                                          Html.fromHtml(item.getName()), null,
                                          ListRow.plainStyle, item.isDefault() ? currentCheck : otherCheck,
                                          styleFor(isCurrent, deleteRow), editListener, false, item, null);
                row.setSecondaryButton(renameRow);
                listContainer.addView(createRowView(row, null));
                FormRepository repository = FormRepository.getInstance();
                // The category is applied to the shared repository before its pages are listed on
                // each pass of the loop.
                repository.applyCategory(item);
                for(FormPageSize size : repository.getPages())
                    {
                        // only layouts the category actually contains get rows
                        if(item.hasLayout(size)) {
                                addLayoutRows(size, item, row, landscape, portrait, landscapeButton, portraitButton);
                            }
                    }
	    }
    }

    LinearLayout listContainer;
    /**
     * Deleting the default category shows the error dialog. Any other category is deleted only
     * after the user confirms, and then the list reloads.
     */
    private ButtonStyle deleteRow = new ButtonStyle(DrawableIds.removeIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
		final CategoryItem item = (CategoryItem)row.getItem();
		if(item.isDefault())
		    {
			showError();
		    }
		else
		    {
			ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
			dialog.setTitleRes(StringIds.confirmTitle);
			dialog.setMessage(getContext().getString(StringIds.deleteCategoryMessage, item.getName()));
			dialog.setResultListener(new ConfirmDialog2.ResultListener() {
				public void onResult(int result) {
				    if(result == DialogInterface.BUTTON_POSITIVE)
					{
					    FormDeleter.deleteCategory(host.db, item);
					    reloadData(false);
					}
				}
                            });
			dialog.show();
		    }
	    }
        });

    /**
     * Same refuse-or-confirm flow as deleteRow, with the remove message text; it is the button
     * used on the plain category rows.
     */
    private ButtonStyle clearRow = new ButtonStyle(DrawableIds.removeIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
		final CategoryItem item = (CategoryItem)row.getItem();
		if(item.isDefault())
		    {
			showError();
		    }
		else
		    {
			ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
			dialog.setTitleRes(StringIds.confirmTitle);
			dialog.setMessage(getContext().getString(StringIds.removeCategoryMessage, item.getName()));
			dialog.setResultListener(new ConfirmDialog2.ResultListener() {
				public void onResult(int result) {
				    if(result == DialogInterface.BUTTON_POSITIVE)
					{
					    FormDeleter.deleteCategory(host.db, item);
					    reloadData(false);
					}
				}
                            });
			dialog.show();
		    }
	    }
        });

    /**
     * Asks the category whether this layout may become its default. On confirmation it stores the
     * default layout, saves the category and reloads.
     */
    private ButtonStyle defaultRow = new ButtonStyle(DrawableIds.removeIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
		final CategoryItem item = (CategoryItem)row.getItem();
		final FormPageSize layout = (FormPageSize)row.getLayout();
		if(!item.canBeDefault(layout))
		    {
			showError();
		    }
		else
		    {
			ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
			dialog.setTitleRes(StringIds.confirmTitle);
			dialog.setMessage(getContext().getString(StringIds.defaultLayoutMessage, layout.getLabel()));
			dialog.setResultListener(new ConfirmDialog2.ResultListener() {
				public void onResult(int result) {
				    if(result == DialogInterface.BUTTON_POSITIVE)
					{
					    item.setDefaultLayout(layout);
					    FormDeleter.saveCategory(host.db, item);
					    reloadData(false);
					}
				}
                            });
			dialog.show();
		    }
	    }
        });

    /**
     * The landscape flag can be changed only if the category allows it for this layout. On
     * confirmation setToggleFlag receives true, the portrait handler passes false, and the
     * category is saved.
     */
    private ButtonStyle landscapeRow = new ButtonStyle(DrawableIds.removeIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
	    public void onClick(View v) {
                String landscape = host.getString(StringIds.landscapeLabel);
		ListRow row = (ListRow)v.getTag();
		final CategoryItem item = (CategoryItem)row.getItem();
		final FormPageSize layout = (FormPageSize)row.getLayout();
		if(!item.canToggleFlag(layout, "layoutsLandscape"))
		    {
			showError();
		    }
		else
		    {
			ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
			dialog.setTitleRes(StringIds.confirmTitle);
			dialog.setMessage(getContext().getString(StringIds.orientationMessage,
                                                                 landscape, layout.getLabel()));
                        dialog.setResultListener(new ConfirmDialog2.ResultListener() {
				public void onResult(int result) {
				    if(result == DialogInterface.BUTTON_POSITIVE)
					{
					    item.setToggleFlag(layout, true);
                                            FormDeleter.saveCategory(host.db, item);
					    reloadData(false);
					}
				}
                            });
			dialog.show();
		    }
	    }
        });

    /**
     * Mirrors landscapeRow with the portrait flag name and false passed to setToggleFlag.
     */
    private ButtonStyle portraitRow = new ButtonStyle(DrawableIds.removeIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
	    public void onClick(View v) {
                String portrait = host.getString(StringIds.portraitLabel);
		ListRow row = (ListRow)v.getTag();
		final CategoryItem item = (CategoryItem)row.getItem();
		final FormPageSize layout = (FormPageSize)row.getLayout();
		if(!item.canToggleFlag(layout, "layoutsPortrait"))
		    {
			showError();
		    }
		else
		    {
			ConfirmDialog2 dialog = new ConfirmDialog2(host.getActivity());
			dialog.setTitleRes(StringIds.confirmTitle);
			dialog.setMessage(getContext().getString(StringIds.orientationMessage,
                                                                 portrait, layout.getLabel()));
			dialog.setResultListener(new ConfirmDialog2.ResultListener() {
				public void onResult(int result) {
				    if(result == DialogInterface.BUTTON_POSITIVE)
					{
					    item.setToggleFlag(layout, false);
                                            FormDeleter.saveCategory(host.db, item);
					    reloadData(false);
					}
				}
                            });
			dialog.show();
		    }
	    }
        });


    /**
     * Prompts for a label. A non-positive button or an empty entry is ignored; otherwise the label
     * is assigned to the row's category for this form and the list reloads.
     */
    private ButtonStyle renameRow = new ButtonStyle(DrawableIds.labelIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener() {
            private void onNameEntered(View v, int buttonType, SpannedString entry) {
                if(buttonType != DialogInterface.BUTTON_POSITIVE || TextUtils.isEmpty(entry)) return;
                ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                selectedItem.assignLabel(host.db, formId, entry.toString());
                reloadData(false);
            }
	    public void onClick(final View v) {
                ConfirmDialog2 dialog = new ConfirmDialog2(host, StringIds.labelPromptTitle,
                                                           null, StringIds.labelPromptButton, false,
                                                           (int buttonType, SpannedString entry) -> onNameEntered(v, buttonType, entry));
                dialog.setTitle(StringIds.labelDialogTitle);
                dialog.setHintRes(StringIds.labelPromptHint);
                dialog.setIconRes(DrawableIds.labelDialogIcon);
                dialog.show();
	    }
        });

    /**
     * Used by plain, default and sub-layout rows. Rows with a layout also set selectedKey before
     * confirming.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                FormPageSize layout = (FormPageSize)row.getLayout();
		if(layout != null) {
                        selectedKey = layout.getKey();
                    }
		confirm();
	    }
        };

    /**
     * Every positive result goes through here, whether from a row click, an orientation choice or
     * a newly saved category.
     */
    private void confirm()
    {
        // The flag is set before the callback and dismiss, so isPaused() is already true while
        // the result is handled.
        resultSet = true;
        callback.onResult(true, selectedItem, selectedKey, checkedFlag);
        dismiss();
    }

    /**
     * The row has no category, so picking it sets selectedItem to null and the callback receives a
     * null item with yes true.
     */
    final void addDefaultRow()
    {
	ListRow row = new ListRow(ListRow.RowKind.STANDARD, null, rowHeight,
				  new SpannedString("Default"), null,
				  ListRow.plainStyle, ListRow.flatStyle, ListRow.emptyStyle, selectListener, false, null, null);
        listContainer.addView(createRowView(row, selectListener));
    }

    /**
     * Used when a layout has neither orientation. Tablets get the landscape icon and
     * enableListener (checkedFlag TRUE); other devices get the portrait icon and disableListener
     * (FALSE).
     */
    private void addSubDefaultRow(CategoryItem item, FormPageSize layout)
    {
	ButtonStyle enableButton;
	View.OnClickListener listener;
        if(settings.isTablet()) {
                enableButton = new ButtonStyle(DrawableIds.landscapeIcon, ButtonStyle.Alignment.CENTER);
                listener = enableListener;
            } else {
                enableButton = new ButtonStyle(DrawableIds.portraitIcon, ButtonStyle.Alignment.CENTER);
                listener = disableListener;
            }
	ListRow row = new ListRow(ListRow.RowKind.SUBLEVEL2, null, rowHeight,
				  new SpannedString("Default"), null,
				  enableButton, ListRow.flatStyle,
				  ListRow.emptyStyle, listener, false, item, layout);
        listContainer.addView(createRowView(row, null));
    }

    private void addLayoutRows(FormPageSize layout, CategoryItem item, ListRow dupRow,
                               Spanned landscape, Spanned portrait,
                               ButtonStyle enableButton, ButtonStyle disableButton)
    {
        // Compared by identity, so only the same FormPageSize instance passed to the constructor
        // counts as current.
        boolean isCurrent = layout == currentLayout;
        // Selected only when the category is current and the layout key equals the key from the
        // last selection. A selected layout then has its default and orientation buttons hidden by
        // styleFor.
        boolean isSelected = item.getKey().equals(currentCategory)
            && layout.getKey().equals(selectedKey);
	// The page-size row is a child of the category row, is half the normal height and ignores
	// clicks.
	ListRow row = new ListRow(ListRow.RowKind.SUBLEVEL1, dupRow, rowHeight/2,
                                  Html.fromHtml(layout.getLabel()),
                                  Html.fromHtml(layout.getName()),
				  ListRow.plainStyle, ListRow.flatStyle,
				  styleFor(isSelected, defaultRow),
                                  ListRow.noopListener, isCurrent, item, layout);
        listContainer.addView(createRowView(row, null));
        boolean hasRows = false;
        // Each existing orientation gets a SUBLEVEL2 child of the page-size row. The landscape one
        // confirms with checkedFlag TRUE and the portrait one with FALSE.
        if(item.hasLandscape(layout.getKey())) {
                ListRow subRow = new ListRow(ListRow.RowKind.SUBLEVEL2, row, rowHeight,
                                  landscape, null,
                                  enableButton, ListRow.flatStyle,
                                  styleFor(isSelected, landscapeRow),
                                  enableListener, false, item, layout);
                listContainer.addView(createRowView(subRow, null));
                hasRows = true;
            }
        if(item.hasPortrait(layout.getKey())) {
                ListRow subRow = new ListRow(ListRow.RowKind.SUBLEVEL2, row, rowHeight,
                                  portrait, null,
                                  disableButton, ListRow.flatStyle,
                                  styleFor(isSelected, portraitRow),
                                  disableListener, false, item, layout);
                listContainer.addView(createRowView(subRow, null));
                hasRows = true;
            }
        // With no orientation rows, a single device-dependent default subrow is added instead.
        if(!hasRows) {
                addSubDefaultRow(item, layout);
            }
    }

    /**
     * Opens a rename prompt prefilled with the current name. A positive, non-empty entry renames
     * the category and reloads.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
            private void onNameEdited(View v, int buttonType, SpannedString entry) {
                if(buttonType != DialogInterface.BUTTON_POSITIVE || TextUtils.isEmpty(entry)) return;
                ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                selectedItem.setName(host.db, entry.toString());
                reloadData(false);
            }
	    public void onClick(final View v) {
		ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                ConfirmDialog2 dialog = new ConfirmDialog2(host, StringIds.renameTitle,
                                                           SpannedString.valueOf(selectedItem.getName()),
                                                           StringIds.renameButton, false,
                                                           (int buttonType, SpannedString entry) -> onNameEdited(v, buttonType, entry));
                dialog.setTitle(StringIds.renameTitle);
                dialog.setHintRes(StringIds.renameHint);
                dialog.show();
	    }
        };

    /**
     * Confirms the row's category and layout key with checkedFlag TRUE; the row must carry a
     * layout or getKey fails.
     */
    private View.OnClickListener enableListener = new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                FormPageSize layout = (FormPageSize)row.getLayout();
		selectedKey = layout.getKey();
		checkedFlag = Boolean.TRUE;
		confirm();
	    }
        };

    /**
     * Same as enableListener but reports checkedFlag FALSE.
     */
    private View.OnClickListener disableListener = new View.OnClickListener() {
	    public void onClick(View v) {
		ListRow row = (ListRow)v.getTag();
                selectedItem = (CategoryItem)row.getItem();
                FormPageSize layout = (FormPageSize)row.getLayout();
		selectedKey = layout.getKey();
		checkedFlag = Boolean.FALSE;
		confirm();
	    }
        };

    /**
     * Calls dismiss, not cancel, so the OnCancelListener does not fire and the callback gets
     * exactly one negative result.
     */
    private void cancelPicker()
    {
	callback.onResult(false, null, null, null);
        dismiss();
    }

    /**
     * Any check change, whatever its new state, makes the row's category the form's current
     * category and reloads the list.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
	    public void onCheckedChanged(CompoundButton button, boolean checked) {
		ListRow row = (ListRow)button.getTag();
		CategoryItem item = (CategoryItem)row.getItem();
                FormDeleter.setCurrentCategory(host.db, formId, item.getKey());
                reloadData(false);
	    }
	};

    /**
     * Every row gets checkListener; seed is passed through to bind and is non-null only for the
     * default row.
     */
    public View createRowView(ListRow data, View.OnClickListener seed)
    {
        RowView rowView = new RowView(host.getActivity(), data.getLayoutType());
        rowView.bind(data, seed, null, null, checkListener);
        return rowView;
    }

    private int rowHeight;

    /**
     * Returns at once, before the user picks. An AsyncSubject emits only its last value once it
     * completes, so subscribers get a single CommandResult.
     */
    public static Observable<CommandResult> showPdfPicker(FormRunJob job, Command command)
    {
        AsyncSubject<CommandResult> theCommand = AsyncSubject.create();
        new LayoutPickerDialog(job.getFormContext(), null,
                               StringIds.pdfPickerTitle, job.getCommand().getForm().getFormName(), job.getCommand().getForm().getFormId(),
                               null, null, LayoutPickerDialog.PickMode.PICK_ONLY_PDF,
                               (boolean yes, CategoryItem cat, String layout, Boolean subLayout) -> {
                                   if(yes) {
                                       // On a pick the command is started with the chosen category
                                       // key, or null for the default row, and its results are
                                       // forwarded into the subject.
                                       job.startCommand(command, cat != null ? cat.getKey() : null)
                                           .subscribeWith(new ResultObserver<CommandResult>(theCommand));
                                   } else {
                                       // On cancel the subject completes with FAILED_RESULT, so
                                       // subscribers still receive a result.
                                       theCommand.onNext(CommandResult.FAILED_RESULT);
                                       theCommand.onComplete();
                                   }
                               })
            .show();
        return theCommand;
    }

    @Override
    public void onLayoutReady(PopupViewLayout layout)
    {
        Tip tip = Tip.LAYOUTS;
        // The tip appears only the first time markShownOnce reports it as unseen for this
        // activity.
        if(tip.markShownOnce(host.getActivity())) {
            Rect rect = ViewUtils.getScreenRect(listContainer);
            // Six density units below the list's top edge, horizontally centred on the list.
            int density = AppSettings.getInstance().getDensityUnit() * 6;
            int posX = rect.centerX();
            int posY = rect.top + density;
            layout.showPopup(tip, posX, posY, PopupPlacement.PopupPosition.BOTTOM, this);
        }
    }

    /**
     * Reports true as soon as confirm has run; a cancel leaves it false.
     */
    @Override
    public boolean isPaused()
    {
        return resultSet;
    }
}
