package com.garvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The drawn 1080x1920 screen a user sees (tests that use it run with {@code @Config(qualifiers = Screen.PHONE)}
 * and {@code @GraphicsMode(NATIVE)}): a view is tapped where it shows, only when it lies inside the screen,
 * and a screen can be saved as a PNG under target/screens.
 */
public final class Screen {
    /** 360x640 dp at xxhdpi: 1080x1920 pixels. */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    private Screen() {
    }

    /** Lets the windows lay out and draw, as time passes on the phone. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Where the view shows on the screen; fails when any part of it lies outside or it is hidden. */
    public static Rect shown(View view) {
        settle();
        Rect rect = new Rect();
        assertTrue(view + " is not shown", view.isShown() && view.getGlobalVisibleRect(rect));
        assertTrue(view + " lies outside the screen: " + rect, rect.left >= 0 && rect.top >= 0
                && rect.right <= WIDTH && rect.bottom <= HEIGHT && rect.width() > 0 && rect.height() > 0);
        return rect;
    }

    /** A finger down and up at the middle of the view, through its window as the phone delivers it. */
    public static void tap(View view) {
        Rect rect = shown(view);
        float x = rect.exactCenterX();
        float y = rect.exactCenterY();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Draws the activity's window as it shows and writes it to target/screens/name.png. */
    public static File shot(Activity activity, String name) throws IOException {
        settle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
