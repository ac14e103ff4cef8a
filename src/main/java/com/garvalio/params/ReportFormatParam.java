/*
 * Holds the chosen report encoding as a list-box parameter of kind RPT_FORMAT. buildOptions lists
 * every ReportEncoding under a titled header and marks the one equal to the current parameter. The
 * choice is saved as the constant's name under encodingType and parsed back by fromJson.
 */
package com.garvalio.params;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.command.ClearMode;
import com.garvalio.command.CommandParam;
import com.garvalio.report.ReportEncoding;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFormatParam extends ListBoxData {
    private ReportEncoding encoding = ReportEncoding.DEFAULT;

    public ReportFormatParam(boolean showAlways, ReportEncoding encode)
    {
        super(CommandParam.RPT_FORMAT, showAlways);
        encoding = encode;
    }

    public static void appendDescription(FileOutputStream writer, int step, StringBuilder indent, List<String> params, JSONObject json) {
        indent.append(" " + json.optString("encodingType"));
    }

    /**
     * With a null or non-format current, equals is false for every option, so no item is marked.
     * The list goes to the callback synchronously, unlike the loaders that use background tasks.
     */
    public static void buildOptions(CommandTask context, ListBoxData current, CommandParam param, ListBoxData.ListBoxCallback callback) {
        List<ListItem<? extends ListBoxData>> formatOptions = new ArrayList<>();
        formatOptions.add(new ListItem<ListBoxData>(null, SpannableKt.createGrayedSpan(context.getContext().getString(StringIds.format_subtitle)),
                                                    SpannableKt.createErrorSpan(context.getContext().getString(StringIds.format_header)),
                                                    true, DrawableIds.option_header, -1, DrawableIds.header_style));
        for (ReportEncoding encoding : ReportEncoding.values()) {
            ReportFormatParam option = new ReportFormatParam(false, encoding);
            boolean isSelected = option.equals(current);
            formatOptions.add(option.toListItem(context.getContext(), isSelected));
        }
        callback.onLoaded(formatOptions, ListBoxData.DEFAULT_SELECTION, ClearMode.DEFAULT, ListBoxData.DEFAULT_CREATOR);
    }

    /**
     * A type other than RPT_FORMAT throws, and encodingType must be present. Its value is resolved
     * by ReportEncoding.parseOr, with DEFAULT passed as the fallback.
     */
    public static ReportFormatParam fromJson(JSONObject json, boolean showAlways) throws JSONException {
        String typeName = json.getString("type");
        if (!typeName.equals(CommandParam.RPT_FORMAT.toString()))
            throw new JSONException("ReportFormatParam: Type not correct " + typeName);

        ReportEncoding encoding = ReportEncoding.parseOr(json.getString("encodingType"), ReportEncoding.DEFAULT);
        return new ReportFormatParam(showAlways, encoding);
    }

    public ReportEncoding getEncoding() {
        return encoding;
    }

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = super.baseJson();
        json.put("encodingType", encoding.name());
        return json;
    }

    /**
     * Two format params are equal when their encodings are the same constant; showAlways is not
     * compared.
     */
    @Override
    public boolean equals( Object other) {
        if (other == null || !(other instanceof ReportFormatParam))
            return false;
        return ((ReportFormatParam)other).getEncoding() == encoding;
    }

    /**
     * Mixes the base class hash with the encoding hash, counting a null encoding as 0.
     */
    @Override
    public int hashCode() {
         return 31 * super.hashCode() + (encoding != null ? encoding.hashCode() : 0);
    }

    @Override
    public ListItem<? extends ListBoxData> toListItem(Context context, boolean isSelected) {
        return createItem(isSelected, getEncoding().getLabel(), getEncoding().getHelpRes());
    }
}
