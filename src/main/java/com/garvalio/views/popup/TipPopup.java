package com.garvalio.views.popup;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bubble that shows a Tip's text. A tap on it closes it, through the listener given.
 */
public class TipPopup extends PopupView {

    public TipPopup(Context c, Tip tip, PopupPosition pos, PopupItemListener l) {
        super(c, "Tip_" + tip.name(), 1, pos, l);
        TextView text = new TextView(c);
        text.setText(tip.getTextRes());
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTag(0);
        text.setOnClickListener(this);
        addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
