/*
 * Shows a four-column grid of icons from IconAdapter and reports one pick through a
 * SelectionListener. Tapping a cell reports true with that item's name and resource id, then
 * dismisses. Back reports false, null and -1, then dismisses.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.adapters.IconAdapter;

public class IconPickerDialog extends Dialog
{
  SelectionListener listener;

  public IconPickerDialog(Activity activity, SelectionListener listener)
  {
    super(activity, DimenIds.activityDialogTheme);
    setContentView(LayoutIds.iconPickerDialog);

    this.listener = listener;

    GridView iconGrid = (GridView)findViewById(ResourceIds.iconGrid);
    iconGrid.setNumColumns(4);
    iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The item is read from the grid's own adapter at the tapped position, so the result
        // matches the cell that was shown.
        IconAdapter.IconItem item = ((IconAdapter)parent.getAdapter()).getItem(position);
        listener.onIconSelected(true, item.getName(), item.getResId());
        dismiss();
      }
    });
    iconGrid.setAdapter(new IconAdapter(getContext()));
  }

  public void onBackPressed()
  {
    // -1 means no resource. The dialog closes here without the default back handling.
    this.listener.onIconSelected(false, null, -1);
    dismiss();
  }

  public static abstract interface SelectionListener
  {
    public abstract void onIconSelected(boolean selected, String iconName, int iconResId);
  }
}
