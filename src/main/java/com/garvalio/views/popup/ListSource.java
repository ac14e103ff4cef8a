/*
 * A popup that lists ListItems in a ListView whose rows are built by the inner RowAdapter from one
 * shared items list. setItems replaces that list, sets or removes the divider, and refreshes the
 * adapter. getItem and getListItem read from the same list. measureWidth builds every row
 * off-screen to work out how wide the popup must be. Taps go to this popup as the list's
 * item-click listener, and header rows are disabled in the adapter so they cannot be picked.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A popup list of ListItems. Tapping a row reports its position; header rows cannot be picked.
 */
public class ListSource extends PopupView {

    public enum ListOption {
        ADD_DIVIDER
    }

    private final ListView listView;
    private final List<ListItem<?>> items = new ArrayList<>();

    public ListSource(Context c, String title, PopupPosition pos, PopupItemListener l) {
        super(c, title, 0, pos, l);
        listView = new ListView(c);
        // No divider until setItems asks for one.
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new RowAdapter());
        addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setItems(Context c, List<? extends ListItem<?>> values, ListOption... options) {
        items.clear();
        items.addAll(values);
        // ADD_DIVIDER gives a light grey line one dp high, at least 1 px: at density 0.75 the cast
        // gives 0, which becomes 1. Without the option the divider is removed, so each call sets
        // the divider afresh.
        if (Arrays.asList(options).contains(ListOption.ADD_DIVIDER)) {
            listView.setDivider(new ColorDrawable(Color.LTGRAY));
            listView.setDividerHeight(Math.max(1, (int) c.getResources().getDisplayMetrics().density));
        } else {
            listView.setDivider(null);
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public ListItem<?> getListItem(int position) {
        return items.get(position);
    }

    /**
     * Width the popup needs to show its rows unwrapped, at most maxWidth.
     */
    public int measureWidth(int maxWidth) {
        // Rows may be at most maxWidth wide and take any height, so long text wraps at maxWidth
        // instead of growing the width.
        int atMost = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int unspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        RowAdapter adapter = (RowAdapter) listView.getAdapter();
        for (int i = 0; i < items.size(); i++) {
            View row = adapter.getView(i, null, listView);
            // The row is measured outside the list, so it gets the wrap-content params a list row
            // would have.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            row.measure(atMost, unspec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        // The popup's own padding is added before the cap; e.g. a widest row of 300 px with 16 px
        // padding on each side gives 332, and a maxWidth of 320 returns 320.
        width += getPaddingLeft() + getPaddingRight();
        return Math.min(maxWidth, width);
    }

    private final class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows are headers, so the ListView does not pass their taps on.
            return !items.get(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row on every call and ignores convertView, so measureWidth and the list
            // each get their own views.
            Context c = parent.getContext();
            ListItem<?> item = items.get(position);
            float density = c.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * density);

            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);

            // A group title is shown in bold dark grey above the row, with its icon only when the
            // resource id is above 0.
            if (item.getGroupTitle() != null) {
                TextView group = new TextView(c);
                group.setText(item.getGroupTitle());
                group.setTypeface(Typeface.DEFAULT_BOLD);
                group.setTextColor(Color.DKGRAY);
                if (item.getGroupIconRes() > 0) {
                    group.setCompoundDrawablesWithIntrinsicBounds(item.getGroupIconRes(), 0, 0, 0);
                }
                row.addView(group);
            }

            LinearLayout line = new LinearLayout(c);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            // Each line is at least 40 dp high, whether or not it has an icon or a second line.
            line.setMinimumHeight((int) (40 * density));
            // Header rows never get an icon, whatever their iconRes holds.
            if (!item.isHeader() && item.getIconRes() > 0) {
                ImageView icon = new ImageView(c);
                icon.setImageResource(item.getIconRes());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density));
                lp.rightMargin = pad;
                line.addView(icon, lp);
            }
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(c);
            text.setText(item.getText());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setTextColor(Color.BLACK);
            // Both header rows and the selected row are drawn in bold.
            if (item.isHeader() || item.isSelected()) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            texts.addView(text);
            CharSequence sub = item.getSubText();
            // subText comes first; the help text resource is shown only when there is no subText
            // and its id is above 0.
            if (sub == null && item.getHelpRes() > 0) {
                sub = c.getText(item.getHelpRes());
            }
            if (sub != null) {
                TextView subView = new TextView(c);
                subView.setText(sub);
                subView.setTextColor(Color.GRAY);
                texts.addView(subView);
            }
            line.addView(texts);
            row.addView(line);
            return row;
        }
    }
}
