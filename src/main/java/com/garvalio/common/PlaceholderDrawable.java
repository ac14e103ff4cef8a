/*
 * Draws a light grey fill over its bounds, then a grey frame and both diagonals from corner to
 * corner. setAlpha and setColorFilter apply to both paints and redraw the drawable.
 */
package com.garvalio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Stands in for a missing picture: a light grey box with a frame and a cross. */
public class PlaceholderDrawable extends Drawable {
    private final Paint fill = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlaceholderDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        fill.setColor(0xFFEEEEEE);
        line.setColor(Color.GRAY);
        line.setStyle(Paint.Style.STROKE);
        // The stroke is one density-independent pixel wide but never under one pixel: density 0.75
        // gives 1, density 3 gives 3.
        line.setStrokeWidth(Math.max(1f, density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, fill);
        // A stroke is centred on its path, so the frame is inset by half the stroke width to stay
        // inside the bounds; a width of 3 puts it 1.5 pixels inside each edge.
        float inset = line.getStrokeWidth() / 2f;
        canvas.drawRect(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset, line);
        canvas.drawLine(b.left, b.top, b.right, b.bottom, line);
        canvas.drawLine(b.right, b.top, b.left, b.bottom, line);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        line.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        line.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
