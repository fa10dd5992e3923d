/*
 * Tests the launch path and the pack grid, together with logging, JSON parsing, provider lookups,
 * text fitting and drawable lookups. The tests share the application singleton's
 * PacksDataProvider: the splash screen fills it, and the grid tests set it directly from
 * JsonHelper. showGrid builds PacksActivity and runs the looper clock through settle. The helpers
 * then read the grid's attached children by their text and image views. restoreLocale puts back
 * the default locale that some tests change.
 */
package com.galrivia.ochatbasic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.floatingicon.util.Logger;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.FileHelper;
import com.galrivia.ochatbasic.helper.FontHelper;
import com.galrivia.ochatbasic.helper.JsonHelper;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.provider.PacksDataProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndGridTest {

    /**
     * JUnit creates a new instance for each test method, so this holds the locale that was in
     * effect before the current test.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    /**
     * Under Robolectric this is the application instance created for the test.
     */
    private static OchatBasicApplication app() {
        return OchatBasicApplication.getInstance();
    }

    /**
     * Twenty 50 ms steps give one second of looper time, with real sleeps so that loads on other
     * threads can post their results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /**
     * setup runs the activity through create, start and resume and makes it visible; settle then
     * lets asynchronous image loads finish.
     */
    private static PacksActivity showGrid(Intent intent) throws InterruptedException {
        PacksActivity activity = Robolectric.buildActivity(PacksActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Scans only the children attached to the RecyclerView, so a pack that is not laid out is
     * reported as missing.
     */
    private static View packView(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.text)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no pack shown as " + name);
    }

    /**
     * Compares pixels with the decoded ic_refresh_grey drawable; the cast fails if the image holds
     * anything other than a BitmapDrawable.
     */
    private static boolean showsRefreshIcon(View pack) {
        ImageView image = pack.findViewById(R.id.image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_refresh_grey));
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** The launcher intent loads data.json once per process and lands on the grid with the IM extras. */
    @Test
    public void launchLoadsPacksOnceAndOpensGrid() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // These are the same extras that a tap on the floating icon puts into its launch intent.
        launch.putExtra("im_package_name", "com.whatsapp");
        launch.putExtra("im_mode_pick_image_request_from_top_icon", true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        settle();
        List<PackModel> loaded = app().getPacksDataProvider().getPacks();
        // The bundled data.json yields four packs.
        assertEquals(4, loaded.size());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PacksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.whatsapp", next.getStringExtra("im_package_name"));
        assertTrue(next.getBooleanExtra("im_mode_pick_image_request_from_top_icon", false));
        // The default is true, so a false result shows the extra was set to false explicitly.
        assertFalse(next.getBooleanExtra("im_mode_pick_image_request_from_intent_filter", true));
        assertTrue(splash.isFinishing());

        RecyclerView grid = showGrid(next).findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Cats", "Faces", "Cars", "Party"), names(grid));

        // On a second launch the packs are already loaded, so PacksActivity is started at once,
        // before any settle. The list afterwards is the same object, so nothing was reloaded.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertEquals(PacksActivity.class.getName(), direct.getComponent().getClassName());
        settle();
        assertSame(loaded, app().getPacksDataProvider().getPacks());
    }

    /** Pack names follow the device language (English fallback); the imageless pack shows the refresh icon and a tap retries. */
    @Test
    public void gridShowsLocalizedNamesAndPlaceholderRetries() throws Exception {
        // Fills the provider directly, without going through the splash screen.
        app().getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app()));
        // French has no pack names, so the English names are shown.
        Locale.setDefault(Locale.FRENCH);
        RecyclerView grid = showGrid(new Intent(app(), PacksActivity.class)).findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Cats", "Faces", "Cars", "Party"), names(grid));

        Locale.setDefault(Locale.GERMAN);
        PacksActivity activity = showGrid(new Intent(app(), PacksActivity.class));
        grid = activity.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Katzen", "Gesichter", "Autos", "Party"), names(grid));

        // Katzen has an image, while Autos shows the refresh placeholder.
        assertFalse(showsRefreshIcon(packView(grid, "Katzen")));
        assertTrue(showsRefreshIcon(packView(grid, "Autos")));
        // A tap on the placeholder retries the image load and opens no screen; the pack still
        // shows the refresh icon afterwards.
        packView(grid, "Autos").performClick();
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(showsRefreshIcon(packView(grid, "Autos")));

        // A tap on a pack with an image opens its details with the pack's id (1 for Katzen) and
        // the localized name.
        packView(grid, "Katzen").performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("pack_id", -1));
        assertEquals("Katzen", details.getStringExtra("pack_name"));
    }

    /** Rule calculateGridLayout: a wide margin gains a column, a narrow one becomes the spacing. */
    @Test
    public void columnCountFollowsScreenWidth() throws Exception {
        app().getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app()));
        // At mdpi one dp equals one pixel. 411 dp fits 4 columns of 100 px (400), and 340 dp fits
        // 3 columns of 110 px (330).
        RuntimeEnvironment.setQualifiers("w411dp-h800dp-mdpi");
        RecyclerView grid = showGrid(new Intent(app(), PacksActivity.class)).findViewById(R.id.recyclerView);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(92 + 8, grid.getChildAt(0).getLayoutParams().width);

        RuntimeEnvironment.setQualifiers("w340dp-h800dp-mdpi");
        grid = showGrid(new Intent(app(), PacksActivity.class)).findViewById(R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(100 + 10, grid.getChildAt(0).getLayoutParams().width);
    }

    /** LogUtils lines and Logger lines (through the application's callback) reach the logback file in the log-archives folder. */
    @Test
    public void logLinesReachLogArchiveFile() throws Exception {
        // One line goes in directly through LogUtils, the other through Logger and the
        // application's callback.
        LogUtils.logInfo("LaunchTest", "utils line 1");
        Logger.log(app(), "LaunchTest", "logger line 2", Log.ERROR);
        StringBuilder written = new StringBuilder();
        // Reads every file under the log archives folder recursively and joins them, and the
        // joined text is shown in any failure message.
        for (File file : FileUtils.listFiles(FileHelper.getLogArchivesDir(), null, true)) {
            written.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
        assertTrue(written.toString(), written.toString().contains("INFO  LaunchTest - utils line 1"));
        assertTrue(written.toString(), written.toString().contains("ERROR LaunchTest - logger line 2"));
    }

    /** Rule JsonHelper: ids are the digits of pack and media names; malformed data.json gives null. */
    @Test
    public void jsonIdsFromDigitsAndMalformedJsonGivesNull() throws Exception {
        // Ids are the digits of the name joined in order: pack12 gives 12, s_3_05.png gives 305,
        // and smiley_7.png gives 7.
        List<PackModel> packs = JsonHelper.parseDataJson(
                "[{\"pack\":\"pack12\",\"names\":{\"en\":\"A\"},\"medias\":[\"s_3_05.png\",\"smiley_7.png\"]}]");
        assertEquals(12, packs.get(0).getPackId());
        assertEquals(305, packs.get(0).getMedias().get(0).getMediaId());
        assertEquals(7, packs.get(0).getMedias().get(1).getMediaId());

        // Builds an archive holding a truncated assets/data.json and an AssetManager over it. The
        // ContextWrapper hands that manager to JsonHelper in place of the app's own assets.
        File apk = new File(app().getCacheDir(), "malformed.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data.json"));
            zip.write("[{\"pack\": \"pack1\", \"names\": ".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getAbsolutePath());
        Context malformed = new ContextWrapper(app()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // The raw text is returned as read; only parsing it into packs fails, which gives null.
        assertEquals("[{\"pack\": \"pack1\", \"names\": ", JsonHelper.readJsonFromAssets(malformed, "data.json"));
        assertNull(JsonHelper.getPacksFromJson(malformed));
    }

    /** Rule PacksDataProvider: media found in any pack, unknown ids give null or an empty list, names fall back to English. */
    @Test
    public void providerLookups() {
        PacksDataProvider provider = app().getPacksDataProvider();
        provider.setPacks(JsonHelper.getPacksFromJson(app()));
        // Media id 303 is found without naming its pack, and an unknown id gives null.
        assertEquals("smiley_303.png", provider.getMediaById(303).getFileName());
        assertNull(provider.getMediaById(999));
        // Pack 2 has six media, while an unknown pack id gives an empty list rather than null.
        assertEquals(6, provider.getMediasByPackId(2).size());
        assertTrue(provider.getMediasByPackId(9).isEmpty());
        // Japanese is missing, so the English name is used; a null names map gives an empty
        // string.
        assertEquals("Cars", provider.getLocalizedName(provider.getPackById(3).getNames(), "ja"));
        assertEquals("", provider.getLocalizedName(null, "de"));
    }

    /** Rule AppUtils.fitTextSize: the size shrinks until the widest word fits the width. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fitTextSizeShrinksUntilEveryWordFits() {
        Typeface font = FontHelper.getRobotoMedium();
        Paint paint = new Paint();
        paint.setTypeface(font);
        paint.setTextSize(40);
        // The limit is 60% of the width of "Gesichter" at size 40, so that word is too wide and
        // forces a smaller size.
        float maxWidth = paint.measureText("Gesichter") * 0.6f;
        float size = AppUtils.fitTextSize("Party Gesichter ok", 40, maxWidth, font);
        assertTrue(size < 40);
        paint.setTextSize(size);
        // At the returned size the widest word fits, but one point larger it no longer does once
        // its width is truncated to an int.
        assertTrue(paint.measureText("Gesichter") < maxWidth);
        paint.setTextSize(size + 1);
        assertTrue((int) paint.measureText("Gesichter") >= maxWidth);
        // Text that already fits keeps size 40, while empty text or a null font gives 0.
        assertEquals(40f, AppUtils.fitTextSize("ok", 40, maxWidth, font), 0f);
        assertEquals(0f, AppUtils.fitTextSize("", 40, maxWidth, font), 0f);
        assertEquals(0f, AppUtils.fitTextSize("ok", 40, maxWidth, null), 0f);
    }

    /** Rule getPackImageResId/getMediaImageResId: ".png" is stripped, a missing drawable or null name gives 0. */
    @Test
    public void imageResIdsStripPngAndMissingGivesZero() {
        // A trailing .png is stripped before the drawable lookup; a name with no matching
        // drawable, or a null name, gives 0.
        assertEquals(R.drawable.pack1, app().getPackImageResId("pack1"));
        assertEquals(R.drawable.pack2, app().getPackImageResId("pack2.png"));
        assertEquals(0, app().getPackImageResId("pack3"));
        assertEquals(0, app().getPackImageResId(null));
        assertEquals(R.drawable.smiley_101, app().getMediaImageResId("smiley_101.png"));
        assertEquals(0, app().getMediaImageResId("smiley_999.png"));
    }
}
