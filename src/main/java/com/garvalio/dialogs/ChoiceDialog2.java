/*
 * Shows a titled list of FormData choices in a dialog and reports the outcome to a ChoiceCallback:
 * true with the tapped item, or false with null when the user cancels or taps close. One
 * constructor shows the list in a ListView with a ListAdapter. The other uses a RecyclerView with
 * a ListBoxItem adapter, and both set up the title, icon and exit paths the same way. showPicker
 * loads entries, shows them in the ListView form, and turns the chosen FormData into a Form result
 * for a ResultCallback.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.library.entries.EntryLoader;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.adapters.selection.FormData;
import com.garvalio.library.entries.FormDataAdapter;
import com.garvalio.data.Form;
import com.garvalio.forms.SysAccess;
import com.garvalio.views.listBox.DividerDecoration;
import com.garvalio.views.listBox.ListBoxItem;

import java.util.List;

public class ChoiceDialog2 extends Dialog
{
  /**
   * A titleIcon below zero hides the icon. The adapter's items must be FormData, because the click
   * handler casts them.
   */
  public ChoiceDialog2(Context context, int title, int titleIcon, ListAdapter adapter, final ChoiceCallback callback)
  {
    super(context, DimenIds.dialogTheme);

    setContentView(LayoutIds.choiceListDialog);
    TextView titleV = (TextView) findViewById(ResourceIds.dialogTitle);
    titleV.setText(title);

    // When hidden, the icon uses INVISIBLE rather than GONE, so it still reserves its space in the
    // layout.
    if(titleIcon >= 0)
    {
     ImageView titleIconV = (ImageView) findViewById(ResourceIds.titleIcon);
      titleIconV.setImageResource(titleIcon);
    }
    else
    {
      ((ImageView) findViewById(ResourceIds.titleIcon)).setVisibility(View.INVISIBLE);
    }


    ListView listV = (ListView) findViewById(ResourceIds.choiceList);
    listV.setAdapter(adapter);
    listV.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The item is read back from the adapter attached to the clicked list and cast to
        // FormData. Any other item type throws a ClassCastException here.
        callback.onChoice(true, (FormData) parent.getAdapter().getItem(position));
        dismiss();
      }
    });

    // Fires for back presses and other cancel() calls, but not for dismiss(). A picked item is
    // therefore not also reported as cancelled.
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        callback.onChoice(false, null);
      }
    });

    ImageButton closeView = (ImageButton) findViewById(ResourceIds.closeButton);
    closeView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // dismiss() does not fire the cancel listener, so the close button has to send the false
        // result itself.
        dismiss();
        callback.onChoice(false, null);
      }
    });
  }

  /**
   * Loads entries, then shows them. The callback gets (true, form, name, dbName) only when the chosen
   * entry has a Form. A missing form or a dismissal gives (false, null, null, null).
   */
  public static void showPicker(final Context context, SysAccess sa, final ResultCallback callback)
  {
    // The dialog is built and shown only inside onLoaded, once the entries have been delivered.
    EntryPicker.loadEntries(context, sa, null, null, null, true, false, true, new EntryLoader.LoadCallback()
    {
      @Override
      public void onLoaded(List<FormData> items)
      {
        FormDataAdapter adapter = new FormDataAdapter(items, null);
        ChoiceDialog2 dialog = new ChoiceDialog2(context, StringIds.pickFormTitle, -1, adapter, new ChoiceCallback()
        {
          @Override
          public void onChoice(boolean confirmed, FormData entry)
          {
            if(confirmed)
            {
              Form form = entry.getForm();
              if(form != null)
              {
                callback.onResult(true, form, entry.getName(), entry.getDbName());
              }
              else
              {
                callback.onResult(false, null, null, null);
              }
            }
            else
            {
              callback.onResult(false, null, null, null);
            }
          }
        });
        dialog.show();
      }
    });
  }


  /**
   * Keeps the same callback contract as the ListView constructor. Here the list is a vertical
   * RecyclerView with dividers, and clicks arrive through the adapter's own listener.
   */
  public ChoiceDialog2(Context context, int title, int titleIcon, final ListBoxItem adapter, final ChoiceCallback callback)
  {
    super(context, DimenIds.dialogTheme);

    setContentView(LayoutIds.choiceRecyclerDialog);
    TextView titleV = (TextView) findViewById(ResourceIds.dialogTitle);
    titleV.setText(title);


    if(titleIcon >= 0)
    {
      ImageView titleIconV = (ImageView) findViewById(ResourceIds.titleIcon);
      titleIconV.setImageResource(titleIcon);
    }
    else
    {
      ((ImageView) findViewById(ResourceIds.titleIcon)).setVisibility(View.INVISIBLE);
    }


    RecyclerView listV = (RecyclerView) findViewById(ResourceIds.choiceRecycler);
    listV.setAdapter(adapter);
    // A RecyclerView lays out nothing without a layout manager. This one stacks items in a single
    // vertical, non-reversed column.
    listV.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    DividerDecoration decoration = new DividerDecoration(context, DimenIds.dividerHeight, ResourceIds.dividerColor);
    listV.addItemDecoration(decoration);

    adapter.setOnItemClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Expects each clicked item view to carry its adapter position as an Integer tag. A
        // missing tag fails when it is unboxed.
        int tag = (Integer) v.getTag();
        callback.onChoice(true, (FormData) adapter.getItem(tag));
        dismiss();
      }
    });

    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        callback.onChoice(false, null);
      }
    });

    ImageButton closeView = (ImageButton) findViewById(ResourceIds.closeButton);
    closeView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The explicit false result is needed here because closing goes through dismiss(), not
        // cancel().
        dismiss();
        callback.onChoice(false, null);
      }
    });
  }

  /**
   * selected is true with the chosen entry, or false with a null entry on cancel or close.
   */
  public interface ChoiceCallback
  {
    void onChoice(boolean selected, FormData entry);
  }

  public interface ResultCallback
  {
    void onResult(boolean selected, Form form, String name, String dbName);
  }
 }
