/*
 * Edits the connection values of a link field in one of two modes, chosen by the
 * com.garvalio.getRemote extra. In list mode, a RecordListAdapter holds a chain of commands in
 * listView, and finishing returns the adapter's value for the connection key. In remote mode, the
 * list is hidden and a single Command built by CommandBuilder.createFromView is edited through a
 * CommandView; finishing wraps its JSON in a one-element connection array. Both modes check new
 * commands against linkedForms. Item processes return through onActivityResult, on request codes
 * based at 3 in list mode and at 9 in remote mode.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.adapters.RecordListAdapter;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.RuntimeMode;
import com.garvalio.params.FormCommandData;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.common.EntryType;
import com.garvalio.views.CommandView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that edits the connection values of a link field.
 * 
 * This activity depends on several intent variables:
 * 
 * garvalio.link - a JSON string of any existing assignments
 *          formname - the name of the form
 *          formguid - the guid of the form
 *          formDbName - the database name of the form
 *          item.name - the display name of the link field
 * com.garvalio.entryType - the entry type
 * garvalio.linked.forms - a list of valid linked forms
 * com.garvalio.getRemote - true to edit a single connection instead of a
 *         list of commands
 * 
 * The activity returns the new assignment string in garvalio.link.
 */
public class ConnectionValuesAct extends BaseActivity implements PopupViewLayout.PopupListener,
    Command.CommandListener, RecordListAdapter.Listener {

  private FormContext context;
  /**
   * Chooses the policy index of every root command added in list mode.
   */
  private EntryType entryType;
  private RecordListAdapter adapter;
  private String linkValue;
  private ListView listView;
  /**
   * Set only in remote mode, while adapter is set only in list mode.
   */
  private Command remoteAdapter;
  private boolean remoteMode;
  private String formName, formDbName;
  /**
   * List-mode command whose item process is pending; onActivityResult codes 3, 4, 5 and 7 are
   * handed to it.
   */
  private Command currentItem;
  /**
   * Form names that commands needing a link may target. Taken from the intent, replaced from
   * FormLoader when the extra is null or empty, and reloaded from FormLoader each time a row tap
   * inserts a root command.
   */
  private List<String> linkedForms;

  // ////////////////////////
  // refreshes the list after an item process

  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      adapter.refresh();
    }
  };

  private void finishCancel() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  // Runs a selected item process.

  private void runItemProcess(Command q, int resId) {
    // Stores q before dispatching so onActivityResult can route the result back; base 3 matches
    // the offset subtracted there.
    currentItem = q;
    CommandBuilder.dispatch(context, q, resId, 3, formName, formDbName,
        refreshTask, null);
  }

  /**
   * Only a command that needs a link and whose group is FormCommandData is checked; every other
   * case passes. The group's form name must equal an entry of linkedForms, otherwise an alert is
   * shown and false returned, which also happens when linkedForms is null. With linkedForms
   * [Orders], a group for Orders passes and one for Invoices is refused.
   */
  private boolean checkItemAllowed(Command q, Object p) {
    if (p instanceof FormCommandData) {
      if (q.needsLink()) {
        String formName = ((FormCommandData) p).getFormName();
        if (linkedForms != null) {
          for (String linked : linkedForms) {
            if (linked.equals(formName)) {
              return true;
            }
          }
        }
        startActivity(AlertAct.createIntent(this, getString(StringIds.notAllowedTitle),
            getString(StringIds.notAllowedMessage), AlertAct.CancelMode.NONE));
        return false;
      }
    }
    return true;
  }

  private String buildConnectionJson() {
    // In remote mode, the command's JSON becomes the only element of a connection array, so {...}
    // becomes {"connection":[{...}]}, the shape onCreate reads back at element 0. A null
    // descriptor or a JSONException yields null. List mode takes the adapter's value for the
    // connection key.
    if (remoteMode) {
      try {
        JSONObject job = remoteAdapter.toJson();

        // without a connection descriptor no link string is returned

        if (job != null) {
          JSONArray jarr = new JSONArray();
          jarr.put(job);
          JSONObject jobConnection = new JSONObject();
          jobConnection.put("connection", jarr);
          return jobConnection.toString();
        }
      } catch (JSONException e) {
      }
      return null;
    } else {
      return adapter.getValue("connection");
    }
  }

  private boolean checkHasItems() {
    // Counts as empty when the remote command is not valid, or when the list has no items; then
    // the alert with request code 1 starts and true is returned.
    if (!(remoteMode ? remoteAdapter.isValid() : adapter.hasItems())) {
      AlertAct.startWithNotify(this, StringIds.noItemsTitle, StringIds.noItemsMessage, 1, true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Each key set here is read back in onCreate; isRemote becomes remoteMode and picks the edit
   * mode.
   */
  public static Intent buildIntent(FormContext context, String link, String sourceFormName,
      String sourceGuid, String formDbName, String fieldName, String entryType,
      ArrayList<String> linkedForms, boolean isRemote) {
    Intent intent = context.newIntent(ConnectionValuesAct.class);
    intent.putExtra("garvalio.link", link);
    intent.putExtra("formname", sourceFormName);
    intent.putExtra("formguid", sourceGuid);
    intent.putExtra("formDbName", formDbName);
    intent.putExtra("item.name", fieldName);
    intent.putExtra("com.garvalio.entryType", entryType);
    intent.putStringArrayListExtra("garvalio.linked.forms", linkedForms);
    intent.putExtra("com.garvalio.getRemote", isRemote);
    return intent;
  }

  private void finishWithLink() {
    // In remote mode, a null from buildConnectionJson is returned as the link, the same result
    // onTitlebarOnClear gives.
    setResult(Activity.RESULT_OK,
        getIntent().putExtra("garvalio.link", buildConnectionJson()));
    finish();
  }

  /**
   * List-mode inserts use the same linked-form check as the remote listener built in onCreate.
   */
  @Override
  public boolean validate(Command q, boolean insert, Object group) {
    return checkItemAllowed(q, group);
  }

  @Override
  public void onCommandRun(Command q, int resId, boolean turnOver) {
    adapter.refresh();
    listView.invalidate();
    if (!turnOver) {
      runItemProcess(q, resId);
    }
  }

  @Override
  public boolean allowMove(RecordListAdapter adapter, Command q, boolean drop, Object group) {
    return true;
  }

  /**
   * No item process is started after an item here.
   */
  @Override
  public void onItemDone(RecordListAdapter adapter, Command q, int attachTo, boolean turnOver) {}

  @Override
  public void onLayoutReady(PopupViewLayout popup) {}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the no-items alert. Codes 3, 4, 5 and 7 belong to currentItem with base 3,
    // and codes 9, 10, 11 and 13 belong to remoteAdapter with base 9, so 5 and 11 both arrive at
    // dispatchResult as offset 2.
    switch (requestCode) {
      case 1: {
        switch (resultCode) {
          case Activity.RESULT_OK:
            finishWithLink();
            break;

          case Activity.RESULT_CANCELED:
            finishCancel();
            break;
        }
        break;
      }

      case 3:
      case 4:
      case 5:
      case 7: {
        switch (resultCode) {
          case Activity.RESULT_OK:
            if (CommandBuilder.dispatchResult(context, currentItem, requestCode
                - 3, data)) {
              refreshTask.run();
            }
            break;
        }
        break;
      }

      case 9:
      case 10:
      case 11:
      case 13:
        switch (resultCode) {
          case Activity.RESULT_OK:
            // The remote path ignores dispatchResult's return value and runs no refreshTask.
            CommandBuilder.dispatchResult(context, remoteAdapter,
                requestCode - 9, data);
            break;
        }
        break;

    }
  }

  // /////////////////////////////////
  // system handlers

  /**
   * Called when the back button is pressed.
   */
  @Override
  public void onBackPressed() {
    PopupViewLayout pv = (PopupViewLayout) findViewById(ResourceIds.popupLayout);
    // Ignored while the popup is showing; otherwise an empty list or invalid remote command raises
    // the alert, and anything else cancels.
    if (!pv.isShowing()) {
      if (!checkHasItems())
        finishCancel();
    }
  }

  /**
   * Sets up the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.connectionValuesLayout);

    Intent intent = getIntent();
    context = new FormContext(this, intent);
    entryType = EntryType.valueOf(intent.getStringExtra("com.garvalio.entryType"));
    formName = intent.getStringExtra("formname");
    formDbName = intent.getStringExtra("formDbName");
    remoteMode = intent.getBooleanExtra("com.garvalio.getRemote", false);
    linkedForms = intent.getStringArrayListExtra("garvalio.linked.forms");
    // A missing or empty list from the intent falls back to the forms FormLoader reports for
    // formDbName.
    if (linkedForms == null || linkedForms.size() == 0) {
      FormLoader loader = FormLoader.getInstance();
      linkedForms = loader.linkedFormsFor(context, formDbName);
    }

    TextView tv = (TextView) findViewById(ResourceIds.itemNameText);
    tv.setText(intent.getStringExtra("item.name"));

    linkValue = intent.getStringExtra("garvalio.link");

    final CommandView commandView = (CommandView) findViewById(ResourceIds.commandView);
    listView = (ListView) findViewById(ResourceIds.commandList);
    HelpTextView helpView = (HelpTextView) findViewById(ResourceIds.helpText);
    if (remoteMode) {
      helpView.setText(StringIds.remoteLabel);
      helpView.setHelpRes(StringIds.remoteHelp);
    } else {
      helpView.setText(StringIds.localLabel);
      helpView.setHelpRes(StringIds.localHelp);
    }

    if (remoteMode) {
      listView.setVisibility(View.GONE);

      JSONObject jobRemote = null;
      // Only the first element of the connection array is read; a missing, empty or malformed link
      // leaves jobRemote null, and createFromView receives that null.
      if (!TextUtils.isEmpty(linkValue)) {
        try {
          JSONObject all = new JSONObject(linkValue);
          JSONArray jarr = all.getJSONArray("connection");
          jobRemote = jarr.getJSONObject(0);
        } catch (JSONException e) {
        }
      }

      // Validation matches list mode; a run binds the command into commandView and, unless
      // turnOver is set, dispatches with base 9 and no refresh task.
      Command.CommandListener listener = new Command.CommandListener() {
        @Override
        public boolean validate(Command item, boolean insert, Object data) {
          return checkItemAllowed(item, data);
        }

        @Override
        public void onCommandRun(Command q, int resId, boolean turnOver) {
          commandView.bind(q);
          if (!turnOver) {
            CommandBuilder.dispatch(context, q, resId, 9,
                formName, formDbName, null, null);
          }
        }

      };

      FormContext context = this.context;
      remoteAdapter =
          CommandBuilder.createFromView(context, formDbName, formName, linkedForms,
              commandView, listener, jobRemote);

    } else {
      commandView.setVisibility(View.GONE);

      int args = ButtonCommand.buildFlags(true, true, true, true, true);
      adapter = new RecordListAdapter(this);
      adapter.initRecords(this.context, formDbName, formName, linkedForms, this,
          RuntimeMode.FORM_RUNTIME, args, linkValue);


      // The entry type's code and group choose the policy index for the root command, which is
      // created with the list-process flag false, matching the FORM_RUNTIME mode given to
      // initRecords.
      int policyIndex = adapter.indexFor(entryType.getCode(), entryType.getGroup());
      adapter.add(new Command(this.context, formDbName, formName, Command.ROOT, false,
          linkedForms, !TextUtils.isEmpty(linkValue),
          ButtonCommand.policyForIndex(this, policyIndex), this));
      listView.setAdapter(adapter);
      listView.setItemsCanFocus(true);
    }
  }

  // ///////////////////////////////////
  // event handlers

  public void onLVItemButton(View v) {
    // Follows the same tap rules as ButtonCommandsAct, except that linkedForms is reloaded from
    // FormLoader before the new root command is made and the list scrolls to its last row.
    Command q = (Command) v.getTag();
    if (adapter.getSelected() == q) {
      if (q.isInsertable()) {
        final int policyIndex = adapter.indexFor(entryType.getCode(), entryType.getGroup());

        FormLoader loader = FormLoader.getInstance();
        linkedForms = loader.linkedFormsFor(context, formDbName);

        adapter.add(new Command(context, formDbName, formName, Command.ROOT, false, linkedForms,
            true, ButtonCommand.policyForIndex(this, policyIndex), this));
        listView.setSelection(adapter.getCount() - 1);
        adapter.refresh();
      }
      if (q.isCollapsible()) {
        q.setCollapsed(false);
        listView.setSelection(adapter.getCount() - 1);
        adapter.refresh();
      }
    } else {
      adapter.select(q);
      adapter.refresh();
    }
  }

  public void onTitlebarActionClick(View v) {
    finishWithLink();
  }

  public void onTitlebarOnBack(View v) {
    if (!checkHasItems())
      finishCancel();
  }

  public void onTitlebarOnClear(View v) {
    // Clears at once with no confirmation, returning RESULT_OK and a null garvalio.link.
    Intent i = getIntent();
    i.putExtra("garvalio.link", (String) null);
    setResult(Activity.RESULT_OK, i);
    finish();
  }
}
