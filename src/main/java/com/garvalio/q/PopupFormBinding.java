/*
 * Wraps the popup form layout and finds its views by resource ID, so callers can use typed view
 * references. Both inflate overloads inflate the layout and hand the root to bind. bind looks up
 * each required child view in a fixed order and keeps those the form exposes as public fields. If
 * any lookup returns null, the first missing ID in that order is named in a NullPointerException.
 */
package com.garvalio.q;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.views.listBox.ListBox;

public final class PopupFormBinding {
  /**
   * The inflated root, returned by getRoot; bind casts it to PopupViewLayout, so the root must be
   * that type.
   */
  private final com.garvalio.common.PopupViewLayout rootView;

  public final ImageButton backButton;

  public final CheckBox enabledCheck;

  public final EditText titleEdit;

  public final ImageButton nextButton;

  public final EditText valueEdit;

  public final HelpTextView helpText;

  public final TextView label;

  public final ListBox listBox;

  private PopupFormBinding(com.garvalio.common.PopupViewLayout rootView,
      ImageButton backButton, ImageButton nextButton,
      CheckBox enabledCheck, HelpTextView helpTextHeader,
      EditText titleEdit, HelpTextView helpTextValue,
      EditText valueEdit, ListBox listBox,
      TextView listTitle, PopupViewLayout popupView,
      HelpTextView helpText, TextView label,
      RelativeLayout linearLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.nextButton = nextButton;
    this.enabledCheck = enabledCheck;
    this.titleEdit = titleEdit;
    this.valueEdit = valueEdit;
    this.listBox = listBox;
    this.helpText = helpText;
    this.label = label;
  }

  /**
   * Returns the root view for the caller to place in a window or container.
   */
  public PopupViewLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is neither attached nor laid out against a container.
   */
  public static PopupFormBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PopupFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent is only used for layout parameters;
    // attaching happens separately below. If attachToParent is true, parent must be non-null or
    // addView fails.
    View root = inflater.inflate(LayoutIds.popupFormLayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PopupFormBinding bind(View rootView) {
    // Holds the ID being looked up, so that after a break it still names the view that was not
    // found.
    int id;
    // Labeled block: every missing view breaks out to the error path below, and only a full pass
    // reaches the return.
    missingId: {
      id = ResourceIds.backButton;
      ImageButton backButton = (ImageButton) rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = ResourceIds.nextButton;
      ImageButton nextButton = (ImageButton) rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = ResourceIds.enabledCheck;
      CheckBox enabledCheck = (CheckBox) rootView.findViewById(id);
      if (enabledCheck == null) {
        break missingId;
      }

      id = ResourceIds.helpTextHeader;
      HelpTextView helpTextHeader = (HelpTextView) rootView.findViewById(id);
      if (helpTextHeader == null) {
        break missingId;
      }

      id = ResourceIds.titleEdit;
      EditText titleEdit = (EditText) rootView.findViewById(id);
      if (titleEdit == null) {
        break missingId;
      }

      id = ResourceIds.helpTextValue;
      HelpTextView helpTextValue = (HelpTextView) rootView.findViewById(id);
      if (helpTextValue == null) {
        break missingId;
      }

      id = ResourceIds.valueEdit;
      EditText valueEdit = (EditText) rootView.findViewById(id);
      if (valueEdit == null) {
        break missingId;
      }

      id = ResourceIds.listBox;
      ListBox listBox = (ListBox) rootView.findViewById(id);
      if (listBox == null) {
        break missingId;
      }

      id = ResourceIds.listTitle;
      TextView listTitle = (TextView) rootView.findViewById(id);
      if (listTitle == null) {
        break missingId;
      }

      // Casting the root itself, not a child, throws ClassCastException if the inflated root is
      // not a PopupViewLayout.
      PopupViewLayout popupView = (PopupViewLayout) rootView;

      id = ResourceIds.helpText;
      HelpTextView helpText = (HelpTextView) rootView.findViewById(id);
      if (helpText == null) {
        break missingId;
      }

      id = ResourceIds.label;
      TextView label = (TextView) rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = ResourceIds.formContentLayout;
      RelativeLayout linearLayout = (RelativeLayout) rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      return new PopupFormBinding((PopupViewLayout) rootView, backButton, nextButton, enabledCheck,
          helpTextHeader, titleEdit, helpTextValue, valueEdit, listBox, listTitle, popupView,
          helpText, label, linearLayout);
    }
    // Turns the numeric ID into its resource name for a readable message; Resources throws
    // NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
