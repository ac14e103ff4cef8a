/*
 * Shows a two-list choice dialog and reports the outcome once through a ChoiceListener. The
 * constructor sets the layout, fills the title and both labelled ListBoxes, and wires the buttons.
 * showHtmlMessage can then add a formatted message. Confirm reads the current selection of each
 * ListBox and passes both values with true, while cancel and back pass false with two nulls. Each
 * button dismisses the dialog before calling the listener.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.enums.EntryKind;
import com.garvalio.entry.NumberFormat.CurrencyPosition;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.List;

public class ChoiceDialog extends Dialog
{
  private View.OnClickListener confirmClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      ChoiceDialog.this.dismiss();
      // The first list's value becomes the second listener argument and the second list's value
      // the third, matching the order of onChoose.
      ChoiceDialog.this.listener.onChoose(true, ChoiceDialog.this.<EntryKind>getSelectedValue(ResourceIds.firstChoices), ChoiceDialog.this.<CurrencyPosition>getSelectedValue(ResourceIds.secondChoices));
    }
  };

  private View.OnClickListener cancelClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      ChoiceDialog.this.dismiss();
      ChoiceDialog.this.listener.onChoose(false, null, null);
    }
  };

  private final ChoiceListener listener;

  public ChoiceDialog(Context context, ChoiceListener listener)
  {
    super(context, DimenIds.dialogTheme);
    // The layout must be set before any helper below runs, since each helper looks its views up
    // with findViewById.
    setContentView(LayoutIds.choiceDialog);
    this.listener = listener;
    setTitleText(StringIds.choiceTitle);
    // Each list is built by passing the first constant of its enum to listItems;
    // CurrencyPosition.listItems also receives false as its last argument.
    setFirstChoices(StringIds.choiceFirstLabel, EntryKind.listItems(context.getResources(), EntryKind.values()[0]));
    setSecondChoices(StringIds.choiceSecondLabel, CurrencyPosition.listItems(context.getResources(), CurrencyPosition.values()[0], false));
    findViewById(ResourceIds.next).setOnClickListener(this.confirmClick);
    findViewById(ResourceIds.back).setOnClickListener(this.cancelClick);
    setCanceledOnTouchOutside(false);
  }

  /**
   * Unchecked cast: T is inferred from the call site, so the caller must ask for the type the
   * ListBox items actually hold, EntryKind for the first list and CurrencyPosition for the second.
   */
  private <T> T getSelectedValue(int id)
  {
    return (T)((ListBox)findViewById(id)).getSelected().getValue();
  }

  private void setFirstChoices(int labelRes, List<ListItem<EntryKind>> items)
  {
    ((TextView)findViewById(ResourceIds.firstChoicesLabel)).setText(labelRes);
    ((ListBox)findViewById(ResourceIds.firstChoices)).setValues(items);
  }

  private void setSecondChoices(int labelRes, List<ListItem<CurrencyPosition>> items)
  {
    ((TextView)findViewById(ResourceIds.secondChoicesLabel)).setText(labelRes);
    ((ListBox)findViewById(ResourceIds.secondChoices)).setValues(items);
  }

  private void setMessage(Spanned message)
  {
    ((TextView)findViewById(ResourceIds.message)).setText(message);
  }

  private void setTitleText(int titleRes)
  {
    ((TextView)findViewById(ResourceIds.title)).setText(titleRes);
  }

  public void showHtmlMessage(String fileName)
  {
    // fileName is placed into the format and then parsed as HTML, so any markup in it is
    // rendered.
    Spanned message = Html.fromHtml(getContext().getString(StringIds.choiceMessage, fileName));
    setMessage(message);
  }

  public void onBackPressed()
  {
    // Reports a cancel through the same path as the back button before the default back handling
    // runs.
    this.cancelClick.onClick(null);
    super.onBackPressed();
  }

  public static abstract interface ChoiceListener
  {
    public abstract void onChoose(boolean confirmed, EntryKind separatorType, CurrencyPosition numberFmt);
  }
}
