/*
 * Keeps a per-group cache of named data variables, filled from EntryDb either synchronously
 * (getVariables, getVariable) or asynchronously (loadVariables), and shared through the static map
 * variablesByGroup. Group data strings carry variables under a "groupVars" JSON key:
 * injectGroupVars adds them from the cache, and extractGroupVars strips them out and merges them
 * into the cache and database through saveVariables. showVariablePopup builds sorted list items
 * through showVariableList and then places a popup centered on a view. replaceVariables
 * substitutes cached values for variable tokens in text. saveVariables and removeVariable lock the
 * single INSTANCE while changing a cached map and the database.
 */
package com.garvalio.runtime;

import android.graphics.Rect;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.BackgroundExecutor;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.form.db.EntryDb;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.VariableToken;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.popup.ListSource;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupPlacement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupVarManager {
    public static final GroupVarManager INSTANCE = new GroupVarManager();

    /**
     * Outer key is the group guid and inner key is the variable name; inner maps are the live
     * cached objects, so callers of getVariables that change the returned map change the cache.
     */
    private static final HashMap<String, HashMap<String, DataVariable>> variablesByGroup = new HashMap<>();
    /**
     * Orders by entry type first, then by case-insensitive name.
     */
    private static final Comparator<DataVariable> variableOrder = VariableComparator.INSTANCE;

    private GroupVarManager() {
    }

    /**
     * Returns globalData unchanged when there are no variables or the JSON fails to parse;
     * otherwise "groupVars" is set to the array, replacing any earlier value, and the rest of the
     * object is kept, e.g. {"a":1} plus one variable gives an object holding both "a" and a
     * one-element "groupVars".
     */
    public static final String withGroupVars(
            HashMap<String, DataVariable> groupVars, String globalData) {
        if ((groupVars != null) && (groupVars.size() > 0)) {
            try {
                JSONObject dataObj;
                if (!TextUtils.isEmpty(globalData))
                    dataObj = new JSONObject(globalData);
                else
                    dataObj = new JSONObject();
                JSONArray arr = INSTANCE.toJsonArray(groupVars);
                dataObj.put("groupVars", arr);
                globalData = dataObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return globalData;
    }
    /**
     * Elements that are not objects are logged and skipped, and null results from fromJson are
     * dropped; the rest are merged into the group's cache and persisted, with no completion
     * callback.
     */
    private final void parseGroupVars(FormContext groupContext, JSONArray varsArray) {
        int count = varsArray.length();
        ArrayList<DataVariable> vars = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            try {
                DataVariable var = DataVariable.companion.fromJson(varsArray.getJSONObject(i));

                if (var != null) vars.add(var);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveVariables(groupContext, vars, null);
    }
    /**
     * Returns null when the group has no variable with this name, which replaceVariables treats as
     * an empty value.
     */
    private final String getDisplayValue(GroupAccess groupAccess, String name) {
        String value = null;
        DataVariable var = getVariable(groupAccess, name);
        if (var != null) value = var.getCurrentValue();
        return value;
    }

    /**
     * Array order follows HashMap iteration, not variableOrder.
     */
    private final JSONArray toJsonArray(HashMap<String, DataVariable> groupVars) {
        JSONArray array = new JSONArray();
        for (DataVariable var : groupVars.values()) {
            array.put(var.toJson());
        }
        return array;
    }
    /**
     * On a cache miss this loads the group's variables from EntryDb on the calling thread.
     */
    public final String injectGroupVars(GroupAccess groupAccess, String groupData) {
        HashMap<String, DataVariable> groupVars = getVariables(groupAccess);

        return withGroupVars(groupVars, groupData);
    }
    /**
     * Merges by name, so an incoming variable replaces a cached one with the same name and other
     * cached variables stay; then the whole group map, not only varList, is written to the
     * database on the calling thread.
     */
    public final synchronized void saveVariables(
            FormContext groupContext, List<DataVariable> varList, Runnable onComplete) {
        GroupAccess groupAccess = groupContext.groupAccess;
        HashMap<String, DataVariable> variables = getVariables(groupAccess);
        String name;
        for (DataVariable var : varList)
        {
            name = var.getName();
            variables.put(name, var);
        }

        EntryDb.saveVariables(groupContext, variables.values());
        // The callback is posted to the UI thread, so it runs after this method returns.
        if (onComplete != null) groupContext.getActivity().runOnUiThread(onComplete);
    }
    /**
     * The work runs on the background executor and takes the same lock as saveVariables, so a
     * removal and a save for the shared cache do not interleave.
     */
    public final void removeVariable(
            final FormContext groupContext,
            final DataVariable variable,
            final Runnable onComplete) {
          BackgroundExecutor.getInstance().execute(new Runnable() {
              @Override
              public final void run() {
                  synchronized (GroupVarManager.this) {
                      HashMap<String, DataVariable> variables = variablesByGroup.get(groupContext.getGroupGuid());
                      // The cached map is touched only if this group was already loaded, but the
                      // database delete happens either way.
                      if (variables != null) variables.remove(variable.getName());
                      EntryDb.deleteVariable(groupContext.groupAccess, variable);
                  }
                  // Posted outside the lock so UI work never holds it.
                  if (onComplete != null) groupContext.getActivity().runOnUiThread(onComplete);

              }
          });
    }
    /**
     * Reverse of withGroupVars: the variables are parsed and saved first, then the key is removed
     * and the remaining JSON returned; without a "groupVars" array, or on a parse error, the input
     * comes back unchanged.
     */
    public final String extractGroupVars(FormContext groupContext, String groupData) {
        try {
            if (!TextUtils.isEmpty(groupData)) {
                JSONObject dataObj = new JSONObject(groupData);
                JSONArray varsArray = dataObj.optJSONArray("groupVars");
                if (varsArray != null) {
                    parseGroupVars(groupContext, varsArray);
                    dataObj.remove("groupVars");
                    groupData = dataObj.toString();
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return groupData;
    }
    /**
     * On a cache hit the callback runs at once on the caller's thread; on a miss it runs from
     * EntryDb's callback after the result is cached, so callers cannot assume which thread they
     * are on.
     */
    public final void loadVariables(
            GroupAccess groupAccess,
            Function1<? super HashMap<String, DataVariable>, Unit> onGlobalsLoaded) {
        HashMap<String, DataVariable> vars = variablesByGroup.get(groupAccess.groupGuid);
        if (vars != null) {
            onGlobalsLoaded.invoke(vars);
        } else {
            EntryDb.loadVariablesAsync(groupAccess, new EntryDb.RepositoryCallback()
            {
                @Override
                public final void onVariablesLoaded(HashMap<String, DataVariable> vars) {
                    variablesByGroup.put(groupAccess.groupGuid, vars);
                    onGlobalsLoaded.invoke(vars);
                }
            });
        }
    }
    /**
     * Same lazy load as getVariable, but returns the whole cached map instead of one entry.
     */
    public final HashMap<String, DataVariable> getVariables(GroupAccess  groupAccess) {
        HashMap<String, DataVariable> vars = variablesByGroup.get(groupAccess.groupGuid);
        if (vars == null) {
            vars = EntryDb.loadVariables(groupAccess);
            variablesByGroup.put(groupAccess.groupGuid, vars);
        }
        return vars;
    }
    /**
     * Produces an optional Clear item with id 1, an always-present None item with id 2, then one
     * item per variable in variableOrder; the list goes to listValues, possibly off the UI thread.
     */
    public final void showVariableList(
            FormContext groupContext,
            final boolean hasClear,
            String currentVariableName,
            final EntryTypeGroup entryTypeGroup,
            Function1<? super List<? extends ListItem<DataVariable>>, Unit> listValues) {
        GroupAccess groupAccess = groupContext.groupAccess;
        loadVariables(groupAccess, new Function1<HashMap<String, DataVariable>, Unit>() {
            @Override
            public final Unit invoke(HashMap<String, DataVariable> vars) {
                String label;
                ArrayList<ListItem<DataVariable>> items = new ArrayList<>();
                EntryTypeGroup group = null;
                List<DataVariable> variables = sortVariables(vars);
                if (hasClear) {
                    label = groupContext.getString(StringIds.clear);
                    SpannedString clearText = SpannableKt.createColorSpan(label, groupContext.getContext().getResources().getColor(ResourceIds.clear_text));
                    items.add(new ListItem<>(1, clearText, null,
                            false, -1, -1, DrawableIds.ic_clear));
                }

                label = groupContext.getString(StringIds.option_none);
                SpannedString noneText = SpannableKt.createColorSpan(label, groupContext.getContext().getResources().getColor(ResourceIds.none_text));
                items.add(new ListItem<>(2, noneText, null,
                        false, -1, StringIds.option_none_description, DrawableIds.ic_none));
                for (DataVariable var : variables) {
                    EntryTypeGroup curGroup = var.getGroup();
                    String name = var.getName();
                    // TextUtils.equals accepts nulls, so a null currentVariableName selects
                    // nothing.
                    boolean selected = TextUtils.equals(name, currentVariableName);
                    // group starts null, so the first variable always opens a header item; later
                    // ones open one only when their group object differs from the previous
                    // variable's.
                    if (group != curGroup) {
                        group = curGroup;
                        String groupText = curGroup.getLabel(groupContext.getContext());
                        // The second argument is whether this variable's group can convert to the
                        // requested entryTypeGroup.
                        SpannedString listText = SpannableKt.createEnabledSpan(name, curGroup.canConvert(entryTypeGroup));
                        items.add(new ListItem<>(var, groupText, DrawableIds.ic_group, listText,
                                selected, -1, -1, -1));
                    } else {
                        SpannedString listText = SpannableKt.createEnabledSpan(name, curGroup.canConvert(entryTypeGroup));
                        items.add(new ListItem<>(var, listText, selected,
                                -1, -1, -1));
                    }
                }
                listValues.invoke(items);
                return Unit.INSTANCE;
            }
        });
    }
    /**
     * Returns a new sorted list and leaves the map untouched.
     */
    public final List<DataVariable> sortVariables(HashMap<String, DataVariable> varsHash) {
        Collection<DataVariable> collection = varsHash.values();
        return CollectionsKt.sortedWith(collection, variableOrder);
    }


    public final DataVariable getVariable(GroupAccess groupAccess, String name) {
        HashMap<String, DataVariable> vars = variablesByGroup.get(groupAccess.groupGuid);
        if (vars == null) {
            vars = EntryDb.loadVariables(groupAccess);
            variablesByGroup.put(groupAccess.groupGuid, vars);
        }
        return vars.get(name);
    }
    /**
     * Returns null for an unknown name; otherwise the value is formatted for targetType.
     */
    public final String getVariableText(GroupAccess groupAccess, String name, EntryTypeGroup targetType) {
        DataVariable var = getVariable(groupAccess, name);
        if (var != null) {
            return var.getFormattedValue(targetType);
        }
        return null;
    }
    public final void showVariablePopup(final FormContext groupContext,
                                        final View view,
                                        final boolean hasClear,
                                        String currentVariableName,
                                        final EntryTypeGroup entryTypeGroup,
                                        final Function3<? super PopupItem, ? super Integer, ? super Boolean, Unit> popupListener) {
        Display display = groupContext.getActivity().getWindowManager().getDefaultDisplay();
        final int margin = groupContext.getContext().getResources()
                .getDimensionPixelSize(DimenIds.popup_margin);
        // maxWidth is the right-edge limit; the margin applies on the left as well through the
        // clamps below.
        final int maxWidth = display.getWidth() - margin;
        showVariableList(groupContext, hasClear, currentVariableName, entryTypeGroup, new Function1<List<? extends ListItem<DataVariable>>, Unit>() {
            @Override
            public final Unit invoke(List<? extends ListItem<DataVariable>> values) {
                // showVariableList's callback may arrive off the UI thread, so the popup is built
                // and shown on it.
                groupContext.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ListSource listSource =
                                new ListSource(
                                        groupContext.getActivity(),
                                        "GroupVars",
                                        PopupPlacement.PopupPosition.STRETCH_FIT,
                                        popupListener != null ? new PopupCallbackAdapter(popupListener) : null);
                        listSource.setItems(groupContext.getActivity(), values, ListSource.ListOption.ADD_DIVIDER);
                        // Integer halves drop a pixel on odd widths, e.g. 401 gives left and right
                        // 200 either side of center.
                        int popupWidth = listSource.measureWidth(maxWidth);
                        Rect location = ViewUtils.getScreenRect(view);
                        int center = location.centerX();
                        // Center the popup on the view, then shift it back inside the screen margins
                        int left = center - popupWidth / 2;
                        int right = center + popupWidth / 2;
                        // Example with maxWidth 1040 and margin 40: width 400 at center 1000 gives
                        // 800..1200, shifted to 640..1040.
                        if (right > maxWidth) {
                            left -= right - maxWidth;
                            right = maxWidth;
                        }
                        // Example: width 400 at center 100 gives -100..300, shifted to 40..440.
                        if (left < margin) {
                            right += margin - left;
                            left = margin;
                        }
                        // These clamps only matter when the popup is wider than the space, e.g.
                        // width 1040 at center 540 ends as 40..1040, 1000 wide.
                        right = Math.min(maxWidth, right);
                        left = Math.max(margin, left);
                        PopupViewLayout layout = PopupViewLayout.forView(view);
                        // The view's screen top and bottom are given as the vertical anchor.
                        layout.showPopup(listSource, left, right, location.top, location.bottom, false);
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }
    /**
     * Replaces each variable token in the text with the current value of that variable.
     */
    public final String replaceVariables(GroupAccess groupAccess, String str) {
        // Null or empty text is returned as is.
        if (TextUtils.isEmpty(str)) return str;
        // Quick check that skips the token scan when the marker is absent.
        if (str.contains("$`")) {
            StringBuilder buf = new StringBuilder();
            VariableToken token = SpannableKt.findVariableRange(str);
            String val;
            // Each pass appends the text before the token and its value, then continues on the
            // text after it; unknown names or empty values remove the token and leave nothing in
            // its place.
            while (!token.isEmpty()) {
                String prefix = token.before(str);
                String name = token.getName();
                val = getDisplayValue(groupAccess, name);
                str = token.after(str);
                buf.append(prefix);
                if (!TextUtils.isEmpty(val))
                    buf.append(val);
                token = SpannableKt.findVariableRange(str);
            }
            // Appends whatever follows the last token.
            return buf.append(str).toString();
        }
        return str;
    }
    /**
     * Returns 0 for equal entry types and names differing only in case, e.g. "Total" and "total".
     */
    private static final class VariableComparator<T> implements Comparator<DataVariable> {
        static final VariableComparator INSTANCE = new VariableComparator<>();

        @Override
        public final int compare(DataVariable var1, DataVariable var2) {
            int typeComp = EntryType.compareOrder(var1.getEntryType(), var2.getEntryType());
            if (typeComp != 0) return typeComp;
            return String.CASE_INSENSITIVE_ORDER.compare(var1.getName(), var2.getName());
        }
    }
}
