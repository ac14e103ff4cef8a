package com.garvalio.library.entries;

import com.garvalio.adapters.selection.FormData;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker rows for a RecyclerView list: each row shows its name, and getItem gives back its
 * FormData.
 */
public class FormDataAdapter extends ListBoxItem {

    private final List<FormData> rows;

    /** @param selected the row shown as picked; null for none */
    public FormDataAdapter(List<FormData> rows, FormData selected) {
        super(toItems(rows, selected));
        this.rows = new ArrayList<>(rows);
    }

    private static List<ListItem<FormData>> toItems(List<FormData> rows, FormData selected) {
        List<ListItem<FormData>> items = new ArrayList<>();
        for (FormData row : rows) {
            items.add(new ListItem<>(row, row.getName(), row == selected, false));
        }
        return items;
    }

    @Override
    public FormData getItem(int position) {
        return rows.get(position);
    }
}
