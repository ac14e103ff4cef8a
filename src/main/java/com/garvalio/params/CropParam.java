/*
 * Wraps a picture-crop choice as a ChoiceParam parameter of kind PIC_CROP. Static helpers describe
 * its saved JSON, build the selectable options from every CropType value, and rebuild the
 * parameter from JSON.
 */
package com.garvalio.params;

import com.garvalio.StringIds;
import com.garvalio.command.CommandParam;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CropParam extends ChoiceParam<CropType, CropParam> {
    public CropParam(boolean showAlways, CropType crop)
    {
        super(CommandParam.PIC_CROP, showAlways, "cropType", "PICTURE CROP", crop);
    }

    public static void appendDescription(FileOutputStream writer, int step, StringBuilder indent, List<String> params, JSONObject json) {
        // optString yields an empty string when cropType is missing, so only a space is appended.
        indent.append(" " + json.optString("cropType"));
    }

    public static void buildOptions(CommandTask context, ListBoxData current, CommandParam param, ListBoxData.ListBoxCallback callback) {
        ChoiceParam.buildChoices(CropType.values(), context, context.getString(StringIds.crop_header), current, callback);
    }

    /**
     * Both the type and cropType keys must be present, or getString throws. A wrong type is
     * rejected, but a cropType naming no constant, such as "fit_fully" in lower case, quietly
     * becomes FIT_INSIDE.
     */
    public static CropParam fromJson(JSONObject json, boolean showAlways) throws JSONException {
        String typeName = json.getString("type");
        if (!typeName.equals(CommandParam.PIC_CROP.toString()))
            throw new JSONException("PictureCropParam: Type not correct " + typeName);
        CropType cropType = CropType.parseOr(json.getString("cropType"), CropType.FIT_INSIDE);
        return new CropParam(showAlways, cropType);
    }
}
