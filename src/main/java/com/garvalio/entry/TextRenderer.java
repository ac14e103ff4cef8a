package com.garvalio.entry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws one line of text in a rect: vertically centred, cut with an ellipsis when too wide.
 */
final class TextRenderer {

    private TextRenderer() {
    }

    static void drawText(Canvas canvas, Rect rect, String text, Paint paint) {
        if (text == null || text.isEmpty() || rect.width() <= 0) {
            return;
        }
        TextPaint textPaint = new TextPaint(paint);
        CharSequence shown = TextUtils.ellipsize(text, textPaint, rect.width(), TextUtils.TruncateAt.END);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(shown, 0, shown.length(), rect.left, baseline, textPaint);
    }
}
