package com.garvalio.entry;

import com.garvalio.views.popup.PopupView;

/**
 * The picture item behind a picture view of a running form: where its pictures are kept, the
 * picture it holds, and the popup of picture actions it shows when the view is tapped.
 */
public interface FormItemPicture extends PopupView.Shower {
    /** The folder the item's pictures are written to. */
    String getPictureDir();

    /** The uri of the picture the item holds, or null when it holds none. */
    String getPicture();

    /** Sets the picture's bytes (null for none) and where it came from; save stores it. */
    void setPicture(byte[] bytes, String uri, boolean save);
}
