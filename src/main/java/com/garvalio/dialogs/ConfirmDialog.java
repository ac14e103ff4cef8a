package com.garvalio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.garvalio.StringIds;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.GroupAccess;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Asks for a password and tells the callback whether the typed text matches it: a stored password is
 * the MD5 hash of the trimmed text (as FormGroupAct and ShortcutDialog save it). Cancel and back
 * report false.
 */
public class ConfirmDialog extends AlertDialog
{
  public interface ConfirmCallback
  {
    void onConfirmed(boolean confirmed);
  }

  private final EditText passwordInput;
  private final ConfirmCallback callback;
  private boolean answered;

  public ConfirmDialog(Context context, final String password, ConfirmCallback callback)
  {
    super(context);
    this.callback = callback;
    setTitle(StringIds.passwordTitle);
    setMessage(context.getString(StringIds.passwordMessage));
    passwordInput = new EditText(context);
    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    setView(passwordInput);
    setButton(BUTTON_POSITIVE, context.getString(StringIds.okLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        String typed = passwordInput.getText().toString().trim();
        answer(TextUtils.isEmpty(password) ? typed.isEmpty() : TextUtils.equals(ViewUtils.md5Hash(typed), password));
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

  private void answer(boolean confirmed)
  {
    // The buttons dismiss as well, so the callback hears one answer only.
    if (!answered)
    {
      answered = true;
      callback.onConfirmed(confirmed);
    }
  }

  /**
   * A group without a password is confirmed at once; otherwise its password is asked for.
   */
  public static void confirmGroupAccess(Activity activity, GroupAccess group, ConfirmCallback callback)
  {
    if (TextUtils.isEmpty(group.password))
      callback.onConfirmed(true);
    else
      new ConfirmDialog(activity, group.password, callback).show();
  }

  /**
   * Asks whether to save: -1 for save, 0 for discard and 1 for cancel or back.
   */
  public static Single<Integer> show(final Context context, final String message)
  {
    return Single.<Integer>create(emitter -> {
      final AlertDialog dialog = new AlertDialog.Builder(context)
          .setMessage(message)
          .setPositiveButton(StringIds.saveButton, (d, which) -> emitter.onSuccess(-1))
          .setNeutralButton(StringIds.confirmListSecondButton, (d, which) -> emitter.onSuccess(0))
          .setNegativeButton(StringIds.cancelLabel, (d, which) -> emitter.onSuccess(1))
          .setOnCancelListener(d -> emitter.onSuccess(1))
          .create();
      emitter.setCancellable(() -> {
        if (dialog.isShowing())
          dialog.dismiss();
      });
      dialog.show();
    }).subscribeOn(AndroidSchedulers.mainThread());
  }
}
