/*
 * Shows the selected item's text and opens an AlertDialog on a tap, working in one of two modes.
 * With setValues, the box keeps its own item list and selected index, shows a single-choice
 * dialog, and routes a pick through the private pick method to its ItemListener. With setContent,
 * a ListBoxListener supplies the dialog's adapter and handles the pick itself, without touching
 * the box's own selected index or listener. onClick checks content first, and setValues sets
 * content back to null. Content is the ready-made ListBoxListener built from a list of items and
 * an ItemListener.
 */
package com.garvalio.views.listBox;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A choice box: shows the selected item's text, and a tap opens the list of items to pick from.
 * The items come from setValues, or from a content (ListBoxListener) given to setContent.
 */
public class ListBox extends TextView implements View.OnClickListener {

    /**
     * Hears picks. canSelect may turn a pick down (the item stays unselected); a long press on an
     * item goes to onItemLongClick, which returns true when it used it.
     */
    public interface ItemListener<I> {
        void onItemSelected(View view, int position, I item);

        default boolean canSelect(View view, int position, I item) {
            return true;
        }

        default boolean onItemLongClick(View view, int position, I item) {
            return false;
        }
    }

    /**
     * Hears a content's changes.
     */
    public interface Callback {
        void onAdapterChanged(ListBoxListener content, ListAdapter adapter);

        void onSelectionChanged(ListBoxListener content, List<? extends ListSelection> currentSelections);

        void onItemsLoaded(ListBoxListener content, ListBoxItem items);
    }

    /**
     * A content made of a list of items and a listener for the picks.
     */
    public static class Content implements ListBoxListener {
        /**
         * A copy of the list given to the constructor, so later changes to the caller's list do
         * not change the rows.
         */
        private final List<ListItem<?>> items;
        @SuppressWarnings("rawtypes")
        private final ItemListener listener;
        private final BaseAdapter adapter;
        private Callback callback;

        public Content(List<? extends ListItem<?>> items, ItemListener<? extends ListItem<?>> listener) {
            this.items = new ArrayList<>(items);
            this.listener = listener;
            this.adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return Content.this.items.size();
                }

                @Override
                public Object getItem(int position) {
                    return Content.this.items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                // Header rows are reported as disabled, so the dialog's list does not deliver taps
                // on them.
                @Override
                public boolean isEnabled(int position) {
                    return !Content.this.items.get(position).isHeader();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row view is built on every call; convertView is not reused.
                    return rowView(parent.getContext(), Content.this.items.get(position));
                }
            };
        }

        @Override
        public void setCallback(Callback callback) {
            // Passing a callback reports the current items and adapter to it at once, so a
            // callback set after construction still gets the full state; passing null detaches it.
            this.callback = callback;
            if (callback != null) {
                callback.onItemsLoaded(this, new ListBoxItem(items));
                callback.onAdapterChanged(this, adapter);
            }
        }

        @Override
        public ListAdapter getAdapter() {
            return adapter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean pick(View view, int position) {
            // canSelect is asked first; when it refuses, the pick returns false and neither
            // onItemSelected nor the callback is called. Otherwise the callback gets a one-element
            // selection list.
            ListItem<?> item = items.get(position);
            if (listener != null && !listener.canSelect(view, position, item)) {
                return false;
            }
            if (listener != null) {
                listener.onItemSelected(view, position, item);
            }
            if (callback != null) {
                callback.onSelectionChanged(this, Collections.singletonList(new ListSelection(position, item)));
            }
            return true;
        }
    }

    private final List<ListItem<?>> values = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private ItemListener listener;
    private ListBoxListener content;
    /**
     * -1 means no item is selected; it stays -1 only while the values list is empty.
     */
    private int selectedIndex = -1;

    public ListBox(Context context) {
        this(context, null);
    }

    public ListBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(this);
        // A long press goes to the listener with the currently selected item, and is not consumed
        // when there is no listener or no selection.
        setOnLongClickListener(v -> listener != null && selectedIndex >= 0
                && listener.onItemLongClick(this, selectedIndex, values.get(selectedIndex)));
    }

    /**
     * Shared row builder for Content's adapter: 12 dp padding, with header rows disabled.
     */
    static TextView rowView(Context c, ListItem<?> item) {
        TextView row = new TextView(c);
        int pad = (int) (12 * c.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setText(item.getText());
        row.setEnabled(!item.isHeader());
        return row;
    }

    /**
     * The first item flagged selected wins, otherwise the first item; e.g. with three items where
     * only the second is flagged, selectedIndex becomes 1, with none flagged it becomes 0, and an
     * empty list leaves -1 and the text unchanged.
     */
    public void setValues(List<? extends ListItem<?>> items) {
        values.clear();
        values.addAll(items);
        content = null;
        selectedIndex = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).isSelected()) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex < 0 && !values.isEmpty()) {
            selectedIndex = 0;
        }
        showSelection();
    }

    public void setContent(ListBoxListener content) {
        this.content = content;
    }

    public void setOnItemSelectedListener(ItemListener<? extends ListItem<?>> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public <T> ListItem<T> getSelected() {
        // The unchecked cast gives the caller whatever T it asks for; null when nothing is
        // selected.
        return selectedIndex >= 0 && selectedIndex < values.size() ? (ListItem<T>) values.get(selectedIndex) : null;
    }

    public void setSelection(int index) {
        setSelectedIndex(index);
    }

    public void setSelectedIndex(int index) {
        // An index out of range is ignored, and the listener is not called on this path.
        if (index >= 0 && index < values.size()) {
            selectedIndex = index;
            showSelection();
        }
    }

    /**
     * Selects the item whose value is obj.
     */
    public void setSelectedObj(Object obj) {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i).getValue();
            // Matches by identity or equals, so a null obj selects the first item whose value is
            // null; with no match the selection is left as it was.
            if (v == obj || (v != null && v.equals(obj))) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    private void showSelection() {
        for (int i = 0; i < values.size(); i++) {
            // Keeps the items' own selected flags in step with selectedIndex, so at most one item
            // is flagged.
            values.get(i).setSelected(i == selectedIndex);
        }
        ListItem<?> selected = getSelected();
        if (selected != null) {
            setText(selected.getText());
        }
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        if (content != null) {
            new AlertDialog.Builder(getContext())
                    .setAdapter(content.getAdapter(), (dialog, which) -> content.pick(this, which))
                    .show();
        } else if (!values.isEmpty()) {
            CharSequence[] texts = new CharSequence[values.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = values.get(i).getText();
            }
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(texts, selectedIndex, (dialog, which) -> {
                        dialog.dismiss();
                        pick(which);
                    })
                    .show();
        }
    }

    @SuppressWarnings("unchecked")
    private void pick(int position) {
        ListItem<?> item = values.get(position);
        // Header rows and picks refused by canSelect leave the selection and the text unchanged.
        if (item.isHeader() || (listener != null && !listener.canSelect(this, position, item))) {
            return;
        }
        selectedIndex = position;
        showSelection();
        // The listener is called after the text and flags are updated, so getSelected already
        // returns the new item there.
        if (listener != null) {
            listener.onItemSelected(this, position, item);
        }
    }
}
