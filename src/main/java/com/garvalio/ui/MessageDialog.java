package com.garvalio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.Edition;
import com.garvalio.license.UpgradeManager;

/**
 * A message with an OK and a cancel button. The pro button, when set, replaces cancel and opens
 * the upgrade.
 */
public class MessageDialog extends AlertDialog
{
  public MessageDialog(Context context)
  {
    super(context);
    setButton(BUTTON_POSITIVE, context.getString(StringIds.okLabel), (OnClickListener) null);
    setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancelLabel), (OnClickListener) null);
  }

  public void setTitleText(int titleRes)
  {
    setTitle(titleRes);
  }

  public void setMessageText(int messageRes)
  {
    setMessage(getContext().getString(messageRes));
  }

  public void setIconRes(int iconRes)
  {
    setIcon(iconRes);
  }

  public void hideCancelButton()
  {
    setButton(BUTTON_NEGATIVE, null, (OnClickListener) null);
  }

  /**
   * With GARVALIO_PRO the button opens the upgrade screen when the edition can be upgraded.
   */
  public void setProButton(int textRes, final AlertAct.CancelMode mode)
  {
    setButton(BUTTON_NEGATIVE, getContext().getString(textRes), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (mode == AlertAct.CancelMode.GARVALIO_PRO && Edition.getStatus(getContext()).canUpgrade())
          UpgradeManager.openUpgradeActivity(getContext());
      }
    });
  }
}
