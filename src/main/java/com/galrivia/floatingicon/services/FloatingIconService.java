/*
 * Keeps a floating overlay icon on screen while a known chat app is in the foreground. A
 * main-thread handler runs a polling tick every half second. Each tick finds the foreground app
 * and attaches the icon and trash windows if that app is a known chat app outside the ignore list,
 * and removes them otherwise. The way the foreground app is found depends on the API level: usage
 * events on Marshmallow and later, running processes or usage stats on Lollipop, and running tasks
 * before that. The launchable-app list and the ignore list load on a background task at creation,
 * so nothing matches until it finishes. Polling follows the enabled preference and the screen
 * on/off broadcasts, and icon positions are stored per app and orientation.
 */
package com.galrivia.floatingicon.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.model.AppEntry;
import com.galrivia.floatingicon.model.ChatApps;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.trash.TrashController;
import com.galrivia.floatingicon.util.AppUtils;
import com.galrivia.floatingicon.util.DeviceChecks;
import com.galrivia.floatingicon.util.Logger;
import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.layouts.FloatingIconTrashLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class FloatingIconService extends Service {

    /**
     * Pause in milliseconds between one finished tick and the next; the runnable re-posts itself
     * with this delay.
     */
    private static final long TICK_DELAY = 500;

    /**
     * Delay in milliseconds before the first tick after startTick, which is longer than the
     * regular interval.
     */
    public static final long START_TICK_DELAY = 1000;
    /**
     * Extra key for the start intent; when an intent carries it, onStartCommand reloads the ignore
     * list from preferences. Only the key's presence is checked, not its value.
     */
    public static final String UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED = "update_apps_for_which_top_icon_is_not_needed_key";
    private static final String TAG_SERVICE = "FloatingIconService";

    private FloatingIconLayout iconLayout;
    private FloatingIconTrashLayout trashLayout;

    private WindowManager windowManager;
    private Handler handler;

    private ActivityManager activityManager;

    /**
     * Packages that should never get the icon. It is volatile because LoadAppsTask writes it on a
     * background thread while ticks read it on the main thread.
     */
    public volatile String[] ignoredApps;

    /**
     * Chat app that the most recent foreground check resolved to, or null. Icon position lookups
     * and icon touches read it, so it must be set before the icon is added.
     */
    public ChatApps.ChatApp targetApp;

    /**
     * True while both overlay windows are attached; it makes addIcon and removeIcon safe to repeat
     * on every tick.
     */
    private boolean iconShown;

    private float iconWidth;
    private float iconHeight;

    private UsageStatsManager usageStatsManager;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private AppOpsManager getAppOpsManager() {
        // Created lazily and cached, so later permission checks reuse one manager.
        if (appOpsManager == null)
            appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        return appOpsManager;
    }

    private LoadAppsTask loadTask;
    public volatile List<AppEntry> installedApps = new ArrayList<>();

    private TrashController layoutCoordinator;

    private DisplayMetrics displayMetrics;

    /**
     * Mirrors the stored preference. Once set, Lollipop devices use usage stats and skip the
     * running-process list for good; only the SecurityException path in isImResumed sets it.
     */
    private boolean processFallback;

    private String packageName;
    private int uid;
    private AppOpsManager appOpsManager;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With the icon attached, it moves to the position saved for the new orientation, or to a
        // freshly computed and saved default. Without this, the icon would keep the other
        // orientation's coordinates.
        if (iconShown) {
            Point iconCoordinates = getIconPosition(getOrientation());
            updateIconPosition(iconCoordinates.x, iconCoordinates.y);
        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.logInfo(this, TAG_SERVICE, "onCreate() called");
        registerScreenReceiver();
        initialize();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo(this, TAG_SERVICE, "onStartCommand() called");

        // On the first start on Lollipop or later, one foreground check runs, and a flag is stored
        // so it never runs again.
        if (DeviceChecks.isLollipopOrHigher() && !IconPreferences.isUsageStatsGrantingNecessityChecked(this)) {
            Logger.logInfo(this, TAG_SERVICE, "Need to make isImResumed() test call to check usage stats granting necessity.");
            isImResumed();
            IconPreferences.setUsageStatsGrantingNecessityChecked(this, true);
        }

        // START_STICKY lets the system restart the service with a null intent, so the extra is
        // read only when an intent is present.
        if (intent != null) {
            if (intent.hasExtra(UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED)) {
                updateAppsWithoutTopIcon();
            }
        }
        // Starts or stops polling to match the preference; repeated start commands cannot stack
        // loops, because startTick removes any pending tick first.
        updateTickState();
        layoutCoordinator = new TrashController(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.logInfo(this, TAG_SERVICE, "onDestroy() called");

        stopTick();
        // The overlay windows must not outlive the service.
        removeIcon();
        unregisterScreenReceiver();

        // Clearing the handler makes any later startTick or stopTick log a warning instead of
        // posting.
        handler = null;

        // cancel(true) may interrupt the background load; a list that was already assigned stays
        // as it is.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDestroy();
    }

    public void updateAppsWithoutTopIcon() {
        ignoredApps = IconPreferences.getPackagesNotNeedingTopIcon(this);
    }

    private WindowManager.LayoutParams createTrashParams() {
        // Full-screen window for the trash target; FLAG_NOT_FOCUSABLE keeps key input going to the
        // app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.x = 0;
        params.y = 0;
        return params;
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver stays registered for the whole service lifetime and is unregistered in
        // onDestroy.
        registerReceiver(screenReceiver, filter);
        Logger.logInfo(this, TAG_SERVICE, "ACTION_SCREEN_OFF receiver was registered");
    }

    private void unregisterScreenReceiver() {
        Logger.logInfo(this, TAG_SERVICE, "ACTION_SCREEN_OFF receiver was unregistered");
        unregisterReceiver(screenReceiver);
    }

    /**
     * Caches resources and system services that later ticks depend on. It then starts the app-list
     * load, which fills installedApps and ignoredApps asynchronously.
     */
    private void initialize() {
        Resources resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        // Icon size in pixels; it is used for the window params and for the right-edge default
        // position.
        iconWidth = resources.getDimension(AppResources.Dimens.top_icon_layout_width);
        iconHeight = resources.getDimension(AppResources.Dimens.top_icon_layout_height);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        handler = new Handler();
        processFallback = IconPreferences.isRunningProcessProhibited(this);
        packageName = getPackageName();
        uid = Process.myUid();
        layoutCoordinator = new TrashController(this);
        loadTask = new LoadAppsTask();
        loadTask.execute();
    }

    private UsageStatsManager getUsageStatsManager() {
        if (usageStatsManager == null)
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        return usageStatsManager;
    }

    private void updateTickState() {
        if (IconPreferences.isTopIconEnabled(this))
            startTick();
        else
            stopTick();
    }

    private void startTick() {
        Logger.logInfo(this, TAG_SERVICE, "startTick() called");
        if (handler != null) {
            // Removing any pending tick first keeps exactly one polling loop alive, however many
            // times this is called.
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, START_TICK_DELAY);
        } else
            Logger.logWarning(this, TAG_SERVICE, "mHandler is null");
    }

    private void stopTick() {
        Logger.logInfo(this, TAG_SERVICE, "stopTick() called");
        if (handler != null)
            handler.removeCallbacks(tickRunnable);
        else
            Logger.logWarning(this, TAG_SERVICE, "mHandler is null");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void handleOnIconTouch() {
        Logger.logInfo(this, TAG_SERVICE, "onIconTouch() method was called");
        // Without a resolved chat app the touch is ignored.
        if (targetApp != null) {
            Logger.logInfo(this, TAG_SERVICE, "SplashScreenActivity will be started");
            // Launches this app's own launcher activity rather than the chat app. The extras tell
            // it which chat app the request came from.
            Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (appIntent == null)
                Logger.logInfo(this, TAG_SERVICE, "handleOnIconTouch(): launchIntentForPackage is null");
            else {
                appIntent.putExtra("im_package_name", targetApp.packageName);
                appIntent.putExtra("im_mode_pick_image_request_from_top_icon", true);
                // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                // replaces any existing task of this app.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(appIntent);
            }
        }
    }


    public void removeIcon() {
        long millis = System.currentTimeMillis();
        // On Marshmallow and later, windows are touched only while overlay permission is granted;
        // on older versions the check is skipped.
        if (!DeviceChecks.isMarshmallowOrHigher() || canDrawOverlays())
            if (iconShown) {
                // Each window is removed only if it was created. removeViewImmediate detaches it
                // synchronously, before this method returns.
                if (iconLayout != null)
                    windowManager.removeViewImmediate(iconLayout);
                if (trashLayout != null)
                    windowManager.removeViewImmediate(trashLayout);
                Logger.logInfo(this, TAG_SERVICE, "Removing icon took "
                        + (System.currentTimeMillis() - millis) + " ms");

                iconShown = false;
            }
    }

    private void addIcon() {
        long currentTimeMillis = System.currentTimeMillis();
        // Runs only when the icon is not attached, so every tick that still sees the chat app
        // leaves the existing windows alone.
        if (!DeviceChecks.isMarshmallowOrHigher() || canDrawOverlays())
            if (!iconShown) {
                // The icon layout is built first so its params pick up the saved position for the
                // current targetApp and orientation.
                iconLayout = createIconLayout();
                iconLayout.setWindowManager(windowManager);
                trashLayout = createTrashLayout();
                // The trash window is attached and handed to the coordinator before the icon gets
                // the coordinator and is attached itself.
                windowManager.addView(trashLayout, createTrashParams());
                layoutCoordinator.setTrashLayout(trashLayout);
                iconLayout.setLayoutCoordinator(layoutCoordinator);
                windowManager.addView(iconLayout, iconLayout.getViewParams());

                iconShown = true;
                Logger.logInfo(this, TAG_SERVICE, "Adding icon took "
                        + (System.currentTimeMillis() - currentTimeMillis) + " ms");
            }
    }

    private FloatingIconTrashLayout createTrashLayout() {
        FloatingIconTrashLayout trashLayout = new FloatingIconTrashLayout(this);
        // The trash starts hidden; it is shown through the coordinator while the icon is handled.
        trashLayout.setVisibility(View.GONE);
        LayoutInflater.from(this).inflate(AppResources.Layouts.top_icon_trash_layout, trashLayout, true);

        return trashLayout;
    }

    private FloatingIconLayout createIconLayout() {
        FloatingIconLayout iconLayout = (FloatingIconLayout) LayoutInflater.from(this)
                    .inflate(AppResources.Layouts.top_icon_layout, null);
        iconLayout.findViewById(AppResources.Ids.top_icon_image_view)
                .setBackgroundResource(AppResources.Drawables.top_icon);
        Point point = getIconPosition(getOrientation());
        // The params are stored on the layout so addIcon can attach the window with them.
        iconLayout.setViewParams(createIconParams(point.x, point.y));

        return iconLayout;
    }


    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Builds params for the icon window at absolute pixel coordinates. FLAG_NOT_FOCUSABLE and
     * FLAG_NOT_TOUCH_MODAL let keys and touches outside the icon reach the app below, and
     * FLAG_WATCH_OUTSIDE_TOUCH still reports those outside touches to the icon.
     */
    public WindowManager.LayoutParams createIconParams(int coordX, int coordY) {
        WindowManager.LayoutParams iconParams = new WindowManager.LayoutParams((int) iconWidth,
                (int) iconHeight, coordX, coordY, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes coordX and coordY offsets from the screen's top-left corner.
        iconParams.gravity = Gravity.LEFT | Gravity.TOP;
        return iconParams;
    }

    /**
     * True only when a chat app is resolved and its package is not in the ignore list. An empty
     * ignore list therefore accepts every resolved app.
     */
    private boolean isIconNeeded() {
        if (targetApp != null) {
            for (String ignored : ignoredApps) {
                if (ignored.equals(targetApp.packageName))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True until the first overlay-check failure has been logged; after that, further exceptions
     * are swallowed silently.
     */
    private boolean overlayErrorLogged = true;

    @SuppressLint({"NewApi"})
    private boolean canDrawOverlays() {
        boolean result = false;
        try {
            // Any exception makes the check return false, so no window is added or removed on that
            // tick.
            result = Settings.canDrawOverlays(this);
        } catch (Exception e) {
            if (overlayErrorLogged) {
                Logger.logError(this, TAG_SERVICE,
                        "Exception caused by Settings.canDrawOverlays() " + e.toString());
                overlayErrorLogged = false;
            }
        }
        return result;
    }

    /**
     * Reused by getTopPackageFromUsageStats to order stats by last-used time; it is cleared on
     * every call.
     */
    private TreeMap<Long, UsageStats> usageByTime = new TreeMap<>();

    Runnable tickRunnable = new Runnable() {
        public void run() {
            // Each run shows or hides the icon, then schedules the next run. The loop ends only
            // when stopTick removes the pending callback.
            if (isImResumed() && isIconNeeded())
                addIcon();
            else
                removeIcon();
            handler.postDelayed(tickRunnable, TICK_DELAY);
        }
    };

    /**
     * Returns (0,0) when no chat app is resolved. Otherwise it returns the position saved for that
     * app and orientation, computing and saving a default the first time, so later calls reuse it.
     */
    public Point getIconPosition(int orientation) {
        Point rv;

        if (targetApp == null)
            rv = new Point(0, 0);
        else {
            rv = IconPreferences.getIconPosition(this, targetApp, orientation);
            if (rv == null) {
                rv = getDefaultIconPosition();
                IconPreferences.saveIconPosition(this, targetApp, rv, orientation);
            }
        }

        return rv;
    }

    /**
     * Places the icon at the top edge, shifted left from the right edge by a per-package offset in
     * dp plus the icon width. For example, with a width of 1080 px, density 3, an offset of 120
     * and an icon width of 144 px, x = 1080 − 360 − 144 = 576.
     */
    public Point getDefaultIconPosition() {
        Point rv;

        if (displayMetrics == null)
            rv = new Point(0, 0);
        else {
            int systemButtonsOffset;

            switch (getPackageName()) {
                case "com.galrivia.ochatanimated":
                    systemButtonsOffset = 200;
                    break;
                case "com.galrivia.ochatbasic":
                    systemButtonsOffset = 160;
                    break;
                case "com.galrivia.ochat":
                    systemButtonsOffset = 120;
                    break;
                default:
                    systemButtonsOffset = 0;
                    break;
            }

            // The offset is multiplied by density to turn dp into pixels; the result is cast to
            // int, dropping any fraction.
            int x = (int) (displayMetrics.widthPixels
                    - systemButtonsOffset * displayMetrics.density - iconWidth);
            rv = new Point(x, 0);
        }
        return rv;
    }

    private void updateIconPosition(int coordX, int coordY) {
        WindowManager.LayoutParams iconParams = createIconParams(coordX, coordY);
        windowManager.updateViewLayout(iconLayout, iconParams);
    }

    /**
     * Picks the foreground check by API level. Each branch also updates targetApp as a side
     * effect, and the result already includes the ignore-list test.
     */
    private boolean isImResumed() {
        boolean result;

        if (DeviceChecks.isMarshmallowOrHigher())
            result = isImResumedViaUsageEvents();
        else if (DeviceChecks.isLollipopOrHigher())
            if (processFallback)
                result = isImResumedViaUsageStats();
            else
                try {
                    result = isImResumedViaRunningProcesses();
                } catch (SecurityException e) {
                    Logger.logWarning(this, TAG_SERVICE, "Failed to obtain running process : " + e.getMessage());
                    processFallback = true;
                    IconPreferences.setRunningProcessProhibited(this, true);
                    result = isImResumedViaUsageStats();
                }
        else
            result = isImResumedViaRunningTasks();

        return result;
    }

    /**
     * Without usage access, targetApp keeps its previous value and the result is false.
     */
    private boolean isImResumedViaUsageStats() {
        boolean rv = false;
        if (hasUsageStatsPermission()) {
            targetApp = findAppByPackage(getTopPackageFromUsageStats());
            if (isIconNeeded())
                rv = true;
        }
        return rv;
    }

    private boolean isImResumedViaUsageEvents() {
        boolean rv = false;

        if (hasUsageStatsPermission()) {
            targetApp = findAppByPackage(getTopPackageFromUsageEvents());
            if (isIconNeeded())
                rv = true;
        }
        return rv;
    }

    /**
     * Returns the package whose stats have the latest last-used time in the past hour, or an empty
     * string if no stats come back.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getTopPackageFromUsageStats() {
        List<UsageStats> currentStats = queryRecentUsageStats();
        String topActivity = "";

        usageByTime.clear();

        if (currentStats != null && !currentStats.isEmpty()) {
            // Keyed by last-used time, so two packages with the same time collide and the one
            // iterated later wins.
            for (UsageStats usageStats : currentStats)
                usageByTime.put(usageStats.getLastTimeUsed(), usageStats);

            UsageStats topUsageStats = usageByTime.get(usageByTime.lastKey());
            topActivity = topUsageStats.getPackageName();
        }

        return topActivity;
    }

    /**
     * Scans the past hour of usage events and keeps the package of the last MOVE_TO_FOREGROUND
     * event seen; it returns an empty string when there is none.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getTopPackageFromUsageEvents() {
        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.MINUTE, -60);
        long beginTime = cal.getTimeInMillis();

        UsageEvents usageEvents = getUsageStatsManager().queryEvents(beginTime, endTime);
        // A single Event object is reused and filled by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        String lastForegroundActivityPackageName = "";

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastForegroundActivityPackageName = event.getPackageName();
            }
        }

        return lastForegroundActivityPackageName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<UsageStats> queryRecentUsageStats() {
        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.MINUTE, -60);
        long beginTime = cal.getTimeInMillis();

        // The daily interval is requested, bounded to the past 60 minutes.
        return getUsageStatsManager().queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
    }
    
    @SuppressWarnings("deprecation")
    private boolean isImResumedViaRunningTasks() {
        boolean rv;
        List<ActivityManager.RunningTaskInfo> runningTasks;

        if (activityManager == null)
            rv = false;
        else {
            try {
                // Only the top task is requested. Any exception is logged and handled as an empty
                // result.
                runningTasks = activityManager.getRunningTasks(1);
            } catch (Exception e) {
                logRunningTasksFailure(e);
                runningTasks = null;
            }
            if (runningTasks == null || runningTasks.isEmpty())
                rv = false;
            else {
                ComponentName componentInfo = runningTasks.get(0).topActivity;
                String packageName = componentInfo.getPackageName();
                String className = componentInfo.getClassName();
                if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(className))
                    rv = false;
                else {
                    targetApp = findAppByPackage(packageName);
                    if (targetApp == null)
                        rv = false;
                    else {
                        // This repeats isIconNeeded's ignore test inline before the activity
                        // check.
                        for (String ignored : ignoredApps)
                            if (ignored.equals(packageName))
                                return false;
                        // An empty activity list means any activity of the chat app counts.
                        // Otherwise the top activity's class name must match one of the listed
                        // names exactly.
                        if (targetApp.activities.length == 0)
                            rv = true;
                        else {
                            rv = false;
                            for (String activity : targetApp.activities) {
                                if (activity.equals(className)) {
                                    rv = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return rv;
    }


    private boolean isImResumedViaRunningProcesses() {
        boolean rv;
        RunningAppProcessInfo foreground = getForegroundProcess();
        if (foreground == null)
            rv = false;
        else {
            // The process name is used as the package name, so a process whose name differs from
            // its package, such as a secondary process, finds no app.
            targetApp = findAppByPackage(foreground.processName);
            if (isIconNeeded())
                rv = true;
            else
                rv = false;

        }
        return rv;
    }

    private ChatApps.ChatApp findAppByPackage(String packageName) {
        ChatApps.ChatApp chatApp = null;
        // Null or empty input returns null without scanning the list.
        if (packageName != null && !StringUtils.isEmpty(packageName)) {
            AppEntry obtained = null;
            // Entries are matched by their package name. installedApps
            // starts empty, so nothing is found until LoadAppsTask has finished.
            for (AppEntry entry : installedApps) {
                if (entry.getPackageName().equals(packageName)) {
                    obtained = entry;
                    break;
                }
            }
            // The chat app comes from ChatApps by package name, so an installed app that ChatApps
            // does not know still yields null.
            if (obtained != null)
                chatApp = ChatApps.ChatApp.findByPackage(packageName);
        }
        return chatApp;
    }

    @SuppressWarnings("deprecation")
    private RunningAppProcessInfo getForegroundProcess() {
        RunningAppProcessInfo rv = null;

        // The foreground process is recognised by the hidden processState field
        Field processState = null;
        try {
            // If the field is missing, the method returns null, so running-process detection
            // reports no foreground app.
            processState = RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException ignored) {
        }
        if (processState != null) {
            List<RunningAppProcessInfo> foregroundApps = activityManager.getRunningAppProcesses();
            if (foregroundApps != null) {
                // Seeing only our own processes means the full process list is withheld
                if (foregroundApps.size() < 5 && hasOnlyOwnProcesses(foregroundApps))
                    throw new SecurityException("Using running app process list is prohibited");
                for (RunningAppProcessInfo item : foregroundApps)
                    if (item.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        int state = 0;
                        try {
                            state = processState.getInt(item);
                        } catch (IllegalAccessException ignored) {
                        }
                        // Only foreground-importance entries whose hidden field equals 2 are
                        // chosen; the first match wins. A failed read leaves the state at 0, which
                        // never matches.
                        if (state == 2) {
                            rv = item;
                            break;
                        }
                    }
            }
        }
        return rv;
    }

    /**
     * Compares process names with this app's package name and returns true for an empty list.
     */
    private boolean hasOnlyOwnProcesses(List<RunningAppProcessInfo> appProcesses) {
        boolean rv = true;

        for (RunningAppProcessInfo appProcess : appProcesses)
            if (!appProcess.processName.equals(packageName)) {
                rv = false;
                break;
            }

        return rv;
    }

    private void logRunningTasksFailure(Exception e) {
        Logger.logError(this, TAG_SERVICE, "Failed to retrieve running tasks : " + e.getMessage());
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread and replaces the whole list reference at once.
            // ignoredApps goes first: a tick that sees the new installedApps (both volatile) can
            // find a chat app, and then reads ignoredApps, which is set by then.
            ignoredApps = IconPreferences.getPackagesNotNeedingTopIcon(FloatingIconService.this);
            // The list is assigned in one step, so readers see either the old empty list or the
            // complete new one, never a partial list.
            installedApps = AppUtils.getLaunchableApps(FloatingIconService.this, null);

            return null;
        }
    }

    /**
     * Starts or stops the service to match the enabled preference. Calling startService again on a
     * running service only triggers another onStartCommand.
     */
    public static void updateServiceState(Context context) {
        if (IconPreferences.isTopIconEnabled(context)) {
            Logger.logInfo(context, TAG_SERVICE, "manageIconServiceExistence() called, try to start FloatingIconService");
            context.startService(new Intent(context, FloatingIconService.class));
        }
        else {
            Logger.logInfo(context, TAG_SERVICE, "manageIconServiceExistence() called, try to stop FloatingIconService");
            context.stopService(new Intent(context, FloatingIconService.class));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageStatsPermission() {
        // Only MODE_ALLOWED counts; any other mode returns false.
        return getAppOpsManager().checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName) == AppOpsManager.MODE_ALLOWED;
    }


    // On first call, remembers whether both checks agree; if so the AppOpsManager check is used afterwards
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageStatsEnabled(Context context) {
        // On the first call, both checks run and the preference records whether they agree. Later
        // calls use the app-ops check when they agreed and the usage-stats query when they did
        // not.
        if (!IconPreferences.isUsageStatsCheckVerificationPerformed(context)) {
            Logger.logInfo(context, TAG_SERVICE, "Perform verification of usage stats availability check");
            boolean opsManagerFailure = !isUsageStatsEnabledViaAppOpsManager(context);
            boolean managerFailure = !isUsageStatsEnabledViaUsageStatsManager(context);
            IconPreferences.setUsageStatsCheckVerified(context, opsManagerFailure == managerFailure);
            IconPreferences.setUsageStatsCheckVerificationPerformed(context, true);
            Logger.logInfo(context, TAG_SERVICE, "Verification of usage stats availability check finished");
        }
        return IconPreferences.isUsageStatsCheckVerified(context)
                ? isUsageStatsEnabledViaAppOpsManager(context)
                : isUsageStatsEnabledViaUsageStatsManager(context);
    }

    /**
     * Treats usage access as granted when querying the past two hours returns a non-empty list. A
     * null manager returns false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isUsageStatsEnabledViaUsageStatsManager(Context context) {
        boolean rv = false;

        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.HOUR, -2);
        long beginTime = cal.getTimeInMillis();

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    beginTime, endTime);
            if (queryUsageStats == null)
                Logger.logInfo(context, TAG_SERVICE, "Obtained usage stat list is null");
            else if (queryUsageStats.isEmpty())
                Logger.logInfo(context, TAG_SERVICE, "Obtained usage stat list is empty");
            else
                Logger.logInfo(context, TAG_SERVICE, "Obtained usage stat list is not empty");
            rv = !(queryUsageStats == null || queryUsageStats.isEmpty());
            Logger.logInfo(context, TAG_SERVICE, "isUsageStatsEnabledViaUsageStatsManager() returned " + rv);
        }
        return rv;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isUsageStatsEnabledViaAppOpsManager(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        boolean rv = false;
        if (appOpsManager != null) {
            rv = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            Logger.logInfo(context, TAG_SERVICE, "isUsageStatsEnabledViaAppOpsManager() returned " + rv);
        }
        return rv;
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Turning the screen off stops polling; the overlay windows stay as they are until a
            // later tick runs.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.logInfo(FloatingIconService.this, TAG_SERVICE, "ACTION_SCREEN_OFF");
                stopTick();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Logger.logInfo(FloatingIconService.this, TAG_SERVICE, "ACTION_SCREEN_ON");
                // Turning the screen on restarts polling only if the icon is still enabled in
                // preferences.
                updateTickState();
            }
        }
    };
}
