package com.garvalio.activities;

import android.content.Intent;

import com.garvalio.data.FormContext;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

/** The second page of the PDF field editor: a field that prints fixed text. */
public class SecondPageHandler extends BasicPageHandler {
    SecondPageHandler(FormContext formContext, TabView tabView, TabViewPage page, Intent intent, boolean readOnly,
                      boolean newItem) {
        super(formContext, tabView, page, intent, readOnly, newItem, "Text to print");
    }
}
