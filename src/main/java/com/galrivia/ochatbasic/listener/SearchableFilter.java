package com.galrivia.ochatbasic.listener;

import android.widget.Filter;
import android.widget.Filterable;

/**
 * Filtering runs asynchronously and reports through the listener. The flag only decides whether an
 * end-of-search message appears.
 */
public interface SearchableFilter extends Filterable {

    /**
     * Filter the adapter's content with {@code FilterListener}.
     * An extra boolean param {@code showEmptyMessage} tell the filter to show or hide a message
     * for the user on the UI.
     *
     * @param query Query to filter against
     * @param listener Listener to be notified once filtering is complete
     * @param showEmptyMessage Show or hide a message to the user on screen to indicate an ending of a search
     */
    void filterAsync(String query, Filter.FilterListener listener, boolean showEmptyMessage);

}
