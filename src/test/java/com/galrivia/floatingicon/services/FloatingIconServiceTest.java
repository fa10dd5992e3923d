/*
 * Tests FloatingIconService under Robolectric by feeding it fake foreground events, usage-access
 * and overlay grants, and touch events, then reading its windows from the shadow window manager
 * and its saved positions from IconPreferences. setUp resets preferences, enables the icon, grants
 * both permissions, registers a WhatsApp share target and empties the started-service queue.
 * toFront appends foreground events with rising timestamps, and startService waits for
 * installedApps to fill before running the looper. settle advances the main looper clock while
 * also sleeping, so that delayed ticks fire and work on other threads can post back. Each test
 * then checks which windows exist and where they sit.
 */
package com.galrivia.floatingicon.services;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.galrivia.floatingicon.model.ChatApps.ChatApp.VIBER;
import static com.galrivia.floatingicon.model.ChatApps.ChatApp.WHATSAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.layouts.FloatingIconTrashLayout;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.receivers.BootCompleteBroadcastReceiver;
import com.galrivia.ochatbasic.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconServiceTest {
    /**
     * Package used both for the registered share target and for the foreground events, so the
     * service can match the two.
     */
    private static final String WA = "com.whatsapp";
    /**
     * Orientation values that, together with the chat app, key every saved icon position.
     */
    private static final int PORT = Configuration.ORIENTATION_PORTRAIT, LAND = Configuration.ORIENTATION_LANDSCAPE;
    private Application app;
    /**
     * Timestamp of the latest fake foreground event; toFront raises it by 1000 ms each time so
     * every new event is newer than the one before.
     */
    private long eventTime;

    @Before
    public void setUp() throws Exception {
        // Sets the static preferences field of IconPreferences to null so that a value held from a
        // previous test's application does not carry over into this one.
        Field prefs = IconPreferences.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        app = RuntimeEnvironment.getApplication();
        IconPreferences.setTopIconEnabled(app, true);
        // Usage access and overlay drawing start granted; tests that need another state change
        // them afterwards.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // Registers an activity that answers ACTION_SEND with image/png, so a query for image
        // share targets returns WhatsApp with its label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = WA;
        info.activityInfo.name = "com.whatsapp.ContactPicker";
        ApplicationInfo appInfo = info.activityInfo.applicationInfo = new ApplicationInfo();
        appInfo.packageName = WA;
        appInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), info);
        // Starts ten minutes in the past so that even after many toFront calls the events stay
        // behind the wall clock.
        eventTime = System.currentTimeMillis() - 600_000;
        // Empties the queue of started services, so bootCompletedStartsOrStopsService sees only
        // the start that its receiver makes.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    /** WhatsApp in front shows the icon near the top right, a tap opens top-icon mode, another app removes it. */
    @Test
    public void iconFollowsForegroundChatAppAndTapOpensTopIconMode() throws Exception {
        toFront(WA);
        FloatingIconService service = startService();
        FloatingIconLayout icon = icon(service);
        // No position is saved yet, so the icon window is placed at the default position.
        assertEquals(service.getDefaultIconPosition(), position(icon));

        // A down at (10,10) and an up at (11,11) move by only one pixel, so the pair counts as a
        // tap rather than a drag.
        touch(icon, ACTION_DOWN, 10, 10);
        touch(icon, ACTION_UP, 11, 11);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(WA, started.getStringExtra("im_package_name"));
        assertTrue(started.getBooleanExtra("im_mode_pick_image_request_from_top_icon", false));

        // A package with no matching chat app comes to the front; one second of ticks is enough
        // for the icon window to be removed.
        toFront("com.example.browser");
        settle(1);
        assertNull(icon(service));
    }

    /** A drag moves the icon, shows the trash (idle away, highlighted over it) and saves the position; a drop on the trash excludes the app. */
    @Test
    public void dragMovesIconAndDropOnTrashExcludesApp() throws Exception {
        toFront(WA);
        FloatingIconService service = startService();
        FloatingIconLayout icon = icon(service);
        FloatingIconTrashLayout trash = windowView(service, FloatingIconTrashLayout.class);
        // Worked example: down at (100,100) and up at (80,150) give dx -20 and dy +50, so the
        // window moves from start to (start.x-20, start.y+50) and that point is stored for
        // portrait.
        Point start = position(icon);
        touch(icon, ACTION_DOWN, 100, 100);
        touch(icon, ACTION_MOVE, 80, 150);
        touch(icon, ACTION_UP, 80, 150);
        Point moved = new Point(start.x - 20, start.y + 50);
        assertEquals(moved, position(icon));
        assertEquals(moved, IconPreferences.getIconPosition(app, WHATSAPP, PORT));
        // The trash shows only while a drag is in progress and is hidden again after the release.
        assertEquals(View.GONE, trash.getVisibility());

        touch(icon, ACTION_DOWN, 100, 100);
        touch(icon, ACTION_MOVE, 100, 120);
        assertEquals(View.VISIBLE, trash.getVisibility());
        // While the icon is away from the trash, the trash child has the idle green background.
        assertEquals(Color.rgb(50, 165, 0), ((ColorDrawable) trash.getChildAt(0).getBackground()).getColor());
        // Lets the trash finish its layout, so getTop below returns its laid-out position.
        settle(0.1);
        int trashTop = trash.getChildAt(0).getTop();
        // The icon now sits at moved.y, so moving the pointer by trashTop - moved.y puts the
        // icon's window y exactly on the trash child's top. This turns the trash red.
        touch(icon, ACTION_MOVE, 100, 100 + trashTop - moved.y);
        assertEquals(Color.RED, ((ColorDrawable) trash.getChildAt(0).getBackground()).getColor());
        touch(icon, ACTION_UP, 100, 100 + trashTop - moved.y);
        // Dropping on the trash removes the icon, adds the package to the excluded list and clears
        // its saved positions.
        assertNull(icon(service));
        assertTrue(Arrays.asList(IconPreferences.getPackagesNotNeedingTopIcon(app)).contains(WA));
        assertNull(IconPreferences.getIconPosition(app, WHATSAPP, PORT));
        // WhatsApp is still the latest foreground event, yet later ticks do not bring the icon
        // back for the excluded app.
        settle(1);
        assertNull(icon(service));
    }

    /** Rotation moves the icon to the position saved for the new orientation; destroying the service removes its windows. */
    @Test
    public void rotationMovesIconToPositionOfNewOrientation() throws Exception {
        // A landscape position is stored before the service starts, so rotation has a saved target
        // to move to.
        IconPreferences.saveIconPosition(app, WHATSAPP, new Point(5, 7), LAND);
        toFront(WA);
        FloatingIconService service = startService();
        // The qualifiers change does not reach the service by itself, so the test passes the new
        // configuration to it directly.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(new Point(5, 7), position(icon(service)));
        // onDestroy removes both the icon window and the trash window.
        service.onDestroy();
        assertNull(icon(service));
        assertNull(windowView(service, FloatingIconTrashLayout.class));
    }

    /** BOOT_COMPLETED starts the service when the icon is enabled and stops it when disabled. */
    @Test
    public void bootCompletedStartsOrStopsService() {
        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the icon enabled, the receiver starts the service.
        assertEquals(FloatingIconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        IconPreferences.setTopIconEnabled(app, false);
        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the icon disabled, the same broadcast stops the service instead.
        assertEquals(FloatingIconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Screen off stops the lookups; screen on resumes them only while the icon is enabled. */
    @Test
    public void screenOffStopsTicksAndScreenOnResumesThem() throws Exception {
        toFront(WA);
        FloatingIconService service = startService();
        // The screen-off broadcast is handled during settle, which stops the periodic foreground
        // lookups.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle(0.1);
        // A non-chat app comes to the front while lookups are stopped, so the icon stays.
        toFront("com.example.browser");
        settle(2);
        assertNotNull(icon(service));
        // Screen on while the icon is disabled does not resume lookups; the icon is still shown
        // after two seconds.
        IconPreferences.setTopIconEnabled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(2);
        assertNotNull(icon(service));
        // With the icon enabled again, screen on resumes lookups, and the browser event then
        // removes the icon.
        IconPreferences.setTopIconEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(2);
        assertNull(icon(service));
    }

    /** Rule: isUsageStatsEnabled verifies once, stores the outcome and then follows it. */
    @Test
    public void usageStatsVerificationRunsOnceAndChoiceFollowsOutcome() {
        // With access allowed but no usage stats recorded, the first call returns false, records
        // that verification ran and stores the outcome as not verified.
        assertFalse(FloatingIconService.isUsageStatsEnabled(app));
        assertTrue(IconPreferences.isUsageStatsCheckVerificationPerformed(app));
        assertFalse(IconPreferences.isUsageStatsCheckVerified(app));
        // Adds a usage record and sets the mode to ignored. Because verification already ran and
        // was not verified, the answer is now true regardless of the app-op mode.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(WA).setFirstTimeStamp(eventTime).setLastTimeStamp(eventTime).build());
        usageAccess(AppOpsManager.MODE_IGNORED);
        assertTrue(FloatingIconService.isUsageStatsEnabled(app));
        assertFalse(IconPreferences.isUsageStatsCheckVerified(app));

        // Once the stored outcome is verified, the result follows the app-op mode: ignored gives
        // false and allowed gives true.
        IconPreferences.setUsageStatsCheckVerified(app, true);
        assertFalse(FloatingIconService.isUsageStatsEnabled(app));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(FloatingIconService.isUsageStatsEnabled(app));
    }

    /** Rule: without a saved position the icon goes near the top right and that position is saved. */
    @Test
    public void defaultPositionIsNearTopRightAndGetsSaved() throws Exception {
        // Only create runs here, with no start command, and targetApp is unset, so getIconPosition
        // gives (0,0).
        FloatingIconService service = Robolectric.buildService(FloatingIconService.class).create().get();
        assertEquals(new Point(0, 0), service.getIconPosition(PORT));
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Default x is the display width minus 216 dp, with y at 0. For example, 1080 px at
        // density 2.625 gives 1080 - 567 = 513.
        Point expected = new Point((int) (metrics.widthPixels - 216 * metrics.density), 0);
        assertEquals(expected, service.getDefaultIconPosition());
        // With a target app but nothing saved, the default position is returned and also written
        // to preferences for that app and orientation.
        service.targetApp = VIBER;
        assertEquals(expected, service.getIconPosition(PORT));
        assertEquals(expected, IconPreferences.getIconPosition(app, VIBER, PORT));
    }

    /** Rule: IconPreferences keeps positions per app and orientation; clearing drops that app's only. */
    @Test
    public void iconPositionsSaveAndClearPerAppAndOrientation() {
        // Positions are stored per app and orientation, and clearing one app leaves the other
        // app's entry intact.
        IconPreferences.saveIconPosition(app, WHATSAPP, new Point(1, 2), PORT);
        IconPreferences.saveIconPosition(app, WHATSAPP, new Point(3, 4), LAND);
        IconPreferences.saveIconPosition(app, VIBER, new Point(5, 6), PORT);
        assertEquals(new Point(3, 4), IconPreferences.getIconPosition(app, WHATSAPP, LAND));
        IconPreferences.clearIconPositions(app, WHATSAPP);
        assertNull(IconPreferences.getIconPosition(app, WHATSAPP, PORT));
        assertNull(IconPreferences.getIconPosition(app, WHATSAPP, LAND));
        assertEquals(new Point(5, 6), IconPreferences.getIconPosition(app, VIBER, PORT));
    }

    /**
     * Sets the usage-stats app op for this app's uid and package, which the shadow AppOpsManager
     * then reports back.
     */
    private void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Each call adds a MOVE_TO_FOREGROUND event one second later than the previous one, so the
     * newest event decides which app is in front.
     */
    private void toFront(String packageName) {
        eventTime += 1000;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(eventTime).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private FloatingIconService startService() throws Exception {
        // Runs create and then onStartCommand with flags 0 and start id 1, as the system would
        // when the service is started.
        FloatingIconService service = Robolectric.buildService(FloatingIconService.class).create().startCommand(0, 1).get();
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, until installedApps is
        // filled, then gives the first ticks 1.5 seconds.
        for (int i = 0; i < 100 && service.installedApps.isEmpty(); i++) Thread.sleep(50);
        settle(1.5);
        return service;
    }

    /**
     * Each step advances looper time by 50 ms and sleeps 25 ms of real time. For example,
     * settle(1.5) runs 30 steps, which is 1.5 s on the looper clock.
     */
    private static void settle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static FloatingIconLayout icon(FloatingIconService s) {
        return windowView(s, FloatingIconLayout.class);
    }

    /**
     * Returns the first window view of the requested class that the shadow window manager holds,
     * or null when there is none.
     */
    private static <T> T windowView(FloatingIconService service, Class<T> type) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /**
     * Reads the window's x and y from its WindowManager.LayoutParams, which is where the service
     * places the icon.
     */
    private static Point position(View view) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
        return new Point(p.x, p.y);
    }

    /**
     * Builds one event with down time and event time both set to now and meta state 0, then
     * dispatches it straight to the view without hit testing.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
