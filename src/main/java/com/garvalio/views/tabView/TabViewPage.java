package com.garvalio.views.tabView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One page of a TabView. Its id is its place among the TabView's pages; its title, shown on the
 * tab, is its content description when the layout gives one.
 */
public class TabViewPage extends LinearLayout {

    private int pageId = -1;

    public TabViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPageId() {
        return pageId;
    }

    void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Called when another page takes this one's place: clears the focus left in it.
     */
    public void deselect() {
        View focus = findFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    public CharSequence getTitle() {
        CharSequence title = getContentDescription();
        return title != null ? title : String.valueOf(pageId + 1);
    }
}
