/*
 * Builds a horizontal bar of a back button, a title and a forward button. Taps on the buttons go
 * to the one Listener set with setListener, and the screen that owns the bar does the paging and
 * sets the title text itself.
 */
package com.garvalio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a back button, a title and a forward button, such as month paging in a calendar.
 */
public class ForwardBackView extends LinearLayout {

    public interface Listener {
        void onBack();

        void onForward();
    }

    private final TextView title;
    private Listener listener;

    public ForwardBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(context);
        back.setText("<");
        // A tap before a listener is set, or after it is set to null, does nothing.
        back.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button forward = new Button(context);
        forward.setText(">");
        forward.setOnClickListener(v -> {
            if (listener != null) listener.onForward();
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the title take all the space left between the two buttons, so
        // the buttons stay at the ends whatever the title length.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(forward, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }
}
