package com.garvalio.model.layout;

import com.garvalio.App;

/**
 * A page size a form layout is made for: a screen or a printed page, with its width and height
 * in points (1/160 inch on screens, 1/72 inch on paper).
 */
public class FormPageSize {

    private final String key;
    private final int nameRes;
    private final int descriptionRes;
    private final int width;
    private final int height;
    private final boolean pdf;

    FormPageSize(String key, int nameRes, int descriptionRes, int width, int height, boolean pdf) {
        this.key = key;
        this.nameRes = nameRes;
        this.descriptionRes = descriptionRes;
        this.width = width;
        this.height = height;
        this.pdf = pdf;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return App.getInstance().getString(nameRes);
    }

    public String getDescription() {
        return App.getInstance().getString(descriptionRes);
    }

    /** The size as shown in lists, e.g. "360 x 640". */
    public String getLabel() {
        return width + " x " + height;
    }

    /** The size as "WxH", as layouts record the page they were made for. */
    public String getSize() {
        return width + "x" + height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPdf() {
        return pdf;
    }
}
