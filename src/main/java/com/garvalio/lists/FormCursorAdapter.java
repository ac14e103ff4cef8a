/*
 * Flattens several FormRef groups into one list of rows. The constructor walks each ref's records
 * and fills two parallel lists, so every position maps to a ref and a row inside it. getItem,
 * getItemId and getView read through those lists. close releases the FormNames passed in.
 */
package com.garvalio.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvalio.data.db.FormNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The records a search found, one row each: the record's text over its form's title. An item is
 * the FormRef of its form; getRowInRef gives the row within it. The FormNames handed in is closed
 * with the adapter.
 */
public class FormCursorAdapter extends BaseAdapter {

    private final Context context;
    private final FormNames formNames;
    private final List<FormRef> refs = new ArrayList<>();
    /**
     * This list and rowInRef always have the same length, one entry per visible row.
     */
    private final List<Integer> refOfRow = new ArrayList<>();
    private final List<Integer> rowInRef = new ArrayList<>();

    public FormCursorAdapter(Context context, FormNames formNames, FormRef ref) {
        this(context, formNames, Collections.singletonList(ref));
    }

    public FormCursorAdapter(Context context, FormNames formNames, List<FormRef> found) {
        this.context = context;
        this.formNames = formNames;
        // Example: ref A with 2 records and ref B with 1 give refOfRow [0,0,1] and rowInRef
        // [0,1,0], so position 2 is B's row 0. A ref with no records is still kept in refs but
        // adds no rows.
        for (FormRef ref : found) {
            refs.add(ref);
            for (int i = 0; i < ref.getCount(); i++) {
                // refs.size() - 1 is the index of the ref just added.
                refOfRow.add(refs.size() - 1);
                rowInRef.add(i);
            }
        }
    }

    @Override
    public int getCount() {
        // Counts records across all refs, not the number of refs.
        return rowInRef.size();
    }

    @Override
    public FormRef getItem(int position) {
        return refs.get(refOfRow.get(position));
    }

    public int getRowInRef(int position) {
        return rowInRef.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId(getRowInRef(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, because every row uses the same two-line layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        FormRef ref = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(ref.getText(getRowInRef(position)));
        ((TextView) view.findViewById(android.R.id.text2)).setText(ref.getTitle());
        return view;
    }

    public void close() {
        // formNames may be null, in which case nothing is closed.
        if (formNames != null) {
            formNames.close();
        }
    }
}
