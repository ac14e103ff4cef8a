/*
 * Lets the user choose a local connection field, a remote form and its field, and, for every
 * button command except REMOTE_COUNT_ALL, an action field. It returns them as one JSON link string
 * under the "garvalio.link" extra. onCreate parses any incoming link into the commands. The remote
 * command's listener keeps the action command in step with the chosen remote form. buildLinkJson
 * writes the commands back in the same shape that onCreate reads. Leaving with changes goes
 * through an alert with request code 1, whose answer arrives in onActivityResult, and saving from
 * there still requires validateFields to pass.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandParam;
import com.garvalio.Ids;
import com.garvalio.Layouts;
import com.garvalio.Strings;
import com.garvalio.data.FormContext;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.runtime.ConnectionInfo;
import com.garvalio.views.CommandView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the local and remote connection fields used by the remote total functions.
 */
public class RemoteTotalConnectionsAct extends BaseActivity
		implements PopupViewLayout.PopupListener {
	private FormContext formContext;
	/**
	 * Set only when the incoming link holds exactly one connection entry; onCreate and the action
	 * listener use it to restore the saved action.
	 */
	private ConnectionInfo connectionInfo;
	/**
	 * Raw JSON link from the "garvalio.link" extra, shaped {"connection":[action],
	 * "remoteConnection":{"local":..., "remote":...}}; it may be null or empty for a new link.
	 */
	private String link;
	private String formDbName;
	private String formName;
	private ButtonCommand buttonCommand;
	private JSONObject localConnectionJson;
	private JSONObject remoteConnectionJson;
	private Command localCommand;
	private Command remoteCommand;
	/**
	 * Null when buttonCommand is REMOTE_COUNT_ALL, so every use checks for null first.
	 */
	private Command actionCommand;
	/**
	 * Remote form key last pushed into the action command; only a key that differs from it makes
	 * the action field reload.
	 */
	private String selectedKey;

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Produces the shape onCreate parses. The single connection entry is the action command, or
	 * the remote command when there is none (REMOTE_COUNT_ALL). Any command yielding null JSON, or
	 * a JSONException, makes the whole result null rather than a partial link.
	 */
	private String buildLinkJson() {
		JSONObject link = new JSONObject();
		try {
			// Connection-part.
			{
				JSONObject connectionJson = (actionCommand != null)
						? actionCommand.toJson()
						: remoteCommand.toJson();
				if (connectionJson == null) {
					return null;
				}
				JSONArray connectionArray = new JSONArray();
				connectionArray.put(connectionJson);
				link.put("connection", connectionArray);
			}
			// Remote-connection-part.
			{
				JSONObject remoteConnectionJson = new JSONObject();
				JSONObject connectionJson = localCommand.toJson();
				if (connectionJson == null) {
					return null;
				}
				JSONObject remoteJson = remoteCommand.toJson();
				if (remoteJson == null) {
					return null;
				}
				remoteConnectionJson.put("local", connectionJson);
				remoteConnectionJson.put("remote", remoteJson);
				link.put("remoteConnection", remoteConnectionJson);
			}
		}
		catch (JSONException e) {
			return null;
		}

		return link.toString();
	}

	private String getLocalValue() {
		ConnectionField field = getLocalField();
		return (field != null) ? field.getValue() : null;
	}

	/**
	 * Collect the local connection field.
	 */
	private ConnectionField getLocalField() {
		// Id of local field is 2.
		return localCommand.getParams().getConnectionField(2);
	}

	private String getRemoteName() {
		FormCommandData remoteNameField = getRemoteNameField();
		return (remoteNameField != null) ? remoteNameField.getValue() : null;
	}

	private String getRemoteValue() {
		ConnectionField field = getRemoteField();
		return (field != null) ? field.getValue() : null;
	}

	/**
	 * Collect the remote connection field.
	 */
	private ConnectionField getRemoteField() {
		// Id of remote field is 2.
		return remoteCommand.getParams().getConnectionField(2);
	}

	private FormCommandData getRemoteNameField() {
		// Id of remote name field is 1.
		return remoteCommand.getParams().getFormData(1);
	}

	private boolean confirmDiscardChanges() {
		// && binds tighter than ||, so the action command only counts when it exists. Request code
		// 1 routes the user's answer to onActivityResult.
		if (!localCommand.isUnchanged() || !remoteCommand.isUnchanged() ||
				(actionCommand != null) && !actionCommand.isUnchanged()) {
			AlertAct.startWithNotify(this, Strings.unsavedChangesTitle, Strings.unsavedChangesMessage, 1, true);
			// True means the alert is now showing and the caller must not finish yet.
			return true;
		}
		return false;
	}

	private void finishWithLink() {
		String linkStr = buildLinkJson();
		// A null link from buildLinkJson cancels, so the caller keeps the existing
		// connections.
		if (linkStr == null) {
			cancel();
			return;
		}
		// The link goes onto the launching intent itself, which is handed back as the result data.
		Intent data = getIntent().putExtra("garvalio.link", linkStr);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Checks in a fixed order (local field, remote name, remote field) and alerts about only the
	 * first empty one; with both the local and the remote field empty, only the local-field alert
	 * appears.
	 */
	private boolean validateFields() {
		if (TextUtils.isEmpty(getLocalValue())) {
			AlertAct.startWithOptions(
					this, Strings.missingValueTitle, Strings.missingLocalField, Strings.ok, -2, 2, false);
			return false;
		}
		if (TextUtils.isEmpty(getRemoteName())) {
			AlertAct.startWithOptions(
					this, Strings.missingValueTitle, Strings.missingRemoteName, Strings.ok, -2, 2, false);
			return false;
		}
		if (TextUtils.isEmpty(getRemoteValue())) {
			AlertAct.startWithOptions(
					this, Strings.missingValueTitle, Strings.missingRemoteField, Strings.ok, -2, 2, false);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 1:
				// Confirmation.
				switch (resultCode) {
					// Saving from the confirmation still validates, so an empty field shows its
					// alert and keeps the screen open.
					case RESULT_OK:
						// Keep the changes.
						if (validateFields()) {
							finishWithLink();
						}
						break;
					case RESULT_CANCELED:
						// Leave without the changes.
						cancel();
						break;
				}
		}
	}

	@Override
	public void onBackPressed() {
		boolean shouldPopEvenOnError =
				((PopupViewLayout) findViewById(Ids.popup)).closeIfOpen();
		// Do not attempt to return onBack if left-right popout is open.
		// Any attempt only closes popout.
		if (!shouldPopEvenOnError) {
			// And do not allow returning if data change confirmation appears.
			if (!confirmDiscardChanges()) {
				cancel();
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(Layouts.remoteTotalConnections);
		Intent intent = getIntent();
		formContext = new FormContext(this, intent);
		formDbName = intent.getStringExtra("formDbName");
		formName = intent.getStringExtra("formname");
		// valueOf throws unless the "buttonCmd" extra is exactly the name of a ButtonCommand
		// constant.
		buttonCommand = ButtonCommand.valueOf(
				intent.getStringExtra("buttonCmd"));
		link = intent.getStringExtra("garvalio.link");

		TextView titleText = (TextView) findViewById(Ids.itemName);
		titleText.setText(intent.getStringExtra("item.name"));

		HelpTextView actionHelpTextView = (HelpTextView)findViewById(Ids.actionHelp);
		// Commands not listed keep the layout's own help text; REMOTE_COUNT_ALL hides the whole
		// action section because it gets no action command.
		switch (buttonCommand) {
			case TOTAL_REMOTE:
				actionHelpTextView.setText(
						Strings.remoteTotal);
				actionHelpTextView.setHelpRes(Strings.remoteTotalHelp);
				break;
			case REMOTE_MIN:
				actionHelpTextView.setText(
						Strings.remoteMin);
				actionHelpTextView.setHelpRes(Strings.remoteMinHelp);
				break;
			case REMOTE_MAX:
				actionHelpTextView.setText(
						Strings.remoteMax);
				actionHelpTextView.setHelpRes(Strings.remoteMaxHelp);
				break;
			case REMOTE_COUNT:
				actionHelpTextView.setText(Strings.remoteCount);
				actionHelpTextView.setHelpRes(Strings.remoteCountHelp);
				break;
			case REMOTE_COUNT_ALL:
				findViewById(Ids.actionSection).setVisibility(View.GONE);
				break;
			case SEARCH_REMOTE:
				actionHelpTextView.setText(
						Strings.searchRemote);
				actionHelpTextView.setHelpRes(
						Strings.searchRemoteHelp);
		}

		// Read connection details.
		JSONObject actionJson = null;
		if (!TextUtils.isEmpty(link)) {
			try {
				JSONObject jsonObject = new JSONObject(link);
				JSONArray connJSONArray = jsonObject.getJSONArray("connection");
				// Any other array length leaves actionJson and connectionInfo null, so the action
				// starts empty.
				if (connJSONArray.length() == 1) {
					actionJson = connJSONArray.getJSONObject(0);
					connectionInfo = ConnectionInfo.fromJson(formContext,
							actionJson,
							ConnectionInfo.Usage.ADD_TO_CONNECTION_FORM,
							" remoteTotal onCreate");
				}
				// getJSONObject throws on a missing key; the catch then leaves both connection
				// objects null, while a connectionInfo parsed above is kept.
				JSONObject remConnJSONObject =
						jsonObject.getJSONObject("remoteConnection");
				if (remConnJSONObject != null) {
					localConnectionJson = remConnJSONObject.getJSONObject("local");
					remoteConnectionJson = remConnJSONObject.getJSONObject("remote");
				}
			}
			catch (JSONException e) {
				// Just continue; the connection context stays unset.
			}
		}
		CommandView localCommandView = (CommandView) findViewById(Ids.localCommand);
		// Bound from localConnectionJson, which is null for a new link or one whose remote part
		// failed to parse.
		localCommand = CommandBuilder.createAndBind(
					formContext, formDbName, null, localCommandView,
				ButtonCommand.LOCAL_FIELD, formDbName, formName, localConnectionJson);

		Command.CommandListener commandListener =
				new Command.CommandListener() {
			@Override
			public void onChanged(
					Command command, int eventType, boolean formElemValue) {
				((CommandView) findViewById(Ids.remoteCommand)).setCommand(command);
				// Form data 1 is the remote name field, as in getRemoteNameField; its value serves
				// as the key.
				FormCommandData keyParam = command.getParams().getFormData(1);
				String key = (keyParam != null) ? keyParam.getValue() : null;
				// A null key or a repeat of the current key changes nothing. With selectedKey "A"
				// and key "B", "B" is copied into action param 1, and action param 2 is cleared
				// and reloaded for "B"; a second event with "B" is ignored.
				if ((key != null) &&
						((selectedKey == null) || !selectedKey.equals(key))) {
					selectedKey = key;
					if (actionCommand != null) {
						actionCommand.setFormData(RemoteTotalConnectionsAct.this,
								1, keyParam);
						actionCommand.clearParam(2);
						actionCommand.reloadParam(formContext, 2, keyParam.getValue(), formElemValue);
					}
				}
			}

			/**
			 * Properties can be changed. There are no prerequisites for the local field.
			 * @return true
			 */
			@Override
			public boolean canChange(Command command, boolean doExecute, Object formElement) {
				return true;
			}
		};
		CommandView remoteConnCommandView = (CommandView) findViewById(Ids.remoteCommand);
		remoteCommand = CommandBuilder.createRemote(
				formContext,
				null, null, remoteConnCommandView,
			null, commandListener, remoteConnectionJson);
		remoteConnCommandView.setCommand(remoteCommand);
		// Counting all remote records needs no action command.
		if (buttonCommand != ButtonCommand.REMOTE_COUNT_ALL) {
			final CommandView actionView = (CommandView) findViewById(Ids.actionCommand);
			actionCommand = new Command(
				formContext, Command.DEFAULT_MAP, buttonCommand,
				Command.DEFAULT_SCOPE, Command.DEFAULT_MODE,
				new Command.CommandListener() {
					@Override
					public void onChanged(
							Command command, int eventType, boolean isAll) {
						// An all-selection restores field 2 from the saved form guid, field guid
						// and field name only while the saved link's remote form is still the
						// selected one.
						if (isAll && (connectionInfo != null) &&
								connectionInfo.getRemoteName().equals(selectedKey)) {
							command.setConnectionField(
								2,
								new ConnectionField(
									CommandParam.FIELD_ALL1, isAll,
									connectionInfo.getFormGuid(),
									connectionInfo.getFieldGuid(),
									connectionInfo.getFieldName()));
						}
						actionView.setCommand(command);
					}

					/**
					 * Allow always.
					 * @return  true
					 */
					@Override
					public boolean canChange(
							Command command, boolean doExecute, Object formElement) {
						return true;
					}
				});
			// A saved link shows its action as saved, and its remote form stays the selected one.
			if (connectionInfo != null) {
				actionCommand.loadJson(formContext, buttonCommand, null, actionJson);
				// Seeding selectedKey with the saved remote name stops a later remote change event
				// with that same key from clearing the loaded action field.
				selectedKey = connectionInfo.getRemoteName();
			}
			actionView.setCommand(actionCommand);
		}
	}

	public void onTitlebarActionClick(View view) {
		if (validateFields()) {
			finishWithLink();
		}
	}

	public void onTitlebarOnBack(View view) {
		// Show the data change confirmation if something was changed.
		if (!confirmDiscardChanges()) {
			cancel();
		}
	}

	@Override
	public void onLayoutReady(PopupViewLayout panel) {
	}

	public void onTitlebarOnClear(View view){
		// Unlike cancel, this returns RESULT_OK with a null link extra, so the caller gets a
		// result rather than a cancellation.
		Intent data = getIntent().putExtra("garvalio.link", (String) null);
		setResult(RESULT_OK, data);
		finish();
	}

	public void onLVItemClick(View view) {
	}
}
