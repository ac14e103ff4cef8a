/*
 * Holds typed references to the four views of the filter_checkbox layout. inflate builds the
 * layout with no parent and hands it to bind, which checks that every required id is present
 * before it builds the binding, so a layout without one of them fails at once.
 */
package com.garvalio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.R;

/**
 * View binding for the filter_checkbox layout.
 */
public final class FilterCheckboxBinding {
  private final View rootView;

  public final CheckBox cbValue;

  public final TextView filterFieldName;

  public final TextView help;

  public final TextView varText;

  private FilterCheckboxBinding(View rootView, CheckBox cbValue, TextView filterFieldName,
      TextView help, TextView varText) {
    this.rootView = rootView;
    this.cbValue = cbValue;
    this.filterFieldName = filterFieldName;
    this.help = help;
    this.varText = varText;
  }

  public View getRoot() {
    return rootView;
  }

  public static FilterCheckboxBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.filter_checkbox, null, false));
  }

  public static FilterCheckboxBinding bind(View rootView) {
    int[] ids = {R.id.cb_value, R.id.filter_field_name, R.id.help, R.id.var_text};
    for (int id : ids) {
      // A missing view throws NullPointerException carrying that id's resource name, before any
      // cast is tried.
      if (rootView.findViewById(id) == null) {
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Every id was found by the loop above, so these lookups return views, and a cast fails only
    // when a view has another type.
    return new FilterCheckboxBinding(rootView,
        (CheckBox) rootView.findViewById(R.id.cb_value),
        (TextView) rootView.findViewById(R.id.filter_field_name),
        (TextView) rootView.findViewById(R.id.help),
        (TextView) rootView.findViewById(R.id.var_text));
  }
}
