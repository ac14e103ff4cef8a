package com.garvalio.common;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Fits a line of text into a width: at most maxChars characters, in the paint's size or smaller
 * down to a readable minimum, cut with an ellipsis when even that is too wide.
 */
public class TextFitter {
    private static final float MIN_TEXT_SP = 8f;

    private final TextPaint paint;
    private final int maxChars;
    private final int maxWidth;
    private final float minTextSize;
    private final float baseTextSize;

    public TextFitter(Context context, TextPaint paint, int maxChars, int maxWidth) {
        this.paint = new TextPaint(paint);
        this.baseTextSize = paint.getTextSize();
        this.maxChars = maxChars;
        this.maxWidth = maxWidth;
        this.minTextSize = MIN_TEXT_SP * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** The paint set to the size the text fits at; its text is given by fit. */
    public TextPaint getPaint() {
        return paint;
    }

    /** Sets the paint's size for the text and returns the text as it will be drawn. */
    public CharSequence fit(CharSequence text) {
        CharSequence line = text.length() > maxChars ? text.subSequence(0, maxChars) : text;
        float size = baseTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(line, 0, line.length()) > maxWidth) {
            size = Math.max(minTextSize, size * 0.9f);
            paint.setTextSize(size);
        }
        return TextUtils.ellipsize(line, paint, maxWidth, TextUtils.TruncateAt.END);
    }
}
