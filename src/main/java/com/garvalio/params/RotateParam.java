/*
 * Holds a picture orientation as a list-box parameter of kind PIC_ROTATE. buildOptions offers four
 * orientations, -2, -1, 270 and 90 in that order, under a header, and marks the one equal to the
 * current parameter. Labels and help text come from switches over the same four values. The value
 * is saved as an integer under orientation and read back by fromJson.
 */
package com.garvalio.params;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.command.CommandParam;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RotateParam extends ListBoxData {
    private final int orientation;

    public RotateParam(boolean showAlways, int orientation) {
        super(CommandParam.PIC_ROTATE, showAlways);
        this.orientation = orientation;
    }

    public static void appendDescription(FileOutputStream writer, int step, StringBuilder indent, List<String> params, JSONObject json) {
        // optInt gives 0 when orientation is missing, so the text reads "Orientation 0".
        indent.append(" Orientation " + json.optInt("orientation"));
    }

    public static void buildOptions(CommandTask context, ListBoxData current, CommandParam param, ListBoxData.ListBoxCallback callback) {
        List<ListItem<? extends ListBoxData>> items = new ArrayList<>();
        items.add(new ListItem<ListBoxData>(null, null,
                                            SpannableKt.createErrorSpan(context.getContext().getString(StringIds.rotate_header)),
                                            true, DrawableIds.option_header, -1, DrawableIds.header_style));
        items.add(makeItem(context.getContext(), -2, current));
        items.add(makeItem(context.getContext(), -1, current));
        items.add(makeItem(context.getContext(), 270, current));
        items.add(makeItem(context.getContext(), 90, current));

        callback.onLoaded(items, ListBoxData.DEFAULT_SELECTION, ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, ListBoxData.DEFAULT_CREATOR);
    }

    /**
     * Any integer is accepted here, but toListItem throws IllegalStateException for values outside
     * the four listed ones, e.g. 180.
     */
    public static RotateParam fromJson(JSONObject json, boolean showAlways) throws JSONException {
        String typeName = json.getString("type");
        if (!typeName.equals(CommandParam.PIC_ROTATE.toString()))
           throw new JSONException("PictureRotateParam: Type not correct " + typeName);
        int orient = json.getInt("orientation");
        return new RotateParam(showAlways, orient);
    }

    /**
     * Maps -2 to the rotate_undefined help id, -1 to rotate_normal, and 90 and 270 to their own
     * ids. This switch and getOrientationText must cover the same values as buildOptions.
     */
    private int getOrientationHelpRes() {
        switch (getOrientation()) {
            case -2:
                return StringIds.rotate_undefined_help;
            case -1:
                return StringIds.rotate_normal_help;
            case 90:
                return StringIds.rotate_90_help;
            case 270:
                return StringIds.rotate_270_help;
            default:
                throw new IllegalStateException("PictureRotateParam.getOrientationHelpRes invalid = " + getOrientation());
        }
    }

    private String getOrientationText(Context context) {
        switch (getOrientation()) {
            case -2:
                return context.getString(StringIds.rotate_undefined);

            case -1:
                return context.getString(StringIds.rotate_normal);

            case 90:
                return context.getString(StringIds.rotate_90);
            case 270:
                return context.getString(StringIds.rotate_270);
            default:
                throw new IllegalStateException("PictureRotateParam.getOrientation invalid = " + getOrientation());
        }
    }

    /**
     * Builds one option and marks it selected when it equals current; a null current matches
     * nothing.
     */
    private static ListItem<? extends ListBoxData> makeItem(Context context, int orientation, ListBoxData current) {
        RotateParam option = new RotateParam(false, orientation);
        boolean isSelected = option.equals(current);
        return option.toListItem(context, isSelected);
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = super.baseJson();
        json.put("orientation", orientation);
        return json;
    }

    /**
     * Equality uses the orientation alone, so an option built by makeItem matches a current param
     * whatever its showAlways flag.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof RotateParam))
            return false;
        return ((RotateParam)other).getOrientation() == orientation;
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the orientation, e.g. 31 times the base hash plus 90 for the 90
        // option.
        return 31 * super.hashCode() + orientation;
    }

    @Override
    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        return createItem(isSelected, getOrientationText(context), getOrientationHelpRes());
    }
}
