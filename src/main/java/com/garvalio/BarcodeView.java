/*
 * Runs one barcode scan at a time: startScan opens the camera through the journeyapps
 * CameraInstance and shows its preview in dst. It then asks for one preview frame. onFrame decodes
 * each frame with the ZXing reader and returns to the main thread, where it either asks for the
 * next frame or stops and hands the text to the listener. The scanning flag, camera and listener
 * are shared by these steps; stop clears all three, so frames that arrive late are dropped. The
 * one object comes from getInstance.
 */
package com.garvalio;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.views.FormRunControlView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.journeyapps.barcodescanner.camera.DisplayConfiguration;
import com.journeyapps.barcodescanner.Size;
import android.content.Context;
import android.view.WindowManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a barcode through the camera into a field: the preview shows in a frame on the form
 * screen, each preview frame is decoded until one holds a barcode, whose text goes to the
 * listener; then the scan stops. One scan runs at a time.
 */
public class BarcodeView {

    /**
     * Called on the main thread, at most once per scan. The scan has already stopped when it is
     * called, so onScan may start a new one.
     */
    public interface ScanListener {
        void onScan(CharSequence result);
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BarcodeView instance;

    /**
     * A copy of the last dst; getFrameRect hands out copies so callers cannot change it.
     */
    private final Rect frameRect = new Rect();
    /**
     * One reader serves every frame; decode locks it and resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraInstance camera;
    private SurfaceView surfaceView;
    private ScanListener listener;
    /**
     * True from startScan until stop; deliver checks it so that a frame decoded after stop is
     * ignored.
     */
    private boolean scanning;

    private BarcodeView() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time on each frame for better accuracy.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public static synchronized BarcodeView getInstance() {
        if (instance == null) {
            instance = new BarcodeView();
        }
        return instance;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Where the preview shows on the screen. */
    public Rect getFrameRect() {
        return new Rect(frameRect);
    }

    /**
     * Starts the camera (the front one when front) with the preview in dst, and decodes its
     * frames until one holds a barcode, which goes to the listener.
     */
    public void startScan(FormRunControlView controlView, SurfaceView surfaceView, ImageView pictureView, Rect dst,
                          boolean front, CameraSettings.FocusMode focusMode, ScanListener listener) {
        // A running scan is stopped first, so its camera is closed before a new one opens.
        if (scanning) {
            stop();
        }
        this.listener = listener;
        this.surfaceView = surfaceView;
        frameRect.set(dst);
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.layout(dst.left, dst.top, dst.right, dst.bottom);
        }
        if (pictureView != null) {
            pictureView.bringToFront();
        }
        CameraSettings settings = new CameraSettings();
        settings.setFocusMode(focusMode);
        // -1 leaves the choice of camera to the library's default.
        settings.setRequestedCameraId(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : -1);
        camera = new CameraInstance(controlView.getContext());
        camera.setCameraSettings(settings);
        if (surfaceView != null) {
            camera.setSurfaceHolder(surfaceView.getHolder());
            // The display rotation and the dst size let the preview be fitted to the frame.
            int rotation = ((WindowManager) controlView.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            camera.setDisplayConfiguration(new DisplayConfiguration(rotation, new Size(dst.width(), dst.height())));
        }
        // The calls must run in this order: open, configure, preview. scanning must be true before
        // requestFrame, which does nothing while it is false.
        camera.open();
        camera.configureCamera();
        camera.startPreview();
        scanning = true;
        requestFrame();
    }

    private void requestFrame() {
        // The field is read once, so a stop in between cannot null it under the call.
        CameraInstance current = camera;
        if (scanning && current != null) {
            current.requestPreview(this::onFrame);
        }
    }

    /**
     * Decoding runs on whichever thread delivers the frame; only the result handling moves to the
     * main thread.
     */
    private void onFrame(byte[] yuv, int width, int height) {
        String text = decode(yuv, width, height);
        Runnable deliver = () -> {
            if (!scanning) {
                return;
            }
            if (text == null) {
                requestFrame();
            } else {
                // The listener is kept before stop, because stop sets it to null.
                ScanListener target = listener;
                stop();
                if (target != null) {
                    target.onScan(text);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }

    /** The text of the barcode in the frame, or null when it holds none. */
    String decode(byte[] yuv, int width, int height) {
        // Uses the luminance plane of the whole frame, not cropped and not mirrored (false).
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        // The reader keeps state across calls (decodeWithState, reset), so the lock keeps two
        // frames from using it at once.
        synchronized (reader) {
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (ReaderException e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }

    /** Stops the camera and hides the preview. */
    public void stop() {
        // Cleared first, so a deliver that is already posted returns without acting.
        scanning = false;
        listener = null;
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
            surfaceView = null;
        }
    }
}
