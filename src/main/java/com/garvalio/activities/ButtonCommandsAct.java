/*
 * Lets the user build the chain of commands a button runs and returns it to the caller as a string
 * in the garvalio.link extra. onCreate reads the intent extras into fields, builds a
 * RecordListAdapter from the incoming link, appends a root Command and binds the adapter to the
 * DraggingListView. Row taps, title bar actions and dialog choices either append commands or
 * finish the activity. Item processes go out through CommandBuilder.dispatch, with currentItem
 * remembering the target command. Their results come back in onActivityResult, which hands each
 * result to that same command and refreshes the list.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.adapters.RecordListAdapter;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.RuntimeMode;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.data.FormContext;
import com.garvalio.views.DraggingListView;

import java.util.ArrayList;

/**
 * Activity for building the command chain run by a button.
 */
public class ButtonCommandsAct extends BaseActivity implements PopupViewLayout.PopupListener,
    Command.CommandListener, RecordListAdapter.Listener {

  /**
   * Owns the command chain shown in listView; getLinkValue reads the saved string back out of it.
   */
  private RecordListAdapter adapter;
  /**
   * Incoming link string from the intent; used only to seed the adapter and to tell the root
   * command whether one was given.
   */
  private String linkValue;
  private DraggingListView listView;
  private String formName, itemName, formDbName;
  private boolean askDelete;
  /**
   * True when formMode is LIST_PROCESS; passed to every command this activity creates.
   */
  private boolean isListProcess;
  private RuntimeMode formMode;
  private ArrayList<String> linkedForms;
  /**
   * Command whose item process is pending; onActivityResult hands request codes 3 to 8 back to it,
   * so it has to be set before dispatch starts an activity.
   */
  private Command currentItem;
  /**
   * Picks the save check in onTitlebarActionClick: the stop-or-continue check when true, the list
   * process check otherwise.
   */
  private boolean ifTest;
  private FormContext context;

  // ////////////////////////
  // refreshes the list after an item process

  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      adapter.refresh();
    }
  };

  /**
   * Appends a CONTINUE command built with the same form, mode and linked forms as the rest of the
   * chain, then calls both listView.refreshItems and adapter.refresh so the new row appears;
   * runReplace and runStop follow the same steps with other types.
   */
  private void runContinue() {
    Command q = ButtonCommand.CONTINUE.createFor(context, formDbName, formName, linkedForms,
        ButtonKind.kindOf(formDbName), isListProcess, this, formMode);
    adapter.add(q);
    listView.refreshItems();
    adapter.refresh();
  }

  /**
   * Called from the list process dialog; it only appends the replace command and leaves the
   * activity open, so the user must press the action button again to save.
   */
  private void runReplace() {
    Command q = ButtonCommand.REPLACE_RECORD.createFor(context, formDbName, formName, linkedForms,
        ButtonKind.kindOf(formDbName), isListProcess, this, formMode);
    adapter.add(q);
    listView.refreshItems();
    adapter.refresh();
  }

  /**
   * Called from the stop-or-continue dialog; like runContinue it adds the command without saving.
   */
  private void runStop() {
    Command q = ButtonCommand.STOP.createFor(context, formDbName, formName, linkedForms,
        ButtonKind.kindOf(formDbName), isListProcess, this, formMode);
    adapter.add(q);
    listView.refreshItems();
    adapter.refresh();
  }

  // //////////////////////////
  // misc

  private void cancelAndFinish() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  // //////////////////////////////////
  // confirm actions

  /**
   * In a list process, checks that the chain contains a command that
   * changes records; otherwise asks whether a replace should be added.
   * 
   * @return true if the chain can be saved as it is, false if the user
   *         is asked first
   */
  private boolean confirmListProcess() {
    // Only LIST_PROCESS mode is checked; in any other mode, and for an empty chain, the method
    // returns true at once.
    if (formMode == RuntimeMode.LIST_PROCESS) {
      int len = adapter.getCount();
      if (len > 0) {
        Command q;
        // Scans from the last command backward and returns at the first record-changing type; a
        // chain ending in SAVE_RECORD returns true on the first step.
        for (int i = len - 1; i >= 0; i--) {
          q = (Command) adapter.getItem(i);
          if ((q.getType() == ButtonCommand.SAVE_AS_NEW)
              || (q.getType() == ButtonCommand.SAVE_RECORD)
              || (q.getType() == ButtonCommand.REPLACE_RECORD)
              || (q.getType() == ButtonCommand.DELETE_RECORD)
              || (q.getType() == ButtonCommand.DELETE_NO_UPDATES)
              || (q.getType() == ButtonCommand.UPDATE_RECORD)
              || (q.getType() == ButtonCommand.RETURN_DONE)
              || (q.getType() == ButtonCommand.RUN_LIST_PROCESS)) {
            return true;
          }
        }

        // No match was found, so the dialog result decides: -1 appends a REPLACE_RECORD command
        // and keeps the activity open, 0 saves the chain as it is, and any other value does
        // nothing.
        ConfirmDialog2 cd = new ConfirmDialog2(this);
        cd.setTitle(StringIds.confirmListTitle);
        cd.setMessage(StringIds.confirmListMessage);
        cd.setFirstButton(StringIds.confirmListFirstButton);
        cd.setSecondButton(StringIds.confirmListSecondButton);
        cd.setListener(new ConfirmDialog2.Listener() {
          @Override
          public void onResult(int whichButton) {
            switch (whichButton) {
              case -1:
                runReplace();
                break;

              case 0:
                finishWithLink();
                break;
            }
          }
        });
        cd.show();
        // false tells the caller not to finish now; the dialog listener edits the chain or
        // finishes later.
        return false;
      }
    }
    return true;
  }

  /**
   * Checks that the chain contains a stop or a continue; otherwise asks
   * which one should be added.
   * 
   * @return true if the chain can be saved as it is, false if the user
   *         is asked first
   */

  private boolean confirmStopOrContinue() {
    // An empty chain passes without a dialog, as in confirmListProcess.
    int len = adapter.getCount();
    if (len > 0) {
      Command q;
      for (int i = len - 1; i >= 0; i--) {
        q = (Command) adapter.getItem(i);
        // One STOP or CONTINUE anywhere in the chain is enough; its position does not matter.
        if ((q.getType() == ButtonCommand.STOP) || (q.getType() == ButtonCommand.CONTINUE)) {
          return true;
        }
      }

      // Dialog result -1 appends STOP and 0 appends CONTINUE; neither one finishes, so the user
      // saves again, and the check then passes.
      ConfirmDialog2 cd = new ConfirmDialog2(this);
      cd.setTitle(StringIds.confirmStopTitle);
      cd.setMessage(StringIds.confirmStopMessage);
      cd.setSecondButton(StringIds.confirmStopSecondButton);
      cd.setFirstButton(StringIds.confirmStopFirstButton);
      cd.setListener(new ConfirmDialog2.Listener() {
        @Override
        public void onResult(int whichButton) {
          switch (whichButton) {
            case -1:
              runStop();
              break;

            case 0:
              runContinue();
              break;
          }
        }
      });
      cd.show();
      return false;
    } else {
      return true;
    }
  }

  /**
   * Stores q in currentItem before dispatching, because onActivityResult needs it to route the
   * result back; the 3 given here is the same base that onActivityResult subtracts from codes 3 to
   * 8.
   */
  private void launchItemProcess(Command q, int resId, Runnable task) {
    currentItem = q;
    CommandBuilder.dispatch(context, q, resId, 3, formName, formDbName,
        task, null);
  }

  /**
   * This is the serialized chain that finishWithLink returns to the caller.
   */
  private String getLinkValue() {
    return adapter.getValue("command");
  }

  /**
   * Returns true and starts an alert with request code 1 when the adapter has no items; callers
   * cancel only when it returns false. The alert's answer comes back in onActivityResult case 1.
   */
  private boolean checkHasItems() {
    if (!adapter.hasItems()) {
      AlertAct.startWithNotify(this, StringIds.noItemsTitle, StringIds.noItemsMessage, 1, true);
      return true;
    }
    return false;
  }

  /**
   * The extra keys here must match the ones onCreate reads. fieldLabel and garvalio.linked.forms
   * are read there but not set here.
   */
  public static Intent
      buildIntent(FormContext context, String link, String dbName, String formName, String itemName,
          String menuGroup, boolean ifTest, String messageTag, boolean askDelete) {
    // menuGroup becomes formMode in onCreate through RuntimeMode.parse, with FORM_RUNTIME as the
    // fallback.
    Intent result = context.newIntent(ButtonCommandsAct.class);
    result.putExtra("garvalio.link", link);
    result.putExtra("formname", formName);
    result.putExtra("item.name", itemName);
    result.putExtra("formDbName", dbName);
    result.putExtra("sf_tag", messageTag);
    result.putExtra("menuGroup", menuGroup);
    result.putExtra("askDelete", askDelete);
    result.putExtra("ifTest", ifTest);
    return result;
  }

  private void finishWithLink() {
    // Writes the chain into the launching intent and returns that intent, so the caller gets its
    // own extras back plus the new garvalio.link.
    setResult(Activity.RESULT_OK, getIntent().putExtra("garvalio.link", getLinkValue()));
    finish();
  }

  /**
   * Every move and drop of a row is accepted.
   */
  @Override
  public boolean allowMove(RecordListAdapter adapter, Command q, boolean drop, Object group) {
    return true;
  }

  /**
   * Rejects a command only when its group is a ButtonCommand with code 1 or 2 and the adapter
   * already holds one of that code, so a chain keeps at most one goto and one return. Any other
   * group or code passes; for example, inserting a second item with group code 2 shows the alert
   * and returns false.
   */
  @Override
  public boolean validate(Command q, boolean insert, Object group) {
    if (group instanceof ButtonCommand) {
      ButtonCommand bg = (ButtonCommand) group;
      int k = bg.getCode();
      if (adapter.isDuplicate(q, k)) {
        if (k == 1) {
          startActivity(AlertAct.createIntent(this, "Not Allowed",
              "You can only have 1 goto value", AlertAct.CancelMode.NONE));
          return false;
        } else if (k == 2) {
          startActivity(AlertAct.createIntent(this, "Not Allowed",
              "You can only have 1 return value", AlertAct.CancelMode.NONE));
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public void onLayoutReady(PopupViewLayout popup) {
  }

  /**
   * Redraws the list after a command runs; when turnOver is false, the command also needs an item
   * process, which is launched with refreshTask.
   */
  @Override
  public void onCommandRun(Command q, int resid, boolean turnOver) {
    adapter.refresh();
    listView.invalidate();
    if (!turnOver) {
      launchItemProcess(q, resid, refreshTask);
    }
  }

  /**
   * Requests a new layout on the activity's own listView rather than the adapter argument;
   * attachTo is passed on as the resource id of the item process.
   */
  @Override
  public void onItemDone(RecordListAdapter adpt, Command q, int attachTo, boolean turnOver) {
    final DraggingListView listView = this.listView;
    listView.requestLayout();
    if (!turnOver) {
      launchItemProcess(q, attachTo, refreshTask);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Request code 1 comes from the no-items alert in checkHasItems, 2 from the clear confirmation
    // in onTitlebarOnClear, and 3 to 8 from item processes started by launchItemProcess.
    switch (requestCode) {
      case 1:
        switch (resultCode) {
          case Activity.RESULT_OK:
            finishWithLink();
            break;

          case Activity.RESULT_CANCELED:
            cancelAndFinish();
            break;
        }
        break;


      case 2: {
        // Only OK clears the link; any other result leaves the activity open with the chain
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
          Intent i = getIntent();
          i.putExtra("garvalio.link", (String) null);
          setResult(Activity.RESULT_OK, i);
          finish();
        }
        break;
      }

      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8: {

        switch (resultCode) {
          case Activity.RESULT_OK:
            // requestCode minus 3 gives the offset dispatchResult receives, so code 5 becomes 2;
            // refreshTask runs only when dispatchResult reports true. Results other than RESULT_OK
            // are dropped.
            if (CommandBuilder.dispatchResult(context, currentItem, requestCode
                - 3, data))
              refreshTask.run();
            break;
        }
        break;
      }

    }
  }

  // /////////////////////////////////
  // system handlers

  /**
   * Called when the back button is pressed.
   */
  @Override
  public void onBackPressed() {
    // Back is ignored here while the popup is showing; otherwise an empty chain raises the
    // no-items alert and a non-empty chain cancels.
    PopupViewLayout pv = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
    if (!pv.isShowing()) {
      if (!checkHasItems())
        cancelAndFinish();
    }
  }

  /**
   * Sets up the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.buttonCommandsLayout);

    Intent intent = getIntent();
    // The FormContext is built from the launching intent first, because the adapter and every
    // Command below take it.
    context = new FormContext(this, intent);
    formName = intent.getStringExtra("formname");
    formDbName = intent.getStringExtra("formDbName");
    String label = intent.getStringExtra("fieldLabel");
    itemName = intent.getStringExtra("item.name");
    askDelete = intent.getBooleanExtra("askDelete", false);
    linkedForms = intent.getStringArrayListExtra("garvalio.linked.forms");
    linkValue = intent.getStringExtra("garvalio.link");
    formMode = RuntimeMode.parse(intent.getStringExtra("menuGroup"),
        RuntimeMode.FORM_RUNTIME);
    isListProcess = formMode == RuntimeMode.LIST_PROCESS;
    ifTest = intent.getBooleanExtra("ifTest", false);

    listView = (DraggingListView) findViewById(ResourceIds.commandList);
    // initList receives the incoming linkValue, and a root command is appended afterwards; the
    // root's flag records whether a link string arrived.
    adapter = new RecordListAdapter(null);
    adapter.initList(this.context, formDbName, formName, this, formMode, linkValue);
    adapter.add(new Command(context, formDbName, formName, Command.ROOT, isListProcess,
        linkedForms, !TextUtils.isEmpty(linkValue),
        ButtonCommand.policyFor(this, formMode), this));
    listView.setAdapter(adapter);
    listView.setItemsCanFocus(true);

    TextView tv;
    tv = (TextView) findViewById(ResourceIds.formNameText);
    tv.setText(formName);
    // The item name row appears only when itemName is set, and the field label only when both
    // itemName and label are set; with no itemName, both rows are hidden.
    if (!TextUtils.isEmpty(itemName)) {
      tv = (TextView) findViewById(ResourceIds.itemNameText);
      tv.setText(itemName);
      if (!TextUtils.isEmpty(label)) {
        tv = (TextView) findViewById(ResourceIds.fieldLabelText);
        tv.setText(label);
      }
    } else {
      findViewById(ResourceIds.itemNameText).setVisibility(View.GONE);
      findViewById(ResourceIds.fieldLabelText).setVisibility(View.GONE);
    }
  }

  // ///////////////////////////////////
  // event handlers

  public void onLVItemButton(View v) {
    // The tapped button carries its Command as the view tag. A first tap selects that command. A
    // tap on the already selected command adds a new root command if it is insertable and expands
    // it if it is collapsible; both can happen on one tap.
    Command q = (Command) v.getTag();
    if (adapter.getSelected() == q) {
      if (q.isInsertable()) {
        adapter.add(new Command(context, formDbName, formName, Command.ROOT, isListProcess,
            linkedForms, true, ButtonCommand.policyFor(this, formMode), this));
        listView.refreshItems();
      }
      if (q.isCollapsible()) {
        q.setCollapsed(false);
        listView.refreshItems();
        adapter.refresh();
      }
    } else {
      adapter.select(q);
    }
  }

  public void onTitlebarActionClick(View v) {
    // Each check returns false when it has opened a dialog, and saving then waits for the user's
    // choice.
    if (ifTest) {
      if (confirmStopOrContinue()) {
        finishWithLink();
      }
    } else {
      if (confirmListProcess()) {
        finishWithLink();
      }
    }
  }

  public void onTitlebarOnBack(View v) {
    // Follows the same path as the system back key, but without the popup check.
    if (!checkHasItems())
      cancelAndFinish();
  }

  public void onTitlebarOnClear(View v) {
    // With askDelete set, the clear is confirmed through AlertAct and completed in
    // onActivityResult case 2; without it, the link is cleared at once by returning a null
    // garvalio.link with RESULT_OK.
    if (askDelete) {
      Intent i = new Intent(this, AlertAct.class);
      i.putExtra("title", getString(StringIds.clearTitle));
      i.putExtra("message", getString(StringIds.clearMessage, itemName));
      startActivityForResult(i, 2);
    } else {
      Intent i = getIntent();
      i.putExtra("garvalio.link", (String) null);
      setResult(Activity.RESULT_OK, i);
      finish();
    }
  }
}
