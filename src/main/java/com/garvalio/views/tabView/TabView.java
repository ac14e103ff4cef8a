/*
 * Builds a tab strip at inflate time from the TabViewPage children and switches which page shows.
 * onFinishInflate numbers each page, hides it, and adds one equal-width tab per page to a
 * horizontal row placed above the pages. setCurrentTab then makes one page visible, styles its tab
 * as selected and calls the listener. The listener from the last setCurrentTab call is kept in a
 * field and reused by every tab's click handler, so tab taps report changes only after
 * setCurrentTab has been given one.
 */
package com.garvalio.views.tabView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages (TabViewPage children) under a row of tabs: a tap on a tab shows its page, hides the
 * others, and tells the listener the new and the previous page.
 */
public class TabView extends LinearLayout {

    public interface TabChangeListener {
        void onTabChanged(TabViewPage tab, TabViewPage prevTab);
    }

    private static final int SELECTED_COLOR = Color.rgb(82, 147, 236);

    private final List<TabViewPage> pages = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private LinearLayout tabRow;
    /**
     * The page now shown; it stays null until the first valid setCurrentTab, so updateLayout
     * before that relays out only the TabView itself.
     */
    private TabViewPage current;
    private TabChangeListener listener;
    /**
     * Default text colours of a fresh TextView, restored on tabs that lose the selection; each new
     * tab overwrites it with the same kind of value.
     */
    private ColorStateList tabColors;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tabRow = new LinearLayout(getContext());
        tabRow.setOrientation(HORIZONTAL);
        // Scans only the inflated children; tabRow is added after the loop, so it is never taken
        // for a page.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TabViewPage) {
                TabViewPage page = (TabViewPage) child;
                // Ids follow page order: the first page gets 0, and with no content description
                // its tab reads 1.
                page.setPageId(pages.size());
                pages.add(page);
                page.setVisibility(GONE);
                // Captured per page so each click handler selects its own page.
                final int index = pages.size() - 1;
                TextView tab = new TextView(getContext());
                tabColors = tab.getTextColors();
                tab.setText(page.getTitle());
                tab.setGravity(Gravity.CENTER);
                // 8 dp of padding: at xxhdpi, density 3, that is 24 px on every side.
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                tab.setPadding(pad, pad, pad, pad);
                tab.setOnClickListener(v -> {
                    // Taps do nothing while the TabView is disabled.
                    if (isEnabled()) {
                        setCurrentTab(index, listener);
                    }
                });
                tabs.add(tab);
                // Zero width with weight 1 shares the row equally: three tabs on a 1080 px row get
                // 360 px each.
                tabRow.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        // Index 0 puts the tab row above all the pages.
        addView(tabRow, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows page index; the listener hears the change now and on later taps of the tabs.
     */
    public void setCurrentTab(int index, TabChangeListener listener) {
        // Stored before the range check, so an out-of-range index still replaces the listener that
        // later taps use.
        this.listener = listener;
        if (index < 0 || index >= pages.size()) {
            return;
        }
        TabViewPage prev = current;
        current = pages.get(index);
        for (int i = 0; i < pages.size(); i++) {
            boolean shown = i == index;
            pages.get(i).setVisibility(shown ? VISIBLE : GONE);
            TextView tab = tabs.get(i);
            tab.setSelected(shown);
            tab.setTypeface(shown ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tab.setBackgroundColor(shown ? SELECTED_COLOR : Color.TRANSPARENT);
            // white reads on the selected tab's blue
            tab.setTextColor(shown ? ColorStateList.valueOf(Color.WHITE) : tabColors);
        }
        // Tapping the tab of the page already shown notifies no one; the first selection reports a
        // null previous page.
        if (listener != null && prev != current) {
            listener.onTabChanged(current, prev);
        }
    }

    /** Hides the tab of page index, so it cannot be chosen. */
    public void hideTab(int index) {
        if (index >= 0 && index < tabs.size()) {
            tabs.get(index).setVisibility(GONE);
        }
    }

    /** Lays the pages out again after their content changed. */
    public void updateLayout() {
        if (current != null) {
            current.requestLayout();
        }
        requestLayout();
    }

    public void refresh() {
        updateLayout();
        invalidate();
    }
}
