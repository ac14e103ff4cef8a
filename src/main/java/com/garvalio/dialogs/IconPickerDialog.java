package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvalio.DimenIds2;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds2;
import com.garvalio.adapters.IconAdapter;

/**
 * Shows the icons in a 4-column grid. The listener is told once, either with the clicked icon or
 * with selected=false on back.
 */
public class IconPickerDialog extends Dialog
{
  SelectionListener listener;

  public IconPickerDialog(Activity paramActivity, SelectionListener listener)
  {
    super(paramActivity, DimenIds2.activityDialogTheme);
    setContentView(LayoutIds.iconPickerDialog);

    this.listener = listener;

    GridView paramDataVariable = (GridView)findViewById(ResourceIds2.iconGrid);
    paramDataVariable.setNumColumns(4);
    paramDataVariable.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View paramAnonymousView, int position, long paramAnonymousLong)
      {
        // This cast relies on the adapter set below being an IconAdapter.
        IconAdapter.IconItem localb = ((IconAdapter)parent.getAdapter()).getItem(position);
        listener.onIconSelected(true, localb.getName(), localb.getResId());
        dismiss();
      }
    });
    paramDataVariable.setAdapter(new IconAdapter(getContext()));
  }

  public void onBackPressed()
  {
    // A resId of -1 matches the "no icon" value that ShortcutDialog uses.
    this.listener.onIconSelected(false, null, -1);
    dismiss();
  }

  public static abstract interface SelectionListener
  {
    public abstract void onIconSelected(boolean b, String paramString, int iconResId);
  }
}
