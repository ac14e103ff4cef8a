package com.garvalio.forms.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.garvalio.search.SearchBox;

/**
 * A search field: each change of its text searches through its SearchBox, and the rows found
 * show in a list under the field; a tapped row goes back to the SearchBox. The field slides open
 * to a width and closed again.
 */
public class ScrollingEditText extends EditText {

    private SearchBox searchBox;
    private ListPopupWindow resultsPopup;
    private int yOverlap;
    private boolean searchEmpty;
    private boolean muted;

    public ScrollingEditText(Context context) {
        super(context);
        init();
    }

    public ScrollingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!muted) {
                    search();
                }
            }
        });
    }

    /** How far the list of results overlaps the field, in pixels. */
    public void setYOverlap(int yOverlap) {
        this.yOverlap = yOverlap;
    }

    public void setSearchBox(SearchBox searchBox) {
        setSearchBox(searchBox, true);
    }

    /** searchEmpty: an empty text searches too (else it only clears the results). */
    public void setSearchBox(SearchBox searchBox, boolean searchEmpty) {
        if (this.searchBox != null) {
            this.searchBox.setResultsListener(null);
        }
        this.searchBox = searchBox;
        this.searchEmpty = searchEmpty;
        if (searchBox != null) {
            searchBox.setResultsListener(this::showResults);
        }
    }

    public void attachSearch(SearchBox searchBox, boolean searchEmpty) {
        setSearchBox(searchBox, searchEmpty);
    }

    public SearchBox getSearchBox() {
        return searchBox;
    }

    private void search() {
        if (searchBox == null) {
            return;
        }
        if (getText().length() == 0 && !searchEmpty) {
            searchBox.clear();
        } else {
            searchBox.search(getText());
        }
    }

    /** Searches again for the text there is. */
    public void refresh() {
        search();
    }

    /** Empties the field and the results. */
    public void clear() {
        muted = true;
        setText("");
        muted = false;
        if (searchBox != null) {
            searchBox.clear();
        }
    }

    public void clearSearch() {
        clear();
    }

    private void showResults(ListAdapter results) {
        if (results == null || results.getCount() == 0 || getWindowToken() == null) {
            if (resultsPopup != null) {
                resultsPopup.dismiss();
            }
            return;
        }
        if (resultsPopup == null) {
            resultsPopup = new ListPopupWindow(getContext());
            resultsPopup.setAnchorView(this);
            resultsPopup.setOnItemClickListener((parent, view, position, id) -> {
                if (searchBox != null && searchBox.onItemSelected(position)) {
                    resultsPopup.dismiss();
                }
            });
        }
        resultsPopup.setVerticalOffset(-yOverlap);
        resultsPopup.setAdapter(results);
        resultsPopup.show();
    }

    /** Shows the field at the width, then runs done; false when it is open already. */
    public boolean expand(int width, Runnable done) {
        if (getVisibility() == View.VISIBLE) {
            return false;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && width > 0) {
            params.width = width;
            setLayoutParams(params);
        }
        setVisibility(View.VISIBLE);
        requestFocus();
        if (done != null) {
            done.run();
        }
        return true;
    }

    public boolean open(int width, Runnable done) {
        return expand(width, done);
    }

    /** Closes the field and its results, then runs done; false when it is closed already. */
    public boolean collapse(Runnable done) {
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        if (resultsPopup != null) {
            resultsPopup.dismiss();
        }
        clear();
        if (done != null) {
            done.run();
        }
        return true;
    }

    public boolean close(Runnable done) {
        return collapse(done);
    }
}
