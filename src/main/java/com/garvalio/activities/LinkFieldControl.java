/*
 * Edits a form field whose value comes from somewhere else: a button command, or a link to another
 * form that reads a field, a total, a count, a maximum, a minimum or a table. The chosen
 * ControlType decides which panel shows and which editor activity a click on the link panel opens.
 * Each editor is started with request 4, and onResult takes the new link JSON and redraws. Common
 * item properties pass through value binders, loaded from the intent in the constructor and saved
 * back in fillIntent. Changing the type discards the link, because each type reads its link JSON
 * with different keys.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.Edition;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.ViewUtils;
import com.garvalio.util.FormLinker;
import com.garvalio.model.formula.ControlType;
import com.garvalio.common.EntryType;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.ui.binding.ItemProperty;
import com.garvalio.ui.binding.ValueBinder;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.DbQuery;
import com.garvalio.data.db.FormNames;
import com.garvalio.views.ColorButton;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkFieldControl extends FormItemControl {
    /**
     * Stays null until the constructor's first setControlType call.
     */
    private ControlType controlType;
    /**
     * Set once the name field has lost focus with a name in it. From then on fillIntent no longer
     * copies the name into an empty prompt.
     */
    private boolean nameAutoFilled;
    /**
     * Second tab view, refreshed together with the main one whenever panels change.
     */
    private TabView tabs;
    /**
     * One binder per item property; load, isChanged, setValue and save all go through this array.
     */
    private ValueBinder<?>[] valueBinders = ItemProperty.createBinders();
    /**
     * Every branch needs a non-empty item name first. Each editor is started with request 4, which
     * onResult turns into a new link. Types not listed do nothing.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String itemName = LinkFieldControl.this.getItemName();
            if (TextUtils.isEmpty(itemName)) {
                ((GarvalioApp) LinkFieldControl.this.activity.getApplication()).showResource(StringIds.nameRequired, 0);
                return;
            }
            switch (LinkFieldControl.this.controlType) {
                case BUTTON:
                    LinkFieldControl.this.launchButtonCommand(LinkFieldControl.this.link, 4);
                    return;
                case REMOTE_FIELD:
                    // REMOTE_FIELD opens the connection values screen with the getRemote flag and
                    // the linked forms list.
                    Intent intentR = ConnectionValuesAct.buildIntent(LinkFieldControl.this.formContext, LinkFieldControl.this.link, LinkFieldControl.this.formName, LinkFieldControl.this.formGuid, LinkFieldControl.this.formDbName, itemName, EntryType.FORMAT_TEXT.toString(), LinkFieldControl.this.linkedForms, true);
                    intentR.putExtra("com.garvalio.getRemote", true);
                    LinkFieldControl.this.activity.startActivityForResult(intentR, 4);
                    return;
                case SEARCH_REMOTE:
                case REMOTE_TOTAL:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    // The aggregate types share one screen and tell it which aggregate to build
                    // through the type's button command name.
                    Intent intentD = LinkFieldControl.this.formContext.newIntent(RemoteTotalConnectionsAct.class);
                    intentD.putExtra("garvalio.link", LinkFieldControl.this.link);
                    intentD.putExtra("formname", LinkFieldControl.this.formName);
                    intentD.putExtra("formDbName", LinkFieldControl.this.formDbName);
                    intentD.putExtra("com.garvalio.entryType", EntryType.FORMAT_TEXT.toString());
                    intentD.putExtra("item.name", itemName);
                    LinkFieldControl.this.controlType.getButtonCommand();
                    intentD.putExtra("buttonCmd", LinkFieldControl.this.controlType.getButtonCommand().name());
                    LinkFieldControl.this.activity.startActivityForResult(intentD, 4);
                    return;
                case REMOTE_TABLE:
                    // Table links also pass the control type, the form guid and the linked forms.
                    Intent intentD2 = LinkFieldControl.this.formContext.newIntent(RemoteTableConnectionsAct.class);
                    intentD2.putExtra("controlType", LinkFieldControl.this.controlType.toString());
                    intentD2.putExtra("garvalio.link", LinkFieldControl.this.link);
                    intentD2.putExtra("formname", LinkFieldControl.this.formName);
                    intentD2.putExtra("formguid", LinkFieldControl.this.formGuid);
                    intentD2.putExtra("formDbName", LinkFieldControl.this.formDbName);
                    intentD2.putExtra("com.garvalio.entryType", EntryType.FORMAT_TEXT.toString());
                    intentD2.putExtra("item.name", itemName);
                    intentD2.putStringArrayListExtra("garvalio.linked.forms", LinkFieldControl.this.linkedForms);
                    LinkFieldControl.this.activity.startActivityForResult(intentD2, 4);
                    return;
                default:
                    break;
            }
        }
    };
    /**
     * initialType and initialLink are snapshots for isModified.
     */
    private ControlType initialType;
    private String initialLink;
    /**
     * Background colour from the intent; isModified compares it with the colour button's value.
     */
    private int backgroundColor;
    private String promptValue;
    private ColorButton colorButton;
    /**
     * Forms linked to this one, as passed in the intent; forwarded to the field and table link
     * editors.
     */
    private ArrayList<String> linkedForms;
    /**
     * Link JSON as a string; it is null after a type change until an editor returns a new one.
     */
    private String link;

    @Override
    void initControls() {
    }

    /**
     * Order matters. setControlType runs while controlType is still null, so it sees a change and
     * clears the link. The intent's link is therefore read only afterwards, and refreshLinkUi
     * redraws with it, replacing the "link not set" message that setControlType showed.
     * setupTypeList needs controlType set to mark the selected entry.
     */
    LinkFieldControl(FormContext formContext, TabView tabmain, TabViewPage mainPage, TabView tabs, Intent intent, boolean readOnly, boolean newItem) {
        super(formContext, tabmain, mainPage, intent, readOnly, newItem);
        this.tabs = tabs;
        Edition.getStatus(this.activity).hasRemoteLinks();
        // Every property is loaded before the colour button is bound or anything is compared.
        for (ItemProperty itemProperty : ItemProperty.values()) {
            itemProperty.load(this.valueBinders, intent);
        }
        ItemProperty.PROMPT_TEXT_COLOR.bindView(this.valueBinders, findControl(ResourceIds.promptColorButton));
        this.linkedForms = intent.getStringArrayListExtra("garvalio.linked.forms");
        this.promptValue = ItemProperty.PROMPT_VALUE.readString(intent);
        // REMOTE_FIELD is passed as the default format.
        setControlType(ControlType.parseName(intent.getStringExtra("item.format"), ControlType.REMOTE_FIELD));
        this.initialType = this.controlType;
        ((CheckBox) findControl(ResourceIds.primaryFlagCheck)).setChecked(DbQuery.isPrimaryFlag(this.flags));
        ((CheckBox) findControl(ResourceIds.secondaryFlagCheck)).setChecked(DbQuery.isSecondaryFlag(this.flags));
        this.backgroundColor = intent.getIntExtra("bkgColor", DefaultValues.backgroundColor);
        this.colorButton = (ColorButton) findControl(ResourceIds.backgroundColorButton);
        this.colorButton.setColorValue(this.backgroundColor);
        setEditText(ResourceIds.promptEdit, this.promptValue);
        setupNameFocus();
        setupTypeList((ListBox) findControl(ResourceIds.typeListBox));
        this.initialLink = intent.getStringExtra("garvalio.link");
        this.link = this.initialLink;
        logLinkEvent("Link in for");
        refreshLinkUi();
    }

    /**
     * Runs at most once, when the name field loses focus. It copies the name into the prompt only
     * if the prompt is empty. The flag is set even when the prompt already had text, so the name
     * is never copied later.
     */
    private void autoFillName() {
        String name;
        if (this.nameAutoFilled || this.readOnly || TextUtils.isEmpty((name = getItemName()))) {
            return;
        }
        this.nameAutoFilled = true;
        if (TextUtils.isEmpty(getTextOf(ResourceIds.promptEdit))) {
            setEditText(ResourceIds.promptEdit, name);
        }
    }

    /**
     * An empty or unparseable link shows the summary with null JSON.
     */
    private void setupLinkButton() {
        if (!TextUtils.isEmpty(this.link)) {
            try {
                JSONObject jSONObject = new JSONObject(this.link);
                addConnectionButton(ResourceIds.buttonCommandPanel, ResourceIds.buttonCommandSummary, jSONObject, this.linkClickListener);
                return;
            } catch (JSONException unused) {
            }
        }
        addConnectionButton(ResourceIds.buttonCommandPanel, ResourceIds.buttonCommandSummary, null, this.linkClickListener);
    }

    /**
     * When the names cannot be read, the fields panel is replaced by the "link not set" message,
     * which still opens the editor on click.
     */
    private void validateLink() {
        if (!showLinkFields(this.link)) {
            showLinkError(StringIds.linkNotSet);
        }
    }

    private void logLinkEvent(String descr) {
    }

    /**
     * Buttons show the command summary; every other type shows the linked form and field.
     */
    private void refreshLinkUi() {
        if (this.controlType == ControlType.BUTTON) {
            setupLinkButton();
        } else {
            validateLink();
        }
    }

    // Shows the linked form and field names read from the link JSON; false when they are missing.
    private boolean showLinkFields(String link) {
        boolean empty = TextUtils.isEmpty(this.link);
        String linkFormName = null;
        String linkFieldName;
        if (!empty) {
            try {
                JSONObject jSONObject = new JSONObject(link);
                ArrayList<String> arrayList = new ArrayList<>();
                FormLinker.resolveLinks(getFormData(), this.formDbName, jSONObject, arrayList, FormNames.getNames());
                // For the connection-based types the names come from the first entry of the
                // connection array: {"connection":[{"formName":"Orders","fieldName":"Qty"}]} shows
                // Orders and Qty. REMOTE_TABLE and REMOTE_COUNT_ALL read remoteConnection.remote
                // instead. A missing key throws JSONException, which leaves the field name null.
                switch (this.controlType) {
                    case REMOTE_FIELD:
                    case SEARCH_REMOTE:
                    case REMOTE_TOTAL:
                    case REMOTE_COUNT:
                    case REMOTE_MAX:
                    case REMOTE_MIN: {
                        JSONObject connection = jSONObject.getJSONArray("connection").getJSONObject(0);
                        linkFormName = connection.getString("formName");
                        linkFieldName = connection.getString("fieldName");
                        break;
                    }
                    case REMOTE_TABLE: {
                        JSONObject remote = jSONObject.getJSONObject("remoteConnection").getJSONObject("remote");
                        linkFormName = remote.getString("formName");
                        linkFieldName = remote.getString("fieldName");
                        break;
                    }
                    case REMOTE_COUNT_ALL: {
                        JSONObject remote = jSONObject.getJSONObject("remoteConnection").getJSONObject("remote");
                        linkFormName = remote.getString("formName");
                        linkFieldName = remote.getString("fieldName");
                        break;
                    }
                    default:
                        linkFieldName = null;
                        break;
                }
            } catch (JSONException e) {
                Log.d("SF", "FromPropertyControl.extractLinkFormField " + e.getMessage());
                linkFieldName = null;
            }
        } else {
            linkFieldName = null;
        }
        // Both names must be non-empty; otherwise no view is changed here and the caller shows the
        // error.
        if (!TextUtils.isEmpty(linkFormName) && !TextUtils.isEmpty(linkFieldName)) {
            findControl(ResourceIds.linkMessageText).setVisibility(View.GONE);
            View linkFieldsPanel = findControl(ResourceIds.linkFieldsPanel);
            linkFieldsPanel.setVisibility(View.VISIBLE);
            linkFieldsPanel.setOnClickListener(this.linkClickListener);
            ((TextView) linkFieldsPanel.findViewById(ResourceIds.linkFormNameText)).setText(linkFormName);
            ((TextView) linkFieldsPanel.findViewById(ResourceIds.linkFieldNameText)).setText(linkFieldName);
            return true;
        }
        return false;
    }

    /**
     * Both tab views are refreshed because the visible panels changed.
     */
    private void refreshTabs() {
        this.tabs.refresh();
        this.tabView.refresh();
    }

    /**
     * The message and the fields panel are shown one at a time: the message appears and the panel
     * is hidden.
     */
    private void showLinkError(int res) {
        TextView textView = (TextView) findControl(ResourceIds.linkMessageText);
        textView.setText(res);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(this.linkClickListener);
        View linkFieldsPanel = findControl(ResourceIds.linkFieldsPanel);
        linkFieldsPanel.setVisibility(View.GONE);
    }

    /**
     * Re-selecting the same type keeps the link. BUTTON shows the command panel and the button
     * options. Other types show the remote link panel with help text for the type and re-check the
     * link. The secondary flag panel follows the type's support, and both tab views refresh last.
     */
    private void setControlType(ControlType controlType) {
        if (controlType != this.controlType) {
            this.link = null;
        }
        this.controlType = controlType;
        if (controlType == ControlType.BUTTON) {
            findControl(ResourceIds.buttonCommandPanel).setVisibility(View.VISIBLE);
            findControl(ResourceIds.remoteLinkPanel).setVisibility(View.GONE);
            findControl(ResourceIds.buttonOptionsPanel).setVisibility(View.VISIBLE);
            setupLinkButton();
        } else {
            findControl(ResourceIds.buttonCommandPanel).setVisibility(View.GONE);
            findControl(ResourceIds.remoteLinkPanel).setVisibility(View.VISIBLE);
            findControl(ResourceIds.buttonOptionsPanel).setVisibility(View.GONE);
            HelpTextView helpTextView = (HelpTextView) findControl(ResourceIds.remoteLinkHelp);
            switch (this.controlType) {
                case BUTTON:
                    // This branch handles only non-BUTTON types, so this case does not arise here.
                    throw new IllegalStateException("Button really?");
                case REMOTE_FIELD:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteField);
                    break;
                case SEARCH_REMOTE:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpSearchRemote);
                    break;
                case REMOTE_TOTAL:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteTotal);
                    break;
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteCount);
                    break;
                case REMOTE_MAX:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteMax);
                    break;
                case REMOTE_MIN:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteMin);
                    break;
                case REMOTE_TABLE:
                    helpTextView.setText(StringIds.remoteLinkTitle);
                    helpTextView.setHelpRes(StringIds.helpRemoteTable);
                    break;
                default:
                    break;
            }
            // After a type change the link is null, so this shows the "link not set" message.
            validateLink();
        }
        setViewVisible(ResourceIds.secondaryFlagPanel, this.controlType.supportsSecondaryFlag());
        refreshTabs();
    }

    /**
     * Same pattern as the item type list: one entry per ControlType with the current one marked,
     * enabled only when editable.
     */
    private void setupTypeList(ListBox control) {
        control.setEnabled(true);
        ArrayList arrayList = new ArrayList();
        for (ControlType controlType : ControlType.values()) {
            arrayList.add(new ListItem<>(controlType, controlType.getLabel(this.activity), controlType == this.controlType, -1, -1, -1));
        }
        control.setVisibility(View.VISIBLE);
        control.setEnabled(!isReadOnly());
        control.setValues(arrayList);
        control.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<ControlType>>() {
            @Override
            public boolean onItemLongClick(View view, int position, ListItem<ControlType> item) {
                return true;
            }

            @Override
            public void onItemSelected(View view, int position, ListItem<ControlType> item) {
                LinkFieldControl.this.setControlType(item.getValue());
            }
        });
    }

    /**
     * In read-only mode no listener is attached, so autoFillName never runs.
     */
    private void setupNameFocus() {
        if (!this.readOnly) {
            EditText nameView = (EditText) findControl(ResourceIds.itemNameEdit);
            nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        LinkFieldControl.this.autoFillName();
                    }
                }
            });
        }
    }

    /**
     * Order: base name check, then type and link, prompt, flags, colour, and finally every binder.
     * The prompt goes into its binder before the save loop so it is written with the other
     * properties.
     */
    @Override
    boolean fillIntent(Intent data) {
        if (!super.fillIntent(data)) {
            return false;
        }
        data.putExtra("item.format", this.controlType.toString());
        data.putExtra("garvalio.link", this.link);
        String newPrompt = getTextOf(ResourceIds.promptEdit);
        // An empty prompt falls back to the item name only if auto-fill never ran; after it has
        // run, a prompt cleared on purpose stays empty.
        if (TextUtils.isEmpty(newPrompt) && !this.nameAutoFilled && !this.readOnly) {
            newPrompt = getItemName();
        }
        ItemProperty.PROMPT_VALUE.setValue(this.valueBinders, newPrompt, false);
        // Types without primary or secondary flag support get that bit cleared, whatever the check
        // box shows.
        if (this.controlType.supportsPrimaryFlag()) {
            this.flags = DbQuery.setPrimaryFlag(((CheckBox) findControl(ResourceIds.primaryFlagCheck)).isChecked(), this.flags);
        } else {
            this.flags = DbQuery.setPrimaryFlag(false, this.flags);
        }
        if (this.controlType.supportsSecondaryFlag()) {
            this.flags = DbQuery.setSecondaryFlag(((CheckBox) findControl(ResourceIds.secondaryFlagCheck)).isChecked(), this.flags);
        } else {
            this.flags = DbQuery.setSecondaryFlag(false, this.flags);
        }
        data.putExtra("com.sailform.flags", this.flags);
        data.putExtra("bkgColor", this.colorButton.getColorValue());
        for (ItemProperty itemProperty : ItemProperty.values()) {
            itemProperty.save(this.valueBinders, data);
        }
        return true;
    }

    /**
     * Binder changes are checked first, then the name, prompt, type, both check boxes, colour and
     * link. The check boxes are compared with the flags field, which fillIntent rewrites.
     */
    @Override
    boolean isModified() {
        for (ItemProperty itemProperty : ItemProperty.values()) {
            if (itemProperty.isChanged(this.valueBinders)) {
                return true;
            }
        }
        if (super.isModified() || ViewUtils.differs(this.promptValue, getTextOf(ResourceIds.promptEdit)) || this.initialType != this.controlType || ((CheckBox) findControl(ResourceIds.primaryFlagCheck)).isChecked() != DbQuery.isPrimaryFlag(this.flags) || ((CheckBox) findControl(ResourceIds.secondaryFlagCheck)).isChecked() != DbQuery.isSecondaryFlag(this.flags) || this.backgroundColor != this.colorButton.getColorValue() || ViewUtils.differs(this.link, this.initialLink)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResult(int request, int result, Intent data) {
        // Only request 4 with RESULT_OK replaces the link. Cancelling keeps the old one.
        if (request == 4 && result == Activity.RESULT_OK) {
            this.link = data.getStringExtra("garvalio.link");
            logLinkEvent("Link out for");
            // Redraws the link view for the new JSON, then refreshes both tab views.
            refreshLinkUi();
            refreshTabs();
        }
    }
}
