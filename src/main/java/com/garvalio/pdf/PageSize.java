/*
 * Lists paper sizes with their point dimensions and display texts, and maps a width and height
 * back to an entry.
 */
package com.garvalio.pdf;

/**
 * Paper sizes a PDF report can be printed on, in points (1/72 inch), portrait.
 */
public enum PageSize {
    /**
     * 612 / 72 = 8.5 and 792 / 72 = 11, which gives the 8.5 x 11 in of details.
     */
    Standard(612, 792, "Letter", "US Letter, the standard size", "8.5 x 11 in"),
    Legal(612, 1008, "Legal", "US Legal", "8.5 x 14 in"),
    Tabloid(792, 1224, "Tabloid", "US Tabloid (Ledger)", "11 x 17 in"),
    A3(842, 1191, "A3", "ISO A3", "297 x 420 mm"),
    A4(595, 842, "A4", "ISO A4", "210 x 297 mm"),
    A5(420, 595, "A5", "ISO A5", "148 x 210 mm"),
    B5(499, 709, "B5", "ISO B5", "176 x 250 mm");

    public final int width;
    public final int height;
    public final String label;
    public final String description;
    public final String details;

    PageSize(int width, int height, String label, String description, String details) {
        this.width = width;
        this.height = height;
        this.label = label;
        this.description = description;
        this.details = details;
    }

    /** The size of these dimensions, or Standard when none matches. */
    public static PageSize find(int width, int height) {
        // Matches exact portrait dimensions only, so a landscape pair such as 792 x 612, or any
        // unlisted pair, falls through to Standard.
        for (PageSize size : values()) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }
        return Standard;
    }
}
