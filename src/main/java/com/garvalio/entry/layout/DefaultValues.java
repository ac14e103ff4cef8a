package com.garvalio.entry.layout;

import android.graphics.Color;
import android.graphics.Rect;

import org.json.JSONObject;

/**
 * Where and how a layout places one control, in screen pixels: its bounds, text size and colours.
 */
public class DefaultValues {

    /** The background of a control that sets none. */
    public static final int backgroundColor = Color.WHITE;

    public final Rect bounds;
    public final float textSize;
    public final int color;
    public final int background;

    public DefaultValues(Rect bounds, float textSize, int color, int background) {
        this.bounds = bounds;
        this.textSize = textSize;
        this.color = color;
        this.background = background;
    }

    /**
     * The placement of a layout entry ({"x", "y", "w", "h"} in page points, optional "font",
     * "color", "bkgColor"), scaled to the screen and no wider than maxWidth.
     */
    static DefaultValues fromJson(JSONObject item, double scale, int maxWidth, float textSize) {
        int left = (int) Math.round(item.optDouble("x", 0) * scale);
        int top = (int) Math.round(item.optDouble("y", 0) * scale);
        int width = (int) Math.round(item.optDouble("w", 0) * scale);
        int height = (int) Math.round(item.optDouble("h", 0) * scale);
        if (maxWidth > 0 && left + width > maxWidth) {
            width = Math.max(0, maxWidth - left);
        }
        float font = item.has("font") ? (float) (item.optDouble("font") * scale) : textSize;
        return new DefaultValues(new Rect(left, top, left + width, top + height), font,
                item.optInt("color", Color.BLACK), item.optInt("bkgColor", backgroundColor));
    }
}
