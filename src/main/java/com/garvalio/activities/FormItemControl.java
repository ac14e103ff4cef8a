/*
 * Base for the editors of a single form item shown on one tab page. The constructor copies the
 * form identity, item names, flags and record id out of the launching intent. When saving, the
 * subclasses shown call fillIntent here first and stop if it returns false. Every view lookup goes
 * through the page, so ids resolve only within it. isModified here covers only the display name,
 * and subclasses add their own checks on top of it.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.RuntimeMode;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import org.json.JSONObject;

public abstract class FormItemControl {
    protected final Activity activity;
    private String itemDisplayName;
    private String itemName;
    protected final FormContext formContext;
    protected final Intent intent;
    protected final TabViewPage page;
    protected final TabView tabView;
    protected String formGuid;
    protected String formDbName;
    protected String formName;
    /**
     * Set to -1 when the intent carries no record id.
     */
    protected long recordId;
    protected int flags;
    /**
     * Copy of flags as read from the intent; subclasses may rewrite flags while this keeps the
     * original.
     */
    protected int initialFlags;
    protected final boolean readOnly;
    protected final boolean newItem;

    abstract void initControls();

    abstract void onResult(int request, int result, Intent data);

    FormItemControl(FormContext formContext, TabView tabView, TabViewPage page, Intent intent, boolean readOnly, boolean newItem) {
        this.formContext = formContext;
        this.activity = formContext.getActivity();
        this.tabView = tabView;
        this.page = page;
        this.intent = intent;
        this.readOnly = readOnly;
        this.newItem = newItem;
        this.formGuid = intent.getStringExtra("formguid");
        this.formDbName = intent.getStringExtra("formDbName");
        this.formName = intent.getStringExtra("formname");
        this.itemName = intent.getStringExtra("item.name");
        this.itemDisplayName = intent.getStringExtra("item.displayName");
        this.flags = intent.getIntExtra("com.sailform.flags", 0);
        this.recordId = intent.getLongExtra("recId", -1L);
        this.initialFlags = this.flags;
    }

    /**
     * With an empty name field it shows the name-required message and launches nothing. Otherwise
     * it opens the button command screen in form runtime mode for this form and item, using
     * requestCode as the result code.
     */
    protected void launchButtonCommand(String linkText, int requestCode) {
        String cmdName = getItemName();
        if (TextUtils.isEmpty(cmdName)) {
            ((GarvalioApp) this.activity.getApplication()).showResource(StringIds.nameRequired, 0);
            return;
        }
        Intent intent = ButtonCommandsAct.buildIntent(this.formContext, linkText, this.formDbName, this.formName, cmdName, RuntimeMode.FORM_RUNTIME.name(), false, null, false);
        this.activity.startActivityForResult(intent, requestCode);
    }

    protected int identity(int i) {
        return i;
    }

    protected void addConnectionButton(int containerId, int buttonContainerId, JSONObject connJson, View.OnClickListener linkClickListener) {
        CommandBuilder.showCommandSummary(this.formContext, containerId, buttonContainerId, connJson, linkClickListener);
    }

    /**
     * The display name is required. item.name falls back to the display name only when the intent
     * had none, and the field keeps it. A new item typed as "Total" writes "Total" under both
     * keys, while an existing item named "total_1" renamed to "Sum" keeps item.name "total_1".
     */
    boolean fillIntent(Intent data) {
        String displayName = getTextOf(ResourceIds.itemNameEdit);
        if (TextUtils.isEmpty(displayName)) {
            ((GarvalioApp) this.activity.getApplication()).showResource(StringIds.nameRequired, 0);
            return false;
        }
        data.putExtra("item.displayName", displayName);
        if (TextUtils.isEmpty(this.itemName)) {
            this.itemName = displayName;
        }
        data.putExtra("item.name", this.itemName);
        return true;
    }

    protected View findControl(int id) {
        return this.page.findViewById(id);
    }

    /**
     * Reads the name editor rather than the itemName field, so it reflects unsaved edits.
     */
    public String getItemName() {
        return getTextOf(ResourceIds.itemNameEdit).trim();
    }

    protected GroupAccess getFormData() {
        return this.formContext.groupAccess;
    }

    protected Intent getIntent() {
        return this.intent;
    }

    protected Resources getResources() {
        return this.activity.getResources();
    }

    protected String getString(int id) {
        return this.activity.getString(id);
    }

    protected String getFormattedString(int id, String text) {
        return this.activity.getString(id, text);
    }

    /**
     * A missing view causes a NullPointerException; setEditText is the variant that tolerates a
     * missing view.
     */
    protected String getTextOf(int textViewId) {
        return ((TextView) this.page.findViewById(textViewId)).getText().toString().trim();
    }

    /**
     * Never reports a change for read-only items.
     */
    boolean isModified() {
        return ViewUtils.differs(this.itemDisplayName, getTextOf(ResourceIds.itemNameEdit)) && !this.readOnly;
    }

    /**
     * An empty name keeps the previous display name, but the editor is still reset to it.
     */
    void setItemDisplayName(Intent intent, String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            this.itemDisplayName = displayName;
        }
        ((TextView) findControl(ResourceIds.itemNameEdit)).setText(this.itemDisplayName);
    }

    protected boolean isReadOnly() {
        return this.readOnly;
    }

    protected void setEditText(int resId, CharSequence editText) {
        EditText e = (EditText) this.page.findViewById(resId);
        if (e != null) {
            e.setText(editText);
        }
    }

    public void setItemName(String value) {
        ((EditText) findControl(ResourceIds.itemNameEdit)).setText(value);
    }

    protected void setTextOf(int textViewId, CharSequence value) {
        ((TextView) this.page.findViewById(textViewId)).setText(value);
    }

    public void setText2(String value) {
        ((TextView) findControl(ResourceIds.itemNameEdit)).setText(value);
    }

    /**
     * Returns the flag so callers can use it directly. Hidden views use GONE and take up no
     * space.
     */
    protected boolean setViewVisible(int id, boolean visible) {
        this.page.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }
}
