/*
 * Shows every item view of a ListAdapter side by side in a LinearLayout that scrolls horizontally.
 * setAdapter moves the one observer from the old adapter to the new one and rebuilds the row. Any
 * later change or invalidation of the adapter rebuilds the whole row through populate.
 */
package com.garvalio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of command buttons that scrolls sideways: one view per item of its adapter, rebuilt when
 * the adapter changes.
 */
public class ScrollingCommandsView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    /**
     * A single instance, so the exact object registered with the previous adapter can be
     * unregistered from it.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public ScrollingCommandsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    private void populate() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is null, so each rebuild asks the adapter for fresh views and none are
            // recycled.
            row.addView(adapter.getView(i, null, row));
        }
    }
}
