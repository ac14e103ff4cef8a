package com.garvalio.render.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvalio.runtime.DateUtils2;

/** The size and context an item draws its picture in for a page. */
public class Renderer {
    private final Context context;
    private final int width;
    private final int height;

    public Renderer(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public Context getContext() {
        return context;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Draws an item's picture when the page needs it; null when it cannot be drawn. */
    public interface ParseInput {
        Bitmap render(Renderer renderer, DateUtils2 dateUtils, boolean caching);
    }
}
