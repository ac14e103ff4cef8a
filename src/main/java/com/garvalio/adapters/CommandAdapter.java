package com.garvalio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvalio.command.ButtonKind;

import java.util.List;

/**
 * The buttons of a menu group, one column each: the button's icon over the rows of its command
 * chain.
 */
public class CommandAdapter extends BaseAdapter {

    /** One button of the menu and the commands it runs. */
    public static class Item {
        private final ButtonKind kind;
        private final RecordListAdapter commands;

        public Item(ButtonKind kind, RecordListAdapter commands) {
            this.kind = kind;
            this.commands = commands;
        }

        public ButtonKind getKind() {
            return kind;
        }

        public RecordListAdapter getCommands() {
            return commands;
        }
    }

    private final List<Item> items;

    public CommandAdapter(List<Item> items) {
        this.items = items;
    }

    /** True while no button's chain has been changed. */
    public boolean isUnmodified() {
        for (Item item : items) {
            if (!item.getCommands().isUnmodified()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setTag(item);
        ImageView icon = new ImageView(parent.getContext());
        icon.setImageResource(item.getKind().getIcon());
        column.addView(icon);
        RecordListAdapter commands = item.getCommands();
        for (int i = 0; i < commands.getCount(); i++) {
            column.addView(commands.getView(i, null, column));
        }
        return column;
    }
}
