package com.garvalio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvalio.views.ListRow;
import com.garvalio.views.RowView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ListRows in a list view, each bound to a RowView of its layout type, in the order they
 * were added.
 */
public class RowAdapter extends BaseAdapter {

    private final List<ListRow> rows = new ArrayList<>();

    /**
     * @param notify whether the list is told at once; a caller adding many rows before the
     *               adapter is set passes false
     */
    public void addRow(ListRow row, boolean notify) {
        rows.add(row);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ListRow getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow row = rows.get(position);
        RowView view = new RowView(parent.getContext(), row.getLayoutType());
        view.bind(row, null, null, null, null);
        row.setRowView(view);
        return view;
    }
}
