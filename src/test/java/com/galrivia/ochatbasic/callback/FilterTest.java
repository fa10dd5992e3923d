/*
 * Robolectric tests of the packs filter: the filter menu opens a search field, and typing narrows
 * the packs grid. Each match in a pack name is coloured in the accent colour. A clear item appears
 * only while the field has text, and closing the action mode restores the full grid. Typing is
 * applied asynchronously, so every step runs settle before checking the rows the RecyclerView
 * shows.
 */
package com.galrivia.ochatbasic.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.activities.PacksActivity;
import com.galrivia.ochatbasic.adapter.PacksAdapter;
import com.galrivia.ochatbasic.helper.JsonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private PacksActivity activity;

    @Before
    public void startPacksActivity() throws Exception {
        // The packs must be in the data provider before PacksActivity is set up, or the grid
        // starts empty.
        OchatBasicApplication app = OchatBasicApplication.getInstance();
        app.getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app));
        activity = Robolectric.buildActivity(PacksActivity.class).setup().get();
        settle();
    }

    /** Filter item -> search field with keyboard; typing filters and highlights; no results; clear; closing restores. */
    @Test
    public void filterMenuItemFiltersGridAndClosingRestoresIt() throws Exception {
        // Opening the filter focuses the field and shows the soft keyboard. The field is empty, so
        // there is no clear item yet.
        EditText field = openFilter();
        assertTrue(field.isFocused());
        assertTrue(shadowOf(inputMethodManager()).isSoftInputVisible());
        assertNull(clearItem());

        // "ca" matches two of the four English names at 0..2, Cats and Cars; Faces and Party drop
        // out.
        type(field, "ca");
        assertEquals(Arrays.asList("Cats", "Cars"), shownNames());
        assertHighlight("Cats", 0, 2);
        assertHighlight("Cars", 0, 2);
        assertEquals(View.GONE, noResults().getVisibility());
        assertNotNull(clearItem());

        // A text matching nothing empties the grid and shows the no-results text.
        type(field, "xyz");
        assertTrue(shownNames().isEmpty());
        assertEquals(View.VISIBLE, noResults().getVisibility());

        clearItem().performClick();
        settle();
        assertEquals("", field.getText().toString());
        assertNull(clearItem());
        assertEquals(Arrays.asList("Cats", "Faces", "Cars", "Party"), shownNames());
        assertEquals(View.GONE, noResults().getVisibility());

        type(field, "xyz");
        // Closing the action mode with text still in the field puts back every pack without
        // highlights, and hides the keyboard.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        settle();
        assertEquals(Arrays.asList("Cats", "Faces", "Cars", "Party"), shownNames());
        assertNoHighlight("Cats");
        assertEquals(View.GONE, noResults().getVisibility());
        assertFalse(shadowOf(inputMethodManager()).isSoftInputVisible());
    }

    /** Rule: matching is case-insensitive on the localized name, and the highlight sits where the match is. */
    @Test
    @Config(qualifiers = "de")
    public void matchIsCaseInsensitiveOnLocalizedNameAndHighlightedInPlace() throws Exception {
        EditText field = openFilter();
        // Under the de qualifier the names are German: "TO" matches "Autos" at 2..4 despite the
        // case difference. The English "cars" then matches nothing.
        type(field, "TO");
        assertEquals(Arrays.asList("Autos"), shownNames());
        assertHighlight("Autos", 2, 4);

        type(field, "cars");
        assertTrue(shownNames().isEmpty());
        assertEquals(View.VISIBLE, noResults().getVisibility());
    }

    /** Rule: leading spaces are dropped before filtering, while the clear item follows the raw text. */
    @Test
    public void leadingSpacesAreIgnoredAndClearItemFollowsRawText() throws Exception {
        EditText field = openFilter();
        // The leading spaces are dropped, so "cA" is matched and the highlight lies at 0..2 of the
        // name, not of the raw text.
        type(field, "  cA");
        assertEquals(Arrays.asList("Cats", "Cars"), shownNames());
        assertHighlight("Cats", 0, 2);

        // Spaces alone filter to nothing, so all packs show. The clear item still appears, because
        // the raw text is not empty.
        type(field, "   ");
        assertEquals(Arrays.asList("Cats", "Faces", "Cars", "Party"), shownNames());
        assertNoHighlight("Faces");
        assertNotNull(clearItem());
        assertEquals(View.GONE, noResults().getVisibility());

        type(field, "");
        assertNull(clearItem());
    }

    /** Rule: PacksAdapter.filterAsync skips a filter equal to the current one unless forced. */
    @Test
    public void filterAsyncSkipsUnchangedFilterUnlessForced() throws Exception {
        PacksAdapter adapter = (PacksAdapter) grid().getAdapter();
        final List<Integer> counts = new ArrayList<>();
        // The filter starts as "", so an equal filter without force never calls back.
        adapter.filterAsync("", counts::add, false);
        settle();
        assertTrue(counts.isEmpty());

        adapter.filterAsync("ar", counts::add, false);
        settle();
        // A repeated "ar" is skipped: the callback ran once with 2 items, Cars and Party.
        adapter.filterAsync("ar", counts::add, false);
        settle();
        assertEquals(Arrays.asList(2), counts);
        assertEquals(Arrays.asList("Cars", "Party"), shownNames());

        // With force set to true the same filter runs again and calls back a second time.
        adapter.filterAsync("ar", counts::add, true);
        settle();
        assertEquals(Arrays.asList(2, 2), counts);
    }

    private EditText openFilter() throws Exception {
        activity.findViewById(100).performClick();
        settle();
        return (EditText) activity.findViewById(R.id.editText);
    }

    private void type(EditText field, String text) throws Exception {
        field.setText(text);
        settle();
    }

    private View clearItem() {
        return activity.findViewById(R.id.packs_activity_clear_filter_menu_item);
    }

    private TextView noResults() {
        return (TextView) activity.findViewById(R.id.filter_no_results_text_view);
    }

    private RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * This reads the labels of the attached rows. The size check makes sure every adapter item is
     * laid out, so the list is complete.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(nameView(grid.getChildAt(i)).getText().toString());
        }
        assertEquals(grid.getAdapter().getItemCount(), names.size());
        return names;
    }

    /**
     * This finds a visible row by its exact label text, and fails if that row is not shown.
     */
    private TextView nameView(String name) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = nameView(grid.getChildAt(i));
            if (text.getText().toString().equals(name)) {
                return text;
            }
        }
        throw new AssertionError("not shown: " + name);
    }

    private static TextView nameView(View item) {
        return (TextView) item.findViewById(R.id.text);
    }

    /**
     * There must be exactly one ForegroundColorSpan, in the accent colour, covering start to end
     * of the shown name.
     */
    private void assertHighlight(String name, int start, int end) {
        Spanned text = (Spanned) nameView(name).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ContextCompat.getColor(activity, R.color.color_accent), spans[0].getForegroundColor());
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
    }

    /**
     * Plain text passes, and so does a Spanned text with no colour spans.
     */
    private void assertNoHighlight(String name) {
        CharSequence text = nameView(name).getText();
        assertFalse(text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);
    }

    /**
     * 20 rounds give 100 ms of looper time and 200 ms of real sleep for the async filtering to
     * post its result.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(10);
        }
    }
}
