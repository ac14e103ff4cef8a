package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.garvalio.DimenIds2;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds2;
import com.garvalio.StringIds;
import com.garvalio.enums.EntryKind;
import com.garvalio.entry.NumberFormat.CurrencyPosition;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.List;

/**
 * Asks for an EntryKind and a CurrencyPosition and reports both through ChoiceListener. Cancel and
 * back report false with null values.
 */
public class ChoiceDialog extends Dialog
{
  private View.OnClickListener confirmClick = new View.OnClickListener()
  {
    public void onClick(View paramAnonymousView)
    {
      ChoiceDialog.this.dismiss();
      // Dismisses first, then reads the current selection of each list box.
      ChoiceDialog.this.listener.onChoose(true, ChoiceDialog.this.<EntryKind>getSelectedValue(ResourceIds2.firstChoices), ChoiceDialog.this.<CurrencyPosition>getSelectedValue(ResourceIds2.secondChoices));
    }
  };

  private View.OnClickListener cancelClick = new View.OnClickListener()
  {
    public void onClick(View paramAnonymousView)
    {
      ChoiceDialog.this.dismiss();
      ChoiceDialog.this.listener.onChoose(false, null, null);
    }
  };

  private final ChoiceListener listener;

  public ChoiceDialog(Context paramContext, ChoiceListener paramChoiceListener)
  {
    super(paramContext, DimenIds2.dialogTheme);
    setContentView(LayoutIds.choiceDialog);
    this.listener = paramChoiceListener;
    setTitleText(StringIds.choiceTitle);
    // values()[0] is the first declared constant, so reordering either enum changes what is passed
    // here.
    setFirstChoices(StringIds.choiceFirstLabel, EntryKind.listItems(paramContext.getResources(), EntryKind.values()[0]));
    setSecondChoices(StringIds.choiceSecondLabel, CurrencyPosition.listItems(paramContext.getResources(), CurrencyPosition.values()[0], false));
    findViewById(ResourceIds2.next).setOnClickListener(this.confirmClick);
    findViewById(ResourceIds2.back).setOnClickListener(this.cancelClick);
    // Touching outside does not close the dialog, so a result always comes from next, back or the
    // back key.
    setCanceledOnTouchOutside(false);
  }

  /**
   * The cast is unchecked, so T must match the value type of that box's items. A mismatch surfaces
   * as a ClassCastException where the result is used.
   */
  private <T> T getSelectedValue(int paramInt)
  {
    return (T)((ListBox)findViewById(paramInt)).getSelected().getValue();
  }

  private void setFirstChoices(int paramInt, List<ListItem<EntryKind>> paramListItems)
  {
    ((TextView)findViewById(ResourceIds2.firstChoicesLabel)).setText(paramInt);
    ((ListBox)findViewById(ResourceIds2.firstChoices)).setValues(paramListItems);
  }

  private void setSecondChoices(int paramInt, List<ListItem<CurrencyPosition>> paramListItems)
  {
    ((TextView)findViewById(ResourceIds2.secondChoicesLabel)).setText(paramInt);
    ((ListBox)findViewById(ResourceIds2.secondChoices)).setValues(paramListItems);
  }

  private void setMessage(Spanned paramSpanned)
  {
    ((TextView)findViewById(ResourceIds2.message)).setText(paramSpanned);
  }

  private void setTitleText(int paramInt)
  {
    ((TextView)findViewById(ResourceIds2.title)).setText(paramInt);
  }

  public void showHtmlMessage(String paramString)
  {
    // paramString is placed into the format and then parsed as HTML, so any markup in it is
    // rendered.
    Spanned localSpanned = Html.fromHtml(getContext().getString(StringIds.choiceMessage, paramString));
    setMessage(localSpanned);
  }

  public void onBackPressed()
  {
    // Reports cancellation before the default back handling runs.
    this.cancelClick.onClick(null);
    super.onBackPressed();
  }

  public static abstract interface ChoiceListener
  {
    public abstract void onChoose(boolean paramBoolean, EntryKind paramEntryKind, CurrencyPosition paramCurrencyPosition);
  }
}
