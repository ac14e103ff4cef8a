package com.garvalio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.common.ButtonStyle;

/**
 * A row of a list, inflated from a layout or built for a ListRow. A tap on one of its buttons is
 * the button's own: consumeTap tells the screen so.
 */
public class RowView extends LinearLayout {

    private static final int SELECTED_COLOR = Color.rgb(220, 232, 250);

    private int layoutType = -1;

    private int baseMinHeight;

    public RowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holdsRow = false;
        baseMinHeight = getMinimumHeight();
    }

    /** True for a row made to hold a list adapter's own row view (see ListViewGroup). */
    final boolean holdsRow;

    RowView(Context context) {
        super(context);
        holdsRow = true;
    }

    /**
     * A row built in code for a ListRow of the given layout type (ListRow.getLayoutType).
     */
    public RowView(Context context, int layoutType) {
        super(context);
        holdsRow = false;
        this.layoutType = layoutType;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Shows the row: its buttons, title and detail. A tap on the row goes to seed when given,
     * else to the row's listener; check boxes report to checkListener when their style has none.
     */
    public void bind(ListRow row, View.OnClickListener seed, View.OnClickListener secondaryListener,
                     View.OnClickListener extraListener, CompoundButton.OnCheckedChangeListener checkListener) {
        removeAllViews();
        Context c = getContext();
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        ListRow.RowKind kind = layoutType >= 0 ? ListRow.RowKind.values()[layoutType] : row.getKind();
        int indent = kind == ListRow.RowKind.SUBLEVEL2 ? 2 : kind == ListRow.RowKind.SUBLEVEL1 ? 1 : 0;
        setPadding(pad + indent * pad * 3, pad / 2, pad, pad / 2);
        if (row.getHeight() > 0) {
            setMinimumHeight(row.getHeight());
        } else {
            setMinimumHeight(baseMinHeight);
        }
        setBackgroundColor(row.isSelected() ? SELECTED_COLOR : Color.TRANSPARENT);

        addButton(c, row, row.getStyle(), null, checkListener);

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(c);
        title.setText(row.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, row.getKind() == ListRow.RowKind.SMALL_CATEGORY ? 14 : 16);
        if (row.getKind() == ListRow.RowKind.SMALL_CATEGORY) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        texts.addView(title);
        if (row.getDetail() != null) {
            TextView detail = new TextView(c);
            detail.setText(row.getDetail());
            texts.addView(detail);
        }
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        addButton(c, row, row.getEndStyle(), null, checkListener);
        addButton(c, row, row.getSecondaryButton(), secondaryListener, checkListener);
        addButton(c, row, row.getExtraStyle(), null, checkListener);
        addButton(c, row, row.getExtraButton(), extraListener, checkListener);

        setTag(row);
        View.OnClickListener click = seed != null ? seed : row.getListener();
        setOnClickListener(click);
        setClickable(click != null);
    }

    private void addButton(Context c, ListRow row, ButtonStyle style, View.OnClickListener listener,
                           CompoundButton.OnCheckedChangeListener checkListener) {
        if (style == null) {
            return;
        }
        View button;
        if (style.getLabelRes() > 0) {
            CheckBox box = new CheckBox(c);
            box.setText(style.getLabelRes());
            box.setChecked(style.isChecked());
            CompoundButton.OnCheckedChangeListener l = style.getCheckListener() != null ? style.getCheckListener() : checkListener;
            box.setOnCheckedChangeListener(l);
            button = box;
        } else if (style.getIconRes() > 0) {
            ImageButton image = new ImageButton(c);
            image.setImageResource(style.getIconRes());
            image.setBackground(null);
            View.OnClickListener l = style.getClickListener() != null ? style.getClickListener() : listener;
            if (l != null) {
                image.setOnClickListener(l);
            } else {
                // a state icon: a tap goes to the row
                image.setClickable(false);
                image.setFocusable(false);
            }
            button = image;
        } else {
            return;
        }
        button.setTag(row);
        button.setEnabled(style.isEnabled());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = style.getAlignment() == ButtonStyle.Alignment.TOP ? Gravity.TOP : Gravity.CENTER_VERTICAL;
        addView(button, lp);
    }

    /**
     * True when the tap of the event hit a clickable child of the row, which handles it itself.
     */
    public boolean consumeTap(ListViewGroup.GestureEvent event) {
        return hitsClickable(this, event.getX(), event.getY());
    }

    public boolean handleTap(ListViewGroup.GestureEvent event) {
        return consumeTap(event);
    }

    private static boolean hitsClickable(ViewGroup group, int screenX, int screenY) {
        Rect r = new Rect();
        int[] loc = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != VISIBLE) {
                continue;
            }
            c.getLocationOnScreen(loc);
            r.set(loc[0], loc[1], loc[0] + c.getWidth(), loc[1] + c.getHeight());
            if (!r.contains(screenX, screenY)) {
                continue;
            }
            if (c.isClickable() && c.isEnabled()) {
                return true;
            }
            if (c instanceof ViewGroup && hitsClickable((ViewGroup) c, screenX, screenY)) {
                return true;
            }
        }
        return false;
    }

    /** Ends the pressed look of a long press. */
    public void clearPressed() {
        setPressed(false);
    }

    public void cancelPress() {
        setPressed(false);
    }

    /** Ends the look of a drag. */
    public void resetDragState() {
        setPressed(false);
        setAlpha(1f);
    }
}
