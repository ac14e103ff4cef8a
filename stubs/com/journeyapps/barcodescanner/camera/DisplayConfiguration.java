// Stand-in for the barcode scanner library's display configuration (served only as an AAR): the
// screen's rotation and the size of the preview's frame.
package com.journeyapps.barcodescanner.camera;

import com.journeyapps.barcodescanner.Size;

public class DisplayConfiguration {
    private final int rotation;
    private final Size viewfinderSize;

    public DisplayConfiguration(int rotation, Size viewfinderSize) {
        this.rotation = rotation;
        this.viewfinderSize = viewfinderSize;
    }
}
