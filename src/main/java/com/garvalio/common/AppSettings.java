package com.garvalio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.garvalio.App;

import java.util.Calendar;

/**
 * The screen the forms are laid out for (size, orientation, text metrics, paints), taken from the
 * resources when it is made, and the stored on/off settings of the app.
 */
public class AppSettings {
    private static final String PREFS_NAME = "sailform_settings";
    private static final float TEXT_SIZE_SP = 16f;

    private static AppSettings instance;
    private static Switch settings;
    private static Switch trialSettings;

    private final Context context;
    private final DisplayMetrics metrics;
    private final int orientation;
    private final int smallestWidthDp;
    private final Paint textPaint;
    private final Paint dividerPaint;

    /** An on/off setting kept in the app's SharedPreferences under its key. */
    public static final class Switch {
        private final String key;

        private Switch(String key) {
            this.key = key;
        }

        public void setEnabled(boolean enabled) {
            prefs().edit().putBoolean(key, enabled).apply();
        }

        public boolean isEnabled() {
            return prefs().getBoolean(key, false);
        }
    }

    /** Takes the screen of the given context as it is now. */
    public AppSettings(Context context) {
        this.context = context.getApplicationContext();
        Configuration config = context.getResources().getConfiguration();
        this.metrics = new DisplayMetrics();
        this.metrics.setTo(context.getResources().getDisplayMetrics());
        this.orientation = config.orientation;
        this.smallestWidthDp = config.smallestScreenWidthDp;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getTextSize());
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(Math.max(1, getDensityUnit()));
    }

    /** The settings of the screen as it is now; made again after a rotation or resize. */
    public static synchronized AppSettings getInstance() {
        Context app = App.getInstance();
        Configuration config = app.getResources().getConfiguration();
        DisplayMetrics now = app.getResources().getDisplayMetrics();
        if (instance == null || instance.orientation != config.orientation
                || instance.metrics.widthPixels != now.widthPixels
                || instance.metrics.heightPixels != now.heightPixels) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    public static synchronized Switch getSettings() {
        if (settings == null) {
            settings = new Switch("settings.enabled");
        }
        return settings;
    }

    public static synchronized Switch getTrialSettings() {
        if (trialSettings == null) {
            trialSettings = new Switch("trial.enabled");
        }
        return trialSettings;
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /** The window background colour of the context's theme. */
    public static int getBackgroundColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Draws the bitmap centred in the box, scaled down to fit when it is larger. */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int width, int y, int height) {
        float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(),
                height / (float) bitmap.getHeight()));
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = x + (width - w) / 2;
        int top = y + (height - h) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), null);
    }

    /** Draws the text centred in the box. */
    public static void drawText(Canvas canvas, Paint paint, String text, int x, int width, int y, int height) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textWidth = paint.measureText(text);
        float baseline = y + (height - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        canvas.drawText(text, x + (width - textWidth) / 2f, baseline, paint);
    }

    public boolean isLandscape() {
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            return metrics.widthPixels > metrics.heightPixels;
        }
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    public boolean isTablet() {
        return smallestWidthDp >= 600;
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }

    /** One density-independent pixel, in pixels. */
    public int getDensityUnit() {
        return Math.max(1, Math.round(metrics.density));
    }

    /** The text size of form controls, in pixels. */
    public float getTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, metrics);
    }

    public int getLineHeight() {
        return (int) Math.ceil(textPaint.getFontSpacing());
    }

    /** Controls side by side: two on a tablet in landscape, else one. */
    public int getControlCount() {
        return isTablet() && isLandscape() ? 2 : 1;
    }

    /** The widest a control may be: the screen width shared by the controls side by side. */
    public int getMaxWidth() {
        return getScreenWidth() / getControlCount();
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public Paint getDividerPaint() {
        return dividerPaint;
    }

    /** Loads the images named in HTML text from the app's drawables, one text line high. */
    public Html.ImageGetter getImageGetter() {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id = context.getResources().getIdentifier(source, "drawable",
                        context.getPackageName());
                if (id == 0) {
                    return null;
                }
                Drawable d = context.getDrawable(id);
                int h = getLineHeight();
                int w = d.getIntrinsicHeight() > 0
                        ? d.getIntrinsicWidth() * h / d.getIntrinsicHeight() : h;
                d.setBounds(0, 0, w, h);
                return d;
            }
        };
    }

    /** Frames the picture area of the view with the divider paint. */
    public void drawPicture(Canvas canvas, View view) {
        float inset = dividerPaint.getStrokeWidth() / 2f;
        Paint frame = new Paint(dividerPaint);
        frame.setStyle(Paint.Style.STROKE);
        canvas.drawRect(inset, inset, view.getWidth() - inset, view.getHeight() - inset, frame);
    }
}
