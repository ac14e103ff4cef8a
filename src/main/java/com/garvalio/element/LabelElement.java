/*
 * Lays out a label's text with a StaticLayout wrapped to the width of its bounds, both on screen
 * and in printed output. On screen the text is getDisplayName, clipped to the view rect and drawn
 * in the control's colour with a copy of its text paint. For printing the model's "prompt" string
 * is preferred, and the parse mode gets a callback that draws the text in the model's colour on a
 * white ARGB bitmap sized from the scaled bounds.
 */
package com.garvalio.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.progress.ProgressController;
import com.garvalio.render.ElementBounds;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.render.engine.ParseMode;
import com.garvalio.runtime.CommandSource;

/**
 * A label: its words, wrapped to its bounds, in its colour. It heads the items that follow it.
 */
public class LabelElement extends BaseElement {

    public LabelElement(FormContext context, EntryData entryData, FormDefinition formDefinition,
                        CommandSource commandSource) {
        super(context, entryData, formDefinition, commandSource);
    }

    @Override
    public String getPrompt() {
        return getDisplayName();
    }

    private static StaticLayout layoutText(String text, TextPaint paint, int width) {
        // The width is clamped to at least one pixel so a collapsed rect still yields a layout.
        // Text wraps to as many lines as it needs, and callers cut off what overflows.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
    }

    @Override
    public void drawElement(Canvas canvas) {
        String text = getPrompt();
        Rect rect = getViewRect();
        // Returning before canvas.save keeps every save paired with the restore below.
        if (TextUtils.isEmpty(text) || rect.isEmpty()) {
            return;
        }
        // Copying the paint keeps setColor from changing the control's shared text paint.
        TextPaint paint = new TextPaint(getTextPaint());
        paint.setColor(getColor());
        canvas.save();
        // The clip is set in form coordinates before translating, so lines below the rect are cut.
        // The translation then lets the layout draw from its own origin.
        canvas.clipRect(rect);
        canvas.translate(rect.left, rect.top);
        layoutText(text, paint, rect.width()).draw(canvas);
        canvas.restore();
    }

    @Override
    public void paintContent(ParseMode parseMode, ProgressController progressPoster, EquationModel equationModel) {
        // A prompt string stored in the model takes precedence over the label's display name.
        final String text = equationModel.getString("prompt") != null ? equationModel.getString("prompt") : getPrompt();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final Rect bounds = ElementBounds.boundsOf(equationModel);
        // Both sizes are kept at least 1 because Bitmap.createBitmap rejects zero dimensions.
        final int width = Math.max(1, parseMode.scaleToPx(bounds.width()));
        final int height = Math.max(1, parseMode.scaleToPx(bounds.height()));
        final int color = equationModel.getColor();
        final float textSize = getTextPaint().getTextSize();
        parseMode.drawImage(bounds, null, false, width, height, (renderer, dateUtils, caching) -> {
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            // No clip is needed here: the bitmap itself is the bounds, and text beyond its height
            // falls off the bitmap.
            canvas.drawColor(Color.WHITE);
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setColor(color);
            layoutText(text, paint, width).draw(canvas);
            return image;
        });
    }
}
