/*
 * Builds three Command objects from the incoming link JSON, each bound to its own CommandView: the
 * local field, the remote table and the remote report. Picking a remote table reseeds the report
 * command's slots from it. A change to a non-empty report dispatches it with parameters built from
 * the local field and the remote table. Saving checks the required parts in a fixed order and then
 * returns the rebuilt link. Back asks to discard when anything changed, using request code 1, and
 * request codes from 3 up carry the report command's picker results.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.Command;
import com.garvalio.command.Command.CommandListener;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandParam;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormContext;
import com.garvalio.views.CommandView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the link between a local table field, a remote table and a remote report. The result goes
 * back as JSON in the "garvalio.link" extra.
 */
public class RemoteTableConnectionsAct extends BaseActivity implements PopupViewLayout.PopupListener
{
    /**
     * Starts true, is overwritten by the link's "listEditable" value when there is one, and is
     * compared with the checkbox to detect an unsaved change.
     */
    private boolean listEditable = true;

    private Command localTable;
    private Command remoteTable;
    private Command remoteReportTable;
    private String formDbName;
    /**
     * These stay null when there is no link or its parsing stops early, and they are passed to the
     * command builders as they are.
     */
    private JSONObject localJson;
    private JSONObject remoteJson;
    private JSONObject remoteReportJson;
    private FormContext intentFactory;
    private String formName;
    private String link;

    private void finishCancelled()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Produces {"remoteConnection":{"local":…,"remote":…,"remoteReport":…,"listEditable":…}}, the
     * same shape onCreate parses. It returns null if any part is null or a JSONException occurs.
     */
    private String buildLinkJson()
    {
        JSONObject root = new JSONObject();
        try
        {
            JSONObject connection = new JSONObject();
            JSONObject localTableJson = localTable.toJson();
            if (localTableJson == null)
                return null;
            JSONObject remoteTableJson = remoteTable.toJson();
            if (remoteTableJson == null)
                return null;
            // The report command is serialized with toReportJson, not toJson.
            JSONObject remoteReportJson = remoteReportTable.toReportJson();
            if (remoteReportJson == null)
                return null;
            connection.put("local", localTableJson);
            connection.put("remote", remoteTableJson);
            connection.put("remoteReport", remoteReportJson);
            connection.put("listEditable", isListEditableChecked());
            root.put("remoteConnection", connection);
            return root.toString();
        }
        catch (JSONException e)
        {
        }
        return null;
    }

    private boolean isListEditableChecked()
    {
        return ((CheckBox)findViewById(ResourceIds.listEditableCheck)).isChecked();
    }

    private String getLocalTableName()
    {
        ConnectionField field = getLocalItem();
        if (field != null)
            return field.getTableName();

        return null;
    }

    /**
     * Slot 2 holds the connection field for both the local command and the remote command.
     */
    private ConnectionField getLocalItem()
    {
        return localTable.getData().getConnectionField(2);
    }

    private String getRemoteReportName()
    {
        FormCommandData fld = getRemoteReportItem();
        if (fld != null)
            return fld.getFormName();

        return null;
    }

    private String getRemoteTableName()
    {
        ConnectionField field = getRemoteItem();
        if (field != null)
            return field.getTableName();

        return null;
    }

    private ConnectionField getRemoteItem()
    {
        return remoteTable.getData().getConnectionField(2);
    }

    /**
     * This reads slot 1 of the remote table command, not the report command.
     */
    private FormCommandData getRemoteReportItem()
    {
        return remoteTable.getData().getFormCommandData(1);
    }

    /**
     * Besides returning true on a change, this opens the discard dialog with request code 1. The
     * caller then leaves the screen open and waits for onActivityResult.
     */
    private boolean hasUnsavedChanges()
    {
        boolean changedEditable = isListEditableChecked() != listEditable;
        if (!localTable.isUnchanged() || !remoteTable.isUnchanged() ||
            !remoteReportTable.isUnchanged() || changedEditable)
        {
            AlertAct.startWithNotify(this,
                    StringIds.discardTitle,
                    StringIds.discardMessage, 1, true);
            return true;
        }

        return false;
    }

