package com.garvalio.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An icon of a set size and colour with a title under it, used as a button of a popup menu.
 */
public class TitledPopup extends TextView {

    public TitledPopup(Context context, int iconRes, int color, int size) {
        super(context);
        setGravity(Gravity.CENTER);
        Drawable icon = context.getDrawable(iconRes);
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setBounds(0, 0, size, size);
            setCompoundDrawables(null, icon, null, null);
        }
    }

    public void setTitle(CharSequence title) {
        setText(title);
    }
}
