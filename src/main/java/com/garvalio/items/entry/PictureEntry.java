package com.garvalio.items.entry;

/**
 * A field of a running form that holds a picture. While a new picture loads the field shows that
 * it is loading; a failed load puts the old picture back.
 */
public interface PictureEntry {
    void beginUpdate();

    void endUpdate();

    void showLoading();

    void hideLoading();

    /** Puts the old picture back after a failed load. */
    void restorePicture();

    /** Sets the picture's bytes and where it came from; save stores it in the record. */
    void setPicture(byte[] bytes, String uri, boolean save);
}
