/*
 * Lists the saved FormLayout entries of one group, loaded through DbReportDao. The user can pick
 * an entry, delete one after confirming, overwrite the current one, or save it as a renamed copy.
 * Each row view carries its ListRow as a tag, and the click listeners read that tag to get back to
 * the FormLayout. Results go to EntryChosenListener as true with an entry, true with null to
 * clear, or false with null to cancel. currentEntry starts as the passed entry and changes as rows
 * are picked, deleted or copied. currentFound records whether that entry turned up in the loaded
 * list.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.ButtonStyle;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.db.DbReportDao;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.views.ListRow;
import com.garvalio.views.RowView;
import com.garvalio.views.TextInputRow;
import com.garvalio.views.TitleBarView;

import java.util.List;

public class EntryPickerDialog extends Dialog implements PopupViewLayout.PopupListener, PopupViewLayout.PopupStateListener
{

  private FormContext host;
  private EntryChosenListener listener;
  private FormLayout currentEntry;
  private String groupKey;
  private LinearLayout entryContainer;
  private TextInputRow editField;


  /**
   * Set only when a row is picked. isPaused passes it on to the popup layout.
   */
  private boolean confirmed;
  /**
   * Becomes true once the loaded list contains the current entry. The save button then overwrites
   * that entry instead of making a copy.
   */
  private boolean currentFound;


  /**
   * In editable mode there is no name input row and no row is preselected.
   */
  private boolean editable;

  public EntryPickerDialog(FormContext host, String groupKey, String title, FormLayout entry, boolean editable, EntryChosenListener listener)
  {
    super(host.getActivity(), DimenIds.dialogTheme);
    setContentView(LayoutIds.entryPickerDialog);
    this.groupKey = groupKey;
    this.currentEntry = entry;
    this.editable = editable;

    PopupViewLayout layV = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
    layV.setOnLayoutListener(this);
    this.host = host;
    this.listener = listener;
    // Outside taps are ignored, but back still cancels and reports false with null.
    setCanceledOnTouchOutside(false);
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        listener.onEntryChosen(false, null);
      }
    });

    entryContainer = (LinearLayout) findViewById(ResourceIds.entryContainer);

    TextView titleV = (TextView) findViewById(ResourceIds.pickerTitle);
    titleV.setText(title);

    TextView currentV = (TextView) findViewById(ResourceIds.listHeader);
    currentV.setText(StringIds.entryListHeader);

    setupTitleBar();

    // The name input starts with the current entry's title, or with the default name when there is
    // no entry.
    String defaultName = currentEntry != null ? currentEntry.getTitle() : getContext().getString(StringIds.defaultEntryName);
    if(!editable)
    {
      editField = new TextInputRow(host.getActivity(), defaultName, StringIds.entryNameHint, StringIds.saveCopyButton, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          saveAsCopy();
        }
      });

      entryContainer.addView(editField);
    }

    // The row click and button listeners are field initializers, which Java runs before this
    // constructor body, so they already exist when the rows are built.
    loadEntries();
  }

  private void cancelSelection()
  {
    this.listener.onEntryChosen(false, null);
    dismiss();
  }

  private void loadEntries()
  {
    // The current entry's id marks a row as selected only in non-editable mode. A null key matches
    // no row, because equals(null) is false.
    final String key = currentEntry != null && !editable ? currentEntry.getId() : null;

    DbReportDao.loadGroup(host, groupKey, new DbReportDao.LoadCallback()
    {
      @Override
      public void onLoaded(List<FormLayout> items)
      {
        // the input row only exists when the dialog is not editable
        if(items.size() == 0 && editField != null)
        {
          editField.focusInput();
        }

        for(FormLayout item: items)
        {
          boolean selected = item.getId().equals(key);

          String title = item.getTitle();
          if (TextUtils.isEmpty(title))
          {
            // An empty or null title is shown as a fixed placeholder.
            title = "MISSING TITLE";
          }

          ListRow row = new ListRow(ListRow.RowKind.STANDARD, null, 0, new SpannableString(title), null, ListRow.TITLE_STYLE, ListRow.DETAIL_STYLE, deleteButton, itemClickListener, selected, item, null);


          if (selected)
          {
            // The current entry's row also gets the save button, so that entry can be overwritten
            // in place.
            row.setExtraButton(saveButton);
            currentFound = true;
          }

          RowView itemV = new RowView(host.getContext(), row.getLayoutType());
          itemV.bind(row, null, null, null, null);
          row.setRowView(itemV);

          // The whole row is clickable, and its tag is the ListRow that the click listener reads
          // back.
          itemV.setOnClickListener(itemClickListener);
          itemV.setTag(row);

          entryContainer.addView(itemV);

        }


      }
    });
  }


  /**
   * Picking a row makes it the current entry, reports it as confirmed and closes the dialog.
   */
  private View.OnClickListener itemClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      ListRow row = (ListRow) v.getTag();
      confirmed = true;
      currentEntry = (FormLayout) row.getData();
      listener.onEntryChosen(true, currentEntry);
      dismiss();
    }
  };

 /**
  * Expects the tapped button's tag to be its ListRow. After a positive confirmation, the entry is
  * deleted from the database and its row is removed. Deleting the current entry clears
  * currentEntry, and the title bar's cancel and save buttons then report true with null.
  */
 private ButtonStyle deleteButton = new ButtonStyle(DrawableIds.deleteIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      final ListRow row = (ListRow) v.getTag();
      final FormLayout entryToDelete = (FormLayout) row.getData();
      ConfirmDialog2 confirmDialog = new ConfirmDialog2(host.getActivity());
      confirmDialog.setHeader(StringIds.deleteEntryTitle);
      confirmDialog.setMessage(getContext().getString(StringIds.deleteEntryMessage, entryToDelete.getTitle()));
      confirmDialog.setResultListener(new ConfirmDialog2.ResultListener()
      {
        @Override
        public void onResult(int result)
        {
          if (result == Dialog.BUTTON_POSITIVE)
          {

            //check if we're deleting the current entry
            if(currentEntry != null && currentEntry.getId().equals(entryToDelete.getId()))
            {
              //if so clear the current entry
              currentEntry = null;
            }

            DbReportDao.delete(host.db, entryToDelete.getGroupKey(),  entryToDelete.getId());
            entryContainer.removeView(row.getRowView());

            entryContainer.invalidate();
          }
        }
      });
      confirmDialog.show();
    }
  });


 private ButtonStyle saveButton = new ButtonStyle(DrawableIds.saveIcon, ButtonStyle.Alignment.CENTER, new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      saveEntry();
    }
  });


  /**
   * Overwrites the current entry in place. A non-empty typed name replaces its title, while an
   * empty name keeps the old one. The entry is then saved and reported.
   */
  private void saveEntry()
  {
    String title = editField.getEditTextValue();
    if(!TextUtils.isEmpty(title))
    {
      currentEntry.setTitle(title);
    }

    currentEntry.save(host.db);
    this.listener.onEntryChosen(true, currentEntry);
    dismiss();
  }

  /**
   * Saves a renamed copy, made with FormLayout's copy constructor, and makes the copy the current
   * entry. It needs both a non-empty name and a current entry; otherwise it returns false and
   * changes nothing.
   */
  private boolean saveAsCopy()
  {
    String title = editField != null ? editField.getEditTextValue() : null;
    if(!TextUtils.isEmpty(title) && currentEntry != null)
    {
      currentEntry = new FormLayout(currentEntry);
      currentEntry.setTitle(title);

      currentEntry.save(host.db);
      this.listener.onEntryChosen(true, currentEntry);
      dismiss();
    }
    else
    {
      return false;
    }

    return true;
  }

  private void setupTitleBar()
  {
    TitleBarView titleBar = (TitleBarView) findViewById(ResourceIds.titleBar);

    titleBar.setTitleText(StringIds.entryPickerTitle);
    titleBar.setTitleIcon(DrawableIds.pickerIcon);
    // Clear reports a confirmed choice of no entry.
    titleBar.setLeftButton(DrawableIds.clearIcon, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        listener.onEntryChosen(true, null);
        dismiss();
      }
    });
    // With no current entry this also reports true with null rather than a cancel. Otherwise it
    // cancels with false and null.
    titleBar.setMiddleButton(DrawableIds.cancelIcon, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(currentEntry == null)
        {
          listener.onEntryChosen(true, null);
          dismiss();
        }
        else
        {
          cancelSelection();
        }
      }
    });
    // With no current entry, save reports true with null. An entry found in the list is
    // overwritten. Otherwise a copy is attempted, and an empty name falls back to cancelling.
    titleBar.setRightButton(DrawableIds.saveIcon, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(currentEntry == null)
        {
          listener.onEntryChosen(true, null);
          dismiss();
        }
        else if(currentFound)
        {
          saveEntry();
         }
        else if(!saveAsCopy())
        {
          cancelSelection();
        }
      }
    });
  }


  /**
   * Tells the popup layout whether a row has been picked.
   */
  @Override
  public boolean isPaused()
  {
    return confirmed;
  }

  @Override
  public void onLayoutReady(PopupViewLayout layout)
  {
  }


  /**
   * A false result always comes with a null entry. A true result may also carry null, meaning the
   * entry was cleared.
   */
  public interface EntryChosenListener
  {
    void onEntryChosen(boolean confirmed, FormLayout entry);
  }



}
