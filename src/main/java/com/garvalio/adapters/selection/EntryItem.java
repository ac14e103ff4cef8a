package com.garvalio.adapters.selection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a picker (forms or entries of a form) for a list view. Each row view carries its
 * position as tag.
 */
public class EntryItem extends BaseAdapter {

    /** Gets the rows once they are loaded, with their count. */
    public interface EntryCallback {
        void onLoaded(EntryItem adapter, int count);
    }

    private final List<FormData> rows;

    public EntryItem(List<FormData> rows) {
        this.rows = new ArrayList<>(rows);
    }

    /** The row of the form with this guid, or null. */
    public FormData findItem(String guid) {
        for (FormData row : rows) {
            if (row.getGuid() != null && row.getGuid().equals(guid)) {
                return row;
            }
        }
        return null;
    }

    public int indexOf(FormData row) {
        return rows.indexOf(row);
    }

    /** Shows the rows' current state. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public FormData getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = rows.get(position).getId();
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : FormData.createView(parent.getContext());
        view.setTag(position);
        rows.get(position).bindView(parent.getContext(), view, null, null, null);
        return view;
    }
}
