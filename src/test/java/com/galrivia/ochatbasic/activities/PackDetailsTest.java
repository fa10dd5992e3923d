/*
 * Tests the path from PacksActivity into PackDetailsActivity and its HD preview: opening a pack
 * for result, paging between packs, the long-press preview and its pick button, closing the
 * preview by tap or overscroll, and the results returned on pick, back and out of memory. Helpers
 * build activities with the pack_id and top-icon extras, find a page's fragment and grid by pack
 * id, and fetch the preview pager from the hd_preview_container fragment. The main looper is
 * paused, so settle() follows each step that posts work, such as fragment transactions and pager
 * scrolls. setUp resets cached icon preferences and reloads packs before each test.
 */
package com.galrivia.ochatbasic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.fragment.HdImagePreviewFragment;
import com.galrivia.ochatbasic.fragment.PackDetailsFragment;
import com.galrivia.ochatbasic.helper.FontHelper;
import com.galrivia.ochatbasic.helper.JsonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PackDetailsTest {

    @Before
    public void setUp() throws Exception {
        // Nulls the static preferences field of IconPreferences so nothing held there by a
        // previous test carries over.
        Field field = IconPreferences.class.getDeclaredField("preferences");
        field.setAccessible(true);
        field.set(null, null);
        OchatBasicApplication app = OchatBasicApplication.getInstance();
        app.getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app));
    }

    /** Pack tap opens details at that pack, titled in Roboto Medium; swipe, long press HD preview, its button picks the shown smiley. */
    @Test
    public void packTapOpensDetailsAndHdButtonPicksShownSmiley() throws Exception {
        ActivityController<PacksActivity> packs = startPacks(true);
        ShadowActivity.IntentForResult request = tapPack(packs, "Faces");
        // Faces opens with request code 1 and pack_id 2.
        assertEquals(1, request.requestCode);
        assertEquals(PackDetailsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.intent.getIntExtra("pack_id", 0));

        PackDetailsActivity details = Robolectric.buildActivity(PackDetailsActivity.class, request.intent).setup().get();
        settle();
        ViewPager pager = details.findViewById(R.id.pack_details_pager);
        assertEquals("Faces", details.getSupportActionBar().getTitle().toString());
        // The title is a Spanned; applying each metric-affecting span to a fresh TextPaint reveals
        // the typeface the title is drawn with.
        Spanned title = (Spanned) details.getSupportActionBar().getTitle();
        TextPaint paint = new TextPaint();
        for (MetricAffectingSpan span : title.getSpans(0, title.length(), MetricAffectingSpan.class)) span.updateDrawState(paint);
        assertSame(FontHelper.getRobotoMedium(), paint.getTypeface());
        // Pack 2 sits at pager index 1, and index 2 shows pack 3 (Cars), so a pack id maps to
        // index id minus 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(6, grid(details, 2).getAdapter().getCount());
        // A gone progress bar on the Faces page shows its grid finished loading after settle.
        assertEquals(View.GONE, page(details, 2).getView().findViewById(R.id.progressBar).getVisibility());

        pager.setCurrentItem(2);
        settle();
        assertEquals("Cars", details.getSupportActionBar().getTitle().toString());
        GridView cars = grid(details, 3);
        assertEquals(4, cars.getAdapter().getCount());

        // Long-pressing position 1 opens the preview at that same position; paging to 2 and
        // pressing the button returns media id 303 from Cars.
        cars.getOnItemLongClickListener().onItemLongClick(cars, cars.getChildAt(1), 1, 1);
        settle();
        ViewPager preview = previewPager(details);
        assertEquals(1, preview.getCurrentItem());
        preview.setCurrentItem(2);
        settle();
        // The button is looked up from the root view because it lies outside the pager.
        preview.getRootView().findViewById(R.id.mainActionButton).performClick();

        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(303, shadowOf(details).getResultIntent().getIntExtra("media_id", 0));
    }

    /** scrollToMedia: closing the preview by a tap scrolls the grid to the smiley last shown, found by media id; a grid tap picks by position. */
    @Test
    public void previewTapClosesAndGridScrollsToLastShownSmiley() throws Exception {
        PackDetailsActivity details = startDetails(1, true);
        GridView grid = grid(details, 1);
        // Shrinking the grid to one row's height leaves positions 0 to 3 visible, so each row
        // holds four items.
        grid.getLayoutParams().height = grid.getChildAt(0).getHeight();
        grid.requestLayout();
        settle();
        assertEquals(3, grid.getLastVisiblePosition());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        settle();
        ViewPager preview = previewPager(details);
        preview.setCurrentItem(5);
        settle();
        int x = preview.getWidth() / 2;
        int y = preview.getHeight() / 2;
        // A down and an up at the same point with no movement is a tap, which closes the preview.
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        touch(preview, MotionEvent.ACTION_UP, x, y);
        settle();

        assertNull(details.getSupportFragmentManager().findFragmentById(R.id.hd_preview_container));
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.hd_preview_container)).getChildCount());
        // After closing, the grid has scrolled so that position 5, the last item previewed, is
        // visible.
        assertEquals(5, grid.getLastVisiblePosition());

        // performItemClick takes the child index relative to the first visible position; position
        // 4 picks media id 105.
        grid.performItemClick(grid.getChildAt(4 - grid.getFirstVisiblePosition()), 4, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(105, shadowOf(details).getResultIntent().getIntExtra("media_id", 0));
    }

    /** Overscroll rule: three drag events past an edge page close the preview; release (idle) resets the count. */
    @Test
    public void threeOverscrollsAtEdgeClosePreviewAndIdleResetsCount() throws Exception {
        PackDetailsActivity details = startDetails(4, true);
        GridView grid = grid(details, 4);
        // The preview opens at index 0, so dragging right pushes past the first page's edge.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        settle();
        ViewPager preview = previewPager(details);
        int x = preview.getWidth() / 2;
        int y = preview.getHeight() / 2;

        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        touch(preview, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(preview, MotionEvent.ACTION_MOVE, x + 80, y);
        touch(preview, MotionEvent.ACTION_UP, x + 80, y);
        // Releasing and settling lets the pager go idle, which resets the overscroll count after
        // two drags.
        settle();
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        touch(preview, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(preview, MotionEvent.ACTION_MOVE, x + 80, y);
        settle();
        // The second gesture adds two more drags past the edge; with the count reset, the preview
        // stays open at page 0.
        assertNotNull(details.getSupportFragmentManager().findFragmentById(R.id.hd_preview_container));
        assertEquals(0, preview.getCurrentItem());

        // The third drag of the same gesture closes the preview while the activity keeps running.
        touch(preview, MotionEvent.ACTION_MOVE, x + 120, y);
        settle();
        assertNull(details.getSupportFragmentManager().findFragmentById(R.id.hd_preview_container));
        assertFalse(details.isFinishing());
    }

    /** Back closes with RESULT_CANCELED; out of memory closes with out_of_memory_error_happened_key and PacksActivity offers a restart. */
    @Test
    public void backCancelsAndOutOfMemoryIsReportedToPacks() throws Exception {
        ActivityController<PacksActivity> packs = startPacks(false);
        ShadowActivity.IntentForResult request = tapPack(packs, "Cats");

        PackDetailsActivity details = Robolectric.buildActivity(PackDetailsActivity.class, request.intent).setup().get();
        settle();
        // Back finishes with RESULT_CANCELED.
        details.onBackPressed();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());

        details = Robolectric.buildActivity(PackDetailsActivity.class, request.intent).setup().get();
        settle();
        // onOutOfMemory finishes with a result intent whose out-of-memory extra is true.
        details.onOutOfMemory();
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("out_of_memory_error_happened_key", false));

        // Delivering that result, then restarting and resuming PacksActivity as when it returns to
        // the front, shows the restart snackbar.
        shadowOf(packs.get()).receiveResult(request.intent, shadowOf(details).getResultCode(), result);
        packs.restart().resume();
        settle();
        TextView snackbar = packs.get().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(packs.get().getString(R.string.restart_app_message), snackbar.getText().toString());
    }

    /**
     * Builds and sets up PacksActivity with the top-icon extra set as given, then settles.
     */
    private static ActivityController<PacksActivity> startPacks(boolean topIconMode) throws Exception {
        Intent intent = new Intent(OchatBasicApplication.getInstance(), PacksActivity.class)
                .putExtra("im_mode_pick_image_request_from_top_icon", topIconMode);
        ActivityController<PacksActivity> packs = Robolectric.buildActivity(PacksActivity.class, intent).setup();
        settle();
        return packs;
    }

    /**
     * Clicks every visible row whose text equals the name, so a duplicate name clicks more than
     * once and no match clicks nothing. It then pauses and stops the packs activity and returns
     * its recorded for-result start, which is null when no row matched.
     */
    private static ShadowActivity.IntentForResult tapPack(ActivityController<PacksActivity> controller, String name) {
        PacksActivity packs = controller.get();
        RecyclerView list = packs.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
                item.performClick();
            }
        }
        controller.pause().stop();
        return shadowOf(packs).getNextStartedActivityForResult();
    }

    private static PackDetailsActivity startDetails(int packId, boolean topIconMode) throws Exception {
        Intent intent = new Intent(OchatBasicApplication.getInstance(), PackDetailsActivity.class)
                .putExtra("pack_id", packId)
                .putExtra("im_mode_pick_image_request_from_top_icon", topIconMode);
        PackDetailsActivity details = Robolectric.buildActivity(PackDetailsActivity.class, intent).setup().get();
        settle();
        return details;
    }

    /**
     * Only fragments the pager has already created are searched; a pack with no created page
     * raises an AssertionError.
     */
    private static PackDetailsFragment page(PackDetailsActivity details, int packId) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof PackDetailsFragment && ((PackDetailsFragment) f).getPackId() == packId) {
                return (PackDetailsFragment) f;
            }
        }
        throw new AssertionError("no page for pack " + packId);
    }

    private static GridView grid(PackDetailsActivity details, int packId) {
        return page(details, packId).getView().findViewById(R.id.collectionEmojisGridView);
    }

    /**
     * Asserts that the preview container holds an HdImagePreviewFragment before reading its pager.
     */
    private static ViewPager previewPager(PackDetailsActivity details) {
        Fragment preview = details.getSupportFragmentManager().findFragmentById(R.id.hd_preview_container);
        assertTrue(preview instanceof HdImagePreviewFragment);
        return preview.getView().findViewById(R.id.pager);
    }

    /**
     * Down time and event time are both set to now; the event is recycled after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Ten rounds, each advancing the main looper 50 ms (500 ms in all) and sleeping 25 ms of real
     * time, so work posted from other threads during a sleep runs in the next round.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
