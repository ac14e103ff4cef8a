package com.garvalio.model.list;

import com.garvalio.views.listBox.ListBoxItem;

import java.util.List;

/**
 * The command rows of the equation editor as list box content, with the row picked so far.
 */
public class FormDataList extends ListBoxItem {

    /** @param selected the row shown as picked; null for none */
    public FormDataList(List<? extends FormData> rows, FormData selected) {
        super(rows);
        if (selected != null) {
            selected.setSelected(true);
        }
    }
}
