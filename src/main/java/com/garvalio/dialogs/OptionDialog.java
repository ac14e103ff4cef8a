/*
 * Shows a top-anchored dialog with a message, an optional sub-message and radio options. It
 * reports the choice through an OptionListener set with setOptionListener. The setters return
 * this, so callers can chain them before show(). The next button reports -1 plus the checked state
 * of the second and first options, while back reports 1 with both false. Either path dismisses
 * after the listener call.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;

public class OptionDialog extends Dialog implements CompoundButton.OnCheckedChangeListener
{
  private OptionDialog.OptionListener listener;

  public OptionDialog(Activity activity)
  {
    super(activity, DimenIds.activityDialogTheme);

    setContentView(LayoutIds.optionDialog);

    setCanceledOnTouchOutside(false);
    findViewById(ResourceIds.next).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        confirm();
      }
    });

    // With the window anchored at the top, params.y is a downward offset from the top edge, in
    // pixels taken from the dimension resource.
    final Window window = getWindow();
    window.setGravity(Gravity.TOP);
    final WindowManager.LayoutParams params = window.getAttributes();
    params.y = activity.getResources().getDimensionPixelOffset(DimenIds.dialogTopOffset);
    window.setAttributes(params);
  }

  private void disableOption(int id)
  {
    final RadioButton button = (RadioButton)findViewById(id);
    // Unchecking matters because confirm reads isChecked, so a disabled option reports false.
    button.setChecked(false);
    button.setEnabled(false);
    button.setTextColor(getContext().getResources().getColor(ResourceIds.disabledText));
  }

  private void confirm()
  {
    // The arguments follow the listener's order, second before first. Only firstOption and
    // secondOption are read, not the Alt buttons.
    this.listener.onOptionSelected(-1, ((RadioButton)findViewById(ResourceIds.secondOption)).isChecked(), ((RadioButton)findViewById(ResourceIds.firstOption)).isChecked());
    dismiss();
  }

  public OptionDialog disableFirstOption()
  {
    // Disables both buttons tied to the first option, the main one and its alternate.
    disableOption(ResourceIds.firstOption);
    disableOption(ResourceIds.firstOptionAlt);
    return this;
  }

  public OptionDialog disableSecondOption()
  {
    disableOption(ResourceIds.secondOption);
    disableOption(ResourceIds.secondOptionAlt);
    return this;
  }

  public OptionDialog setMessageResource(int resId)
  {
    // The resource string goes through setMessageHtml, so any markup in it is rendered.
    setMessageHtml(getContext().getString(resId));
    return this;
  }

  public OptionDialog setMessageHtml(String html)
  {
    ((TextView)findViewById(ResourceIds.optionMessage)).setText(Html.fromHtml(html));
    return this;
  }

  public OptionDialog setSubMessageResource(int resId)
  {
    setSubMessageHtml(getContext().getString(resId));
    return this;
  }

  public OptionDialog setSubMessageHtml(String html)
  {
    ((TextView)findViewById(ResourceIds.optionSubMessage)).setText(Html.fromHtml(html));
    return this;
  }

  public OptionDialog setOptionListener(OptionDialog.OptionListener listener)
  {
    this.listener = listener;
    return this;
  }

  public void onBackPressed()
  {
    this.listener.onOptionSelected(1, false, false);
    dismiss();
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
  }

  /**
   * Writes the title into the layout's own title view rather than the window title.
   */
  public void setTitle(CharSequence title)
  {
    ((TextView)findViewById(ResourceIds.title)).setText(title);
  }

  public void setTitle(int titleId)
  {
    // Resolves the resource string and reuses the CharSequence overload.
    this.setTitle(getContext().getString(titleId));
  }

  public static abstract interface OptionListener
  {
    public abstract void onOptionSelected (int optionNum, boolean second, boolean first);
  }
}
