/*
 * Records touches as strokes of points, draws them and turns them into the signature text and
 * back. setSignature parses a text and keeps the size it was made at; getSignature writes that
 * size, or the pad's own, then the rounded points. When the pad's size differs from the kept size,
 * onDraw scales the strokes into the pad and toSource maps new touches back, so all stored points
 * share one coordinate space. The static toPath(String, RectF) draws a stored signature into any
 * box.
 */
package com.garvalio.forms.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.common.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad to sign on: each touch from down to up draws a stroke. The signature is kept as text:
 * "W,H" (the pad's size) then, for each stroke, "|" and its points "x,y" separated by ";". Empty
 * is no signature (null).
 */
public class SignatureView extends View {

    /**
     * Each stroke is a list of [x, y] pairs in the coordinates of the source pad.
     */
    private final List<List<float[]>> strokes = new ArrayList<>();
    /**
     * The stroke under the finger, from ACTION_DOWN to ACTION_UP; null between touches.
     */
    private List<float[]> current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The size of the pad the strokes were made on; 0 when on this pad. */
    private int sourceWidth;
    private int sourceHeight;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        // 3 dp, turned into pixels by the screen's density.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** Takes the pen colour from the text of the settings. */
    public void setup(AppSettings settings) {
        if (settings != null) {
            paint.setColor(settings.getTextPaint().getColor());
        }
        // The white background is set even when settings is null.
        setBackgroundColor(Color.WHITE);
    }

    /** Shows a stored signature; null or empty shows an empty pad. */
    public void setSignature(String signature) {
        // Resets to an empty pad first, so a text that fails to parse leaves nothing drawn and the
        // source size at 0.
        strokes.clear();
        current = null;
        sourceWidth = 0;
        sourceHeight = 0;
        int[] size = new int[2];
        List<List<float[]>> parsed = parse(signature, size);
        if (parsed != null) {
            strokes.addAll(parsed);
            sourceWidth = size[0];
            sourceHeight = size[1];
        }
        invalidate();
    }

    /** The signature as text, or null when nothing is drawn. */
    public String getSignature() {
        if (strokes.isEmpty()) {
            return null;
        }
        // Strokes drawn on this pad take its current size. For a 400x200 pad and one stroke (10.4,
        // 20.6) to (30, 40) the text is "400,200|10,21;30,40".
        int w = sourceWidth > 0 ? sourceWidth : getWidth();
        int h = sourceHeight > 0 ? sourceHeight : getHeight();
        StringBuilder sb = new StringBuilder();
        sb.append(w).append(',').append(h);
        for (List<float[]> stroke : strokes) {
            sb.append('|');
            for (int i = 0; i < stroke.size(); i++) {
                if (i > 0) {
                    sb.append(';');
                }
                // Points are rounded to whole numbers, so a saved and reloaded signature loses the
                // fractions.
                sb.append(Math.round(stroke.get(i)[0])).append(',').append(Math.round(stroke.get(i)[1]));
            }
        }
        return sb.toString();
    }

    public void clear() {
        setSignature(null);
    }

    /** The strokes of a signature text, size set to the pad's size; null when it holds none. */
    private static List<List<float[]>> parse(String signature, int[] size) {
        if (TextUtils.isEmpty(signature)) {
            return null;
        }
        // parts[0] is the size; each later part is one stroke.
        String[] parts = signature.split("\\|");
        try {
            String[] wh = parts[0].split(",");
            size[0] = Integer.parseInt(wh[0].trim());
            // A head with no comma makes wh[1] throw, which is caught below and drops the whole
            // signature.
            size[1] = Integer.parseInt(wh[1].trim());
            List<List<float[]>> result = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                List<float[]> stroke = new ArrayList<>();
                for (String point : parts[i].split(";")) {
                    String[] xy = point.split(",");
                    // A point that isn't two parts is skipped, but a bad number throws and drops
                    // the whole signature.
                    if (xy.length == 2) {
                        stroke.add(new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
                    }
                }
                // Empty strokes are left out, so toPath can always read stroke.get(0).
                if (!stroke.isEmpty()) {
                    result.add(stroke);
                }
            }
            // A size with no strokes counts as no signature.
            return result.isEmpty() ? null : result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static Path toPath(List<List<float[]>> strokes) {
        Path path = new Path();
        for (List<float[]> stroke : strokes) {
            float[] first = stroke.get(0);
            path.moveTo(first[0], first[1]);
            // A one-point stroke gets a half-pixel segment so the round cap draws a dot.
            if (stroke.size() == 1) {
                path.lineTo(first[0] + 0.5f, first[1]);
            }
            for (int i = 1; i < stroke.size(); i++) {
                path.lineTo(stroke.get(i)[0], stroke.get(i)[1]);
            }
        }
        return path;
    }

    /** The signature's strokes scaled into the box (kept in proportion); null when there are none. */
    public static Path toPath(String signature, RectF box) {
        int[] size = new int[2];
        List<List<float[]>> parsed = parse(signature, size);
        if (parsed == null) {
            return null;
        }
        Path path = toPath(parsed);
        fit(path, size[0], size[1], box);
        return path;
    }

    private static void fit(Path path, int width, int height, RectF box) {
        // With no size known the path is left in its own coordinates.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The smaller ratio keeps the whole pad inside the box. For a 400x200 pad in a 100x100
        // box: scale 0.25, the signature is 100x50 and moves down (100 - 50) / 2 = 25 to sit
        // centred.
        float scale = Math.min(box.width() / width, box.height() / height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(box.left + (box.width() - width * scale) / 2, box.top + (box.height() - height * scale) / 2);
        path.transform(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes.isEmpty()) {
            return;
        }
        Path path = toPath(strokes);
        // Scales only when a source size is known and differs from the pad; 0 means the points are
        // already in pad coordinates.
        if (sourceWidth > 0 && sourceHeight > 0 && (sourceWidth != getWidth() || sourceHeight != getHeight())) {
            fit(path, sourceWidth, sourceHeight, new RectF(0, 0, getWidth(), getHeight()));
        }
        canvas.drawPath(path, paint);
    }

    /** Points of new strokes are kept in the coordinates of the strokes already there. */
    private float[] toSource(float x, float y) {
        // The inverse of fit. A 400x200 source on a 200x200 pad gives scale 0.5, dx 0, dy 50, so a
        // touch at (100, 100) is kept as (200, 100).
        if (sourceWidth > 0 && sourceHeight > 0 && getWidth() > 0 && getHeight() > 0
                && (sourceWidth != getWidth() || sourceHeight != getHeight())) {
            float scale = Math.min((float) getWidth() / sourceWidth, (float) getHeight() / sourceHeight);
            float dx = (getWidth() - sourceWidth * scale) / 2;
            float dy = (getHeight() - sourceHeight * scale) / 2;
            return new float[]{(x - dx) / scale, (y - dy) / scale};
        }
        return new float[]{x, y};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled pad takes no touches, so they pass on to the views under it.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                current = new ArrayList<>();
                current.add(toSource(event.getX(), event.getY()));
                // The stroke is added on down, so a tap with no move still leaves a one-point
                // stroke.
                strokes.add(current);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // A move event batches the samples since the last one; adding them keeps fast
                    // strokes smooth.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        current.add(toSource(event.getHistoricalX(i), event.getHistoricalY(i)));
                    }
                    current.add(toSource(event.getX(), event.getY()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.add(toSource(event.getX(), event.getY()));
                    current = null;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch keeps the points drawn so far; the stroke stays in strokes.
                current = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
