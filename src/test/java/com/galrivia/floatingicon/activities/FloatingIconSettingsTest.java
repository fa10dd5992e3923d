/*
 * Robolectric tests that drive the floating-icon settings screen, the permissions screen and
 * AppUtils' app listing and sorting through their views and results. Private helpers fake the
 * device: chatApp installs apps that answer an image/png share, settingsScreens makes the two
 * system settings intents resolvable, and permissions sets the usage-stats app-op and the overlay
 * grant. press, row, shown and settle turn clicks and list contents into short strings and let
 * posted or background work finish before the asserts. setUp clears IconPreferences' static field,
 * so no test inherits preferences from an earlier one.
 */
package com.galrivia.floatingicon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galrivia.floatingicon.model.AppEntry;
import com.galrivia.floatingicon.model.ChatApps;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.util.AppUtils;
import com.galrivia.ochatbasic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconSettingsTest {
    /**
     * Class name compared against the components of the services the screens start or stop.
     */
    private static final String SERVICE = FloatingIconService.class.getName();
    private Application app;

    /**
     * Nulls the static preferences field through reflection, so nothing stored or held in it by a
     * previous test's application is reused.
     */
    @Before
    public void setUp() throws Exception {
        Field f = IconPreferences.class.getDeclaredField("preferences");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /** App list (labels, first-load checks, unlisted looked-up apps unchecked, order), choose-all, exclusions added/removed on pause. */
    @Test
    public void appListChooseAllAndSavingOnPause() throws Exception {
        // Five share targets; WeChat is put on the excluded list before the screen first loads.
        chatApp("com.example.zeta", "zeta");
        chatApp("com.tencent.mm", "WeChat");
        chatApp("com.facebook.orca", "Messenger");
        chatApp("com.example.alpha", "Alpha");
        chatApp("com.whatsapp", "WhatsApp");
        IconPreferences.addPackageNotNeedingTopIcon(app, "com.tencent.mm");
        ChatApps.ChatApp.findByPackage("com.example.alpha");
        ActivityController<FloatingIconActivity> c = Robolectric.buildActivity(FloatingIconActivity.class).setup();
        FloatingIconActivity a = c.get();
        assertEquals(a.getString(R.string.floating_icon), a.getSupportActionBar().getTitle());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        RecyclerView list = a.findViewById(R.id.apps_list_for_floating_icon);
        // On the first load WhatsApp, Messenger and WeChat come first and are checked, WeChat
        // despite its earlier exclusion, while Alpha and zeta follow unchecked.
        assertEquals("WhatsApp+ Messenger+ WeChat+ Alpha- zeta-", shown(list));
        CheckBox all = a.findViewById(R.id.choose_all_apps_checkbox);
        // Checking Alpha by its row and zeta by its checkbox makes all five checked, which turns
        // choose-all on.
        row(list, 3).performClick();
        row(list, 4).findViewById(R.id.app_checkbox).performClick();
        assertTrue(all.isChecked());
        // Unchecking WhatsApp by its row leaves one row off, which turns choose-all off.
        row(list, 0).performClick();
        assertFalse(all.isChecked());
        // Choose-all checks every row, and a second press unchecks every row.
        press(all);
        assertEquals("WhatsApp+ Messenger+ WeChat+ Alpha+ zeta+", shown(list));
        press(all);
        assertEquals("WhatsApp- Messenger- WeChat- Alpha- zeta-", shown(list));
        // Checking Messenger and WeChat leaves WhatsApp, Alpha and zeta off; pausing saves exactly
        // those, in list order, and WeChat is no longer excluded.
        row(list, 1).performClick();
        row(list, 2).performClick();
        c.pause();
        assertEquals(Arrays.asList("com.whatsapp", "com.example.alpha", "com.example.zeta"),
                Arrays.asList(IconPreferences.getPackagesNotNeedingTopIcon(a)));
        // The last service start must be FloatingIconService carrying the flag that tells it the
        // excluded list changed.
        List<Intent> s = shadowOf(app).getAllStartedServices();
        assertEquals(SERVICE, s.get(s.size() - 1).getComponent().getClassName());
        assertTrue(s.get(s.size() - 1).getBooleanExtra("update_apps_for_which_top_icon_is_not_needed_key", false));
    }

    /** The switch (or the image beside it) disables/stops and enables/starts when granted, and opens the permissions screen when refused. */
    @Test
    public void switchFollowsPermissions() {
        // With both grants present the switch starts on; turning it off stores the disabled state
        // and stops the service.
        permissions(true, true);
        FloatingIconActivity a = Robolectric.buildActivity(FloatingIconActivity.class).setup().get();
        CompoundButton sw = a.findViewById(R.id.show_floating_icon_switch);
        assertTrue(sw.isChecked());
        press(sw);
        assertFalse(IconPreferences.isTopIconEnabled(a));
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Cleared so that getNextStartedService returns the start made by the next press, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        press(sw);
        assertTrue(IconPreferences.isTopIconEnabled(a));
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No activity is opened, because both permissions are granted.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The image beside the switch toggles the enabled state just as the switch does.
        View touch = a.findViewById(R.id.touch_image_view);
        touch.performClick();
        assertFalse(IconPreferences.isTopIconEnabled(a));
        touch.performClick();
        assertTrue(IconPreferences.isTopIconEnabled(a));
        // With both grants gone, the first press turns the icon off, which needs no permission;
        // the second tries to turn it on and opens the permissions screen instead.
        permissions(false, false);
        press(sw);
        press(sw);
        assertEquals(PermissionsForFloatingIconActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Privacy link, blinking while resumed, Next chain 1111 then overlay, enables the icon and closes. */
    @Test
    public void permissionsScreenGrantsAndCloses() {
        permissions(false, false);
        // Without these resolve entries the two settings intents would find no activity.
        settingsScreens();
        ActivityController<PermissionsForFloatingIconActivity> c = Robolectric.buildActivity(PermissionsForFloatingIconActivity.class).setup();
        Activity a = c.get();
        TextView privacy = a.findViewById(R.id.privacy_policy_text_view);
        Spanned text = (Spanned) privacy.getText();
        assertEquals("By continuing you agree to our privacy policy", text.toString());
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("privacy policy", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(privacy);
        assertEquals(Uri.parse("http://www.vendor.example/privacy"), shadowOf(a).getNextStartedActivity().getData());
        View item = a.findViewById(R.id.accessibility_service_item_text_view);
        // Samples the item's background once per second for six seconds and pauses before the
        // fourth sample; "-G----" shows it toggling each second while resumed and staying cleared
        // once paused, since continued blinking would give "-G-G-G".
        String blinks = "";
        for (int i = 0; i < 6; i++) {
            if (i == 3) c.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            blinks += item.getBackground() == null ? "-" : shadowOf(item.getBackground()).getCreatedFromResId() == R.drawable.green_square_stroke_shape ? "G" : "?";
        }
        assertEquals("-G----", blinks);
        c.resume();
        // With nothing granted, Next asks for usage access first, with request code 1111.
        a.findViewById(R.id.next_button).performClick();
        IntentForResult usage = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        assertEquals(1111, usage.requestCode);
        // Usage access is granted before the result arrives, so the screen moves on to the overlay
        // request and stays open.
        permissions(true, false);
        shadowOf(a).receiveResult(usage.intent, Activity.RESULT_OK, null);
        IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertFalse(a.isFinishing());
        // Both grants are present when the overlay result arrives, so the icon is enabled and the
        // screen finishes.
        permissions(true, true);
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertTrue(IconPreferences.isTopIconEnabled(a));
        assertTrue(a.isFinishing());
    }

    /** Rules: Next asks only for what is missing (1113, 1114) or shows a snackbar; Cancel closes. */
    @Test
    public void nextAsksForMissingPermissionsOnly() throws Exception {
        // No settings screen is registered, so Next finds no usage-access activity and shows the
        // no_usage_stats_activity_toast snackbar; settle lets the snackbar appear.
        permissions(false, false);
        Activity a = Robolectric.buildActivity(PermissionsForFloatingIconActivity.class).setup().get();
        View next = a.findViewById(R.id.next_button);
        next.performClick();
        settle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        TextView bar = a.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(a.getString(R.string.no_usage_stats_activity_toast), bar.getText().toString());
        settingsScreens();
        // Only usage access missing gives request 1113; only the overlay missing gives 1114, on a
        // package: URI for this app.
        permissions(false, true);
        next.performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1113, r.requestCode);
        permissions(true, false);
        next.performClick();
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1114, r.requestCode);
        assertEquals(Uri.parse("package:" + a.getPackageName()), r.intent.getData());
        // With both granted, Next starts no further request.
        permissions(true, true);
        next.performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        a.findViewById(R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
    }

    /** Rules: saved checks ("-" joined list) after the first load, one entry per package; order: priority, checked, label. */
    @Test
    public void launchableAppsAndSortOrder() {
        // The same package installed twice still yields one entry.
        chatApp("com.example.b", "b");
        chatApp("com.example.b", "b");
        chatApp("com.whatsapp", "WhatsApp");
        // Past the first load, the saved exclusions decide the checks: WhatsApp is excluded and
        // comes first, unchecked, while "com.example" matches no whole package, so b stays
        // checked.
        IconPreferences.setFirstLoadingAppsList(app, false);
        IconPreferences.addPackageNotNeedingTopIcon(app, "com.example");
        IconPreferences.addPackageNotNeedingTopIcon(app, "com.whatsapp");
        List<AppEntry> apps = AppUtils.getLaunchableApps(app, null);
        assertEquals(2, apps.size());
        assertFalse(apps.get(0).isEnabled());
        assertTrue(apps.get(1).isEnabled());
        List<AppEntry> list = new ArrayList<>();
        // Each token is "package:label", and a trailing "+" marks the entry enabled, so x.z's
        // label is "z+".
        for (String s : "x.c:C x.a:a com.google.android.apps.messaging:M x.z:z+ com.android.mms:S com.facebook.orca:F com.whatsapp:W x.b:B".split(" "))
            list.add(new AppEntry(null, s.split(":")[0], s.endsWith("+"), s.split(":")[1]));
        AppUtils.sortApps(list);
        String order = "";
        for (AppEntry e : list) order += e.getLabel();
        // Priority apps W, F, S, M first, then the checked z+, then the rest by label ignoring
        // case: a, B, C.
        assertEquals("WFSMz+aBC", order);
    }

    /**
     * Installs a package whose application answers ACTION_SEND for image/png, labelled with the
     * given text.
     */
    private void chatApp(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = resolve(new Intent(Intent.ACTION_SEND).setType("image/png"), pkg);
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void settingsScreens() {
        resolve(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "com.android.settings");
        resolve(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName())), "com.android.settings");
    }

    /**
     * Registers a resolve entry for the intent with activity pkg + ".Screen" and returns its
     * ApplicationInfo for further setup.
     */
    private ApplicationInfo resolve(Intent intent, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.name = (ri.activityInfo.packageName = pkg) + ".Screen";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
        return ri.activityInfo.applicationInfo;
    }

    /**
     * Usage access is the GET_USAGE_STATS app-op for this uid and package, allowed or ignored; the
     * overlay grant is set on ShadowSettings.
     */
    private void permissions(boolean usage, boolean overlay) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    /**
     * Holds the pressed state around the click, as a touch would, then drains the main looper so
     * posted work runs before the asserts.
     */
    private static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works only for rows that are laid out; an off-screen position has no view holder and gives
     * null.
     */
    private static View row(RecyclerView list, int i) {
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Renders every row as its label followed by "+" or "-" for the checkbox, space-joined, e.g.
     * "Alpha- zeta-".
     */
    private static String shown(RecyclerView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            s += ((TextView) row(list, i).findViewById(R.id.app_label)).getText() + (((CheckBox) row(list, i).findViewById(R.id.app_checkbox)).isChecked() ? "+ " : "- ");
        return s.trim();
    }

    /**
     * Twenty rounds of 50 ms looper time plus 25 ms real sleep, about 1 s of clock and 0.5 s of
     * wall time, so background work can post back to the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
