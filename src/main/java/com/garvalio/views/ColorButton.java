/*
 * Shows an integer colour as the button's background, with a black or white label chosen by
 * brightness, and serves that colour as a form value through ValueView. A tap opens a dialog of
 * twelve named colours, and choosing one sets the value.
 */
package com.garvalio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.garvalio.ui.form.widget.ValueView;

/**
 * A button that shows a colour and, when tapped, offers colours to choose from.
 */
public class ColorButton extends Button implements View.OnClickListener, ValueView<Integer> {

    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(255, 128, 0),
            Color.YELLOW, Color.GREEN, Color.rgb(0, 128, 0), Color.CYAN, Color.BLUE, Color.MAGENTA
    };
    /**
     * Matches COLORS by index: the dialog's item index picks the colour at the same position.
     */
    private static final String[] NAMES = {
            "Black", "Dark gray", "Gray", "White", "Red", "Orange",
            "Yellow", "Green", "Dark green", "Cyan", "Blue", "Magenta"
    };

    private int colorValue = Color.BLACK;

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setColorValue(colorValue);
    }

    public int getColorValue() {
        return colorValue;
    }

    public void setColorValue(int color) {
        this.colorValue = color;
        setBackgroundColor(color);
        // keep the label readable on light and dark colours
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // The weights give a value from 0 to 255. Orange (255, 128, 0) gives (76245 + 75136) /
        // 1000 = 151, which is above 128, so the label is black.
        setTextColor(brightness > 128 ? Color.BLACK : Color.WHITE);
    }

    @Override
    public void setValue(Integer value) {
        // null falls back to black.
        setColorValue(value != null ? value : Color.BLACK);
    }

    @Override
    public Integer getValue() {
        return colorValue;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(getContext())
                .setItems(NAMES, (dialog, which) -> setColorValue(COLORS[which]))
                .show();
    }
}
