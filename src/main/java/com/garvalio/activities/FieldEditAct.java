/*
 * Edits the settings of one form field across tabbed option pages. The constructor loads the
 * field's state from the starting intent: flag bits, entry format, equations, link, hint, number
 * format and a JSON bundle holding list, count, picture and event data. That state goes into
 * fields and checkboxes. The current format and the mode index drive refreshUi, which shows or
 * hides option rows and rebinds their buttons whenever either changes. Buttons start
 * sub-activities under numbered request codes, and onResult stores each answer back into the
 * shared fields. fillIntent writes everything back and clears flag bits the format does not
 * support, while isModified compares the live state with what was loaded.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.BitmapUtils;
import com.garvalio.common.Edition;
import com.garvalio.common.FormField;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.ListDataStore;
import com.garvalio.common.Prefs;
import com.garvalio.common.ValueStore;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.FileChooserDialog;
import com.garvalio.equation.Inserter;
import com.garvalio.fields.Lookup;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.DbQuery;
import com.garvalio.data.db.FormNames;
import com.garvalio.util.FormLinker;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.entry.NumberFormat;
import com.garvalio.entry.NumberFormat.CurrencyPosition;
import com.garvalio.entry.NumberFormat.NumberSeparator;
import com.garvalio.ui.binding.ItemProperty;
import com.garvalio.ui.binding.ValueBinder;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.NativeData;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field editor built on FormItemControl; flags, initialFlags, readOnly, newItem, activity,
 * formContext and the form names are used here but declared elsewhere in the class hierarchy.
 */
