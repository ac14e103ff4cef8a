/*
 * Builds a confirm dialog whose buttons, back key and optional text field all end in one private
 * answer step that reports once. Setters fill the title, message, icon and button texts and store
 * listeners. onCreate binds the button views so that a press calls answer and then dismisses,
 * while cancel reaches answer through the cancel listener and every close runs the close runnable.
 * Listeners are read only when answer runs. Companion wraps an OK/cancel dialog in an RxJava
 * Single that emits the answer.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.Edition;
import com.garvalio.data.FormContext;
import com.garvalio.license.UpgradeManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Yes/no dialog. Its answer is -1 for the positive button, 0 for the second button (shown only
 * when its text is set) and 1 for cancel or back. With an entry listener it also asks for a text.
 */
public class ConfirmDialog2 extends AlertDialog
{
  public interface Callback
  {
    void onDialogResult(int result);
  }

  public interface ButtonListener
  {
    void onButton(int buttonId);
  }

  public interface Listener
  {
    void onResult(int which);
  }

  public interface ResultListener extends Listener
  {
  }

  public interface ChoiceListener
  {
    void onChoice(int resultId);
  }

  public interface EntryListener
  {
    void onEntry(int buttonType, SpannedString entry);
  }

  public static final class Companion
  {
    /**
     * Shows an OK/cancel dialog and emits its answer.
     */
    public static Single<Integer> show(final Activity activity, final int iconRes, final String title, final String message)
    {
      // The dialog is built and shown on subscription, and subscribeOn puts that on the main
      // thread; the callback completes the Single, so back emits 1.
      return Single.<Integer>create(emitter -> {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        if (iconRes > 0)
          dialog.setIcon(iconRes);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCallback(result -> emitter.onSuccess(result));
        dialog.show();
      }).subscribeOn(AndroidSchedulers.mainThread());
    }
  }

  /**
   * Every setListener overload and setResultListener replace this field, so only the last one set
   * is called.
   */
  private Callback callback;
  private Runnable onConfirm;
  private Runnable onClose;
  private ButtonListener onOk;
  private EntryListener entryListener;
  private EditText entry;
  /**
   * Set by the first answer so later presses or cancels are dropped; nothing resets it, so showing
   * the same instance again reports nothing.
   */
  private boolean answered;
  /**
   * Set by setMessageResWithMode; an answer of 1, from the cancel button or from back, then opens
   * the upgrade screen.
   */
  private boolean upgradeOnCancel;

