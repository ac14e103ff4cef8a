/*
 * Edits an existing form's record, or creates a new one, and returns the form's GUID to the
 * caller. With a GUID, onCreate fills the name field, the option widgets, the icon and three JSON
 * command sets (favorite, shortcut, load) from the stored flags and data. Each command set is
 * edited in ButtonCommandsAct under its own request code and comes back through onActivityResult,
 * which re-binds its summary row. onTitlebarActionClick checks the input, rebuilds the flags from
 * the stored value plus the widgets, and writes the data JSON back. It then finishes with
 * RESULT_OK.
 */
package com.garvalio.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.IconAdapter;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.RuntimeMode;
import com.garvalio.common.AnimUtils;
import com.garvalio.common.Edition;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.Form;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormRecord;
import com.garvalio.data.db.FormNames;
import com.garvalio.dialogs.IconPickerDialog;
import com.garvalio.ui.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FormNameAct extends BaseActivity {

    /**
     * Null while creating a new form, which is why each command listener refuses to open the
     * editor until the form has been saved once.
     */
    private FormRecord form;
    private FormContext session;
    /**
     * Each command set holds the JSON returned by the editor or read from "EVENT_CMDS"; null means
     * no commands, and null is passed to the editor as the starting value.
     */
    private JSONObject favoriteCmds;
    private JSONObject shortcutCmds;
    private JSONObject loadCmds;
    /**
     * Icon chosen in the picker or read from the stored data; null for a new form until the user
     * picks one.
     */
    private String iconName;
    /**
     * Stored data JSON for an existing form; it is created empty on save for a new form, then
     * updated with the icon and command sets before being written back.
     */
    private JSONObject formData;
    /**
     * Null or empty means a new form, so save inserts instead of updating.
     */
    private String formGuid;

    /**
     * Same guard order as the other two listeners: an unsaved form is reported first, then a
     * non-pro edition gets the upgrade dialog, and only then is the editor opened.
     */
    private View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (form == null) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.formNotSavedTitle);
                dlg.setMessageText(StringIds.favoriteCmdsNotSaved);
                dlg.hideCancelButton();
                dlg.show();
                return;
            }
            if (!Edition.getStatus(FormNameAct.this).isPro()) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.proFeatureTitle);
                dlg.setProButton(StringIds.proFeatureButton, AlertAct.CancelMode.GARVALIO_PRO);
                dlg.show();
                return;
            }

            String commands = favoriteCmds != null ? favoriteCmds.toString() : null;
            Intent intent = ButtonCommandsAct.buildIntent(session, commands, form.getGuid(),
                form.getTitle(), form.getTitle(), RuntimeMode.FORM_RUNTIME.name(), false, null, false);
            // Request 2 is matched in onActivityResult to store the result into favoriteCmds.
            startActivityForResult(intent, 2);
        }
    };

    private View.OnClickListener loadCmdListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (form == null) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.formNotSavedTitle);
                dlg.setMessageText(StringIds.loadCmdsNotSaved);
                dlg.hideCancelButton();
                dlg.show();
                return;
            }
            if (!Edition.getStatus(FormNameAct.this).isPro()) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.proFeatureTitle);
                dlg.setProButton(StringIds.proFeatureButton, AlertAct.CancelMode.GARVALIO_PRO);
                dlg.show();
                return;
            }

            String commands = loadCmds != null ? loadCmds.toString() : null;
            Intent intent = ButtonCommandsAct.buildIntent(session, commands, form.getGuid(),
                form.getTitle(), form.getTitle(), RuntimeMode.FORM_RUNTIME.name(), false, null, false);
            // Request 4 routes the editor's result to loadCmds.
            startActivityForResult(intent, 4);
        }
    };

    private View.OnClickListener shortcutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (form == null) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.formNotSavedTitle);
                dlg.setMessageText(StringIds.shortcutCmdsNotSaved);
                dlg.hideCancelButton();
                dlg.show();
                return;
            }
            if (!Edition.getStatus(FormNameAct.this).isPro()) {
                MessageDialog dlg = new MessageDialog(FormNameAct.this);
                dlg.setTitleText(StringIds.proFeatureTitle);
                dlg.setProButton(StringIds.proFeatureButton, AlertAct.CancelMode.GARVALIO_PRO);
                dlg.show();
                return;
            }

            String commands = shortcutCmds != null ? shortcutCmds.toString() : null;
            Intent intent = ButtonCommandsAct.buildIntent(session, commands, form.getGuid(),
                form.getTitle(), form.getTitle(), RuntimeMode.FORM_RUNTIME.name(), false, null, false);
            // Request 3 routes the editor's result to shortcutCmds.
            startActivityForResult(intent, 3);
        }
    };

    /**
     * Called again after every change to favoriteCmds so the row shows the current set; the other
     * two bind methods do the same for their fields.
     */
    private void bindFavorite() {
        CommandBuilder.showCommandSummary(session, ViewIds.favoriteCmdsRow, ViewIds.favoriteCmdsButton,
            favoriteCmds, favoriteListener);
    }

    private void bindLoadCmd() {
        CommandBuilder.showCommandSummary(session, ViewIds.loadCmdsRow, ViewIds.loadCmdsButton,
            loadCmds, loadCmdListener);
    }

    private void bindShortcut() {
        CommandBuilder.showCommandSummary(session, ViewIds.shortcutCmdsRow, ViewIds.shortcutCmdsButton,
            shortcutCmds, shortcutListener);
    }

    // The favorite commands can only be edited while the launch-commands option is selected
    private void refreshFormOptions() {
        RadioButton rb = (RadioButton) findViewById(ViewIds.launchCmdsRadio);
        // Only the launch-commands radio enables the button; the show-form and show-list radios
        // both disable it.
        boolean show = rb.isChecked();
        View cmdsTable = findViewById(ViewIds.favoriteCmdsRow);
        cmdsTable.findViewById(ViewIds.favoriteCmdsButton).setEnabled(show);
        bindFavorite();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor returns something other than RESULT_OK and leaves all three command
        // sets unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    // The editor returns its commands under "garvalio.link". An empty or missing
                    // value clears the set.
                    String cmds = data.getStringExtra("garvalio.link");
                    if (!TextUtils.isEmpty(cmds)) {
                        try {
                            // If parsing fails, the exception is only logged and the previous
                            // value of the field is kept.
                            favoriteCmds = new JSONObject(cmds);
                        } catch (JSONException ex) {
                            Log.d("SF", ex.getMessage());
                        }
                    } else {
                        favoriteCmds = null;
                    }
                    bindFavorite();
                }
                break;

                // Same handling as request 2, applied to the shortcut commands.
                case 3: {
                    String cmds = data.getStringExtra("garvalio.link");
                    if (!TextUtils.isEmpty(cmds)) {
                        try {
                            shortcutCmds = new JSONObject(cmds);
                        } catch (JSONException ex) {
                            Log.d("SF", ex.getMessage());
                        }
                    } else {
                        shortcutCmds = null;
                    }
                    bindShortcut();
                }
                break;

                // Same handling as request 2, applied to the load commands.
                case 4: {
                    String cmds = data.getStringExtra("garvalio.link");
                    if (!TextUtils.isEmpty(cmds)) {
                        try {
                            loadCmds = new JSONObject(cmds);
                        } catch (JSONException ex) {
                            Log.d("SF", ex.getMessage());
                        }
                    } else {
                        loadCmds = null;
                    }
                    bindLoadCmd();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Pass a null or empty GUID to open the screen for creating a new form.
     */
    public static Intent createIntent(FormContext session, String formGuid) {
        Intent intent = session.newIntent(FormNameAct.class);
        intent.putExtra("formGuid", formGuid);
        return intent;
    }

    public void onBackClick(View view) {
        // The name field is used as the anchor for hiding the keyboard, so it is not left open
        // after the screen closes.
        View titlebar = findViewById(ViewIds.formNameEdit);
        ViewUtils.hideKeyboard(titlebar);
        finish();
    }

    @Override
    public void onBackPressed() {
        View titlebar = findViewById(ViewIds.formNameEdit);
        ViewUtils.hideKeyboard(titlebar);
        super.onBackPressed();
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(LayoutIds.activityFormName);

        Intent intent = getIntent();
        session = new FormContext(this, intent);
        formGuid = intent.getStringExtra("formGuid");

        CheckBox groupingChk = (CheckBox) findViewById(ViewIds.groupCheck);

        // Edit path: everything below is read from the stored record; the else branch sets the
        // defaults for a new form.
        if (!TextUtils.isEmpty(formGuid)) {
            Form formRef = new Form(session.groupAccess, formGuid);
            form = FormNames.loadForm(session.groupAccess, formGuid);
            String formName = form.getTitle();
            formData = FormNames.loadData(formRef);

            EditText nameText = (EditText) findViewById(ViewIds.formNameEdit);
            nameText.setText(formName);

            TextView screenTitle = (TextView) findViewById(ViewIds.titlebarTitle);
            // The title is set only when editing, so a new form keeps whatever title the layout
            // defines.
            screenTitle.setText("Edit Form");

            int flags = form.getFlags();
            boolean isGrouped = FormNames.isGrouped(flags);
            groupingChk.setChecked(isGrouped);
            if (!isGrouped) {
                View groupContainer = findViewById(ViewIds.groupContainer);
                ViewGroup.LayoutParams layoutParams = groupContainer.getLayoutParams();
                // Height zero collapses the group options when grouping is off; the checkbox
                // listener added below animates them open or closed afterwards.
                layoutParams.height = 0;
            }

            boolean showFirst = FormNames.isShowForm(flags);
            boolean showSecond = FormNames.isLaunchCmds(flags);

            // When both flags are set, show-form wins over launch-commands; with neither set, the
            // show-list radio is selected.
            if (showFirst) {
                RadioButton showFormRb = (RadioButton) findViewById(ViewIds.showFormRadio);
                showFormRb.setChecked(true);
            } else if (showSecond) {
                RadioButton showListRb = (RadioButton) findViewById(ViewIds.launchCmdsRadio);
                showListRb.setChecked(true);
            } else {
                RadioButton noLaunchRb = (RadioButton) findViewById(ViewIds.showListRadio);
                noLaunchRb.setChecked(true);
            }

            CheckBox showOnParentChk = (CheckBox) findViewById(ViewIds.showOnParentCheck);
            showOnParentChk.setChecked(FormNames.isShowOnParent(flags));

            CheckBox addRecordChk = (CheckBox) findViewById(ViewIds.addRecordCheck);
            addRecordChk.setChecked(FormNames.isAddRecord(flags));

            iconName = FormNames.getIcon(formData);

            // Any of the three keys may be missing, in which case optJSONObject leaves that set
            // null.
            JSONObject cmdData = formData.optJSONObject("EVENT_CMDS");
            if (cmdData != null) {
                favoriteCmds = cmdData.optJSONObject("ON_FAVORITE");
                shortcutCmds = cmdData.optJSONObject("ON_SHORTCUT");
                loadCmds = cmdData.optJSONObject("ON_FORM_LOAD");
            }
        } else {
            RadioButton showListRb = (RadioButton) findViewById(ViewIds.showListRadio);
            showListRb.setChecked(true);

            View groupContainer = findViewById(ViewIds.groupContainer);
            ViewGroup.LayoutParams layoutParams = groupContainer.getLayoutParams();
            layoutParams.height = 0;
        }

        // Runs after the radios are set, so the favorite button's enabled state matches the
        // restored option.
        refreshFormOptions();

        bindFavorite();
        bindShortcut();
        bindLoadCmd();

        // The listener is attached after setChecked above, so restoring the stored state does not
        // trigger the expand or collapse animation.
        groupingChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chkBox, boolean b) {
                if (b) {
                    View cell = findViewById(ViewIds.groupContainer);
                    View main = findViewById(ViewIds.mainContainer);
                    AnimUtils.expand(cell, main);
                } else {
                    View cell = findViewById(ViewIds.groupContainer);
                    View main = findViewById(ViewIds.mainContainer);
                    AnimUtils.collapse(cell, main);
                }
            }
        });

        int resId = IconAdapter.getIconResId(iconName);
        final ImageView iconView = (ImageView) findViewById(ViewIds.formIcon);
        // A result of -1 from getIconResId, for instance when iconName is still null for a new
        // form, falls back to the default icon.
        if (resId == -1) {
            iconView.setImageResource(DrawableIds.defaultFormIcon);
        } else {
            iconView.setImageResource(resId);
        }

        View iconAnchor = findViewById(ViewIds.formIconButton);
        iconAnchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IconPickerDialog dlg = new IconPickerDialog(FormNameAct.this, new IconPickerDialog.SelectionListener() {
                    @Override
                    public void onIconSelected(boolean selected, String iconName, int resId) {
                        if (selected) {
                            // The qualified name is needed because the callback parameter hides
                            // the field; a dismissal without a selection leaves both the field and
                            // the image unchanged.
                            FormNameAct.this.iconName = iconName;
                            iconView.setImageResource(resId);
                        }
                    }
                });
                dlg.show();
            }
        });
    }

    /**
     * Each of the three radio handlers only re-applies the enabled state of the favorite button.
     */
    public void onLaunchCmds(View button) {
        refreshFormOptions();
    }

    public void onShowForm(View button) {
        refreshFormOptions();
    }

    public void onShowList(View button) {
        refreshFormOptions();
    }

    public void onTitlebarActionClick(View button) {
        EditText nameText = (EditText) findViewById(ViewIds.formNameEdit);
        ViewUtils.hideKeyboard(nameText);
        // The title is trimmed first, so a name made only of spaces counts as empty and is
        // rejected.
        String title = nameText.getText().toString().trim();

        if (TextUtils.isEmpty(title)) {
            ((GarvalioApp) getApplication()).showResource(StringIds.formNameRequired, 0);
            return;
        } else {
            RadioButton rb = (RadioButton) findViewById(ViewIds.launchCmdsRadio);
            // The launch-commands option needs at least one favorite command; an empty JSON object
            // also fails this check.
            if (rb.isChecked() && !hasFavoriteCmds()) {
                ((GarvalioApp) getApplication()).showResource(StringIds.launchCmdsRequired, 1);
                return;
            }
        }

        final FormNames fn = new FormNames(session.groupAccess);

        // Flags start from the stored value so that bits this screen does not control are carried
        // over; each option below then overwrites only its own bit.
        int flags = fn.getFlags(formGuid);
        boolean paid = Edition.getStatus(this).isPro();
        if (paid) {
            final boolean TRUE = true;
            // The pro bit is only ever set here, never cleared, so a form saved once from a pro
            // edition keeps it.
            flags = FormNames.setPro(TRUE, flags);
        }

        CheckBox chkBox = (CheckBox) findViewById(ViewIds.groupCheck);
        boolean isGrouped = chkBox.isChecked();
        flags = FormNames.setGrouped(isGrouped, flags);

        RadioButton rb = (RadioButton) findViewById(ViewIds.showFormRadio);
        boolean showForm = rb.isChecked();
        flags = FormNames.setShowForm(showForm, flags);

        rb = (RadioButton) findViewById(ViewIds.launchCmdsRadio);
        boolean showList = rb.isChecked();
        flags = FormNames.setLaunchCmds(showList, flags);

        CheckBox showOnParentChk = (CheckBox) findViewById(ViewIds.showOnParentCheck);
        boolean showOnParent = showOnParentChk.isChecked();
        flags = FormNames.setShowOnParent(showOnParent, flags);

        CheckBox addRecordChk = (CheckBox) findViewById(ViewIds.addRecordCheck);
        boolean allowAdding = addRecordChk.isChecked();
        flags = FormNames.setAddRecord(allowAdding, flags);

        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("groupid", session.getGroupId());
        cv.put("flags", flags);

        // A new form has no loaded data yet, so an empty object is built to receive the icon and
        // command sets.
        if (formData == null) {
            formData = new JSONObject();
        }

        // These setters write into formData before it is serialised, so the stored JSON holds the
        // latest icon and command sets.
        FormNames.setIcon(formData, iconName);
        FormNames.setFavoriteCmds(formData, favoriteCmds);
        FormNames.setShortcutCmds(formData, shortcutCmds);
        FormNames.setLoadCmds(formData, loadCmds);

        String json = formData.toString();
        cv.put("data", json);

        if (!TextUtils.isEmpty(formGuid)) {
            fn.update(formGuid, cv);
        } else {
            // Insert returns the new GUID, which replaces the null field so it can be returned to
            // the caller.
            formGuid = fn.insert(cv, title, session.getGroupId());
        }

        // The database helper is closed before finishing, on both the update and the insert path.
        fn.close();

        Intent intent = getIntent();
        // The launch intent is reused as the result so the caller receives the GUID, including a
        // newly created one.
        intent.putExtra("formGuid", formGuid);
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean hasFavoriteCmds() {
        // length counts the keys, so an empty object {} counts the same as null.
        return favoriteCmds != null && favoriteCmds.length() > 0;
    }
}
