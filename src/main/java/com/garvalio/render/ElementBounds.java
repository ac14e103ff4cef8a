package com.garvalio.render;

import android.graphics.Rect;

import com.garvalio.render.engine.EquationModel;

/** Where an item stands on the page, read from its model. */
public final class ElementBounds {
    private ElementBounds() {
    }

    /** The rectangle of the model's left, top, right and bottom values, in page units. */
    public static Rect boundsOf(EquationModel model) {
        int left = model.getInt("left", 0);
        int top = model.getInt("top", 0);
        int right = model.getInt("right", left + model.getInt("width", 0));
        int bottom = model.getInt("bottom", top + model.getInt("height", 0));
        return new Rect(left, top, right, bottom);
    }
}
