/*
 * Shows a single-choice list of every EntryKind label plus a final XML row and reports the choice
 * once through the listener. The item click stores the tapped position, OK turns that position
 * into a separator or the XML flag, and cancel and back report an unconfirmed choice. The answered
 * flag keeps a second report out.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvalio.StringIds;
import com.garvalio.enums.EntryKind;
import com.garvalio.views.listBox.ListItem;

import java.util.List;

/**
 * Asks how to export: as text split by one of the separators, or as XML. Cancel and back report
 * false with no separator.
 */
public class ExportOptionsDialog extends AlertDialog
{
  public interface ExportOptionsListener
  {
    void onChoose(boolean confirmed, EntryKind separatorType, boolean asXml);
  }

  private final ExportOptionsListener listener;
  private int checked;
  private boolean answered;

  public ExportOptionsDialog(Activity activity, ExportOptionsListener listener)
  {
    super(activity);
    this.listener = listener;
    setTitle(StringIds.choiceFirstLabel);

    final EntryKind[] kinds = EntryKind.values();
    // Position i is read back later as kinds[i], so the labels rely on listItems giving one item
    // per kind in values() order.
    List<ListItem<EntryKind>> items = EntryKind.listItems(activity.getResources(), null);
    CharSequence[] labels = new CharSequence[kinds.length + 1];
    for (int i = 0; i < kinds.length; i++)
      labels[i] = items.get(i).getText();
    // The last choice exports XML, which has no separator.
    labels[kinds.length] = "XML";

    ListView list = new ListView(activity);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, labels));
    // Row 0 starts checked and checked starts at 0, so OK with no tap exports with the first kind.
    list.setItemChecked(0, true);
    list.setOnItemClickListener((parent, view, position, id) -> checked = position);
    setView(list);

    setButton(BUTTON_POSITIVE, activity.getString(StringIds.okLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Position kinds.length is the XML row, for which Comma is passed as the separator. With,
        // say, four kinds, tapping position 4 gives (true, Comma, true).
        boolean asXml = checked == kinds.length;
        answer(true, asXml ? EntryKind.Comma : kinds[checked], asXml);
      }
    });
    setButton(BUTTON_NEGATIVE, activity.getString(StringIds.cancelLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(false, null, false);
      }
    });
    setOnCancelListener(new OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        answer(false, null, false);
      }
    });
  }

  private void answer(boolean confirmed, EntryKind separatorType, boolean asXml)
  {
    if (!answered)
    {
      answered = true;
      listener.onChoose(confirmed, separatorType, asXml);
    }
  }
}
