package com.garvalio.search;

import android.widget.ListAdapter;

import com.garvalio.data.FormContext;
import com.garvalio.lists.FormCursorAdapter;
import com.garvalio.runtime.DataEvent.EventMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs the search of a search field: each typed text goes to the search listener off the main
 * thread, and the rows it finds come back on the main thread as a list adapter. A picked row goes
 * to the item listener with its value (for form results, the FormRef and the row in it). A newer
 * search replaces the results of an older one.
 */
public class SearchBox {

    public interface ResultCallback {
        void onResults(ListAdapter results);
    }

    public interface SearchListener {
        void onSearch(FormContext context, CharSequence text, ResultCallback callback);
    }

    public interface ItemActionListener {
        boolean onItemAction(int position, Object selected, EventMode eventMode);
    }

    /** The same roles under the names some screens use. */
    public interface ResultSink {
        void deliver(ListAdapter results);
    }

    public interface QueryHandler {
        void query(FormContext context, CharSequence constraint, ResultSink sink);
    }

    public interface SelectionHandler {
        boolean onSelected(int position, Object value, EventMode eventMode);
    }

    public interface Result {
        void complete(ListAdapter results);
    }

    public interface Listener {
        void onSearch(FormContext context, CharSequence text, Result callback);
    }

    public interface Handler {
        boolean onItemSelected(int position, Object value, EventMode eventMode);
    }

    private final FormContext context;
    private final int minLength;
    private final SearchListener searchListener;
    private final ItemActionListener itemListener;
    private ResultCallback resultsListener;
    private ListAdapter results;
    private int searchCount;

    /**
     * @param minLength shorter texts clear the results instead of searching
     * @param itemListener may be null: picks are then left to the field
     */
    public SearchBox(FormContext context, int minLength, SearchListener searchListener, ItemActionListener itemListener) {
        this.context = context;
        this.minLength = minLength;
        this.searchListener = searchListener;
        this.itemListener = itemListener;
    }

    public SearchBox(FormContext context, int minLength, final QueryHandler query, final SelectionHandler selection) {
        this(context, minLength,
                (SearchListener) (c, text, callback) -> query.query(c, text, callback::onResults),
                selection == null ? null : (ItemActionListener) selection::onSelected);
    }

    public SearchBox(FormContext context, int minLength, final Listener listener, final Handler handler) {
        this(context, minLength,
                (SearchListener) (c, text, callback) -> listener.onSearch(c, text, callback::onResults),
                handler == null ? null : (ItemActionListener) handler::onItemSelected);
    }

    /** Tells the field when new results (or none) are there to show. */
    public void setResultsListener(ResultCallback resultsListener) {
        this.resultsListener = resultsListener;
    }

    /** Searches for the text; call on the main thread. */
    public void search(final CharSequence text) {
        final int count = ++searchCount;
        if (text == null || text.length() < minLength) {
            showResults(count, null);
            return;
        }
        final String query = text.toString();
        Schedulers.io().scheduleDirect(() -> searchListener.onSearch(context, query,
                found -> AndroidSchedulers.mainThread().scheduleDirect(() -> showResults(count, found))));
    }

    private void showResults(int count, ListAdapter found) {
        if (count != searchCount) {
            // A newer search is running; these rows are no longer wanted.
            close(found);
            return;
        }
        if (found != results) {
            close(results);
        }
        results = found;
        if (resultsListener != null) {
            resultsListener.onResults(found);
        }
    }

    private static void close(ListAdapter adapter) {
        if (adapter instanceof FormCursorAdapter) {
            ((FormCursorAdapter) adapter).close();
        }
    }

    /** The rows of the last search, or null. */
    public ListAdapter getResults() {
        return results;
    }

    /**
     * Hands the picked row to the item listener; false when there is none or it did not take the
     * pick.
     */
    public boolean onItemSelected(int position) {
        if (itemListener == null || results == null) {
            return false;
        }
        Object value = results.getItem(position);
        int row = results instanceof FormCursorAdapter
                ? ((FormCursorAdapter) results).getRowInRef(position) : position;
        return itemListener.onItemAction(row, value, EventMode.UPDATE_UI);
    }

    /** Drops the results and any search still running. */
    public void clear() {
        searchCount++;
        close(results);
        results = null;
        if (resultsListener != null) {
            resultsListener.onResults(null);
        }
    }
}
