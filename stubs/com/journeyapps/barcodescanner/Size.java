// Stand-in for the barcode scanner library's size (served only as an AAR): a width and a height.
package com.journeyapps.barcodescanner;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
