/*
 * Base of every command parameter value: it holds the parameter it fills and whether it is always
 * shown, and writes both into the JSON each subclass extends. The callback interface is how a kind
 * hands a loaded list of choices back to the screen, and each of its methods does nothing unless
 * overridden. The default list row uses getValue's text, so subclasses mostly override getValue,
 * toJson and equals. Base hashing uses only the kind, which subclasses combine with their own
 * fields.
 */
package com.garvalio.params;

import android.content.Context;
import android.os.Parcel;
import android.widget.ListAdapter;

import com.garvalio.command.ClearMode;
import com.garvalio.command.Command;
import com.garvalio.command.CommandParam;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of one command parameter: which parameter it fills and whether it is always shown.
 */
public abstract class ListBoxData {

    /** No preselected entry in a loaded list. */
    public static final ListBoxData DEFAULT_SELECTION = null;
    /** Items are kept as the list built them. */
    public static final Command.CommandCallback<ListBoxData> DEFAULT_CREATOR = null;

    /** Parameters that name a report. */
    public interface Reportable {
        /**
         * The guid that identifies the report.
         */
        String getGuid();

        String getName();
    }

    /** Receives what a parameter offers for choosing its value. */
    public interface ListBoxCallback<T extends ListBoxData> {
        /**
         * The main entry for a loaded list of choices; the ClearMode overload forwards here.
         */
        default void onLoaded(List<? extends ListItem<? extends ListBoxData>> items, ListBoxData selection, ListBoxListener.ListBoxItemCallback mode, Command.CommandCallback<? extends ListBoxData> creator) {
        }

        default void onLoaded(List<? extends ListItem<? extends ListBoxData>> items, ListBoxData selection, ClearMode mode, Command.CommandCallback<? extends ListBoxData> creator) {
            // Converts the mode, so a receiver only needs to override the item-callback form.
            onLoaded(items, selection, mode.toItemCallback(), creator);
        }

        default void onAdapter(ListAdapter from) {
        }

        default void onItem(ListBoxItem item) {
        }

        default void onList(List<ListItem<ListBoxData>> list, ListBoxData lbd, ListBoxListener.ListBoxItemCallback context, Command.CommandCallback<ListBoxData> command) {
        }
    }

    /**
     * Which parameter this value fills; its name is written under "type" and read back by
     * CommandKind.applyJson.
     */
    private final CommandParam kind;
    private final boolean showAlways;

    protected ListBoxData(CommandParam kind, boolean showAlways) {
        this.kind = kind;
        this.showAlways = showAlways;
    }

    public CommandParam getKind() {
        return kind;
    }

    public boolean isShowAlways() {
        return showAlways;
    }

    /** The value a command reads from this parameter. */
    public Object getValue() {
        return null;
    }

    protected JSONObject baseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", kind.name());
        // showAlways is read back by CommandKind.parse, which defaults it to false when missing.
        json.put("showAlways", showAlways);
        return json;
    }

    public abstract JSONObject toJson() throws JSONException;

    /** Adds the values beyond the type to a stored parameter. */
    public void writeExtras(JSONObject json) throws JSONException {
        // Copies every key except "type", so showAlways goes too; for example
        // {"type":"SOUND","showAlways":false,"style":"STANDARD"} adds showAlways and style to
        // json.
        JSONObject own = toJson();
        for (java.util.Iterator<String> keys = own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"type".equals(key)) {
                json.put(key, own.get(key));
            }
        }
    }

    public void writeToParcel(Parcel out) {
        // The kind is written by name and showAlways as one byte, 1 for true and 0 for false; a
        // reader must take them in this order.
        out.writeString(kind.name());
        out.writeByte((byte) (showAlways ? 1 : 0));
    }

    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        Object value = getValue();
        // With no value the row shows the kind's name, for example "SOUND".
        return createItem(isSelected, value != null ? value.toString() : kind.name(), -1);
    }

    protected ListItem<ListBoxData> createItem(boolean isSelected, String label, int helpRes) {
        // The kind's ordinal is passed to the row alongside the label, and -1 fills the last slot.
        return new ListItem<ListBoxData>(this, label, isSelected, kind.ordinal(), helpRes, -1);
    }

    @Override
    public int hashCode() {
        // Subclasses without an equals of their own keep identity equality, which this hash still
        // agrees with.
        return kind.hashCode();
    }
}
