package com.galrivia.ochatbasic.listener;

import android.widget.Filter;
import android.widget.Filterable;

/**
 * Filtering runs asynchronously and reports through the listener. The flag forces a filter pass
 * even when the query has not changed.
 */
public interface SearchableFilter extends Filterable {

    /**
     * Filter the adapter's content with {@code FilterListener}.
     * An extra boolean param {@code forceRefresh} tells the filter to run even for the query it
     * already shows.
     *
     * @param query Query to filter against
     * @param listener Listener to be notified once filtering is complete
     * @param forceRefresh Filter again even when the query equals the current one
     */
    void filterAsync(String query, Filter.FilterListener listener, boolean forceRefresh);

}
