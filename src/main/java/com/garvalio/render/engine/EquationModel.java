package com.garvalio.render.engine;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored properties of one item, by name, as a page painter or a list reads them: texts,
 * numbers, its colour and its bounds (left, top, right, bottom).
 */
public class EquationModel {
    private final Map<String, Object> values = new HashMap<>();
    private boolean open;

    /** open: whether the items that share this model show expanded. */
    public EquationModel(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public EquationModel set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /** The named value as text; null when there is none. */
    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /** The named value as a whole number; the default when there is none or it is no number. */
    public int getInt(String name, int defaultValue) {
        Object value = values.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** The item's colour; black when none is stored. */
    public int getColor() {
        return getInt("color", Color.BLACK);
    }
}
