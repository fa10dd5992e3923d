/*
 * Robolectric tests of smiley sharing, driven from the packs grid through pack details to a sent
 * or returned image. The tests chain the helpers below: startPacks loads the packs and starts
 * PacksActivity, then openFirstPack opens pack details, then pickFirstSmiley clicks the first
 * smiley of pack 1. Finally, deliver hands the details result back to PacksActivity and returns
 * whatever that starts next. The shared state is the FileProvider path cache, the static icon
 * preferences, EventBus sticky events and the shared_images folder, so setUp resets it all before
 * each test.
 */
package com.galrivia.ochatbasic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.floatingicon.model.ChatApps.ChatPackage;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.fragment.PackDetailsFragment;
import com.galrivia.ochatbasic.helper.JsonHelper;
import com.galrivia.ochatbasic.holder.FileHolder;
import com.galrivia.ochatbasic.sharing.ImageToShareProcessor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {

    private Application app;
    private File sharedDir;

    /**
     * Each test gets a fresh Application, so static state from an earlier test is wiped here
     * first.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A FileHolder sticky event left over from answerImagePickRequest would otherwise answer
        // the next pick request.
        EventBus.getDefault().removeAllStickyEvents();
        // Nulling the static preferences field through reflection makes IconPreferences build it
        // again for this test's Application.
        Field preferences = IconPreferences.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        // FileProvider caches its path setup by authority in the static sCache map. A setup kept
        // from an earlier test would map URIs onto that test's folders, not this one's.
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
        // Sharing writes to external files, so storage starts mounted; sendRules unmounts it on
        // purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sharedDir = new File(app.getExternalFilesDir(null), "shared_images");
        // WhatsApp is installed in every test, so it comes first in the messenger dialog.
        installMessenger("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
    }

    /** A smiley picked in a pack, sent to the messenger chosen in the dialog as a PNG through the FileProvider. */
    @Test
    public void shareSmileyToChosenMessenger() throws Exception {
        // This adds a second SEND target, so the dialog lists two messengers in install order.
        installMessenger("com.twitter.android", "com.twitter.app.dm.DMActivity", "Twitter");
        PacksActivity packs = startPacks(new Intent());
        Intent details = openFirstPack(packs);
        PackDetailsActivity detailsActivity = pickFirstSmiley(details);

        // Without an icon mode, picking a smiley opens a dialog to choose the messenger; item 0 is
        // chosen here.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("WhatsApp", list.getAdapter().getItem(0));
        assertEquals("Twitter", list.getAdapter().getItem(1));
        list.performItemClick(null, 0, 0);

        Intent send = deliver(packs, details, detailsActivity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/png", send.getType());
        // The receiving app can only open the content URI because this read grant is set.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.provider_authorities), uri.getAuthority());
        // The folder is empty after setUp, so files[0] is the one PNG this share wrote.
        File[] files = sharedDir.listFiles();
        assertEquals("/shared_images/" + files[0].getName(), uri.getPath());
        Bitmap smiley = BitmapFactory.decodeResource(app.getResources(), R.drawable.smiley_101);
        byte[] png = Files.readAllBytes(files[0].toPath());
        Bitmap shared = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The shared PNG is wider and taller than the drawable by 16 px, 8 px on each side. The
        // top-left pixel lies in that border, and it is white with the default padding.
        assertEquals(smiley.getWidth() + 16, shared.getWidth());
        assertEquals(smiley.getHeight() + 16, shared.getHeight());
        assertEquals(Color.WHITE, shared.getPixel(0, 0));
    }

    /** Another app's image pick is answered with the picked smiley's content URI; a fresh start empties the shared-images folder. */
    @Test
    public void answerImagePickRequest() throws Exception {
        // A file created before the splash screen starts must be gone once it has run.
        sharedDir.mkdirs();
        File stale = new File(sharedDir, "old.png");
        assertTrue(stale.createNewFile());
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        assertEquals(PickImageRequestActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        ActivityController<PickImageRequestActivity> picker = Robolectric.buildActivity(PickImageRequestActivity.class, pick).setup();
        Intent splashIntent = shadowOf(picker.get()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        // The picker is paused and stopped as if sent to the background while the splash and packs
        // run. Restarting it later is what makes it answer.
        picker.pause().stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        // 20 rounds give 1 s of looper time and 500 ms of real sleep for the folder cleanup.
        settle(20);
        assertFalse(stale.exists());

        PacksActivity packs = Robolectric.buildActivity(PacksActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent details = openFirstPack(packs);
        PackDetailsActivity detailsActivity = pickFirstSmiley(details);
        // In pick mode there is no messenger dialog, and deliver starts nothing. Instead
        // PacksActivity finishes and leaves the picked file as a sticky FileHolder.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(deliver(packs, details, detailsActivity));
        assertTrue(packs.isFinishing());
        File picked = EventBus.getDefault().getStickyEvent(FileHolder.class).getFile();

        // On restart the picker reads the sticky FileHolder, returns RESULT_OK with a FileProvider
        // URI for that file, and removes the event.
        picker.restart();
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent answer = shadowOf(picker.get()).getResultIntent();
        assertEquals(app.getString(R.string.provider_authorities), answer.getData().getAuthority());
        assertEquals("/shared_images/" + picked.getName(), answer.getData().getPath());
        assertTrue((answer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(EventBus.getDefault().getStickyEvent(FileHolder.class));
    }

    /** Top-icon mode: no messenger question, the share goes to the icon's messenger and the ad event is counted. */
    @Test
    public void topIconShareGoesStraightToItsMessenger() throws Exception {
        // These two extras select top-icon mode for WhatsApp; starting in this mode counts one
        // TOP_ICON_SHARING ad event in the "pref" preferences.
        PacksActivity packs = startPacks(new Intent()
                .putExtra("im_package_name", "com.whatsapp")
                .putExtra("im_mode_pick_image_request_from_top_icon", true));
        assertEquals(1, app.getSharedPreferences("pref", 0).getInt("ad_event_count_TOP_ICON_SHARING", 0));
        Intent details = openFirstPack(packs);
        PackDetailsActivity detailsActivity = pickFirstSmiley(details);
        assertNull(ShadowDialog.getLatestDialog());
        // In this mode the details screen finishes right after the pick, with no dialog.
        assertTrue(detailsActivity.isFinishing());
        assertEquals("com.whatsapp", deliver(packs, details, detailsActivity).getPackage());
    }

    /** Rules: no activity of the package takes it -> toast; storage unmounted -> snackbar; Twitter -> its DM activity. */
    @Test
    public void sendRules() throws Exception {
        installMessenger("com.twitter.android", "com.twitter.app.dm.DMActivity", "Twitter");
        PacksActivity packs = startPacks(new Intent());
        // Viber is not installed, so no activity resolves; nothing starts and a toast is shown
        // instead.
        assertNull(shareThrough(packs, "com.viber.voip"));
        assertEquals(app.getString(R.string.image_can_not_be_shared), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(shareThrough(packs, "com.whatsapp"));
        // The snackbar is only found after the looper has run.
        settle(2);
        TextView snackbar = packs.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.external_storage_issue), snackbar.getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // For Twitter the send is addressed to its DM activity as an explicit component, not just
        // to the package.
        Intent send = shareThrough(packs, "com.twitter.android");
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.app.dm.DMActivity"), send.getComponent());
    }

    /** Rules: a cancelled messenger choice sends nothing; a pick request with nothing picked ends RESULT_CANCELED. */
    @Test
    public void cancelledPickSendsNothing() throws Exception {
        PacksActivity packs = startPacks(new Intent());
        Intent details = openFirstPack(packs);
        PackDetailsActivity detailsActivity = pickFirstSmiley(details);
        // Cancelling the dialog leaves the details screen open. Back then ends it, and
        // PacksActivity starts nothing.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(detailsActivity.isFinishing());
        detailsActivity.onBackPressed();
        assertNull(deliver(packs, details, detailsActivity));

        // No FileHolder is posted in this test, so restarting the picker finds nothing picked and
        // cancels.
        ActivityController<PickImageRequestActivity> picker = Robolectric.buildActivity(PickImageRequestActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup();
        picker.pause().stop().restart();
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());
    }

    /** Rule: WeChat gets 28 px of chat colour at the sides of the shared image instead of 8. */
    @Test
    public void sharePaddingWiderForWeChat() throws Exception {
        // This calls the image processor directly with a red chat colour. The out-of-memory
        // callback throws, so a fallback path would fail the test.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Bitmap smiley = BitmapFactory.decodeResource(app.getResources(), R.drawable.smiley_101);
        Bitmap wechat = new ImageToShareProcessor().prepareBitmapToShare(activity, Color.RED, ChatPackage.WECHAT,
                R.drawable.smiley_101, () -> { throw new AssertionError("out of memory"); });
        // WeChat adds 28 px per side in width (56 in all) but keeps 8 px top and bottom (16).
        // Pixel x=27 is the last column of the left band, so it must be red.
        assertEquals(smiley.getWidth() + 56, wechat.getWidth());
        assertEquals(smiley.getHeight() + 16, wechat.getHeight());
        assertEquals(Color.RED, wechat.getPixel(27, wechat.getHeight() / 2));
    }

    /**
     * An activity that accepts SEND with image/png resolves as a share target. The
     * nonLocalizedLabel is the text the messenger dialog lists.
     */
    private void installMessenger(String packageName, String activityName, String label) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/png");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private PacksActivity startPacks(Intent intent) throws Exception {
        // The packs are loaded from the bundled JSON before the activity starts, so the grid has
        // items on its first layout.
        OchatBasicApplication.getInstance().getPacksDataProvider().setPacks(JsonHelper.getPacksFromJson(app));
        PacksActivity packs = Robolectric.buildActivity(PacksActivity.class, intent).setup().get();
        settle(2);
        return packs;
    }

    private Intent openFirstPack(PacksActivity packs) {
        RecyclerView grid = packs.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening a pack starts PackDetailsActivity for result with request code 1. The test reads
        // that intent again later to route the details result back.
        Intent details = shadowOf(packs).getNextStartedActivity();
        assertEquals(PackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, shadowOf(packs).getNextStartedActivityForResult().requestCode);
        return details;
    }

    /**
     * This looks through every attached PackDetailsFragment for the one with pack id 1 and clicks
     * its first grid child. If none matches, it fails.
     */
    private PackDetailsActivity pickFirstSmiley(Intent intent) throws Exception {
        PackDetailsActivity details = Robolectric.buildActivity(PackDetailsActivity.class, intent).setup().get();
        settle(4);
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (((PackDetailsFragment) fragment).getPackId() == 1) {
                GridView grid = fragment.getView().findViewById(R.id.collectionEmojisGridView);
                grid.performItemClick(grid.getChildAt(0), 0, 0);
                return details;
            }
        }
        throw new AssertionError("pack 1 not shown");
    }

    /**
     * Receiving the result runs PacksActivity's result handling; the return is the activity it
     * started next, or null.
     */
    private static Intent deliver(PacksActivity packs, Intent details, Activity detailsActivity) {
        shadowOf(packs).receiveResult(details, shadowOf(detailsActivity).getResultCode(), shadowOf(detailsActivity).getResultIntent());
        return shadowOf(packs).getNextStartedActivity();
    }

    /**
     * This skips the details UI by posting the result it would send: smiley 101 and the given
     * messenger package.
     */
    private Intent shareThrough(PacksActivity packs, String messenger) {
        shadowOf(packs).receiveResult(openFirstPack(packs), Activity.RESULT_OK,
                new Intent().putExtra("media_id", 101).putExtra("messenger_package_name", messenger));
        return shadowOf(packs).getNextStartedActivity();
    }

    /**
     * Each round moves the main looper 50 ms ahead, then sleeps 25 ms real time so work off the
     * main thread can post back.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
