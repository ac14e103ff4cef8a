package com.garvalio.activities;

import android.content.Intent;

import com.garvalio.data.FormContext;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

/** The advanced page of the PDF field editor: a field that prints the result of a formula. */
public class AdvancedPageHandler extends BasicPageHandler {
    AdvancedPageHandler(FormContext formContext, TabView tabView, TabViewPage page, Intent intent, boolean readOnly,
                        boolean newItem) {
        super(formContext, tabView, page, intent, readOnly, newItem, "Formula to print");
    }
}
