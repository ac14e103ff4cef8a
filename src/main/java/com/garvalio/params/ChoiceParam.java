/*
 * Holds one enum option as a command parameter value and turns it into JSON, a list row and a
 * label. Subclasses pass the JSON key, a title and the chosen constant. buildChoices lists every
 * constant of the enum through each constant's createParam, so it can mark the row whose value
 * equals the current one. Equality and hashing rest on the constant itself, so two values made
 * separately for the same option match.
 */
package com.garvalio.params;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.command.CommandParam;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parameter whose value is one option of a fixed set, stored under its JSON key by name.
 */
public abstract class ChoiceParam<C extends Enum<C> & Choice<C>, P extends ChoiceParam<C, P>> extends ListBoxData {
    /**
     * The JSON key the option's name is written under; the stored value is read back by that key.
     */
    private final String key;
    private final String title;
    private final C choice;

    protected ChoiceParam(CommandParam kind, boolean showAlways, String key, String title, C choice) {
        super(kind, showAlways);
        this.key = key;
        this.title = title;
        this.choice = choice;
    }

    @Override
    public C getValue() {
        return choice;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson();
        // Stores the constant's name, so renaming a constant breaks reading values stored before.
        json.put(key, choice.name());
        return json;
    }

    @Override
    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        // The label comes from the choice's resources and the help text from its description
        // resource.
        return createItem(isSelected, choice.getLabel(context.getResources()), choice.getDescRes());
    }

    /** A header row, then one row per option, the current one selected. */
    public static <C extends Enum<C> & Choice<C>> void buildChoices(C[] values, CommandTask context, String header,
                                                                   ListBoxData current, ListBoxData.ListBoxCallback callback) {
        List<ListItem<? extends ListBoxData>> items = new ArrayList<>();
        // The header row has no value, so it cannot be chosen; CLEARS_SKIP_FIRST below is passed
        // alongside this leading row.
        items.add(new ListItem<ListBoxData>(null, null, SpannableKt.createErrorSpan(header),
                true, DrawableIds.option_header, -1, DrawableIds.header_style));
        for (C value : values) {
            ListBoxData param = value.createParam();
            // A row is selected only when its parameter equals current, which needs the same
            // subclass and the same constant; a null current selects none.
            items.add(param.toListItem(context.getContext(), param.equals(current)));
        }
        callback.onLoaded(items, ListBoxData.DEFAULT_SELECTION, ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, ListBoxData.DEFAULT_CREATOR);
    }

    @Override
    public boolean equals(Object other) {
        // Needs the exact same class, not a subclass, and compares constants by identity, which
        // holds for enums.
        return other != null && other.getClass() == getClass() && choice == ((ChoiceParam<?, ?>) other).choice;
    }

    @Override
    public int hashCode() {
        // Mixes in the kind's hash from ListBoxData, so equal values, which share a class and a
        // constant, hash alike.
        return super.hashCode() * 31 + choice.hashCode();
    }

    @Override
    public String toString() {
        // For example a title "Crop" and a constant FIT give "Crop FIT".
        return title + " " + choice.name();
    }
}
