package com.garvalio.lists;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one form that a search found: the form's guid and title, and per row the
 * record id and the text shown for it.
 */
public class FormRef {

    private final String guid;
    private final String title;
    private final List<Long> ids = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public FormRef(String guid, String title) {
        this.guid = guid;
        this.title = title;
    }

    public void add(long id, String text) {
        ids.add(id);
        texts.add(text);
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return ids.size();
    }

    /** The record id of a row. */
    public long getId(int position) {
        return ids.get(position);
    }

    public long getRowId(int position) {
        return getId(position);
    }

    public String getText(int position) {
        return texts.get(position);
    }
}
