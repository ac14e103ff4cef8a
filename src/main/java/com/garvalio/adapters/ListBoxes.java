package com.garvalio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvalio.common.EntryType;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The data types a field or variable can have: each format, under the title of its group, with
 * the current one selected.
 */
public class ListBoxes extends BaseAdapter {

    private final List<ListItem<EntryType>> items = new ArrayList<>();

    /** The data types as list items; the first of each group carries the group's title. */
    public static List<ListItem<EntryType>> entryTypeItems(Context context, EntryType selected) {
        List<ListItem<EntryType>> list = new ArrayList<>();
        EntryTypeGroup group = null;
        for (EntryType type : EntryType.values()) {
            if (type.getGroup() == null) {
                continue;
            }
            boolean isSelected = type == selected;
            if (type.getGroup() != group) {
                group = type.getGroup();
                list.add(new ListItem<>(type, group.getLabel(context), -1, type.getLabel(), isSelected, -1, -1, -1));
            } else {
                list.add(new ListItem<>(type, type.getLabel(), isSelected, -1, -1, -1));
            }
        }
        return list;
    }

    /** The data types as the content of a list box. */
    public static ListBox.Content entryTypes(Context context, EntryType selected,
                                             ListBox.ItemListener<ListItem<EntryType>> listener) {
        return new ListBox.Content(entryTypeItems(context, selected), listener);
    }

    public void populate(Context context, EntryType selected) {
        items.clear();
        items.addAll(entryTypeItems(context, selected));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem<EntryType> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem<EntryType> item = items.get(position);
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        CharSequence groupTitle = item.getGroupTitle();
        view.setText(groupTitle != null ? groupTitle + "\n" + item.getText() : item.getText());
        view.setSelected(item.isSelected());
        return view;
    }
}
