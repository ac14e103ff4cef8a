/*
 * Draws a run of formula text as an inline chip: the SpanType picks the text color, an optional
 * background drawable and an optional fixed text size. getSize measures the chip and stores its
 * width and height, and draw uses those stored values to size the background and centre the chip
 * in its line, so draw relies on getSize having run first. The text shown is the given commandText
 * when set, or otherwise a slice of the spanned text itself. Both methods measure and draw with
 * the span's own Paint and take only the text size from the host.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import com.garvalio.DimenIds;

import kotlin.jvm.internal.Intrinsics;

public final class CommandSpan extends DynamicDrawableSpan {

    private final SpanType type;
    private final String commandText;
    /**
     * This is the span's own paint, so the color and italic style set in the constructor hold for
     * every call; the host paint passed in is read only for its text size.
     */
    private final Paint paint;
    /**
     * Scratch metrics, refilled on each getSize and draw call.
     */
    private final Paint.FontMetricsInt fontMetrics;
    /**
     * Insets between the chip edge and its text: the drawable's own padding when there is a
     * background, otherwise the span_padding dimension on left and right and none on top and
     * bottom.
     */
    private final Rect padding;
    private Drawable drawable;
    /**
     * Set by getSize as the text width plus left and right padding; height is the font height plus
     * top and bottom padding. draw reads both.
     */
    private int width;
    private int height;
    /**
     * Zero means the type has no size of its own, so the host paint's size is used.
     */
    private float textSize;

    public CommandSpan(Context context, SpanType spanType, String text) {
        super(ALIGN_BASELINE);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(spanType, "mCommandSpanType");
        this.type = spanType;
        this.commandText = text;
        this.padding = new Rect();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fontMetrics = new Paint.FontMetricsInt();

        Resources resources = context.getResources();

        // check if we should use an icon or just show the string as-is
        if (spanType.getIconRes() != -1) {
            Drawable icon = context.getResources().getDrawable(spanType.getIconRes());
            icon.getPadding(this.padding);
            // The drawable gets no bounds here; draw sets them each time from the measured size.
            this.drawable = icon;
        } else {
            int padding = resources.getDimensionPixelSize(DimenIds.span_padding);
            this.padding.set(padding, 0, padding, 0);
        }

        // load the text size if we have one
        if (spanType.getSizeRes() != -1) {
            this.textSize = resources.getDimension(spanType.getSizeRes());
        }

        this.paint.setColor(resources.getColor(spanType.getColorRes()));
        // Only hints are italic; the other types keep the default typeface.
        if (spanType == SpanType.HINT) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        }
    }

    /**
     * Returns this span's paint, not the argument. It first gives that paint the type's fixed size
     * or, when there is none, the host paint's current size, so that getSize and draw work at the
     * same size.
     */
    private Paint applyTextSize(Paint paint) {
        // set the font size
        if (this.textSize != 0) {
            this.paint.setTextSize(this.textSize);
        } else {
            this.paint.setTextSize(paint.getTextSize());
        }
        return this.paint;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(paint, "paint");

        paint = applyTextSize(paint);

        paint.getFontMetricsInt(this.fontMetrics);

        // Centres the chip vertically in the line: for a line from top 0 to bottom 60 and a chip
        // height of 40, vspace is 20 and the chip starts at 10.
        int vspace = bottom - top - this.height;
        top += vspace / 2;

        Drawable drawable = this.drawable;
        if (drawable != null) {
            drawable.setBounds((int) x, top, (int) x + this.width, top + this.height);
            drawable.draw(canvas);
        }

        // adjust the y-baseline to account for the font top and padding
        y = top + this.padding.top - this.fontMetrics.top;
        switch (this.type) {
            // Without commandText the slice drops the span's first and last character, so a span
            // over "(x)" shows "x"; the range must be at least two characters long.
            case OPERATOR:
                // if we have icon text, show it
                if (this.commandText != null && this.commandText.length() != 0) {
                    canvas.drawText(this.commandText, (int) x + this.padding.left, y, paint);
                } else {
                    // otherwise extract the slice of text and show it
                    canvas.drawText(text.subSequence(start + 1, end - 1).toString(), (int) x + this.padding.left, y, paint);
                }
                break;
            case COMMAND:
                // Commands draw the whole spanned range as it stands.
                canvas.drawText(text.subSequence(start, end).toString(), ((int) x) + this.padding.left, y, paint);
                break;
            case HINT:
            case FIELD:
            case BUBBLE:
            case VARIABLE:
            case STRING_VAR:
                // These types always draw commandText; the check throws when it is null.
                Intrinsics.checkNotNull(this.commandText);
                canvas.drawText(this.commandText, ((int) x) + this.padding.left, y, paint);
                break;
        }
    }

    @Override
    public Drawable getDrawable() {
        return this.drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fmi) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        Intrinsics.checkNotNullParameter(text, "text");

        // The size is set before measuring, so the width and height match what draw will use.
        paint = applyTextSize(paint);

        switch (this.type) {
            case OPERATOR:
                // if we have icon text, show it
                if (this.commandText == null || this.commandText.length() == 0) {
                    // otherwise extract the slice of text and show it
                    this.width = ((int) paint.measureText(text.subSequence(start + 1, end - 1).toString())) + this.padding.left + this.padding.right;
                } else {
                    this.width = ((int) paint.measureText(this.commandText)) + this.padding.left + this.padding.right;
                }
                break;
            case COMMAND:
                this.width = ((int) paint.measureText(text.subSequence(start, end).toString())) + this.padding.left + this.padding.right;
                break;
            case BUBBLE:
            case HINT:
            case FIELD:
            case VARIABLE:
                // if we have icon text, show it
                if (this.commandText == null || this.commandText.length() == 0) {
                    // otherwise extract the slice of text and show it
                    this.width = ((int) paint.measureText(text.subSequence(start + 1, end - 1).toString())) + this.padding.left + this.padding.right;
                } else {
                    this.width = ((int) paint.measureText(this.commandText)) + this.padding.left + this.padding.right;
                }
                break;
            case STRING_VAR:
                if (this.commandText == null || this.commandText.length() == 0) {
                    // String variables drop two leading characters and one trailing one; for
                    // example, a range of 7 characters measures the middle 4.
                    this.width = ((int) paint.measureText(text.subSequence(start + 2, end - 1).toString())) + this.padding.left + this.padding.right;
                } else {
                    this.width = ((int) paint.measureText(this.commandText)) + this.padding.left + this.padding.right;
                }
                break;
        }
        // Passes the span's font metrics to the layout through fmi, so a line grows to fit a
        // larger span text size; padding is not added to these metrics.
        paint.getFontMetricsInt(fmi);
        paint.getFontMetricsInt(this.fontMetrics);
        // For example, a font top of -30, a bottom of 8 and 4 pixels of padding above and below
        // give a height of 46.
        this.height = this.padding.top + (this.fontMetrics.bottom - this.fontMetrics.top) + this.padding.bottom;
        return this.width;
    }
}
