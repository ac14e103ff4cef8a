/*
 * Shows a notice with a title, optional badge and title icons, and an HTML message built from a
 * subtitle heading and a list of lines, positioned near the top of the screen. Outside taps do not
 * close it; the OK button dismisses it.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;

import java.util.List;

public class InfoDialog extends Dialog
{
  public InfoDialog(Context context, int title, int titleIcon, int icon, int subtitle, List<String> lines)
  {
    super(context, DimenIds.dialogTheme);

    setContentView(LayoutIds.infoDialog);
    setCanceledOnTouchOutside(false);

    View okBtn = findViewById(ResourceIds.okButton);
    okBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InfoDialog.this.dismiss();
      }
    });

    TextView titleV = (TextView) findViewById(ResourceIds.dialogTitle);
    titleV.setText(title);

    setBadgeIcon(titleIcon);
    setIcon(icon);

    // Each line is appended as is and rendered by Html.fromHtml, so any markup inside a line is
    // interpreted. For example, a subtitle reading Help with the lines a and b gives
    // <h2>Help</h2>a<br>b<br>. An empty list leaves only the heading.
    StringBuilder bldr = new StringBuilder();
    bldr.append("<h2>");
    bldr.append(context.getString(subtitle));
    bldr.append("</h2>");

    for(String line: lines)
    {
      bldr.append(line).append("<br>");
    }
    TextView messageV = (TextView) findViewById(ResourceIds.messageText);
    messageV.setText(Html.fromHtml(bldr.toString()));

    // Anchors the window to the top, moved down by a dimension resource converted to whole pixels.
    getWindow().setGravity(Gravity.TOP);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.y = context.getResources().getDimensionPixelOffset(DimenIds.infoDialogTopOffset);
    getWindow().setAttributes(params);
  }

  /**
   * A negative id leaves the icon as the layout defines it. Returns this so calls can be chained.
   */
  public InfoDialog setIcon(int resId)
  {
    if(resId > -1)
    {
      ImageView iconV = (ImageView) findViewById(ResourceIds.titleIcon);
      iconV.setImageResource(resId);
      iconV.setVisibility(View.VISIBLE);
    }
    return this;
  }

  /**
   * Works like setIcon, but for the badge view.
   */
  public InfoDialog setBadgeIcon(int resId)
  {
    if(resId > -1)
    {
      ImageView iconV = (ImageView) findViewById(ResourceIds.badgeIcon);
      iconV.setImageResource(resId);
      iconV.setVisibility(View.VISIBLE);
    }
    return this;
  }

}
