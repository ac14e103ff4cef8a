/*
 * Enumerates the picture-crop modes, each tied to a label and a help string id, and turns a mode
 * into pixels. cropBitmap picks a source rectangle of the picture according to the mode and draws
 * it into a new bitmap of the requested size over a light gray fill. parseOr maps a stored name
 * back to a constant, and createParam wraps a constant in a CropParam for the option list.
 */
package com.garvalio.params;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.StringIds;
import com.garvalio.common.ViewUtils;

public enum CropType implements Choice<CropType> {
    FIT_INSIDE(StringIds.crop_fit_inside, StringIds.crop_fit_inside_help),
    FIT_FULLY(StringIds.crop_fit_fully, StringIds.crop_fit_fully_help),
    FIT_TOP_LEFT(StringIds.crop_fit_top_left, StringIds.crop_fit_top_left_help),
    FIT_BOTTOM_RIGHT(StringIds.crop_fit_bottom_right, StringIds.crop_fit_bottom_right_help),
    ;

    private static String TAG = "SF";
    private final int labelRes;
    private final int descRes;

    CropType(int labelRes, int descRes) {
        this.labelRes = labelRes;
        this.descRes = descRes;
    }

    /**
     * valueOf is case-sensitive, so names must match a constant exactly. Null or empty input
     * returns defaultFit without calling valueOf, and an unknown name such as "FIT_ALL" lands in
     * the catch and also returns defaultFit.
     */
    public static CropType parseOr(String fit, CropType defaultFit)
    {
        try {
            CropType type;
            if (!TextUtils.isEmpty(fit))
                type = valueOf(fit);
            else
                type = defaultFit;
            return type;
        } catch (IllegalArgumentException e) {
            return defaultFit;
        }
    }

    @Override
    public String getLabel(Resources resources) {
        return resources.getString(labelRes);
    }

    @Override
    public boolean isFitInside() { return this == FIT_INSIDE; }

    @Override
    public int getDescRes()
    {
        return descRes;
    }

   @Override
   public ListBoxData createParam()
   {
       return new CropParam(false, this);
   }

    /**
     * Returns a new RGB_565 bitmap of width by height. If allocation returns null or runs out of
     * memory, it returns the input bitmap itself, so callers cannot assume the result has the
     * requested size.
     */
    public Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        try {
            Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dest = new Rect(0, 0, width, height);

            switch (this) {
                case FIT_INSIDE:
                    ViewUtils.fitInside(source, dest);
                    break;
                case FIT_FULLY:
                    ViewUtils.fitFully(source, dest);
                    break;
                // The top-left and bottom-right modes keep the source size that fitInside leaves
                // behind and only move the rectangle: here so it starts at 0,0, below so it ends
                // at the bitmap's lower right corner.
                case FIT_TOP_LEFT:
                    ViewUtils.fitInside(source, dest);
                    source.offset(-source.left, -source.top);
                    break;
                case FIT_BOTTOM_RIGHT:
                    ViewUtils.fitInside(source, dest);
                    source.set(bitmap.getWidth() - source.width(), bitmap.getHeight() - source.height(), bitmap.getWidth(), bitmap.getHeight());
                    break;
            }

            // Do the clipping
            Bitmap newSizeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            if (newSizeBitmap != null) {
                Canvas canvas = new Canvas(newSizeBitmap);
                // Light gray background behind the cropped picture
                int bgColor = Color.rgb(0xE0, 0xE0, 0xE0);
                canvas.drawColor(bgColor);
                // drawBitmap scales the source rectangle onto dest, and any part of the new bitmap
                // outside dest keeps the gray fill.
                canvas.drawBitmap(bitmap, source, dest, null);
                return newSizeBitmap;
            }
        }catch (OutOfMemoryError e) {
            Log.d(TAG, "cropImage Picture " + e.getMessage());
        }
        return bitmap;
    }
}
