/*
 * Runs a form's stored commands without showing a screen of its own, then closes. onCreate parses
 * the form from an intent extra, and onResume looks it up by guid once, asking for confirmation
 * first when the form needs a key. The commands loaded for that form are parsed, the form is
 * loaded and opened, and a FormRunJob runs the commands against it. Every path ends in finish:
 * unknown form, no commands, commands that fail to parse, a run error, or completion.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.async.PermissionCallback;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.ConfirmDialog;
import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.runtime.CommandSource;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LaunchCmdsAct extends BaseActivity {
   /**
    * Set in onCreate and cleared on the first onResume, so returning from a dialog does not launch
    * the form again.
    */
   private Form formAccess;

   private void launchForm(Form form) {
      FormContext context = new FormContext(LaunchCmdsAct.this, form);

      JSONObject commands = FormNames.loadCommands(form);
      launchWithCommands(context, form, commands);
   }

   /**
    * An unknown guid closes the activity. A form needing a key with no key name gets the key
    * prompt; otherwise a confirm dialog shows the key name. Declining either dialog runs nothing
    * and leaves the activity open.
    */
   private void launchFormByName(String guid) {
      final Form form = AppContext.getInstance().getForms().find(guid);

      if (form != null) {
         if (FormNames.requiresKey(form)) {
            String keyName = FormNames.getKeyName(form);

            if (TextUtils.isEmpty(keyName)) {
               FormNames.promptKey(this, form, new ConfirmDialog.ConfirmCallback() {
                  @Override
                  public void onConfirmed(boolean confirmed) {
                     if (confirmed)
                        launchForm(form);
                  }
               });
            } else {
               new ConfirmDialog(LaunchCmdsAct.this, keyName, new ConfirmDialog.ConfirmCallback() {
                  @Override
                  public void onConfirmed(boolean confirmed) {
                     if (confirmed)
                        launchForm(form);
                  }
               }).show();
            }
         } else {
            launchForm(form);
         }
      } else {
         finish();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Intent i = getIntent();
      // finish does not stop onResume from running, which is why onResume checks formAccess for
      // null.
      formAccess = Form.parse(i.getStringExtra("formAccessJson"));

      if (formAccess == null)
         finish();
   }

   /**
    * Attaches the source to the context before the job is built. The other arguments are
    * positional flags passed to FormRunJob as they stand.
    */
   private FormRunJob buildRunner(FormContext context, CommandSource source, List<Command> externalCommands, boolean surpressErrors) {
      source.attach(context, "FormRunAct");
      return new FormRunJob(context, source, FormRunJob.DEFAULT_MODE, externalCommands, -1,
              surpressErrors,
              true,
              false,
              FormRunJob.DEFAULT_FLAGS, null);
   }

   /**
    * Results from onNext are ignored and only completion or error matter. observeOn puts the
    * callbacks on the main thread, where finish and the message screen run. Errors are logged and
    * close the activity; on completion any collected job messages are shown first.
    */
   public void runAndFinish(final FormRunJob job, final boolean surpressMessages) {
      job.execute(false, surpressMessages).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<CommandResult>() {
         @Override
         public void accept(CommandResult results) {
         }
      }).subscribeWith(new DisposableObserver<CommandResult>() {
         @Override
         public void onNext(CommandResult t) {
         }

         @Override
         public void onError(Throwable e) {
            ViewUtils.logError("SF", e);
            finish();
         }

         @Override
         public void onComplete() {
            List<String> messages = job.getMessages();
            if ((messages != null) && (messages.size() > 0)) {
               AlertAct.showMessages(LaunchCmdsAct.this, StringIds.launchMessagesTitle, messages);
            }
            finish();
         }
      });
   }

   /**
    * The form is loaded by guid in SHOW mode and opened with OPEN_FULLY_NO_ERRORS, and the parsed
    * commands run against it with errors not suppressed.
    */
   private void launchWithCommands(final FormContext context, final Form form, JSONObject commands) {
      if (commands == null) {
         finish();
      } else {
         final List<Command> commandList = CommandBuilder.parseObject(context, commands);

         if (commandList != null) {
            final String name = form.guid;

            FormLoader loader = FormLoader.getInstance();
            loader.load(context, name, FormLoader.LoadMode.SHOW).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new PermissionCallback<Form2>() {
               @Override
               public void onResult(Form2 form) {
                  FormRunJob job = LaunchCmdsAct.this.buildRunner(context, form.open(context, CommandSource.RunMode.OPEN_FULLY_NO_ERRORS, new ArrayList(), "MainAct.doLaunch"), commandList, false);
                  runAndFinish(job, false);
               }
            });
         } else {
            finish();
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      // Cleared after use so a later resume does not launch a second time.
      if (formAccess != null) {
         String guid = formAccess.guid;
         launchFormByName(guid);
         formAccess = null;
      }
   }
}
