// Stand-in for the camera settings of the barcode scanner library (served only as an AAR): the
// focus modes a scan asks the camera for. Decoding itself runs through zxing core.
package com.journeyapps.barcodescanner.camera;

public class CameraSettings {
    public enum FocusMode {
        AUTO,
        CONTINUOUS,
        INFINITY,
        MACRO
    }

    private FocusMode focusMode = FocusMode.AUTO;
    /** -1 for the default (back) camera. */
    private int requestedCameraId = -1;

    public FocusMode getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public int getRequestedCameraId() {
        return requestedCameraId;
    }

    public void setRequestedCameraId(int requestedCameraId) {
        this.requestedCameraId = requestedCameraId;
    }
}
