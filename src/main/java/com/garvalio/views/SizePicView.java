/*
 * Lets the user choose part of a bitmap with a frame of fixed aspect ratio and saves that part as
 * a PNG. fitImage scales the bitmap, centred and letterboxed, into imageRect. placeFrame derives
 * the frame from imageRect, ratio and frameScale and clamps it inside the picture. Touches drag
 * the frame, and a pinch changes frameScale. crop maps the frame back to bitmap pixels and writes
 * the file. Until startCrop sets a positive ratio, ratio is 0, placeFrame leaves the frame empty
 * and crop does nothing.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garvalio.activities.SizePictureAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a picture fitted to the view with a crop frame of a fixed width-to-height ratio over it.
 * A drag moves the frame, a pinch sizes it (down to 1/scale of the largest frame that fits);
 * crop writes the framed part to the file and returns it to the crop screen.
 */
public class SizePicView extends View {

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    /** The crop frame, in view coordinates. */
    private final RectF frame = new RectF();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private String filename;
    private float ratio;
    /**
     * With the default 1.5, the smallest frame is 1/1.5, about two thirds, of the largest one.
     */
    private float scale = 1.5f;
    /**
     * Kept within [1/scale, 1] of the largest frame that fits.
     */
    private float frameScale = 1f;
    /**
     * The last touch point in view coordinates; each move shifts the frame by the distance from
     * it.
     */
    private float lastX;
    private float lastY;

    public SizePicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        // Translucent black laid over the picture outside the frame.
        shadePaint.setColor(0x88000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped product; for example scale 2, frameScale 0.6 and pinch factor 0.5 give
                // 0.3, raised to 0.5.
                frameScale = Math.max(1f / scale, Math.min(1f, frameScale * detector.getScaleFactor()));
                // Re-placed around the current centre, so the frame grows or shrinks about its
                // middle and stays inside the picture.
                placeFrame(frame.centerX(), frame.centerY());
                return true;
            }
        });
    }

    /** Shows the picture (already turned by rotation degrees); null shows nothing. */
    public void setImage(Bitmap bitmap, File file, int rotation) {
        this.bitmap = bitmap;
        fitImage();
        placeFrame(imageRect.centerX(), imageRect.centerY());
        invalidate();
    }

    /** Starts cropping to the ratio (width / height) into the file. */
    public void startCrop(float scale, String filename, float ratio) {
        // A value of 1 or less becomes 1, which fixes the frame at full size because 1/scale is
        // then 1.
        this.scale = scale > 1f ? scale : 1f;
        this.filename = filename;
        // A ratio that is not positive becomes 1, a square frame.
        this.ratio = ratio > 0 ? ratio : 1f;
        frameScale = 1f;
        placeFrame(imageRect.centerX(), imageRect.centerY());
        invalidate();
    }

    private void fitImage() {
        imageRect.setEmpty();
        // Before layout the size is 0 and imageRect stays empty; onSizeChanged fits the picture
        // again once the view has a size.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000x800 view and a 2000x1000 bitmap give s = min(0.5, 0.8) = 0.5 and
        // imageRect (0, 150, 1000, 650).
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * s;
        float h = bitmap.getHeight() * s;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    /** Puts the frame, at its size, around the centre, inside the picture. */
    private void placeFrame(float cx, float cy) {
        if (imageRect.isEmpty() || ratio <= 0) {
            frame.setEmpty();
            return;
        }
        float w = imageRect.width();
        // Continuing the example with ratio 1: w 1000 gives h 1000, which is over 500, so h
        // becomes 500 and w becomes 500.
        float h = w / ratio;
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * ratio;
        }
        w *= frameScale;
        h *= frameScale;
        // The requested centre is clamped so the frame slides back inside the picture. For
        // example, cx 950 with w 500 gives min(700, 500) = 500 and max(0, 500) = 500.
        float left = Math.max(imageRect.left, Math.min(cx - w / 2, imageRect.right - w));
        float top = Math.max(imageRect.top, Math.min(cy - h / 2, imageRect.bottom - h));
        frame.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // imageRect depends on the view size, so the frame is rebuilt and recentred, and a dragged
        // position is lost.
        fitImage();
        placeFrame(imageRect.centerX(), imageRect.centerY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        if (!frame.isEmpty()) {
            // Top and bottom bands span the picture's width; left and right bands only span the
            // frame's height, so no two shades overlap and darken twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
            canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first; while a pinch is in progress, moves do not
        // drag the frame.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    placeFrame(frame.centerX() + event.getX() - lastX, frame.centerY() + event.getY() - lastY);
                }
                // Updated during a pinch too, so dragging resumes without a jump once the pinch
                // ends.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking continues from the other finger so the next move's
                // delta starts from where that finger is.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                return true;
            default:
                return true;
        }
    }

    /** Writes the framed part of the picture to the file and hands the file to the crop screen. */
    public void crop() {
        if (bitmap == null || frame.isEmpty() || filename == null) {
            return;
        }
        // Bitmap pixels per view pixel; imageRect keeps the bitmap's aspect, so one factor serves
        // both axes. Example: 2000 / 1000 = 2, so a frame left of 250 becomes source left 500.
        float s = bitmap.getWidth() / imageRect.width();
        Rect src = new Rect(Math.round((frame.left - imageRect.left) * s), Math.round((frame.top - imageRect.top) * s),
                Math.round((frame.right - imageRect.left) * s), Math.round((frame.bottom - imageRect.top) * s));
        // Rounding can push an edge one pixel outside the bitmap; intersect trims src back to the
        // bitmap bounds.
        src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (src.isEmpty()) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
        File file = new File(filename);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("SizePicView", "cannot write " + filename, e);
            // On a write failure the crop screen gets no filename.
            return;
        }
        if (getContext() instanceof SizePictureAct) {
            ((SizePictureAct) getContext()).returnFilename(filename);
        }
    }
}
