package com.garvalio.model;

import com.garvalio.core.model.FormDefinition;

import java.util.List;

/**
 * What a running form needs to know of the form it shows: its items and the layout it uses.
 */
public interface FormInfo {

    String getGuid();

    /** The same guid, as commands name the form. */
    String getFormId();

    /** The form's name, under which its records are kept. */
    String getName();

    String getTitle();

    /** The items of the form (fields, labels, linked controls) as saved. */
    List<FormDefinition> getItems();

    /** The name of the layout the form shows now, or null for its default layout. */
    String getLayoutName();
}
