package com.garvalio.dialogs;

import com.garvalio.app.storage.FormDeleter;
import com.garvalio.model.layout.CategoryItem;

import java.util.List;

/**
 * Fills the layout picker with the loaded categories, on the UI thread. The rows of the earlier
 * load are replaced; the new-category row, when the mode has one, stays on top.
 */
final class ReloadCallback implements FormDeleter.LoadCallback
{
    private final LayoutPickerDialog dialog;
    private final boolean removeOld;

    ReloadCallback(LayoutPickerDialog dialog, boolean removeOld)
    {
        this.dialog = dialog;
        this.removeOld = removeOld;
    }

    @Override
    public void onLoaded(final List<CategoryItem> items)
    {
        dialog.host.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                dialog.listContainer.removeAllViews();
                if (dialog.searchRow != null)
                    dialog.listContainer.addView(dialog.searchRow);
                if (dialog.mode.allowsEdit)
                    dialog.addEditableCategoryRows(items, removeOld);
                else if (dialog.mode == LayoutPickerDialog.PickMode.PICK_SUB_LAYOUTS
                        || dialog.mode == LayoutPickerDialog.PickMode.PICK_SINGLE_SUB_LAYOUTS)
                    dialog.addSubLayoutRows(items);
                else
                    dialog.addCategoryRows(items);
            }
        });
    }
}
