package com.garvalio.views.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.common.TitledPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of button rows: in each row one button is selected. A tap selects the button and reports
 * its id with the value it was added with (true for the "on" choice of a row, false for "off").
 */
public class PopupMenuH extends PopupView {

    private static final int SELECTED_COLOR = Color.rgb(82, 147, 236);

    private final List<LinearLayout> rows = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();

    private static final class Button {
        final View view;
        final int id;
        final int row;
        final boolean value;

        Button(View view, int id, int row, boolean value) {
            this.view = view;
            this.id = id;
            this.row = row;
            this.value = value;
        }
    }

    public PopupMenuH(Context c, String title, int rowCount, PopupPosition pos, PopupItemListener l) {
        super(c, title, 0, pos, l);
        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            rows.add(row);
            addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void addButton(String label, int iconRes, int id, int row, boolean selected, boolean value) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        if (iconRes > 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        }
        add(button, id, row, selected, value);
    }

    /**
     * Adds a titled icon view as the button.
     */
    public void addPopupButton(TitledPopup view, int iconRes, int id, int row, boolean selected, boolean value) {
        if (view.getParent() instanceof LinearLayout) {
            ((LinearLayout) view.getParent()).removeView(view);
        }
        add(view, id, row, selected, value);
    }

    private void add(View view, int id, int row, boolean selected, boolean value) {
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setTag(id);
        view.setOnClickListener(this);
        buttons.add(new Button(view, id, row, value));
        rows.get(row).addView(view);
        if (selected) {
            setButton(id);
        }
    }

    /**
     * Selects the button with this id in the given row, without reporting it.
     */
    public void selectButton(int id, int row) {
        for (Button b : buttons) {
            if (b.row == row) {
                b.view.setSelected(b.id == id);
                b.view.setBackgroundColor(b.id == id ? SELECTED_COLOR : Color.TRANSPARENT);
            }
        }
    }

    /**
     * Selects the button with this id in its row, without reporting it.
     */
    public void setButton(int id) {
        for (Button b : buttons) {
            if (b.id == id) {
                selectButton(id, b.row);
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = (Integer) view.getTag();
        for (Button b : buttons) {
            if (b.id == id && b.view == view) {
                selectButton(id, b.row);
                select(this, id, b.value);
                return;
            }
        }
    }
}
