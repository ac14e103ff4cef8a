/*
 * Binds the popup info layout to typed view references by looking up each required child view by
 * resource ID. The inflate overloads create the layout and pass its root to bind. bind checks
 * every required view in a fixed order but keeps only the check box and three text views as public
 * fields. The first lookup in that order that returns null is reported by name in a
 * NullPointerException.
 */
package com.garvalio.q;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.PopupViewLayout;

public final class PopupInfoBinding {
  /**
   * Inflated root, handed out by getRoot; bind requires it to be a PopupViewLayout.
   */
  private final PopupViewLayout rootView;

  public final CheckBox checkBox;

  public final TextView detailText;

  public final TextView subtitleText;

  public final TextView titleText;

  private PopupInfoBinding(PopupViewLayout rootView, ImageButton shareButton,
      ImageButton settingsButton, ImageButton closeButton,
      CheckBox checkBox, TextView footerText, TextView titleText,
      ImageView titleIcon, ImageButton menuButton,
      TextView subtitleText, PopupViewLayout popupView,
      RelativeLayout linearLayout, TextView detailText) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.detailText = detailText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public PopupViewLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment.
   */
  public static PopupInfoBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PopupInfoBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attachment is never done by the inflater; when attachToParent is true the root is added to
    // parent afterwards, which needs a non-null parent.
    View root = inflater.inflate(LayoutIds.popupInfoLayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PopupInfoBinding bind(View rootView) {
    // Records the current lookup ID so the error path can name the missing view.
    int id;
    // Any null lookup breaks out of this block; the constructor call runs only if all views were
    // found.
    missingId: {
      id = ResourceIds.shareButton;
      ImageButton shareButton = (ImageButton) rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      id = ResourceIds.settingsButton;
      ImageButton settingsButton = (ImageButton) rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      id = ResourceIds.closeButton;
      ImageButton closeButton = (ImageButton) rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = ResourceIds.checkBox;
      CheckBox checkBox = (CheckBox) rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = ResourceIds.footerText;
      TextView footerText = (TextView) rootView.findViewById(id);
      if (footerText == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = (TextView) rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.titleIcon;
      ImageView titleIcon = (ImageView) rootView.findViewById(id);
      if (titleIcon == null) {
        break missingId;
      }

      id = ResourceIds.menuButton;
      ImageButton menuButton = (ImageButton) rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      TextView subtitleText = (TextView) rootView.findViewById(id);
      if (subtitleText == null) {
        break missingId;
      }

      // The root is cast directly, so a root of another type fails with ClassCastException rather
      // than the missing-view error.
      PopupViewLayout popupView = (PopupViewLayout) rootView;

      id = ResourceIds.infoContentLayout;
      RelativeLayout linearLayout = (RelativeLayout) rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResourceIds.detailText;
      TextView detailText = (TextView) rootView.findViewById(id);
      if (detailText == null) {
        break missingId;
      }

      return new PopupInfoBinding((PopupViewLayout) rootView, shareButton, settingsButton,
          closeButton, checkBox, footerText, titleText, titleIcon, menuButton, subtitleText,
          popupView, linearLayout, detailText);
    }
    // Resolves the failing ID to its resource name for the message; an ID unknown to Resources
    // raises NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
