// Stand-in for the camera of the barcode scanner library (served only as an AAR; this machine has
// no camera either). It opens no device: the preview frames it hands to the waiting callback are
// the ones given to supplyFrame (a grey-scale, YUV-planar frame is made from a Bitmap).
package com.journeyapps.barcodescanner.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

public class CameraInstance {

    public interface PreviewCallback {
        /** One frame: YUV (NV21) data, its luminance first, width x height bytes. */
        void onPreview(byte[] yuv, int width, int height);
    }

    private static CameraInstance current;

    private CameraSettings settings = new CameraSettings();
    private boolean open;
    private boolean previewing;
    private PreviewCallback waiting;
    private SurfaceHolder surfaceHolder;
    private DisplayConfiguration displayConfiguration;

    public CameraInstance(Context context) {
    }

    public void setCameraSettings(CameraSettings settings) {
        this.settings = settings;
    }

    public CameraSettings getCameraSettings() {
        return settings;
    }

    /** Where the preview would show. */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setDisplayConfiguration(DisplayConfiguration displayConfiguration) {
        this.displayConfiguration = displayConfiguration;
    }

    /** An open camera would take the settings and display configuration here; none is open. */
    public void configureCamera() {
    }

    public synchronized void open() {
        open = true;
        current = this;
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void startPreview() {
        previewing = open;
    }

    /** The next frame goes to the callback, once. */
    public synchronized void requestPreview(PreviewCallback callback) {
        if (previewing) {
            waiting = callback;
        }
    }

    public synchronized void close() {
        open = false;
        previewing = false;
        waiting = null;
        if (current == this) {
            current = null;
        }
    }

    /** The camera open now, or null. */
    public static synchronized CameraInstance getCurrent() {
        return current;
    }

    /** Hands a frame to the callback waiting for one; false when none is waiting. */
    public boolean supplyFrame(byte[] yuv, int width, int height) {
        PreviewCallback callback;
        synchronized (this) {
            callback = waiting;
            waiting = null;
        }
        if (callback == null) {
            return false;
        }
        callback.onPreview(yuv, width, height);
        return true;
    }

    /** Hands the picture, as a grey-scale frame, to the callback waiting for one. */
    public boolean supplyFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            yuv[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        for (int i = width * height; i < yuv.length; i++) {
            yuv[i] = (byte) 128;
        }
        return supplyFrame(yuv, width, height);
    }
}
