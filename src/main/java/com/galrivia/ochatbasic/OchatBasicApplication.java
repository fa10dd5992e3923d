/*
 * Sets up process-wide services when the app starts and hands them out through a static instance:
 * Crashlytics, a Picasso loader with a memory cache sized from the heap limit, the packs data
 * provider, ad preferences with the interstitial ad helper, and a Logback rolling file logger. The
 * memory callbacks empty the Picasso cache under memory pressure and set needsRefresh once the UI
 * is hidden. Resource helpers turn pack and media names into drawable ids, with 0 meaning no
 * match. Messages arriving through LogCallback are routed to LogUtils by their Android priority.
 */
package com.galrivia.ochatbasic;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.fabric.sdk.android.Fabric;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.galrivia.floatingicon.callback.LogCallback;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.ochatbasic.provider.PacksDataProvider;
import com.galrivia.ochatbasic.helper.AdPreferences;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.FileHelper;
import com.galrivia.ochatbasic.helper.InterstitialAdHelper;
import com.galrivia.ochatbasic.helper.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

public class OchatBasicApplication extends Application implements LogCallback {

    private PacksDataProvider packsDataProvider;
    /**
     * Set in onCreate; getInstance returns null before that has run.
     */
    private static OchatBasicApplication instance;
    /**
     * Kept alongside picasso so clearPicassoImageCache can empty the same cache Picasso was built
     * with.
     */
    private LruCache picassoCache;
    private Picasso picasso;
    private InterstitialAdHelper interstitialAdHelper;
    private AdPreferences adPreferences;
    /**
     * Public flag set true at startup and again when the UI is hidden; nothing in this class
     * clears it.
     */
    public boolean needsRefresh;
    private static final String TAG = LogUtils.truncateTag("OchatBasicApplication");
    /**
     * When false, onCreate still finishes all of its setup and then throws instead of logging its
     * timing.
     */
    public static boolean crashlyticsRequired = true;
    public static AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        long startTime = System.currentTimeMillis();
        // Crashlytics is set up before the other steps so that a failure in any of them can be
        // reported.
        Fabric.with(this, new Crashlytics());
        instance = this;
        configurePicasso();
        packsDataProvider = new PacksDataProvider();
        // The interstitial ad helper on the next line is built from these preferences, so they
        // must exist first.
        adPreferences = new AdPreferences(getSharedPreferences("pref", MODE_PRIVATE));
        interstitialAdHelper = new InterstitialAdHelper(adPreferences);
        // Starts true so the first screen refreshes; onTrimMemory sets it again for
        // TRIM_MEMORY_UI_HIDDEN.
        needsRefresh = true;
        configureLogback();
        FloatingIconService.updateServiceState(this);
        if (crashlyticsRequired) {
            LogUtils.logTiming("OchatBasicApplication's onCreate() method occupied " +
                    (System.currentTimeMillis() - startTime) + " ms");
        } else {
            throw new RuntimeException("Crashlytics must be used for all release builds");
        }
    }

    public static OchatBasicApplication getInstance() {
        return instance;
    }

    public String getResourceName(int drawableId) {
        return getResources().getResourceEntryName(drawableId);
    }

    private void configurePicasso() {
        picassoCache = new LruCache(calculateCacheSize());
        picasso = new Picasso.Builder(this).memoryCache(picassoCache).build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        // Throws at startup if logging is still on after the call above.
        if (picasso.isLoggingEnabled()) {
            throw new IllegalStateException("Picasso logging must be disabled for release build");
        }
    }

    /**
     * Returns the cache size in bytes from the per-app heap limit in megabytes, using the
     * large-heap limit when the manifest requests largeHeap; the multiplications run before the
     * division, so a memory class of 192 gives 1024*1024*192/3 = 67,108,864 bytes, a 64 MB cache.
     */
    private int calculateCacheSize() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        boolean largeHeap = (getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap) {
            memoryClass = am.getLargeMemoryClass();
        }
        // Target ~>33% of the available heap.
        return 1024 * 1024 * memoryClass / 3;
    }

    /**
     * Drops every cached bitmap and asks for a garbage collection so the memory can be reclaimed;
     * the null branch covers a call before configurePicasso has run.
     */
    private void clearPicassoImageCache() {
        LogUtils.logDebug(TAG, "clearPicassoImageCache() called");
        if (picassoCache != null) {
            picassoCache.clear();
            System.gc();
        } else {
            LogUtils.logWarn(TAG, "Picasso image cache doesn't exist");
        }
    }

    @Override
    public void onLowMemory() {
        LogUtils.logDebug(TAG, "onLowMemory() called");
        clearPicassoImageCache();
        super.onLowMemory();
    }


    /**
     * Only RUNNING_LOW, COMPLETE and RUNNING_CRITICAL empty the image cache; UI_HIDDEN keeps the
     * cache but sets needsRefresh, and any other level only logs.
     */
    @Override
    public void onTrimMemory(int level) {
        LogUtils.logDebug(TAG, "onTrimMemory() called with: " + "level = [" + level + "]");
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_COMPLETE:
                clearPicassoImageCache();
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                clearPicassoImageCache();
                break;
            default:
                break;
        }
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            needsRefresh = true;
        }
        super.onTrimMemory(level);
    }

    public Picasso getImageLoader() {
        return picasso;
    }

    public PacksDataProvider getPacksDataProvider() {
        return packsDataProvider;
    }

    /**
     * Looks the name up as a drawable in this package after passing it through
     * AppUtils.stripPngExtension; a null name, or one with no matching drawable, yields 0, which
     * the adapters treat as a cue to show the refresh icon.
     */
    public int getPackImageResId(String packName) {
        int imageId;
        if (packName == null) {
            LogUtils.logDebug(TAG, "Pack image name is null");
            imageId = 0;
        } else {
            imageId = getResources().getIdentifier(AppUtils.stripPngExtension(packName),
                    "drawable", getPackageName());
        }
        return imageId;
    }

    /**
     * Same lookup as getPackImageResId, applied to media file names.
     */
    public int getMediaImageResId(String imageName) {
        int imageId;
        if (imageName == null) {
            LogUtils.logDebug(TAG, "Media image name is null");
            imageId = 0;
        } else {
            imageId = getResources().getIdentifier(AppUtils.stripPngExtension(imageName),
                    "drawable", getPackageName());
        }
        return imageId;
    }

    /**
     * Resolved by name on every call; yields 0 if the package has no drawable of that name.
     */
    public int getRefreshIconResId() {
        return getResources().getIdentifier("ic_refresh_grey",
                "drawable", getPackageName());
    }

    /**
     * Replaces any existing Logback setup with a single file appender on the root logger that
     * writes gzip-compressed archives under FileHelper.getLogArchivesDir().
     */
    private void configureLogback() {
        LogUtils.logDebug(TAG, "Logback is being configured, archive removal should be executed at this step");
        // configuring logback
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the appenders and settings of any earlier configuration, so the appender
        // built below is the only one.
        loggerContext.reset();
        String fileNamePrefix = FileHelper.getLogArchivesDir().getAbsolutePath();
        // set up appender
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setAppend(true);
        fileAppender.setContext(loggerContext);
        // set up rolling policy, setCleanHistoryOnStart(true) results in the archives from the previous session being removed
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setCleanHistoryOnStart(true);
        // A %d with no format rolls the file daily, and the .gz suffix makes Logback compress each
        // rolled file; maxHistory 5 keeps five periods of archives.
        rollingPolicy.setFileNamePattern(fileNamePrefix + "/log.%d.txt.gz");
        rollingPolicy.setMaxHistory(5);
        // The policy needs its parent appender and its context before start, and it must be
        // started before the appender is.
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.start();
        fileAppender.setRollingPolicy(rollingPolicy);
        // set up encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(loggerContext);
        // The encoder has to be started before fileAppender.start(), or the appender has nothing
        // to write with.
        encoder.start();
        fileAppender.setEncoder(encoder);
        // set up fileAppender
        fileAppender.start();
        // attach the rolling file appender to the root logger
        Logger logbackLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE lets events of every level reach the file appender.
        logbackLogger.setLevel(Level.TRACE);
        logbackLogger.addAppender(fileAppender);
        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(loggerContext);
    }

    public InterstitialAdHelper getInterstitialAdHelper() {
        return interstitialAdHelper;
    }

    /**
     * Implements LogCallback by forwarding each message to the LogUtils method that matches its
     * level.
     */
    @Override
    public void log(String tag, String message, int priority) {
        // priority is an android.util.Log priority; any value outside the five known ones is
        // logged at debug.
        switch (priority) {
            case android.util.Log.VERBOSE:
                LogUtils.logVerbose(tag, message);
                break;
            case android.util.Log.DEBUG:
                LogUtils.logDebug(tag, message);
                break;
            case android.util.Log.INFO:
                LogUtils.logInfo(tag, message);
                break;
            case android.util.Log.WARN:
                LogUtils.logWarn(tag, message);
                break;
            case android.util.Log.ERROR:
                LogUtils.logError(tag, message);
                break;
            default:
                LogUtils.logDebug(tag, message);
                break;
        }
    }
}