public class FieldEditAct extends com.garvalio.activities.FormItemControl {
    /**
     * Labels for the mode list when the format has no math support; each label's position is the
     * mode value it selects.
     */
    private static final String[] plainModes = {"None", "Autocomplete", "Values"};
    /**
     * Labels used when the format supports math; index 0 reads "Math" instead of "None" but still
     * means mode 0.
     */
    private static final String[] mathModes = {"Math", "Autocomplete", "Values"};
    private TabView generalTabs;
    private String promptValue;
    private NumberFormat numberFormat;
    private String currencySymbol;
    private String equationFromIntent;
    private String equation;
    private String initFromIntent;
    private String initValue;
    private String linkFromIntent;
    private String link;
    private String hint;
    private EntryType savedFormat;
    private ArrayList<String> linkedForms;
    private String linkedFormName;
    private String linkedFieldName;
    /**
     * Mode derived in the constructor; isModified compares mode against it to detect a mode
     * switch.
     */
    private int originalMode;
    // Index into plainModes / mathModes: 0 none or math, 1 autocomplete, 2 values
    private int mode;
    private EntryType originalFormat;
    private EntryType format;
    private ListDataStore listData = new ListDataStore("LIST");
    private ValueStore countData = new ValueStore("COUNT");
    private ValueStore pictureData = new ValueStore("PICTURE_DIR");
    private ValueStore eventData = new ValueStore("EVENT_CMDS");
    /**
     * Set once fillDefaultText has copied the field name into the prompt and hint, so it never
     * overwrites them again; fillIntent also uses it to decide on the name fallback.
     */
    private boolean defaultsApplied;
    private boolean mathEnabled = false;
    private boolean remoteEnabled = false;
    private boolean pictureInitialized;
    private boolean numberFormatLoaded;
    /**
     * One binder per ItemProperty: filled from the starting intent in the constructor, written
     * back in fillIntent and compared in isModified.
     */
    private ValueBinder<?>[] valueBinders = ItemProperty.createBinders();
    /**
     * Field list for equation suggestions, loaded lazily by getSuggestions.
     */
    private List<FormField> suggestions;
    /**
     * Attached to the separator list so that choosing a separator reruns refreshUi, which
     * re-evaluates whether the decimals row is shown.
     */
    private ListBox.ItemListener<ListItem<NumberSeparator>> refreshListener = new ListBox.ItemListener<ListItem<NumberSeparator>>() {
        @Override
        public void onItemSelected(View v, int position, ListItem<NumberSeparator> item) { refreshUi(); }

        // Returning true consumes the long click without any action.
        @Override
        public boolean onItemLongClick(View v, int position, ListItem<NumberSeparator> item) {
            return true;
        }
    };
    /**
     * Opens the math editor on the initial-value expression under request code 3; onResult stores
     * the returned text in initValue.
     */
    private View.OnClickListener initEquationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = MathAct.createIntent(formContext, formDbName, initValue, getItemName(),
                    format.getMathType());
            activity.startActivityForResult(intent, 3);
        }
    };

    /**
     * Opens the math editor on the lookup equation under request code 2; onResult stores the
     * returned text in equation.
     */
    private View.OnClickListener equationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = MathAct.createIntent(formContext, formDbName, equation, getItemName(),
                    format.getMathType());
            activity.startActivityForResult(intent, 2);
        }
    };

    /**
     * Each event button sends its stored command to launchButtonCommand with its own request code
     * (10 got focus, 11 lost focus, 12 change), and the matching onResult case saves the edited
     * command.
     */
    private View.OnClickListener lostFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchButtonCommand(eventData.getCommand("LOST_FOCUS"), 11);
        }
    };
    private View.OnClickListener gotFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchButtonCommand(eventData.getCommand("GOT_FOCUS"), 10);
        }
    };

    private View.OnClickListener changeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchButtonCommand(eventData.getCommand("ON_CHANGE"), 12);
        }
    };

    /**
     * With remote links enabled, a field name is required first because it is passed as the
     * prompt; the link editor returns under request code 4. Otherwise only an informational alert
     * is shown, offering the pro edition.
     */
    private View.OnClickListener remoteLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (remoteEnabled) {
                String prompt = getItemName();
                if (TextUtils.isEmpty(prompt)) {
                    ((GarvalioApp) activity.getApplication()).showResource(StringIds.nameRequired, 0);
                    return;
                }

                Intent intent = ConnectionValuesAct.buildIntent(formContext, link, formName, formGuid, formDbName,
                        prompt, format.toString(), linkedForms, false);
                activity.startActivityForResult(intent, 4);
            } else {
                Intent intent = new Intent(activity, AlertAct.class);
                intent.putExtra("title", "Remote Links");
                intent.putExtra("message", "Entering remote Search is only avaliable in <b>GarvalioPro</b>, " +
                        "available for download on the " + Edition.getStoreName() + ".");
                intent.putExtra("cancel", AlertAct.CancelMode.GARVALIO_PRO);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Ordering matters here: values and checkboxes are loaded before mode is derived, and mode
     * must be set before applyFormat runs, because applyFormat calls refreshUi, which reads mode
     * and format.
     */
    FieldEditAct(FormContext formContext, TabView pageTabs, TabViewPage tabViewPage,
                 TabView generalTabs, Intent startingIntent, boolean newItem, boolean readOnly) {
        super(formContext, pageTabs, tabViewPage, startingIntent, newItem, readOnly);
        this.generalTabs = generalTabs;

        Edition.EditionStatus editionStatus = Edition.getStatus(activity);
        boolean showPro = startingIntent.getBooleanExtra("com.garvalio.showPro", false);
        // The showPro extra unlocks math and remote links whatever the edition status reports.
        mathEnabled = showPro || editionStatus.hasMath;
        remoteEnabled = showPro || editionStatus.hasRemoteLinks();

        // Every ItemProperty copies its value from the intent into its own binder.
        for (ItemProperty itemProperty : ItemProperty.values()) {
            itemProperty.readFrom(valueBinders, startingIntent);
        }

        ItemProperty.PROMPT_TEXT_COLOR.bindView(valueBinders, findControl(ResourceIds.promptColor));
        promptValue = ItemProperty.PROMPT_VALUE.getString(startingIntent);
        // The intent may carry no number format; refreshUi then creates a default one.
        // currencySymbol keeps the loaded symbol so buildNumberFormat writes the preference only
        // when the user types a different one.
        numberFormat = startingIntent.getParcelableExtra("item.numberFormat");
        if (numberFormat != null)
            currencySymbol = numberFormat.getCurrencySymbol();
        // Each "FromIntent" copy stays untouched while the working copy (equation, initValue,
        // link) is edited, so isModified can tell whether anything changed.
        equationFromIntent = startingIntent.getStringExtra("garvalio.math.equation");
        equation = equationFromIntent;
        initFromIntent = startingIntent.getStringExtra("garvalio.math.init");
        initValue = initFromIntent;
        linkedForms = startingIntent.getStringArrayListExtra("garvalio.linked.forms");
        linkFromIntent = startingIntent.getStringExtra("garvalio.link");
        link = linkFromIntent;
        logEvent("Link in");
        hint = startingIntent.getStringExtra("item.hint");

        ((CheckBox) findControl(ResourceIds.requiredCheck)).setChecked(DbQuery.isRequired(flags));
        ((CheckBox) findControl(ResourceIds.hiddenCheck)).setChecked(DbQuery.isHidden(flags));
        ((CheckBox) findControl(ResourceIds.lockedCheck)).setChecked(DbQuery.isLocked(flags));
        ((CheckBox) findControl(ResourceIds.keepLastCheck)).setChecked(DbQuery.isKeepLast(flags));
        ((CheckBox) findControl(ResourceIds.multiLineCheck)).setChecked(DbQuery.isMultiLine(flags));
        ((CheckBox) findControl(ResourceIds.keyFieldCheck)).setChecked(DbQuery.isKeyField(flags));
        // The key-field checkbox cannot be changed while creating a new field.
        if (this.newItem) {
            findControl(ResourceIds.keyFieldCheck).setEnabled(false);
        }
        ((CheckBox) findControl(ResourceIds.autoCorrectCheck)).setChecked(DbQuery.isAutoCorrect(flags));
        ((CheckBox) findControl(ResourceIds.searchableCheck)).setChecked(DbQuery.isSearchable(flags));
        ((CheckBox) findControl(ResourceIds.summaryCheck)).setChecked(DbQuery.isInSummary(flags));
        ((CheckBox) findControl(ResourceIds.autoFillCheck)).setChecked(DbQuery.isAutoFill(flags));

        // The optional bundle holds one section per store. A JSON parse error is swallowed, and
        // any store not yet read keeps its current contents.
        String json = startingIntent.getStringExtra("com.garvalio.datajson");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonMap = new JSONObject(json);
                listData.readFrom(jsonMap);
                countData.readFrom(jsonMap);
                pictureData.readFrom(jsonMap);
                eventData.readFrom(jsonMap);
            } catch (JSONException ignored) {
            }
        }

        boolean lookup = DbQuery.isAutocomplete(flags);
        boolean math = !TextUtils.isEmpty(equationFromIntent);
        boolean valuesMode = DbQuery.isValuesMode(flags);
        // Any equation forces mode 0; otherwise autocomplete wins over values mode. Example: no
        // equation, autocomplete and values flags both set gives 1; only the values flag gives 2;
        // neither flag gives 0.
        originalMode = !math ? (lookup ? 1 : (valuesMode ? 2 : 0)) : 0;
        mode = originalMode;


        // this.format is still null on this first call, so applyFormat always builds the format
        // list; FORMAT_TEXT is the fallback passed to fromName for a missing or unknown format
        // name.
        applyFormat(EntryType.fromName(startingIntent.getStringExtra("item.format"), EntryType.FORMAT_TEXT));
        // The saved format falls back to the format just applied. changeFormat skips conversion
        // prompts when the user switches back to this format.
        savedFormat = EntryType.fromName(startingIntent.getStringExtra("item.savedformat"), format);
        originalFormat = format;
        // A key field can never be restricted to its list, so the restrict flag is cleared and the
        // checkbox is locked off. Outside lookup mode the checkbox simply starts checked.
        if (isFlagChecked()) {
            flags = DbQuery.setRestrictToList(false, flags);
            CheckBox lookupBox = (CheckBox) findControl(ResourceIds.restrictCheck);
            lookupBox.setChecked(false);
            findControl(ResourceIds.restrictCheck).setEnabled(false);
        } else if (isLookupMode()) {
            ((CheckBox) findControl(ResourceIds.restrictCheck)).setChecked(DbQuery.isRestrictToList(flags));
        } else {
            ((CheckBox) findControl(ResourceIds.restrictCheck)).setChecked(true);
        }

        // The group list is built only after format is set, because it preselects the format's
        // group.
        setupGroupList((ListBox) findControl(ResourceIds.groupList), format.getGroup());
        // Builds the mode list from mode and format, which the steps above have just fixed.
        setupLookupBox();
        setEditText(ResourceIds.promptEdit, promptValue);
        setEditText(ResourceIds.hintEdit, hint);
        setupFocusListener();
    }

    /**
     * The count start value is stored under "C"; 1 is used when none is stored.
     */
    private String getCountText() {
        return countData.getIntString("C", 1);
    }

    private boolean isEquationSupported() {
        return format.supportsMath();
    }

    /**
     * Runs at most once and never for read-only fields: as soon as a field name exists, the name
     * is copied into whichever of prompt and hint is still empty. It is called from applyFormat
     * and when the name field loses focus.
     */
    private void fillDefaultText() {
        if (!defaultsApplied && !readOnly) {
            String text = getItemName();
            if (!TextUtils.isEmpty(text)) {
                defaultsApplied = true;
                if (TextUtils.isEmpty(getTextOf(ResourceIds.promptEdit))) {
                    setEditText(ResourceIds.promptEdit, text);
                }

                if (TextUtils.isEmpty(getTextOf(ResourceIds.hintEdit))) {
                    setEditText(ResourceIds.hintEdit, text);
                }
            }
        }
    }

    /**
     * Besides answering, this syncs countData: for count formats the edited start value (1 passed
     * as the parse default) is stored, and for any other format the store is emptied before the
     * change check.
     */
    private boolean isCountChanged() {
        if (format != EntryType.FORMAT_COUNT && format != EntryType.FORMAT_COUNT_DN) {
            countData.clear();
            return false;
        } else {
            countData.putInt("C",
                    ViewUtils.parseInt(((EditText) findControl(ResourceIds.countEdit)).getText().toString(), 1));
            return countData.isChanged();
        }
    }

    /**
     * Same pattern as isCountChanged: picture formats save the chosen directory first, and any
     * other format empties pictureData and reports no change.
     */
    private boolean isPictureChanged() {
        if (format == EntryType.FORMAT_PICTURE) {
            savePictureDir();
            return pictureData.isChanged();
        } else {
            pictureData.clear();
            return false;
        }
    }

    /**
     * The button shows the stored command text for the given event key and runs the listener when
     * tapped.
     */
    private void bindEventButton(int groupId, int buttonId, String script, View.OnClickListener listener) {
        addConnectionButton(groupId, buttonId, eventData.getCommandText(script), listener);
    }

    /**
     * Shows an equation on a button as formatted text, or a placeholder message when there is
     * none.
     */
    private void bindEquationButton(int controlId, View.OnClickListener listener, String equation) {
        TextView textView = (TextView) findControl(controlId);
        // With no math support, or no field list for suggestions, the button is disabled, centred
        // and detached.
        if (!isEquationSupported() || getSuggestions() == null) {
            textView.setGravity(Gravity.CENTER);
            textView.setText(StringIds.equationUnavailable);
            textView.setEnabled(false);
            textView.setOnClickListener(null);
        } else {
            textView.setEnabled(true);
            textView.setOnClickListener(listener);
            if (!TextUtils.isEmpty(equation)) {
                // The stored equation is turned into editable, formatted text using the form's
                // group variables and the field suggestions. An empty conversion result falls back
                // to the "no equation" placeholder, centred like the empty case.
                HashMap<String, DataVariable> map = GroupVarManager.INSTANCE.getVariables(getFormData());
                Editable text =
                        Inserter.toEditable(activity, equation, map, getSuggestions(), null, format.getMathType());
                if (!TextUtils.isEmpty(text)) {
                    textView.setGravity(Gravity.TOP | Gravity.LEFT);
                    textView.setText(text);
                } else {
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(StringIds.noEquation);
                }
            } else {
                textView.setGravity(Gravity.CENTER);
                textView.setText(StringIds.noEquation);
            }
        }

    }

    /**
     * Binds the initial-value button to initValue and its request-code-3 listener.
     */
    private void bindInitEquationRow() { bindEquationButton(ResourceIds.initEquationButton, initEquationListener, initValue); }

    /**
     * The init row exists only for math-capable formats; for others it is hidden and its button is
     * left unbound.
     */
    private void updateInitRow() {
        View initRowView = findControl(ResourceIds.initRow);
        if (format.supportsMath()) {
            initRowView.setVisibility(View.VISIBLE);
            bindInitEquationRow();
        } else {
            initRowView.setVisibility(View.GONE);
        }

    }

    /**
     * The link is parsed first. The connection row with form and field labels appears only when
     * the link yields both names. In every other case, including a parse failure, the plain link
     * button shows instead. Both open the same remote-link editor.
     */
    private void updateLinkRow() {
        parseLinkedForm(link);
        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(linkedFormName) && !TextUtils.isEmpty(linkedFieldName)) {
            findControl(ResourceIds.linkButton).setVisibility(View.GONE);
            View connRowView = findControl(ResourceIds.connectionRow);
            connRowView.setVisibility(View.VISIBLE);
            connRowView.setOnClickListener(remoteLinkListener);
            ((TextView) connRowView.findViewById(ResourceIds.linkFormLabel)).setText(linkedFormName);
            ((TextView) connRowView.findViewById(ResourceIds.linkFieldLabel)).setText(linkedFieldName);
        } else {
            TextView linkButton = (TextView) findControl(ResourceIds.linkButton);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(remoteLinkListener);
            findControl(ResourceIds.connectionRow).setVisibility(View.GONE);
        }

    }

    /**
     * The lookup equation row is shown for math formats outside values mode; when hidden, the mode
     * list is re-enabled so it is never left locked by an earlier equation.
     */
    private void updateLookupRow() {
        View lookupEquationRow = findControl(ResourceIds.equationRow);
        if (format.supportsMath() && mode != 2) {
            lookupEquationRow.setVisibility(View.VISIBLE);
            bindEquationRow();
        } else {
            findControl(ResourceIds.modeList).setEnabled(true);
            lookupEquationRow.setVisibility(View.GONE);
        }

    }

    /**
     * An existing equation forces mode 0 and locks the mode list, so math cannot be combined with
     * autocomplete or values. With no equation the list is unlocked again.
     */
    private void bindEquationRow() {
        if (!TextUtils.isEmpty(equation)) {
            mode = 0;
            ListBox modeBox = (ListBox) findControl(ResourceIds.modeList);
            modeBox.setSelectedIndex(mode);
            modeBox.setEnabled(false);
        } else {
            findControl(ResourceIds.modeList).setEnabled(true);
        }

        bindEquationButton(ResourceIds.equationButton, equationListener, equation);
    }

    /**
     * Removes events that the current format and mode cannot fire before checking, so a dropped
     * event counts as a change. eventData is altered as a side effect.
     */
    private boolean isEventsChanged() {
        removeGotFocusEvent();
        removeLostFocusEvent();
        removeChangeEvent();
        return eventData.isChanged();
    }

    /**
     * Both names are reset first. The link JSON is resolved against the form data and all form
     * names, then the first connection supplies formName and fieldName. Any JSON error, including
     * an empty connection array, leaves at least the field name null, so updateLinkRow falls back
     * to the plain button.
     */
    private void parseLinkedForm(String link) {
        linkedFormName = null;
        linkedFieldName = null;
        if (!TextUtils.isEmpty(this.link)) {
            try {
                JSONObject linkJson = new JSONObject(link);
                ArrayList<String> linkedFormNames = new ArrayList<>();
                FormLinker.resolve(getFormData(), formDbName, linkJson, linkedFormNames,
                        FormNames.getAll());
                JSONArray connArray = linkJson.getJSONArray("connection");
                JSONObject firstConnection = connArray.getJSONObject(0);
                linkedFormName = firstConnection.getString("formName");
                linkedFieldName = firstConnection.getString("fieldName");
            } catch (JSONException ignored) {
            }
        }

    }

    /**
     * Re-parses every list entry's "N" value with the current format's parser so stored values
     * match the new format. Entries whose parsed result is empty are dropped. Example: three
     * entries where one parses to an empty string leave two. If none survive, setItems receives
     * null.
     */
    private void renameListEntries() {
        int count = listData.size();
        JSONArray renamed = null;
        if (count > 0) {
            NativeData parser = format.createParser();

            for (int i = 0; i < count; ++i) {
                try {
                    JSONObject item = listData.getItem(i);
                    String source = item.getString("N");
                    parser.parse(formContext, source, com.garvalio.runtime.DataEvent.EventMode.NO_UPDATE_UI);
                    source = parser.getResult();
                    if (!TextUtils.isEmpty(source)) {
                        if (renamed == null) {
                            renamed = new JSONArray();
                        }

                        item.put("N", source);
                        renamed.put(item);
                    }
                } catch (JSONException ignored) {
                    // A malformed entry ends the loop; entries converted before it are kept and
                    // the rest are lost.
                    break;
                }
            }
        }

        listData.setItems(renamed);
    }

    /**
     * Returns null for formats without number formatting. Otherwise it combines the selected
     * currency position, the separator and the typed symbol. A non-empty symbol that differs from
     * the loaded one is also saved to preferences, which can happen even when only isModified
     * calls this.
     */
    private NumberFormat buildNumberFormat() {
        if (format.hasNumberFormat()) {
            CurrencyPosition location = (CurrencyPosition) ((ListBox) findControl(ResourceIds.positionList)).getSelected().getValue();
            NumberSeparator separator = (NumberSeparator) ((ListBox) findControl(ResourceIds.separatorList)).getSelected().getValue();
            String currency = getTextOf(ResourceIds.currencyEdit);
            if (!TextUtils.isEmpty(currency) && !currency.equals(currencySymbol)) {
                Prefs.putString("currencySymbol", currency);
            }

            return new NumberFormat(location, separator, currency);
        } else {
            return null;
        }
    }

    /**
     * A null result is not cached, so the lookup is retried on the next call.
     */
    private List<FormField> getSuggestions() {
        if (suggestions == null) {
            suggestions = Lookup.getFields(formContext, true, formDbName);
        }

        return suggestions;
    }

    /**
     * Whether the restrict-to-list option applies, which depends on the format and on whether
     * values mode (2) is active.
     */
    private boolean isLookupMode() { return format.supportsRestrictToList(mode == 2); }

    /**
     * Reports the key-field checkbox, which also blocks restrict-to-list.
     */
    private boolean isFlagChecked() {
        CheckBox cb = (CheckBox) findControl(ResourceIds.keyFieldCheck);
        return cb.isChecked();
    }

    /**
     * Only meaningful in lookup mode; elsewhere the restrict checkbox is ignored and never counts
     * as a change.
     */
    private boolean hasLookupChanged() {
        if (!isLookupMode()) {
            return false;
        } else {
            CheckBox cb = (CheckBox) findControl(ResourceIds.restrictCheck);
            return cb.isChecked() != DbQuery.isRestrictToList(flags);
        }
    }

    /**
     * The stores are chained so each adds its section to the object from the previous one,
     * starting from null. When the chain still yields null, the extra is removed so the result
     * does not carry the bundle received at start.
     */
    private void writeDataJson(Intent result) {
        JSONObject jsonMap = listData.writeTo(null);
        jsonMap = countData.writeTo(jsonMap);
        jsonMap = pictureData.writeTo(jsonMap);
        jsonMap = eventData.writeTo(jsonMap);
        if (jsonMap != null) {
            result.putExtra("com.garvalio.datajson", jsonMap.toString());
        } else {
            result.removeExtra("com.garvalio.datajson");
        }

    }

    /**
     * Both tab views must be refreshed after rows change visibility or content so their pages pick
     * up the new layout.
     */
    private void refreshViews() {
        generalTabs.refresh();
        tabView.refresh();
    }

    /**
     * The count must be saved while this.format is still the old count format, because
     * saveCountValue reads this.format. Example: going from FORMAT_COUNT to FORMAT_TEXT stores the
     * edited start value first, whereas replacing the format first would clear countData.
     */
    private void applyFormat(EntryType format) {
        fillDefaultText();
        // The format list is rebuilt only on the first call or when the group changes; formats
        // within a group share one list.
        if (this.format == null || this.format.getGroup() != format.getGroup())
            setupFormatList((ListBox) findControl(ResourceIds.formatList), format);
        if (this.format == EntryType.FORMAT_COUNT || this.format == EntryType.FORMAT_COUNT_DN)
            saveCountValue();
        this.format = format;
        refreshUi();
    }

    /**
     * For new fields, switching to a different format that is not the saved one first checks
     * conversion from the original format. An error shows an alert under code 6 that only cancels.
     * A warning shows one under code 5, which echoes the target format back through "item.format".
     * Either alert returns here without applying the format.
     */
    private void changeFormat(EntryType format) {
        if (this.format != format && newItem && savedFormat != format) {
            String msg = format.getConversionError(originalFormat);
            Intent intent;
            if (!TextUtils.isEmpty(msg)) {
                intent = new Intent(activity, AlertAct.class);
                intent.putExtra("title", "Data Conversion");
                intent.putExtra("message", msg);
                intent.putExtra("item.format", format.toString());
                intent.putExtra("cancel", -2);
                activity.startActivityForResult(intent, 6);
                return;
            }

            msg = format.getConversionWarning(originalFormat);
            if (!TextUtils.isEmpty(msg)) {
                intent = new Intent(activity, AlertAct.class);
                intent.putExtra("title", "Data Conversion");
                intent.putExtra("message", msg);
                intent.putExtra("item.format", format.toString());
                activity.startActivityForResult(intent, 5);
                return;
            }
        }

        // Math formats turn autocomplete (1) into math mode 0, and non-math formats turn mode 0
        // into autocomplete 1; values mode 2 is kept either way.
        if (!isReadOnly()) {
            if (format.supportsMath()) {
                if (mode == 1) {
                    mode = 0;
                }
            } else if (mode == 0) {
                mode = 1;
            }
        }

        applyFormat(format);
    }

    /**
     * Puts the group and format lists back on the current format after a conversion alert is
     * cancelled or refused.
     */
    private void restoreSelections() {
        ((ListBox) findControl(ResourceIds.groupList)).setSelectedObj(format.getGroup());
        ListBox formatBox = (ListBox) findControl(ResourceIds.formatList);
        if (formatBox.getVisibility() == View.VISIBLE) {
            formatBox.setSelectedObj(format);
        }

    }

    /**
     * Lists only the formats in the selected format's group. A group with a single format hides
     * the list and its label. Choosing from the list calls applyFormat directly, without the
     * conversion checks in changeFormat.
     */
    private void setupFormatList(ListBox listBox, EntryType selected) {
        ArrayList<ListItem<EntryType>> list = new ArrayList<>();
        EntryType[] types = EntryType.values();
        int typeCount = types.length;

        for (int i = 0; i < typeCount; ++i) {
            EntryType item = types[i];
            if (item.getGroup() == selected.getGroup()) {
                list.add(new ListItem<>(item, item.getLabel(), item == selected, -1, -1, -1));
            }
        }

        if (list.size() > 1) {
            listBox.setVisibility(View.VISIBLE);
            findControl(ResourceIds.formatLabel).setVisibility(View.VISIBLE);
            listBox.setEnabled(true);
            listBox.setValues(list);
            listBox.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<EntryType>>() {
                @Override
                public void onItemSelected(View v, int position, ListItem<EntryType> item) {
                    EntryType value = item.getValue();
                    FieldEditAct.this.applyFormat(value);
                }

                @Override
                public boolean onItemLongClick(View v, int position, ListItem<EntryType> item) {
                    return true;
                }
            });
        } else {
            listBox.setVisibility(View.GONE);
            findControl(ResourceIds.formatLabel).setVisibility(View.GONE);
        }

    }

    /**
     * Picking a different group returns to the original format when that format is in the group,
     * and otherwise to the group's default. Either way the change goes through changeFormat and
     * its conversion checks.
     */
    private void setupGroupList(ListBox listBox, EntryTypeGroup selected) {
        listBox.setEnabled(true);
        ArrayList<ListItem<EntryTypeGroup>> list = new ArrayList<>();
        EntryTypeGroup[] groups = EntryTypeGroup.values();
        int groupCount = groups.length;

        for (int i = 0; i < groupCount; ++i) {
            EntryTypeGroup item1 = groups[i];
            ListItem<EntryTypeGroup> item;
            item = new ListItem<>(item1, item1.getLabel(activity), item1 == selected, -1, -1, -1);
            list.add(item);
        }

        listBox.setValues(list);
        listBox.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<EntryTypeGroup>>() {
            @Override
            public void onItemSelected(View v, int position, ListItem<EntryTypeGroup> item) {
                EntryTypeGroup group = item.getValue();
                if (FieldEditAct.this.format.getGroup() != group) {
                    if (FieldEditAct.this.originalFormat.getGroup() == group) {
                        FieldEditAct.this.changeFormat(FieldEditAct.this.originalFormat);
                    } else {
                        FieldEditAct.this.changeFormat(EntryType.defaultFor(group));
                    }
                }

            }

            @Override
            public boolean onItemLongClick(View v, int position, ListItem<EntryTypeGroup> item) {
                return true;
            }
        });
    }

    /**
     * Replaces the items of the ListBox with the given resource id.
     */
    private <T> void setListValues(int resId, List<ListItem<T>> values) {
        ListBox listBox = (ListBox) findControl(resId);
        listBox.setValues(values);
    }

    /**
     * Rebuilt on every refreshUi so the labels follow the format's math support and the selection
     * follows mode. Choosing an item sets mode to its index and refreshes the whole UI.
     */
    private void setupLookupBox() {
        ListBox lookupBox = (ListBox) findControl(ResourceIds.modeList);
        ArrayList<ListItem<String>> list = new ArrayList<>();
        if (format.supportsMath()) {
            String[] values = mathModes;
            int stop = mathModes.length;

            for (int i = 0; i < stop; ++i) {
                String item = values[i];
                list.add(new ListItem<>(item, item, false, false));
            }
        } else {
            String[] values = plainModes;
            int stop = plainModes.length;

            for (int i = 0; i < stop; ++i) {
                String item = values[i];
                list.add(new ListItem<>(item, item, false, false));
            }
        }

        lookupBox.setValues(list);
        lookupBox.setSelectedIndex(mode);
        lookupBox.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<String>>() {
            @Override
            public void onItemSelected(View view, int selectedId, ListItem<String> item) {
                FieldEditAct.this.mode = selectedId;
                FieldEditAct.this.refreshUi();
            }

            @Override
            public boolean onItemLongClick(View view, int selectedId, ListItem<String> item) {
                return true;
            }
        });
        ((TextView) findControl(ResourceIds.listValuesButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String prompt = getItemName();
                if (TextUtils.isEmpty(prompt)) {
                    ((GarvalioApp) activity.getApplication()).showResource(StringIds.nameRequired, 0);
                    return;
                }

                // The list editor receives inverted flags: kept becomes "may clear", and locked
                // becomes "may edit". onResult case 7 inverts the returned values back. A name is
                // required first.
                Intent intent =
                        ListValuesAct.createEditIntent(formContext, format, prompt, DbQuery.isMultiSelect(flags),
                                !DbQuery.isListKept(flags), !DbQuery.isListLocked(flags), DbQuery.isLastDefault(flags));
                listData.putInto(intent, "listvalues");
                com.garvalio.activities.FieldEditAct.this.activity.startActivityForResult(intent, 7);
            }
        });
    }

    /**
     * When the name field loses focus, the prompt and hint defaults are filled in; read-only
     * fields get no listener.
     */
    private void setupFocusListener() {
        if (!readOnly) {
            EditText eText = ((EditText) findControl(ResourceIds.nameEdit));
            eText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gainFocus) {
                    if (!gainFocus) {
                        FieldEditAct.this.fillDefaultText();
                    }
                }
            });

        }
    }

    /**
     * Runs only the first time the picture row is shown, so later refreshes keep what the user
     * entered. The radio buttons and directory fields are restored from pictureData, with "sysDir"
     * as the default type.
     */
    private void setupPictureSettings() {
        if (!pictureInitialized) {
            pictureInitialized = true;
            final RadioButton sysDirButton = (RadioButton) findControl(ResourceIds.sysDirRadio);
            final RadioButton userDirButton = (RadioButton) findControl(ResourceIds.userDirRadio);
            String dirName = pictureData.getString("dirName", null);
            ((ListBox) findControl(ResourceIds.dirList)).setValues(BitmapUtils.getDirectoryItems(activity,
                    dirName));
            final EditText dirText = (EditText) findControl(ResourceIds.dirEdit);
            String dirType = pictureData.getString("dirType", "sysDir");
            if (dirType.equals("sysDir")) {
                sysDirButton.setChecked(true);
            } else if (dirType.equals("userDir")) {
                userDirButton.setChecked(true);
                dirText.setText(dirName);
            }

            // Each listener sets the other radio button to the opposite state, so exactly one
            // directory type stays selected.
            sysDirButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    userDirButton.setChecked(!isChecked);
                }
            });
            userDirButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    sysDirButton.setChecked(!isChecked);
                }
            });
            ImageButton chooser = (ImageButton) findControl(ResourceIds.dirChooserButton);
            // A chosen folder fills the path field and selects the user-directory option; a null
            // choice changes nothing.
            chooser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileChooserDialog dialog = new FileChooserDialog(activity, dirText.getText().toString(),
                            getString(StringIds.chooseFolder), new FileChooserDialog.FileSelectedListener() {
                        @Override
                        public void onSelected(File dir) {
                            if (dir != null) {
                                dirText.setText(dir.getAbsolutePath());
                                userDirButton.setChecked(true);
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

    }

    /**
     * Recomputes every row's visibility from format and mode and rebinds buttons whose content
     * depends on them. It runs after any format, mode or separator change, and it may reset mode
     * to 0.
     */
    private void refreshUi() {
        int resId = ResourceIds.countRow;
        // The count row appears for both count formats, with help and label text for counting up
        // or down.
        boolean visible = format == EntryType.FORMAT_COUNT;
        setViewVisible(resId, visible);
        String count;

        if (visible) {
            count = getCountText();
            ((EditText) findControl(ResourceIds.countEdit)).setText(count);
            HelpTextView helpView = ((HelpTextView) findControl(ResourceIds.countLabel));
            helpView.setHelpRes(StringIds.helpCountUp);
            helpView.setText(StringIds.countUpStart);
        } else {
            visible = format == EntryType.FORMAT_COUNT_DN;
            setViewVisible(resId, visible);
            if (visible) {
                count = getCountText();
                ((EditText) findControl(ResourceIds.countEdit)).setText(count);
                HelpTextView helpView = ((HelpTextView) findControl(ResourceIds.countLabel));
                helpView.setHelpRes(StringIds.helpCountDown);
                helpView.setText(StringIds.countDownStart);
            }
        }

        setViewVisible(ResourceIds.requiredRow, format.supportsRequired());
        // Remote links, searchable and event rows exist only when remote features are enabled;
        // otherwise all of them are hidden.
        if (remoteEnabled) {
            resId = ResourceIds.remoteLinkRow;
            visible = format.supportsRemoteLink();
            setViewVisible(resId, visible);
            if (visible) {
                updateLinkRow();
            }

            setViewVisible(ResourceIds.searchableRow, format.supportsSearch());
            resId = ResourceIds.gotFocusRow;
            // Focus events are not offered in values mode (2), matching removeGotFocusEvent and
            // removeLostFocusEvent.
            visible = mode != 2 && format.supportsFocusEvents();
            setViewVisible(resId, visible);
            if (visible) {
                bindEventButton(resId, ResourceIds.gotFocusButton, "GOT_FOCUS", gotFocusListener);
            }

            resId = ResourceIds.lostFocusRow;
            visible = mode != 2 && format.supportsFocusEvents();
            setViewVisible(resId, visible);
            if (visible) {
                bindEventButton(resId, ResourceIds.lostFocusButton, "LOST_FOCUS", lostFocusListener);
            }

            resId = ResourceIds.changeRow;
            visible = format.supportsChangeEvent(mode == 2);
            setViewVisible(resId, visible);
            if (visible) {
                bindEventButton(resId, ResourceIds.changeButton, "ON_CHANGE", changeListener);
            }
        } else {
            setViewVisible(ResourceIds.remoteLinkRow, false);
            setViewVisible(ResourceIds.searchableRow, false);
            setViewVisible(ResourceIds.gotFocusRow, false);
            setViewVisible(ResourceIds.lostFocusRow, false);
            setViewVisible(ResourceIds.changeRow, false);
        }

        setViewVisible(ResourceIds.summaryRow, format.supportsSummary());
        setViewVisible(ResourceIds.hiddenRow, format.supportsHidden());
        setViewVisible(ResourceIds.keepLastRow, format.supportsKeepLast());
        setViewVisible(ResourceIds.multiLineRow, format.supportsMultiLine());
        setViewVisible(ResourceIds.autoCorrectRow, format.supportsAutoCorrect());
        setViewVisible(ResourceIds.autoFillRow, format.supportsAutoFill());
        visible = format == EntryType.FORMAT_PICTURE;
        setViewVisible(ResourceIds.pictureRow, visible);
        if (visible) {
            setupPictureSettings();
        }

        // A default number format is created when none was loaded. The position, separator and
        // currency controls are filled only once so later refreshes keep the user's selections.
        if (format.hasNumberFormat()) {
            setViewVisible(ResourceIds.positionRow, true);
            setViewVisible(ResourceIds.currencyRow, true);
            if (numberFormat == null) {
                numberFormat = new NumberFormat();
            }

            if (!numberFormatLoaded) {
                numberFormatLoaded = true;
                setListValues(ResourceIds.positionList, numberFormat.getPositionItems(this.getResources(), format.getNumberStyle()));
                setListValues(ResourceIds.separatorList, numberFormat.getSeparatorItems(this.getResources()));
                setTextOf(ResourceIds.currencyEdit, numberFormat.getCurrencySymbol());
            }

            ListBox separatorBox = (ListBox) findControl(ResourceIds.separatorList);
            // The listener is reattached on each pass; the decimals row follows whether the
            // selected separator needs decimals.
            separatorBox.setOnItemSelectedListener(refreshListener);
            ListItem<NumberSeparator> item = separatorBox.getSelected();
            setViewVisible(ResourceIds.decimalRow, item.getValue().needsDecimals());
        } else {
            setViewVisible(ResourceIds.positionRow, false);
            setViewVisible(ResourceIds.currencyRow, false);
            setViewVisible(ResourceIds.decimalRow, false);
        }

        resId = ResourceIds.restrictRow;
        visible = isLookupMode();
        setViewVisible(resId, visible);
        if (visible) {
            findControl(ResourceIds.optionsLayout).requestLayout();
        }

        resId = ResourceIds.lookupRow;
        visible = format.supportsLookup();
        setViewVisible(resId, visible);
        // Formats without lookup support drop back to mode 0, so the values row hides and
        // fillIntent clears the autocomplete and values flags.
        if (!visible) {
            findControl(ResourceIds.valuesRow).setVisibility(View.GONE);
            mode = 0;
        }

        setViewVisible(ResourceIds.valuesRow, mode == 2);
        updateInitRow();
        updateLookupRow();
        setViewVisible(ResourceIds.hintRow, format.supportsHint());
        // The mode list is rebuilt only after mode may have been reset above, so its selection
        // matches.
        setupLookupBox();
        ((HelpTextView) findControl(ResourceIds.formatHelp)).setHelpRes(format.getGroup().getHelpRes());
        if (format == EntryType.FORMAT_SIGNATURE) {
            TextView button = (TextView) findControl(ResourceIds.signatureText);
            button.setVisibility(View.VISIBLE);
            button.setText(getString(StringIds.signatureNote));
        } else {
            findControl(ResourceIds.signatureText).setVisibility(View.GONE);
        }

        refreshViews();
    }

    /**
     * Alert pointing to the pro edition, shown when a math result arrives without math enabled.
     */
    private void showProAlert() {
        Intent intent = AlertAct.createIntent(activity, getString(StringIds.proTitle),
                getFormattedString(StringIds.proMessage, Edition.getStoreName()), AlertAct.CancelMode.GARVALIO_PRO);
        activity.startActivity(intent);
    }

    /**
     * Parses the count edit with 1 as the default for count formats and clears countData for any
     * other format; this.format decides which branch runs.
     */
    private void saveCountValue() {
        if (format == EntryType.FORMAT_COUNT || format == EntryType.FORMAT_COUNT_DN) {
            countData.putInt("C", ViewUtils.parseInt(((EditText) findControl(ResourceIds.countEdit)).getText().toString(), 1));
        } else {
            countData.clear();
        }

    }

    /**
     * Clears the got-focus command when the format has no focus events or values mode is active.
     */
    private void removeGotFocusEvent() {
        if (!format.supportsFocusEvents() || mode == 2) {
            eventData.remove("GOT_FOCUS");
        }

    }

    /**
     * Clears the lost-focus command under the same rule as the got-focus command.
     */
    private void removeLostFocusEvent() {
        if (!format.supportsFocusEvents() || mode == 2) {
            eventData.remove("LOST_FOCUS");
        }

    }

    /**
     * Clears the change command when the format cannot fire it in the current mode.
     */
    private void removeChangeEvent() {
        if (!format.supportsChangeEvent(mode == 2)) {
            eventData.remove("ON_CHANGE");
        }

    }

    /**
     * A system directory stores the selected list item's text, and a user directory stores the
     * typed path. Both are stored with their type, and any non-picture format clears the store.
     */
    private void savePictureDir() {
        if (format == EntryType.FORMAT_PICTURE) {
            String type;
            String name;
            boolean useSysDir = ((RadioButton) findControl(ResourceIds.sysDirRadio)).isChecked();
            if (useSysDir) {
                type = "sysDir";
                name = ((ListBox) findControl(ResourceIds.dirList)).getSelected().getText().toString();
            } else {
                type = "userDir";
                name = ((EditText) findControl(ResourceIds.dirEdit)).getText().toString();
            }

            pictureData.putString("dirName", name);
            pictureData.putString("dirType", type);
        } else {
            pictureData.clear();
        }

    }

    // A user-chosen picture folder must be named and exist as a directory
    private boolean isPictureDirValid() {
        if ("userDir".equals(pictureData.getString("dirType", "sysDir"))) {
            String dirName = pictureData.getString("dirName", null);
            if (TextUtils.isEmpty(dirName)) {
                ((GarvalioApp) activity.getApplication()).showResource(StringIds.dirNameMissing, 1);
                return false;
            }
            // A missing or non-directory path shows the dirNotFound message; system directory
            // choices are never checked.
            File dir = ViewUtils.getSdFile(dirName);
            if (dir == null || !dir.isDirectory()) {
                ((GarvalioApp) activity.getApplication()).showResource(StringIds.dirNotFound, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * The superclass is checked first. After that the stores are normalized to the final format
     * and mode, defaults are applied, unsupported flag bits are cleared and every value is written
     * to the result. Returning false for an invalid picture folder leaves the hint, format and
     * number-format extras already written.
     */
    @Override
    boolean fillIntent(Intent result) {
        if (!super.fillIntent(result)) {
            return false;
        } else {
            saveCountValue();
            savePictureDir();
            renameListEntries();
            removeLostFocusEvent();
            removeGotFocusEvent();
            removeChangeEvent();
            // An empty prompt falls back to the field name only if defaults were never applied.
            // Example: a name "Qty" with an empty prompt and no earlier default fill stores "Qty"
            // as the prompt.
            String value = getTextOf(ResourceIds.promptEdit);
            if (TextUtils.isEmpty(value) && !defaultsApplied && !readOnly) {
                value = getItemName();
            }

            ItemProperty.PROMPT_VALUE.setValue(valueBinders, value, false);
            value = getTextOf(ResourceIds.hintEdit);
            if (TextUtils.isEmpty(value) && !defaultsApplied && !readOnly) {
                value = getItemName();
            }

            result.putExtra("item.hint", value);
            result.putExtra("item.format", format.toString());
            // Only formats with number formatting write a number format extra.
            if (format.hasNumberFormat()) {
                result.putExtra("item.numberFormat", buildNumberFormat());
            }

            if (format == EntryType.FORMAT_PICTURE && !isPictureDirValid()) {
                return false;
            } else {
                // Each option below keeps its checkbox value only when the format supports it;
                // otherwise its bit is cleared.
                if (format.supportsRequired()) {
                    flags = DbQuery.setRequired(((CheckBox) findControl(ResourceIds.requiredCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setRequired(false, flags);
                }

                if (format.supportsHidden()) {
                    flags = DbQuery.setHidden(((CheckBox) findControl(ResourceIds.hiddenCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setHidden(false, flags);
                }

                if (format.supportsLocked()) {
                    flags = DbQuery.setLocked(((CheckBox) findControl(ResourceIds.lockedCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setLocked(false, flags);
                }

                if (format.supportsKeepLast()) {
                    flags = DbQuery.setKeepLast(((CheckBox) findControl(ResourceIds.keepLastCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setKeepLast(false, flags);
                }

                if (format.supportsMultiLine()) {
                    flags = DbQuery.setMultiLine(((CheckBox) findControl(ResourceIds.multiLineCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setMultiLine(false, flags);
                }

                if (format.supportsKeyField()) {
                    flags = DbQuery.setKeyField(((CheckBox) findControl(ResourceIds.keyFieldCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setKeyField(false, flags);
                }

                if (format.supportsAutoCorrect()) {
                    // Editable text fields always get auto-correct, whatever the checkbox shows;
                    // read-only text fields use the checkbox.
                    if (!readOnly && format == EntryType.FORMAT_TEXT) {
                        flags = DbQuery.setAutoCorrect(true, flags);
                    } else {
                        flags = DbQuery.setAutoCorrect(((CheckBox) findControl(ResourceIds.autoCorrectCheck)).isChecked(), flags);
                    }
                } else {
                    flags = DbQuery.setAutoCorrect(false, flags);
                }

                if (format.supportsSearch()) {
                    flags = DbQuery.setSearchable(((CheckBox) findControl(ResourceIds.searchableCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setSearchable(false, flags);
                }

                if (format.supportsSummary()) {
                    flags = DbQuery.setInSummary(((CheckBox) findControl(ResourceIds.summaryCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setInSummary(false, flags);
                }

                if (format.supportsAutoFill()) {
                    flags = DbQuery.setAutoFill(((CheckBox) findControl(ResourceIds.autoFillCheck)).isChecked(), flags);
                } else {
                    flags = DbQuery.setAutoFill(false, flags);
                }

                // Values mode drops the lookup equation, and a format without math drops both
                // equation and initial value, before they are written.
                if (mode == 2) {
                    equation = null;
                }

                if (!isEquationSupported()) {
                    equation = null;
                    initValue = null;
                }

                // Exactly one mode flag can be set: autocomplete for mode 1, values for mode 2,
                // and neither for mode 0.
                flags = DbQuery.setAutocomplete(mode == 1, flags);
                flags = DbQuery.setValuesMode(mode == 2, flags);
                result.putExtra("garvalio.math.equation", equation);
                result.putExtra("garvalio.math.init", initValue);
                result.putExtra("garvalio.link", link);
                if (isLookupMode()) {
                    // Restrict-to-list is stored only in lookup mode and never for a key field.
                    flags = DbQuery.setRestrictToList(((CheckBox) findControl(ResourceIds.restrictCheck)).isChecked() && !isFlagChecked(), flags);
                } else {
                    flags = DbQuery.setRestrictToList(false, flags);
                }

                writeDataJson(result);
                // Flags are written only after every bit above has been settled.
                result.putExtra("com.sailform.flags", flags);
                ItemProperty[] properties = ItemProperty.values();
                int propertyCount = properties.length;

                // Finally every property binder writes its value into the result.
                for (int i = 0; i < propertyCount; ++i) {
                    ItemProperty prop = properties[i];
                    prop.writeTo(valueBinders, result);
                }

                return true;
            }
        }
    }

    /**
     * Returns at the first difference found. Property binders come first, then the superclass,
     * flags, texts, format, checkboxes against flags, equations and stores. Later checks such as
     * isCountChanged, isEventsChanged, isPictureChanged and buildNumberFormat also update stores
     * or preferences while they check.
     */
    @Override
    boolean isModified() {
        ItemProperty[] properties = ItemProperty.values();
        int propertyCount = properties.length;

        for (int i = 0; i < propertyCount; ++i) {
            ItemProperty property = properties[i];
            if (property.isChanged(valueBinders)) {
                return true;
            }
        }

        if (super.isModified()) {
            return true;
        } else if (flags != initialFlags) {
            return true;
        } else if (ViewUtils.differs(promptValue, getTextOf(ResourceIds.promptEdit))) {
            return true;
        } else if (ViewUtils.differs(hint, getTextOf(ResourceIds.hintEdit))) {
            return true;
        } else if (originalFormat != format) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.requiredCheck)).isChecked() != DbQuery.isRequired(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.hiddenCheck)).isChecked() != DbQuery.isHidden(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.lockedCheck)).isChecked() != DbQuery.isLocked(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.keepLastCheck)).isChecked() != DbQuery.isKeepLast(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.multiLineCheck)).isChecked() != DbQuery.isMultiLine(flags)) {
            return true;
        } else if (isFlagChecked() != DbQuery.isKeyField(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.autoCorrectCheck)).isChecked() != DbQuery.isAutoCorrect(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.searchableCheck)).isChecked() != DbQuery.isSearchable(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.summaryCheck)).isChecked() != DbQuery.isInSummary(flags)) {
            return true;
        } else if (((CheckBox) findControl(ResourceIds.autoFillCheck)).isChecked() != DbQuery.isAutoFill(flags)) {
            return true;
        } else if (ViewUtils.differs(equation, equationFromIntent)) {
            return true;
        } else if (ViewUtils.differs(initValue, initFromIntent)) {
            return true;
        } else if (listData.isChanged()) {
            return true;
        } else if (countData.isChanged()) {
            return true;
        } else if (pictureData.isChanged()) {
            return true;
        } else if (isCountChanged()) {
            return true;
        } else if (hasLookupChanged()) {
            return true;
        } else if (isEventsChanged()) {
            return true;
        } else if (ViewUtils.differs(link, linkFromIntent)) {
            return true;
        } else if (isPictureChanged()) {
            return true;
        } else if (mode != originalMode) {
            return true;
        } else {
            // Compares the loaded or default number format with what the controls produce now;
            // buildNumberFormat yields null for formats without number formatting.
            NumberFormat original = numberFormat;
            return !NumberFormat.same(original, buildNumberFormat());
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 2 lookup equation, 3 init value, 4
        // remote link, 5 conversion warning, 6 conversion error, 7 list values, 10 to 12 focus and
        // change events.
        switch(requestCode) {
            // Math results are accepted only with math enabled. Without it the pro alert appears
            // whatever the result code.
            case 2:
                if (mathEnabled) {
                    if (resultCode == Activity.RESULT_OK) {
                        equation = data.getStringExtra("garvalio.math.equation");
                        bindEquationRow();
                        refreshViews();
                    }
                } else {
                    showProAlert();
                }
                break;
            // The initial-value editor returns its text under the same equation key as the lookup
            // equation.
            case 3:
                if (mathEnabled) {
                    if (resultCode == Activity.RESULT_OK) {
                        initValue = data.getStringExtra("garvalio.math.equation");
                        bindInitEquationRow();
                        refreshViews();
                    }
                } else {
                    showProAlert();
                }
                break;
            // On OK the conversion warning returns the target format, which is applied directly.
            // On cancel the lists return to the current format.
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    applyFormat(EntryType.valueOf(data.getStringExtra("item.format")));
                } else {
                    restoreSelections();
                }
                break;
            // A conversion error can only be dismissed, so the lists are always restored.
            case 6:
                restoreSelections();
                break;
            // An empty returned list clears the stored values and leaves the list flags unchanged.
            // Otherwise the inverted "clear" and "edit" answers turn back into the kept and locked
            // flags.
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    String dataText = data.getStringExtra("listvalues");
                    if (!TextUtils.isEmpty(dataText)) {
                        listData.setJson(dataText);
                        flags = DbQuery.setListKept(!data.getBooleanExtra("listClear", false), flags);
                        flags = DbQuery.setListLocked(!data.getBooleanExtra("listEdit", false), flags);
                        flags = DbQuery.setLastDefault(data.getBooleanExtra("lastDefault", false), flags);
                        flags = DbQuery.setMultiSelect(data.getBooleanExtra("multiSelect", false), flags);
                    } else {
                        listData.clear();
                    }
                }
                break;
            // Event editors return the command under the "garvalio.link" key; the button is
            // rebound so it shows the new text.
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    eventData.putCommand("GOT_FOCUS", data.getStringExtra("garvalio.link"));
                    bindEventButton(ResourceIds.gotFocusRow, ResourceIds.gotFocusButton, "GOT_FOCUS", gotFocusListener);
                    refreshViews();
                }
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    eventData.putCommand("LOST_FOCUS", data.getStringExtra("garvalio.link"));
                    bindEventButton(ResourceIds.lostFocusRow, ResourceIds.lostFocusButton, "LOST_FOCUS", lostFocusListener);
                    refreshViews();
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    eventData.putCommand("ON_CHANGE", data.getStringExtra("garvalio.link"));
                    bindEventButton(ResourceIds.changeRow, ResourceIds.changeButton, "ON_CHANGE", changeListener);
                    refreshViews();
                }
                break;
            // The returned link replaces the working copy, and the link row is rebuilt from it.
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    link = data.getStringExtra("garvalio.link");
                    updateLinkRow();
                    logEvent("Link out");
                    refreshViews();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing to add here; the constructor and refreshUi set up all controls.
     */
    @Override
    void initControls() {
    }

    private void logEvent(String flow) {}
}