  public ConfirmDialog2(Context context)
  {
    super(context);
    // Null listeners here; the real click handling is attached to the button views in onCreate.
    setButton(BUTTON_POSITIVE, context.getString(StringIds.okLabel), (OnClickListener) null);
    setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancelLabel), (OnClickListener) null);
    // Cancelling, as with back, reports 1 like the cancel button.
    setOnCancelListener(dialog -> answer(1));
    setOnDismissListener(dialog -> {
      if (onClose != null)
        onClose.run();
    });
  }

  /**
   * Asks for a text: the entry listener gets the button (BUTTON_POSITIVE for OK) and the text.
   */
  public ConfirmDialog2(FormContext host, int titleRes, SpannedString initial, int buttonRes, boolean multiLine, EntryListener entryListener)
  {
    this(host.getActivity());
    this.entryListener = entryListener;
    setTitle(titleRes);
    entry = new EditText(getContext());
    entry.setSingleLine(!multiLine);
    if (initial != null)
      entry.setText(initial);
    setView(entry);
    setPositiveRes(buttonRes);
  }

  private void setButtonText(int which, CharSequence text)
  {
    setButton(which, text, (OnClickListener) null);
  }

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The buttons report through answer(); the listeners are read when a button is pressed, so
    // they may be set after show().
    bindButton(BUTTON_POSITIVE, -1);
    bindButton(BUTTON_NEUTRAL, 0);
    bindButton(BUTTON_NEGATIVE, 1);
  }

  private void bindButton(int which, final int result)
  {
    View button = getButton(which);
    if (button != null)
      button.setOnClickListener(v -> {
        // Replaces the dialog's own click handling: answer runs first, then dismiss, which fires
        // the close runnable.
        answer(result);
        dismiss();
      });
  }

  /**
   * Order is fixed: entry listener, callback, upgrade screen for 1, then onOk and onConfirm only
   * for -1. Pressing the second button (0) gives the callback 0 and runs neither onOk nor
   * onConfirm.
   */
  private void answer(int result)
  {
    if (answered)
      return;
    answered = true;
    // Only -1 maps to BUTTON_POSITIVE; both 0 and 1 reach the entry listener as BUTTON_NEGATIVE,
    // with the field's text wrapped in a SpannedString.
    if (entryListener != null)
      entryListener.onEntry(result == -1 ? BUTTON_POSITIVE : BUTTON_NEGATIVE,
          new SpannedString(entry.getText()));
    if (callback != null)
      callback.onDialogResult(result);
    if (result == 1 && upgradeOnCancel)
      UpgradeManager.openUpgradeActivity(getContext());
    if (result == -1)
    {
      if (onOk != null)
        onOk.onButton(result);
      if (onConfirm != null)
        onConfirm.run();
    }
  }

  public void setCallback(Callback callback)
  {
    this.callback = callback;
  }

  public void setListener(final Listener listener)
  {
    this.callback = which -> listener.onResult(which);
  }

  public void setListener(final ButtonListener listener)
  {
    this.callback = which -> listener.onButton(which);
  }

  public void setListener(final ChoiceListener listener)
  {
    this.callback = which -> listener.onChoice(which);
  }

  public void setResultListener(ResultListener listener)
  {
    setListener(listener);
  }

  /** Runs when the positive button is pressed. */
  public void setOnConfirm(Runnable onConfirm)
  {
    this.onConfirm = onConfirm;
  }

  public void setOnOk(ButtonListener onOk)
  {
    this.onOk = onOk;
  }

  /** Runs when the dialog goes away, whatever the answer. */
  public void setOnClose(Runnable onClose)
  {
    this.onClose = onClose;
  }

  public void setTitleRes(int titleRes)
  {
    setTitle(titleRes);
  }

  public void setTitleId(int titleRes)
  {
    setTitle(titleRes);
  }

  public void setHeading(int titleRes)
  {
    setTitle(titleRes);
  }

  public void setHeader(int titleRes)
  {
    setTitle(titleRes);
  }

  public void setTitleText(String title)
  {
    setTitle(title);
  }

  /**
   * Resolves the resource and passes the string to AlertDialog's CharSequence setMessage;
   * setMessageRes comes through here too.
   */
  public void setMessage(int messageRes)
  {
    setMessage(getContext().getString(messageRes));
  }

  public void setMessageRes(int messageRes)
  {
    setMessage(messageRes);
  }

  public void setMessageText(String message)
  {
    setMessage(message);
  }

  public void setBody(String message)
  {
    setMessage(message);
  }

  /**
   * With GARVALIO_PRO the cancel button offers the upgrade instead.
   */
  public void setMessageResWithMode(int messageRes, AlertAct.CancelMode mode)
  {
    setMessage(messageRes);
    // Only GARVALIO_PRO on an edition that can still upgrade swaps the cancel button; otherwise
    // just the message is set.
    if (mode == AlertAct.CancelMode.GARVALIO_PRO && Edition.getStatus(getContext()).canUpgrade())
    {
      setButton(BUTTON_NEGATIVE, getContext().getString(StringIds.proFeatureButton), (OnClickListener) null);
      upgradeOnCancel = true;
    }
  }

  public void setIconId(int iconRes)
  {
    setIcon(iconRes);
  }

  public void setIconRes(int iconRes)
  {
    setIcon(iconRes);
  }

  public void setHintRes(int hintRes)
  {
    if (entry != null)
      entry.setHint(hintRes);
  }

  public void setPositiveRes(int textRes)
  {
    setButtonText(BUTTON_POSITIVE, getContext().getString(textRes));
  }

  public void setPositive(String text)
  {
    setButtonText(BUTTON_POSITIVE, text);
  }

  public void setFirstButton(int textRes)
  {
    setPositiveRes(textRes);
  }

  /**
   * This one-argument overload sets the positive button's text; the two-argument private form
   * takes the button as well.
   */
  public void setButtonText(int textRes)
  {
    setPositiveRes(textRes);
  }

  public void setNeutralRes(int textRes)
  {
    setButtonText(BUTTON_NEUTRAL, getContext().getString(textRes));
  }

  public void setSecondButton(int textRes)
  {
    setNeutralRes(textRes);
  }

  public void setNegativeRes(int textRes)
  {
    setButtonText(BUTTON_NEGATIVE, getContext().getString(textRes));
  }

  /** The cancel button's text; none hides it. */
  public void setNegative(String text)
  {
    setButtonText(BUTTON_NEGATIVE, text);
  }

  /**
   * Back still cancels and reports 1 after the button is removed.
   */
  public void hideCancel()
  {
    setButton(BUTTON_NEGATIVE, null, (OnClickListener) null);
  }

  public void setSingleButton()
  {
    hideCancel();
  }
}
