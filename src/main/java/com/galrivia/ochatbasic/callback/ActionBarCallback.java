/*
 * Turns the action bar into a live search field over a RecyclerView adapter, using a contextual
 * ActionMode. Creating the mode inflates the filter menu and a custom EditText, shows the keyboard
 * and attaches a text watcher. On every edit the watcher records the text, shows or hides the
 * clear item and triggers filtering. Filtering trims leading spaces and asks the adapter, which
 * must implement SearchableFilter, to filter asynchronously; the empty view is shown when nothing
 * matches. Ending the mode hides the keyboard and re-filters with an empty constraint if a search
 * was active.
 */
package com.galrivia.ochatbasic.callback;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.listener.SearchableFilter;

import org.apache.commons.lang3.StringUtils;

public class ActionBarCallback implements ActionMode.Callback {
    /**
     * Last raw text from the field; onDestroyActionMode checks whether it is non-empty to decide
     * whether the filter needs resetting.
     */
    private String searchText = "";

    private MenuInflater menuInflater;
    private RecyclerView.Adapter adapter;
    private EditText searchField;
    private boolean keyboardPending;
    private TextView emptyView;

    public ActionBarCallback(MenuInflater menuInflater, RecyclerView.Adapter adapter, TextView emptyView) {
        LogUtils.logDebug("ActionBarCallback", "ActionBarCallback: called");

        this.emptyView = emptyView;
        this.menuInflater = menuInflater;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuItem clearItem = inflateFilterMenu(menu);

        LayoutInflater inflater = LayoutInflater.from(OchatBasicApplication.getInstance());
        // Inflated with no parent because the view is handed to the ActionMode as its custom view
        // rather than added to a container.
        View view = inflater.inflate(R.layout.search_filter_edit_text, null);
        mode.setCustomView(view);

        searchField = (EditText) view.findViewById(R.id.editText);
        showKeyboard(searchField);

        searchField.addTextChangedListener(new SearchTextWatcher(clearItem));

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consume = false;

        if (R.id.packs_activity_clear_filter_menu_item == item.getItemId()) {
            // Setting empty text fires the watcher, which hides the clear item and re-filters with
            // an empty constraint.
            searchField.setText("");
            if (keyboardPending) {
                keyboardPending = false;
                showKeyboard(searchField);
            }
            consume = true;
        }
        return consume;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        hideKeyboard(searchField);

        // The filter is reset only when a search was active, so closing the mode with an empty
        // field starts no filter pass.
        if (StringUtils.isNotEmpty(searchText)) {
            searchText = "";
            onSearchTextChange(searchText);
        }
    }

    private MenuItem inflateFilterMenu(Menu menu) {
        menuInflater.inflate(R.menu.packs_activity_filter_menu, menu);
        return menu.findItem(R.id.packs_activity_clear_filter_menu_item);
    }

    //-------------------------------------------------------------------------

    private void showKeyboard(EditText editText) {
        LogUtils.logDebug("ActionBarCallback", "showKeyboard() called with: editText = [" + editText + "]");

        keyboardPending = false;

        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            // The input method service is fetched from the application context, so this works
            // without a reference to the activity.
            InputMethodManager imm = (InputMethodManager) OchatBasicApplication.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    private void hideKeyboard(EditText editText) {
        LogUtils.logDebug("ActionBarCallback", "hideKeyboard() called with: editText = [" + editText + "]");

        keyboardPending = false;

        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) OchatBasicApplication.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            editText.clearFocus();
            // The field is made unfocusable after losing focus; showKeyboard turns focusability
            // back on before requesting focus.
            editText.setFocusable(false);
        }
    }

    private void onSearchTextChange(String searchText) {
        LogUtils.logDebug("ActionBarCallback", "onSearchTextChange() called with: searchText = [" + searchText + "]");

        // Only leading space characters are stripped, so "  cat " becomes "cat " and an all-space
        // string becomes empty; tabs and trailing spaces stay.
        while (searchText.startsWith(" ")) {
            searchText = searchText.substring(1, searchText.length());
        }
        this.filterCollections(searchText, true);
    }

    /**
     * Calls filtering using searchable filter adapter
     */
    private void filterCollections(String constraint, boolean forceRefresh) {
        LogUtils.logDebug("ActionBarCallback", "filterCollections() called with: constrain = [" + constraint +
                "], forceRefresh = [" + forceRefresh + "]");

        ((SearchableFilter) adapter).filterAsync(constraint, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                LogUtils.logDebug("ActionBarCallback", "onFilterComplete() called with: count = [" + count + "]");

                // The listener runs when the adapter's asynchronous filter completes, and a count
                // of zero makes the empty view visible.
                emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        }, forceRefresh);
    }

    //-------------------------------------------------------------------------
    //INNER CLASSES
    //-------------------------------------------------------------------------

    private class SearchTextWatcher implements TextWatcher {
        private final MenuItem clearItem;

        public SearchTextWatcher(MenuItem clearItem) {
            this.clearItem = clearItem;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            searchText = editable.toString();
            // The clear item is visible only while the field holds text.
            clearItem.setVisible(StringUtils.isNotEmpty(editable));
            onSearchTextChange(searchText);
        }
    }
}
