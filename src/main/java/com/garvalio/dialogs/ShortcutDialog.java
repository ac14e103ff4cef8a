/*
 * Collects settings for a home-screen shortcut to a form and turns them into a CREATE_SHORTCUT
 * intent. showShortcutDialog builds the dialog with a SettingsCallback that calls
 * buildShortcutIntent on confirm and forwards the result to an IntentCallback. The dialog holds
 * the chosen launch mode, name, icon and optional password. OK validates the passwords, hashes a
 * non-empty one and reports the settings; cancel, back and a touch outside report false. The
 * target activity depends on the mode: launching commands, editing the form or viewing it.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.LaunchCmdsAct;
import com.garvalio.adapters.IconAdapter;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form;
import com.garvalio.data.db.FormNames;

public class ShortcutDialog extends Dialog
{
  /**
   * Resource id of the chosen icon, or -1 when there is none. The icon picker overwrites it.
   */
  int iconResId;
  private EditText confirmInput;
  private EditText nameInput;
  private EditText passwordInput;
  private SettingsCallback listener;
  /**
   * Read from the form. When true, validatePasswords rejects an empty password or an empty
   * confirmation.
   */
  private boolean usePassword;

  /**
   * defaultName is the initial shortcut name and also the fallback if the user clears the name
   * field. The listener is assigned at the end, which is before any click or cancel can reach it.
   */
  private ShortcutDialog(Activity activity, Form form, String defaultName, SettingsCallback callback)
  {
    super(activity, DimenIds.activityDialogTheme);
    setContentView(LayoutIds.shortcutDialog);
    setCanceledOnTouchOutside(true);
    this.nameInput = ((EditText)findViewById(ResourceIds.shortcutName));
    this.nameInput.setText(defaultName);
    // A form with stored commands offers only the launch-commands option. Otherwise edit is
    // preselected, the launch option is hidden and the view option remains.
    if (FormNames.loadCommands(form) != null)
    {
      ((RadioButton)findViewById(ResourceIds.launchCmdsOption)).setChecked(true);
      findViewById(ResourceIds.editFormOption).setVisibility(View.GONE);
      findViewById(ResourceIds.viewFormOption).setVisibility(View.GONE);
    }
    else
    {
      ((RadioButton)findViewById(ResourceIds.editFormOption)).setChecked(true);
      findViewById(ResourceIds.launchCmdsOption).setVisibility(View.GONE);
    }
    // Touching outside cancels the dialog (setCanceledOnTouchOutside above), so this reports the
    // same result as the cancel button and back.
    this.setOnCancelListener(new OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        listener.onSettingsChanged(false, false, false, -1, null, null);
      }
    });
    findViewById(ResourceIds.cancel).setOnClickListener(new View.OnClickListener() {

      public void onClick(View v)
      {
        // Cancel shares onBackPressed, so it reports false and dismisses without going through the
        // cancel listener.
        ShortcutDialog.this.onBackPressed();
      }
    });

    findViewById(ResourceIds.ok).setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View v)
      {
        // When validation fails, a toast is shown and the dialog stays open.
        if (!validatePasswords(usePassword))
          return;

        // Only the hash of a non-empty password leaves the dialog. An empty one becomes null, so
        // no password extra is added later.
        String password = passwordInput.getText().toString().trim();
        if (!TextUtils.isEmpty(password))
          password = ViewUtils.md5Hash(password);
        else
          password = null;

        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name))
          name = defaultName;

        // launchCommands and openForEdit come from the radio buttons. When both are false,
        // buildShortcutIntent targets the view activity.
        listener.onSettingsChanged(true, ((RadioButton)findViewById(ResourceIds.launchCmdsOption)).isChecked(), ((RadioButton)findViewById(ResourceIds.editFormOption)).isChecked(), iconResId, name, password);
        ShortcutDialog.this.dismiss();
      }
    });

    // showShortcutDialog replaces this text with a formatted message after construction.
    this.setMessage("Settings for Form Shortcut.");

    // IconAdapter maps the form's icon name to a resource id. A result of -1 shows the default
    // shortcut icon instead.
    this.iconResId = IconAdapter.getIconResId(FormNames.getIconName(form));
    ImageView image = (ImageView)findViewById(ResourceIds.icon);
    if (iconResId == -1)
      image.setImageResource(DrawableIds.defaultShortcutIcon);
    else
      image.setImageResource(iconResId);

    findViewById(ResourceIds.iconPicker).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        new IconPickerDialog(activity, new IconPickerDialog.SelectionListener()
        {
          public void onIconSelected(boolean selected, String iconName, int resId)
          {
            // A picker closed without a choice leaves the current icon in place.
            if (!selected)
              return;
            iconResId = resId;
            image.setImageResource(resId);
          }
        }).show();
      }
    });

    passwordInput = (EditText)findViewById(ResourceIds.password);
    confirmInput = (EditText)findViewById(ResourceIds.passwordConfirm);

    this.usePassword = FormNames.isPasswordRequired(form);
    TextView passwordRecommended = (TextView)findViewById(ResourceIds.passwordNote);
    if (usePassword)
    {
      passwordRecommended.setText(StringIds.passwordRequired);
      // Red marks the note as a requirement.
      passwordRecommended.setTextColor(Color.RED);
    }

    this.listener = callback;
  }

  private static Intent buildShortcutIntent(Context context, Form form, String shortcutName, String dbName, boolean launchCommands, boolean openForEdit, String password, int iconResId)
  {
    // The outer intent carries the target intent, the name and the icon as shortcut extras. The
    // target intent decides which activity the shortcut opens.
    Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
    Intent target;
    if (launchCommands)
    {
      target = new Intent("android.intent.action.LAUNCH_CMDS");
      target.setClassName(context, LaunchCmdsAct.class.getName());
    }
    else
    {
      if (openForEdit)
      {
        target = new Intent("android.intent.action.EDIT");
        target.setClassName(context, FormRunAct.class.getName());
      }
      else
      {
        target = new Intent("android.intent.action.VIEW");
        target.setClassName(context, FormListChartAct.class.getName());
      }
    }

    // NEW_TASK together with MULTIPLE_TASK makes each launch from the shortcut start in a new
    // task.
    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    String formAccessJson = form.getAccessJson();
    // No shortcut is built without the form's access JSON. A toast is shown and null is returned,
    // which showShortcutDialog reports as failure.
    if(TextUtils.isEmpty(formAccessJson))
    {
      Toast.makeText(context, StringIds.formAccessMissing, Toast.LENGTH_SHORT).show();
      return null;
    }
    target.putExtra("formAccessJson", formAccessJson);
    target.putExtra("formGuid", form.guid);
    target.putExtra("com.sailform.dbname", dbName);

    if(!TextUtils.isEmpty(password))
      target.putExtra("password", password);

    intent.putExtra("android.intent.extra.shortcut.INTENT", target);
    intent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);

    // -1 falls back to the default icon. Either way the icon is passed as a ShortcutIconResource
    // from this context's package.
    if (iconResId == -1) {
      Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(context, DrawableIds.defaultShortcutIcon);
      intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", sir);
    } else {
      Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(context, iconResId);
      intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", sir);
    }

    return intent;
  }

  public static void showShortcutDialog(Activity activity, Form form, String dbName, String dbTitle, IntentCallback callback)
  {
    ShortcutDialog dialog = new ShortcutDialog(activity, form, dbTitle, new ShortcutDialog.SettingsCallback()
    {
      public void onSettingsChanged (boolean enabled, boolean launchCommands, boolean openForEdit, int iconResId, String shortcutName, String password)
      {
        if (enabled)
        {
          // success is true exactly when an intent was built; a cancel reports false with null.
          boolean success = false;
          Intent intent = buildShortcutIntent(activity, form, shortcutName, dbName, launchCommands, openForEdit, password, iconResId);
          if(intent != null)
            success = true;

          callback.onResult(success, intent);
        } else {
          callback.onResult(false, null);
        }
      }
    });

    // The message names the database title, which was also passed as the default shortcut name.
    dialog.setMessage(activity.getString(StringIds.shortcutSettingsFor, dbTitle));
    dialog.show();
  }

  /**
   * Both filled and equal returns true; both filled but different shows the mismatch toast. If a
   * field is empty and a password is required, an empty password is reported first, then an empty
   * confirmation. If no password is required, both empty passes, while one filled field fails as a
   * mismatch, e.g. "abc" with an empty confirmation. A toast duration of 0 equals
   * Toast.LENGTH_SHORT.
   */
  private boolean validatePasswords(boolean usePassword)
  {
    // Both values are trimmed, so whitespace-only input counts as empty.
    String password = this.passwordInput.getText().toString().trim();
    String confirmation = this.confirmInput.getText().toString().trim();

    if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmation))
    {
      if (password.equals(confirmation))
        return true;

      Toast.makeText(getContext(), StringIds.passwordsDoNotMatch, 0).show();
      return false;
    }
    else if (usePassword)
    {
      if (TextUtils.isEmpty(password))
      {
        Toast.makeText(getContext(), StringIds.passwordEmpty, 0).show();
        return false;
      }
      else if (TextUtils.isEmpty(confirmation))
      {
        Toast.makeText(getContext(), StringIds.passwordConfirmEmpty, Toast.LENGTH_SHORT).show();
        return false;
      }
      Toast.makeText(getContext(), StringIds.passwordsDoNotMatch, Toast.LENGTH_SHORT).show();
      return false;
    }
    else if (TextUtils.isEmpty(password) && TextUtils.isEmpty(confirmation))
    {
      return true;
    }
    Toast.makeText(getContext(), StringIds.passwordsDoNotMatch, Toast.LENGTH_SHORT).show();
    return false;
  }

  public void setMessage(CharSequence message)
  {
    ((TextView)findViewById(ResourceIds.message)).setText(message);
  }

  public void onBackPressed()
  {
    // Reports false and -1 with a null name and password, the same result as the cancel listener.
    this.listener.onSettingsChanged(false, false, false, -1, null, null);
    dismiss();
  }

  public static abstract interface IntentCallback
  {
    public abstract void onResult(boolean enabled, Intent shortcut);
  }

  public static abstract interface SettingsCallback
  {
    public abstract void onSettingsChanged(boolean enabled, boolean launchCommands, boolean openForEdit, int iconResId, String shortcutName, String password);
  }
}
