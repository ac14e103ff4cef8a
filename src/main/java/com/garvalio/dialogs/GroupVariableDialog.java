/*
 * Edits one grouped variable in a form dialog and reports the result through a five-argument
 * callback. The constructor inflates the view binding, sets the title and help text, and wires the
 * next and back buttons. bindGroupVariable then copies a DataVariable into the fields, shows its
 * name in the message and fills the list of entry types. The chosen entry type lives in
 * selectedGroup, which list selection updates and confirm reads. Confirm sends true with the type,
 * both field texts and the checkbox state; cancel and back send false, three nulls and false.
 */
package com.garvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.adapters.ListBoxes;
import com.garvalio.q.PopupFormBinding;
import com.garvalio.common.EntryType;
import com.garvalio.runtime.DataVariable;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

public final class GroupVariableDialog extends Dialog
{
  private final PopupFormBinding bind;
  /**
   * The arguments are, in order: confirmed, chosen entry type, title field text, value field text
   * and checkbox state.
   */
  private final Function5<? super Boolean, ? super EntryType, ? super CharSequence, ? super CharSequence, ? super Boolean, Unit> settingsListener;
  /**
   * Stays null until bindGroupVariable runs, so confirming an unbound dialog reports a null type.
   */
  private EntryType selectedGroup;
  private final View.OnClickListener confirmListener = new View.OnClickListener() {
      public final void onClick(View view) {
        GroupVariableDialog.this.dismiss();
        // The two texts are passed as the EditText Editable objects, typed as CharSequence.
        GroupVariableDialog.this.settingsListener.invoke(Boolean.TRUE,
            GroupVariableDialog.this.selectedGroup,
            GroupVariableDialog.this.bind.titleEdit.getText(),
            GroupVariableDialog.this.bind.valueEdit.getText(),
            GroupVariableDialog.this.bind.enabledCheck.isChecked());
      }
    };
  private final View.OnClickListener cancelListener = new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          GroupVariableDialog.this.dismiss();
          GroupVariableDialog.this.settingsListener.invoke(Boolean.FALSE, null, null, null, Boolean.FALSE);
        }
      };

  public GroupVariableDialog(Context context, Function5<? super Boolean, ? super EntryType, ? super CharSequence, ? super CharSequence, ? super Boolean, Unit> settingsListener)
  {
    super(context, DimenIds.dialogTheme);

    this.settingsListener = settingsListener;

    PopupFormBinding bind = PopupFormBinding.inflate(getLayoutInflater());
    this.bind = bind;

    setContentView(bind.getRoot());
      setTitleResource(StringIds.groupVariableSettings);
      bind.helpText.setText(StringIds.groupVariableHelp);
    bind.nextButton.setOnClickListener(confirmListener);
    bind.backButton.setOnClickListener(cancelListener);

    setCanceledOnTouchOutside(false);

  }

  private final void showMessage(String name) {
    // The message format is filled with an empty string, and insertVariableSpan then places the
    // variable name into it at offset 0.
    Editable editable = Editable.Factory.getInstance().newEditable(this.getContext().getString(StringIds.groupVariableMessage, ""));
    SpannableKt.insertVariableSpan(name, this.getContext(), 0, editable);
    TextView message = (TextView)this.findViewById(ResourceIds.message);
    message.setText(editable);
  }

  /**
   * Returns this so the setup calls can be chained.
   */
  public final GroupVariableDialog setTitleResource(int titleRes)
  {
    this.bind.label.setText(titleRes);
    return this;
  }

  public final GroupVariableDialog bindGroupVariable(DataVariable variable)
  {
    ListBox lb = this.bind.listBox;

    // This is set before the list is filled, so entryTypes is built with the variable's own type.
    this.selectedGroup = variable.getEntryType();
    String defaultV = variable.getDefaultValue();
    // An empty or null default leaves the value field as the layout defines it. The default value
    // goes into valueEdit, while the current value goes into titleEdit.
    if(!TextUtils.isEmpty(defaultV))
      this.bind.valueEdit.setText(defaultV);

    String currentV = variable.getCurrentValue();
    if(!TextUtils.isEmpty(currentV))
      this.bind.titleEdit.setText(currentV);

    CheckBox cb = this.bind.enabledCheck;
    cb.setChecked(variable.isBackupValue());

    this.showMessage(variable.getName());
    // Selecting an item replaces selectedGroup, so confirm reports the last selection. The
    // long-click handler returns true, which consumes the long click with no further action.
    lb.setContent(ListBoxes.entryTypes(this.getContext(), this.selectedGroup, new ListBox.ItemListener<ListItem<EntryType>>() {
      public void onItemSelected(View view, int position, ListItem<EntryType> item)
      {
        GroupVariableDialog.this.selectedGroup = item.getValue();
      }

      public boolean onItemLongClick(View view, int position, ListItem<EntryType> item)
      {
        return true;
      }
    }));
    return this;
  }

  public void onBackPressed()
  {
    // Sends the cancel result to settingsListener before the default back handling.
    this.cancelListener.onClick(null);
    super.onBackPressed();
  }
}
