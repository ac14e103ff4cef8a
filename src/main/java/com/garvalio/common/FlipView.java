package com.garvalio.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A picker that flips through the values of a FlipAdapter: the back and forward buttons step to
 * the previous and the next value, and the change listener hears each step.
 */
public class FlipView extends LinearLayout {

    /**
     * Values are ints the adapter steps through (an index, or the value itself, such as a year).
     */
    public abstract static class FlipAdapter {
        public abstract String getTitle(int value);

        public abstract int getNext(int value);

        public abstract int getPrevious(int value);

        public abstract Object getItem(int value);
    }

    /**
     * The strings of a list, wrapping around at both ends.
     */
    public static class StringAdapter extends FlipAdapter {
        private final List<String> values;

        public StringAdapter(List<String> values) {
            this.values = values;
        }

        @Override
        public String getTitle(int value) {
            return values.get(value);
        }

        @Override
        public int getNext(int value) {
            return value + 1 < values.size() ? value + 1 : 0;
        }

        @Override
        public int getPrevious(int value) {
            return value > 0 ? value - 1 : values.size() - 1;
        }

        @Override
        public Object getItem(int value) {
            return value < 0 ? null : values.get(value);
        }

        int size() {
            return values.size();
        }
    }

    public static class ArrayFlipAdapter extends StringAdapter {
        public ArrayFlipAdapter(String[] values) {
            super(Arrays.asList(values));
        }
    }

    private final TextView valueText;
    private FlipAdapter adapter;
    private int selected;
    private View.OnClickListener changeListener;

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(context);
        back.setText("<");
        back.setOnClickListener(v -> step(false));
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Button forward = new Button(context);
        forward.setText(">");
        forward.setOnClickListener(v -> step(true));
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(forward, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the adapter at value, with itemWidth pixels for the value text (from measure...).
     */
    public void setAdapter(FlipAdapter adapter, int value, int itemWidth) {
        this.adapter = adapter;
        this.selected = value;
        valueText.setMinWidth(itemWidth);
        show();
    }

    public void setAdapterAt(FlipAdapter adapter, int value, int itemWidth) {
        setAdapter(adapter, value, itemWidth);
    }

    public void setup(FlipAdapter adapter, int value, int itemWidth) {
        setAdapter(adapter, value, itemWidth);
    }

    /**
     * Width of the widest title of a StringAdapter (other adapters: of the first title), in pixels.
     */
    public int measureAdapter(FlipAdapter adapter) {
        int count = adapter instanceof StringAdapter ? ((StringAdapter) adapter).size() : 1;
        int width = 0;
        for (int i = 0; i < count; i++) {
            width = Math.max(width, measureIndex(adapter.getTitle(i)));
        }
        return width;
    }

    public int getSpot(FlipAdapter adapter) {
        return measureAdapter(adapter);
    }

    public int findValueIndex(FlipAdapter adapter) {
        return measureAdapter(adapter);
    }

    public int getPosition(FlipAdapter adapter) {
        return measureAdapter(adapter);
    }

    public int computeItemSize(FlipAdapter adapter) {
        return measureAdapter(adapter);
    }

    /** Width of the sample text with padding, in pixels. */
    public int measureIndex(String sample) {
        Paint paint = valueText.getPaint();
        return (int) Math.ceil(paint.measureText(sample)) + valueText.getPaddingLeft() + valueText.getPaddingRight();
    }

    public void setOnItemChangeListener(View.OnClickListener listener) {
        this.changeListener = listener;
    }

    public int getSelected() {
        return selected;
    }

    public Object getSelectedObject() {
        return adapter != null ? adapter.getItem(selected) : null;
    }

    private void step(boolean forward) {
        if (adapter == null || !isEnabled()) {
            return;
        }
        selected = forward ? adapter.getNext(selected) : adapter.getPrevious(selected);
        show();
        if (changeListener != null) {
            changeListener.onClick(this);
        }
    }

    /** A value below 0 is none picked yet (a time screen opened for an empty field): blank. */
    private void show() {
        valueText.setText(selected < 0 ? "" : adapter.getTitle(selected));
    }
}
