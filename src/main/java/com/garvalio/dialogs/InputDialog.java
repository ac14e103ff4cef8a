/*
 * Builds a dialog holding a label over a single-line EditText and reports the field's text with an
 * OK or cancel flag. OK, cancel and back all go through answer, whose answered flag lets only the
 * first reach the listener. setLabels fills the label, hint, text and positive button.
 */
package com.garvalio.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.StringIds;

/**
 * Asks for one line of text. The listener hears (true, text) for OK and (false, text) for cancel
 * or back.
 */
public class InputDialog extends AlertDialog
{
  public interface Listener
  {
    void onResult(boolean ok, CharSequence value);
  }

  private final Listener listener;
  private final TextView label;
  private final EditText input;
  private boolean answered;

  public InputDialog(Context context, Listener listener)
  {
    super(context);
    this.listener = listener;
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    label = new TextView(context);
    input = new EditText(context);
    input.setSingleLine(true);
    content.addView(label);
    content.addView(input);
    setView(content);
    setButton(BUTTON_POSITIVE, context.getString(StringIds.okLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(true);
      }
    });
    setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancelLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(false);
      }
    });
    setOnCancelListener(new OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        answer(false);
      }
    });
  }

  private void answer(boolean ok)
  {
    if (!answered)
    {
      answered = true;
      // The field's own Editable is passed, so its content follows any later edits of the field.
      listener.onResult(ok, input.getText());
    }
  }

  public void setHeading(int titleRes)
  {
    setTitle(titleRes);
  }

  /**
   * Sets the label above the field, the field's hint and text, and the OK button's text. Call
   * before show().
   */
  public void setLabels(int labelRes, int hintRes, String value, int okRes)
  {
    label.setText(labelRes);
    input.setHint(hintRes);
    input.setText(value);
    // Puts the cursor after the preset text: for "abc" it lands at 3.
    input.setSelection(input.length());
    // Replacing the button drops its handler, so answer(true) must be wired again here.
    setButton(BUTTON_POSITIVE, getContext().getString(okRes), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(true);
      }
    });
  }
}
