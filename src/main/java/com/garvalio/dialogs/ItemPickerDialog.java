/*
 * Shows a modal list from which the user picks items and reports the choice through a
 * SelectionCallback. The constructor keeps only selectable items, sorts them by entry type and
 * then by name, and adds a category header row before each new type, with each item row carrying
 * its SelectableItem as data. Tapping an item row swaps its style between selectedStyle and
 * unselectedStyle, and the OK button reports every row currently in unselectedStyle. Cancelling,
 * by the cancel button or by the dialog's own cancel, reports null instead of a list. Two adapter
 * classes let column fields and form controls share the same list.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.RowAdapter;
import com.garvalio.common.ButtonStyle;
import com.garvalio.common.EntryType;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.ui.FormControl;
import com.garvalio.views.ListRow;
import com.garvalio.views.ColumnField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ItemPickerDialog extends Dialog {

    /**
     * Called when the dialog closes: with a list, possibly empty, on OK, or with null on either
     * kind of cancel.
     */
    public interface SelectionCallback {
        void onItemsSelected(List<SelectableItem> selectedItems);
    }

    /**
     * Wraps a ColumnField: the title, selectability and form definition come from its column,
     * while the lock state comes from the field itself. It is never a category, so it always gets
     * the secondary label.
     */
    public static class FormEntryItem implements SelectableItem {
        public final ColumnField item;

        public FormEntryItem(ColumnField item) {
            this.item = item;
        }

        @Override
        public String getTitle() {
            return item.getColumn().getTitle();
        }

        @Override
        public boolean isSelectable() {
            return item.getColumn().isSelectable();
        }

        @Override
        public FormDefinition getFormDef() {
            return item.getColumn().getFormDefinition();
        }

        @Override
        public boolean isLocked() {
            return item.isLocked();
        }

        @Override
        public boolean isCategory() {
            return false;
        }
    }

    /**
     * Wraps a FormControl. It is never locked, so each one may start a new category header.
     */
    public static class SourceItem implements SelectableItem {
        public final FormControl item;

        public SourceItem(FormControl item) {
            this.item = item;
        }

        @Override
        public String getTitle() {
            return item.getDisplayName();
        }

        @Override
        public boolean isSelectable() {
            return item.isSelectable();
        }

        @Override
        public FormDefinition getFormDef() {
            return item.getFormDbItem();
        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        public boolean isCategory() {
            return item.isCategory();
        }
    }

    /**
     * The view of an entry that the dialog uses: isSelectable filters, getFormDef sorts and
     * groups, isLocked controls headers and isCategory picks the label.
     */
    public interface SelectableItem {
        boolean isLocked();
        boolean isCategory();
        String getTitle();
        boolean isSelectable();
        FormDefinition getFormDef();
    }

    // Sorts by entry type, then by name.
    private static Comparator<SelectableItem> ordering = new Comparator<SelectableItem>() {
        @Override
        public int compare(SelectableItem item1, SelectableItem item2) {
            FormDefinition def1 = item1.getFormDef();
            FormDefinition def2 = item2.getFormDef();
            // Entries without a form definition sort before all others and tie with each other;
            // for example, null against any definition gives -1.
            if(def1 == null || def2 == null) {
                return def1 == def2 ? 0 : (def1 == null ? -1 : 1);
            }
            // The entry-type ordinals decide first, and names compare only when types are equal.
            // So if type X precedes type Y, every X entry comes before every Y entry, whatever
            // their names.
            int diff = EntryType.fromItem(def1).ordinal() - EntryType.fromItem(def2).ordinal();
            if(diff == 0) {
                return def1.getName().compareTo(def2.getName());
            } else {
                return diff;
            }
        }
    };

    /**
     * Stays null when no item is selectable; the OK handler checks for this.
     */
    private RowAdapter adapter;
    private SelectionCallback callback;
    private Spanned primaryLabel, secondaryLabel;

    /**
     * Flips a row between the two styles and gives the view the new style's click listener. The
     * view's tag must be its ListRow.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow tag = (ListRow) view.getTag();
            if(tag.getStyle() == selectedStyle) {
                tag.setStyle(unselectedStyle);
                view.setOnClickListener(unselectedStyle.getClickListener());
            } else {
                tag.setStyle(selectedStyle);
                view.setOnClickListener(selectedStyle.getClickListener());
            }
            // Refreshes the list so the tapped row shows its new toggle drawable.
            adapter.notifyDataSetChanged();
            ((ListView)findViewById(ViewIds.sailform_select_fields_list)).invalidate();
        }
    };
    /**
     * Starting style of every item row, drawn with the off toggle. It must be declared after
     * toggleListener, because field initializers run in order and an earlier declaration would
     * capture a null listener.
     */
    private ButtonStyle selectedStyle = new ButtonStyle(DrawableIds.select_toggle_off, ButtonStyle.Alignment.CENTER,
            toggleListener);
    /**
     * Style a row takes after one tap, drawn with the on toggle; rows in this style are the ones
     * reported on OK.
     */
    private ButtonStyle unselectedStyle = new ButtonStyle(DrawableIds.select_toggle_on, ButtonStyle.Alignment.CENTER,
            toggleListener);

    public ItemPickerDialog(final Activity context, Collection<SelectableItem> items,
                                 int secondaryStringResId,
                                 int titleResId,
                                 SelectionCallback callback)
    {
        super(context, DimenIds.select_dialog_theme);
        setContentView(LayoutIds.select_dialog);
        // Touching outside does not close the dialog, but the back key still cancels it through
        // the cancel listener below.
        setCanceledOnTouchOutside(false);

        ImageView descImage = (ImageView) findViewById(ViewIds.sailform_select_dialog_info_pic);
        descImage.setVisibility(View.VISIBLE);
        descImage.setImageResource(DrawableIds.select_dialog_info_icon);

        TextView descText = (TextView) findViewById(ViewIds.sailform_select_dialog_info_text);
        descText.setText(StringIds.select_dialog_info);

        // Built once here so that every row's label refers to one of these two objects.
        primaryLabel = new SpannedString(context.getString(StringIds.category_entry_label));
        secondaryLabel = new SpannedString(context.getString(secondaryStringResId));

        TextView titleView = (TextView) findViewById(ViewIds.sailform_select_dialog_title);
        titleView.setText(titleResId);

        // User canceled the dialog.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs on a system cancel such as the back key. dismiss() does not fire it, so the
                // OK and cancel-button paths report only once.
                ItemPickerDialog.this.callback.onItemsSelected(null);
            }
        });

        // User canceled the dialog.
        ImageButton cancelButton = (ImageButton) findViewById(ViewIds.sailform_select_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelection();
            }
        });

        // User is done selecting objects.
        ((ImageButton) findViewById(ViewIds.sailform_select_dialog_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<SelectableItem> selected = new ArrayList<SelectableItem>();
                // With no selectable items there is no adapter, and an empty list is reported.
                if(adapter != null) {
                    for(int i = 0, length = adapter.getCount(); i < length; ++i) {
                        ListRow nextRow = adapter.getItem(i);
                        // Header rows keep the header toggle style and never match, so only item
                        // rows, whose data is their SelectableItem, are cast.
                        if(nextRow.getStyle() == unselectedStyle) {
                            selected.add((SelectableItem)nextRow.getData());
                        }
                    }
                }
                // The callback runs before the dialog is dismissed.
                ItemPickerDialog.this.callback.onItemsSelected(selected);
                ItemPickerDialog.this.dismiss();
            }
        });

        // Assigned after the listeners are built; they read this field only when clicked, after
        // construction has finished.
        this.callback = callback;

        // Stays null until the first selectable item is found, so null afterwards means there is
        // nothing to show.
        List<SelectableItem> filtered = null;
        for(Iterator<SelectableItem> it = items.iterator(); it.hasNext(); ) {
            SelectableItem nextEntry = it.next();
            if(nextEntry.isSelectable()) {
                if(filtered == null) {
                    filtered = new ArrayList<SelectableItem>();
                }
                filtered.add(nextEntry);
            }
        }

        if(filtered == null) {
            TextView emptyText = (TextView) findViewById(ViewIds.sailform_select_dialog_title);
            // The title is replaced by the no-items message, and no adapter is attached to the
            // list.
            emptyText.setText(StringIds.select_dialog_no_items);
        } else {
            ButtonStyle headerButtonStyle = ListRow.HEADER_BUTTON_STYLE;
            ButtonStyle leftIconStyle = ListRow.LEFT_ICON_STYLE;

            adapter = new RowAdapter();

            EntryType type = null;
            // Sorting groups equal types together, which the header logic needs, because a header
            // is added only when the type differs from the previous header's type.
            Collections.sort(filtered, ordering);
            for(SelectableItem nextEntry : filtered) {
                // Locked entries never start a new category header.
                if(!nextEntry.isLocked() && type != EntryType.fromItem(nextEntry.getFormDef())) {
                    // Trace: sorted A (type X), B (locked, type Y), C (type Y) gives header X, A,
                    // B, header Y, C. A locked first entry gets no header at all.
                    type = EntryType.fromItem(nextEntry.getFormDef());
                    ListRow header = new ListRow(ListRow.RowKind.SMALL_CATEGORY,
                            null, 0,
                            new SpannedString(type.getLabel(context)),
                            null,
                            ListRow.HEADER_TOGGLE_STYLE,
                            headerButtonStyle, leftIconStyle, ListRow.HEADER_CLICK_LISTENER,
                            false, null, null);
                    adapter.addRow(header, false);
                    ListRow holder = new ListRow(ListRow.RowKind.SUBLEVEL1,
                            null,
                            0,
                            new SpannedString(nextEntry.getTitle()),
                            labelFor(nextEntry),
                            selectedStyle,
                            headerButtonStyle, leftIconStyle, toggleListener,
                            false, nextEntry, null);
                    adapter.addRow(holder, false);
                } else {
                    // Same item row as in the branch above, with no header before it.
                    ListRow holder = new ListRow(ListRow.RowKind.SUBLEVEL1,
                            null,
                            0,
                            new SpannedString(nextEntry.getTitle()),
                            labelFor(nextEntry),
                            selectedStyle,
                            ListRow.HEADER_BUTTON_STYLE, ListRow.LEFT_ICON_STYLE, toggleListener,
                            false, nextEntry, null);
                    adapter.addRow(holder, false);
                }
            }
            ListView list = ((ListView)findViewById(ViewIds.sailform_select_fields_list));
            list.setAdapter(adapter);
        }
    }

    /**
     * Reports null and closes. dismiss() does not fire the cancel listener, so the callback runs
     * only once.
     */
    private void cancelSelection() {
        callback.onItemsSelected(null);
        dismiss();
    }

    private Spanned labelFor(SelectableItem nextEntry) {
        // Category entries show the category label; all others show the caller's secondary string.
        return nextEntry.isCategory()?primaryLabel:secondaryLabel;
    }
}
