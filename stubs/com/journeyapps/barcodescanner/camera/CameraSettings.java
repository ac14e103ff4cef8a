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
}
