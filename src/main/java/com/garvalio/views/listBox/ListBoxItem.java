package com.garvalio.views.listBox;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list as a RecyclerView adapter: each row shows its item's text and carries its
 * position as tag, so a click listener can read which row was tapped.
 */
public class ListBoxItem extends RecyclerView.Adapter<ListBoxItem.RowHolder> {

    static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<ListItem<?>> items;
    private View.OnClickListener clickListener;

    public ListBoxItem(List<? extends ListItem<?>> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The value of the first row, or null for an empty list.
     */
    public Object getData() {
        return items.isEmpty() ? null : items.get(0).getValue();
    }

    /** The listener goes to rows already bound as well. */
    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ListItem<?> item = items.get(position);
        TextView row = (TextView) holder.itemView;
        row.setText(item.getText());
        row.setTag(position);
        row.setEnabled(!item.isHeader());
        row.setOnClickListener(item.isHeader() ? null : clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
