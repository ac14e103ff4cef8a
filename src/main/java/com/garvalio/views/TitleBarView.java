/*
 * Builds a horizontal title bar laid out from left to right as left button, icon, title, middle
 * button and right button, with the title stretched over the free width. The icon and the three
 * buttons start hidden (GONE) and take no room until a setter gives them an image. Each button
 * setter also installs that button's click handler and makes it visible. Once shown, they stay
 * visible; a later call only swaps the image and the handler.
 */
package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen's title bar: an icon and a title, a button on the left, and up to two buttons on the
 * right (middle, right) that call the screen's click handlers.
 */
public class TitleBarView extends LinearLayout {

    private final ImageButton leftButton;
    private final ImageView icon;
    private final TextView title;
    private final ImageButton middleButton;
    private final ImageButton rightButton;

    /**
     * The (Context, AttributeSet) constructor lets the bar be inflated from an XML layout.
     */
    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = makeButton(context);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        title = new TextView(context);
        // The title is 20 sp and kept to one line so the bar stays one row high.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setSingleLine(true);
        middleButton = makeButton(context);
        rightButton = makeButton(context);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, 0, pad, 0);
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the title fill the gap, which pushes the middle and right
        // buttons to the right edge.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(middleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null background leaves only the icon drawn, without the default button frame; GONE keeps
     * unused buttons from taking space.
     */
    private static ImageButton makeButton(Context context) {
        ImageButton b = new ImageButton(context);
        b.setBackground(null);
        b.setVisibility(GONE);
        return b;
    }

    public void setTitleText(int textRes) {
        title.setText(textRes);
    }

    public void setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        icon.setVisibility(VISIBLE);
    }

    /**
     * Same effect as setIcon: sets the image and shows the icon.
     */
    public void setTitleIcon(int iconRes) {
        setIcon(iconRes);
    }

    public void setLeftButton(int iconRes, View.OnClickListener listener) {
        setButton(leftButton, iconRes, listener);
    }

    public void setMiddleButton(int iconRes, View.OnClickListener listener) {
        setButton(middleButton, iconRes, listener);
    }

    public void setRightButton(int iconRes, View.OnClickListener listener) {
        setButton(rightButton, iconRes, listener);
    }

    /**
     * Calling this again on the same button replaces both its image and its click handler.
     */
    private static void setButton(ImageButton button, int iconRes, View.OnClickListener listener) {
        button.setImageResource(iconRes);
        button.setOnClickListener(listener);
        button.setVisibility(VISIBLE);
    }
}