    /**
     * The launch intent is reused as the result, so the incoming "garvalio.link" extra is
     * replaced. It may be replaced with null if buildLinkJson fails.
     */
    private void finishWithLink()
    {
        setResult(Activity.RESULT_OK, getIntent()
                .putExtra("garvalio.link", buildLinkJson()));
        finish();
    }

    /**
     * Checks in order the local table, the remote report name, the remote table, and whether the
     * report is set. Only the first missing part is reported, with request code 2, which
     * onActivityResult ignores. TextUtils.isEmpty treats null and "" alike.
     */
    private boolean validateInputs()
    {
        if (TextUtils.isEmpty(getLocalTableName()))
        {
            AlertAct.startWithOptions(RemoteTableConnectionsAct.this,
                    StringIds.incompleteTitle,
                    StringIds.localTableMissing,
                    StringIds.okLabel,
                    -2,
                    2, false);
            return false;
        }

        if (TextUtils.isEmpty(getRemoteReportName()))
        {
            AlertAct.startWithOptions(RemoteTableConnectionsAct.this,
                    StringIds.incompleteTitle,
                    StringIds.remoteReportMissing,
                    StringIds.okLabel,
                    -2,
                    2, false);
            return false;
        }

        if (TextUtils.isEmpty(getRemoteTableName()))
        {
            AlertAct.startWithOptions(RemoteTableConnectionsAct.this,
                    StringIds.incompleteTitle,
                    StringIds.remoteTableMissing,
                    StringIds.okLabel,
                    -2,
                    2, false);
            return false;
        }

        if (!remoteReportTable.isReportSet())
        {
            AlertAct.startWithOptions(RemoteTableConnectionsAct.this,
                    StringIds.incompleteTitle,
                    StringIds.reportFieldsMissing,
                    StringIds.okLabel,
                    -2,
                    2, false);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // OK from the discard dialog still goes through validation and saves. A failed
                    // check leaves the screen open with its alert showing.
                    if (!validateInputs())
                        break;

                    finishWithLink();
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                    finishCancelled();
                break;
            }
            case 2:
                break;
            // For example, request code 5 is passed on as slot index 2.
            default:
            {
                // Request codes from 3 on belong to the report command's slots
                if (resultCode == Activity.RESULT_OK)
                    CommandBuilder.dispatchResult(intentFactory, remoteReportTable, requestCode - 3, data);
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        // While a popup is showing, the back press does nothing here.
        PopupViewLayout popup = findViewById(ResourceIds.popupLayout);
        if (!popup.isPopupShowing())
        {
            if (!hasUnsavedChanges())
                finishCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.remoteTableLayout);

        Intent intent = getIntent();
        intentFactory = new FormContext(this, intent);
        intent.getStringExtra("formguid");
        formDbName = intent.getStringExtra("formDbName");
        formName = intent.getStringExtra("formname");

        intent.getStringArrayListExtra("garvalio.linked.forms");
        link = intent.getStringExtra("garvalio.link");
        ((TextView)findViewById(ResourceIds.itemName)).setText(intent.getStringExtra("item.name"));

        // Parsing stops at the first missing key. If "remote" is absent, localJson is set,
        // remoteJson and remoteReportJson stay null, and listEditable keeps true.
        if (!TextUtils.isEmpty(link))
        {
            try
            {
                JSONObject json = new JSONObject(link)
                        .getJSONObject("remoteConnection");
                localJson = json.getJSONObject("local");
                remoteJson = json.getJSONObject("remote");
                remoteReportJson = json.getJSONObject("remoteReport");
                listEditable = json.optBoolean("listEditable", true);
            }
            catch (JSONException e)
            {
            }
        }

        ((CheckBox)findViewById(ResourceIds.listEditableCheck)).setChecked(listEditable);

        // The report command is created first because the remote table's listener reads and clears
        // it.
        final CommandView reportView = findViewById(ResourceIds.remoteReportCommand);
        remoteReportTable = CommandBuilder.createReport(intentFactory,
                reportView,
                remoteReportJson, new CommandListener()
                {
            @Override
            public boolean canChange(Command command, boolean isRemote, Object param)
            {
                return true;
            }

            @Override
            public void onCommandChanged(Command command, int state, boolean isEmpty)
            {
                reportView.bind(command);
                // Parameters are built only when the report is not empty and the report selection,
                // local field and remote field are all present.
                if (!isEmpty)
                {
                    FormCommandData reportButton = getRemoteReportItem();
                    ConnectionField originalField = getLocalItem();
                    ConnectionField resultField = getRemoteItem();
                    if (reportButton == null
                            || originalField == null
                            || resultField == null)
                        return;

                    HashMap<String, String> map = ButtonKind.buildParams(formDbName,
                            originalField.getTableName(),
                            reportButton.getFormName(),
                            resultField.getTableName(),
                            originalField.getFieldName(),
                            originalField.getFieldType());
                    // The base 3 passed here matches the offset onActivityResult subtracts when it
                    // routes results back to this command.
                    CommandBuilder.dispatch(intentFactory,
                            command, state, 3, formName, formDbName, null, map);
                }
            }
        });

        final CommandView localView = findViewById(ResourceIds.localCommand);
        localTable = CommandBuilder.createAndBind(intentFactory, formDbName, null, localView,
                ButtonCommand.LOCAL_FIELD, formDbName, formName, localJson);

        final CommandView remoteView = findViewById(ResourceIds.remoteCommand);
        final CommandListener remoteListener = new CommandListener()
        {
            @Override
            public boolean canChange(Command command, boolean isRemote, Object param)
            {
                return true;
            }

            @Override
            public void onCommandChanged(Command command, int state, boolean isEmpty)
            {
                remoteView.bind(command);
                FormCommandData selectedItem = getRemoteReportItem();
                ConnectionField button = getRemoteItem();
                // Without both a report selection and a remote field, report slots 1 to 3 are
                // cleared and the report view is rebound.
                if (selectedItem == null || button == null)
                {
                    remoteReportTable.clearSlot(1);
                    remoteReportTable.clearSlot(2);
                    remoteReportTable.clearSlot(3);
                    reportView.bind(remoteReportTable);
                    return;
                }

                if (remoteReportTable != null)
                {
                    FormCommandData oldFormCommand = remoteReportTable.getFormCommand();
                    // An unchanged selection returns early, so the report fields already chosen
                    // are kept.
                    if (oldFormCommand != null && oldFormCommand.equals(selectedItem))
                        return;
                }

                // A new selection puts a fresh report command in slot 1, clears slots 2 and 3, and
                // loads that form's fields into slot 2.
                FormCommandData reportCommand = new FormCommandData(CommandParam.FORM_REPORT,
                        false, selectedItem.getFormName(), selectedItem.getReportName());
                remoteReportTable.setFormCommand(RemoteTableConnectionsAct.this, 1, reportCommand);
                remoteReportTable.clearSlot(2);
                remoteReportTable.clearSlot(3);
                remoteReportTable.loadForm(intentFactory, 2,
                        reportCommand.getFormName(), true);
            }
        };

        remoteTable = CommandBuilder.createRemote(intentFactory, null, null, remoteView,
                formDbName, remoteListener, remoteJson);
        // Binds the remote command once so that the view shows the parsed link from the start.
        remoteView.bind(remoteTable);
    }

    public void onTitlebarActionClick(View view)
    {
        if (!validateInputs())
            return;

        finishWithLink();
    }

    public void onTitlebarOnBack(View view)
    {
        if (!hasUnsavedChanges())
            finishCancelled();
    }

    /**
     * Returns RESULT_OK with a null link extra, skipping both validation and the unsaved-change
     * check.
     */
    public void onTitlebarOnClear(View view)
    {
        setResult(Activity.RESULT_OK, getIntent()
                .putExtra("garvalio.link", (String) null));
        finish();
    }

    @Override
    public void onLayoutReady(PopupViewLayout popupLayout)
    {
    }
}
