/*
 * Central logging: each call goes to an SLF4J logger looked up by tag, and while
 * OchatBasicApplication.crashlyticsRequired is set, the message is also appended to the
 * Crashlytics log. Loggers are created the first time a tag is used and cached in a map that only
 * the synchronized lookup touches. The formatted variants build the message with String.format
 * under Locale.US and then delegate to the plain methods. truncateTag keeps tags within Android's
 * length limit.
 */
package com.galrivia.ochatbasic.helper;

import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galrivia.ochatbasic.OchatBasicApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {

    // Length of the prefix added to every tag (no prefix is used)
    private static final int PREFIX_LENGTH = "".length();
    /**
     * Shared by all callers; read and written only inside the synchronized getLogger.
     */
    private static Map<String, Logger> loggers = new HashMap<>();

    // Android log tags are limited to 23 characters
    public static String truncateTag(@NonNull final String tag) {
        String ret = "";

        // With no prefix the limit is 23, but longer tags are cut to their first 22 characters: a
        // 30-character tag keeps 22, while one of exactly 23 is kept whole.
        if (tag.length() > 23 - PREFIX_LENGTH) {
            ret += tag.substring(0, 23 - PREFIX_LENGTH - 1);
        } else {
            ret += tag;
        }

        return ret;
    }

    public static void logVerbose(@NonNull final String tag, @NonNull final String msg) {
        final Logger logger = getLogger(tag);
        // SLF4J has no verbose level, so verbose messages go out at debug; only the priority
        // passed to sendToCrashlytics differs.
        logger.debug(msg);
        sendToCrashlytics(tag, msg, Log.VERBOSE);
    }


    public static void logDebug(@NonNull final String tag, @NonNull final String msg) {
        final Logger logger = getLogger(tag);
        logger.debug(msg);
        sendToCrashlytics(tag, msg, Log.DEBUG);
    }

    public static void logDebugFormatted(@NonNull final String tag, @NonNull final String msg, @NonNull final Object... args) {
        final String str = formatMessage(msg, args);
        logDebug(tag, str);
    }

    private static String formatMessage(final @NonNull String msg, final @NonNull Object[] args) {
        String str;
        try {
            // Locale.US keeps numbers formatted the same whatever the device locale is.
            str = String.format(Locale.US, msg, args);
        } catch (Exception e) {
            // This warning's own message has no format specifiers, so the nested formatMessage
            // call succeeds and recurses no further.
            logWarnFormatted("LogUtils", "Failed to format message to log", e);
            final StringBuilder builder = new StringBuilder();
            // The fallback repeats the raw message before each argument: msg "x=%d" with args 1
            // and 2 gives "x=%d~1x=%d~2"; with no args it gives the empty string.
            for (final Object obj : args) {
                builder.append(msg).append("~");
                builder.append(obj);
            }
            str = builder.toString();
        }
        return str;
    }


    public static void logInfo(@NonNull final String tag, @NonNull final String msg) {
        final Logger logger = getLogger(tag);
        logger.info(msg);
        sendToCrashlytics(tag, msg, Log.INFO);
    }

    public static void logWarnFormatted(@NonNull final String tag, @NonNull final String msg, @NonNull final Object... args) {
        final String str = formatMessage(msg, args);
        logWarn(tag, str);
    }

    public static void logWarn(@NonNull final String tag, @NonNull final String msg) {
        final Logger logger = getLogger(tag);
        logger.warn(msg);
        sendToCrashlytics(tag, msg, Log.WARN);
    }

    public static void logError(@NonNull final String tag, @NonNull final String msg) {
        final Logger logger = getLogger(tag);
        logger.error(msg);
        sendToCrashlytics(tag, msg, Log.ERROR);
    }

    public static void logErrorWithThrowable(@NonNull final String tag, @NonNull final String msg, @NonNull Throwable throwable) {
        final Logger logger = getLogger(tag);
        logger.error(msg, throwable);
        sendToCrashlytics(tag, msg, Log.ERROR);
    }

    private static void sendToCrashlytics(String tag, String msg, int priority) {
        if (OchatBasicApplication.crashlyticsRequired) {
            // Only the message text is passed to Crashlytics.log.
            Crashlytics.log(msg);
        }
    }

    public static void logTiming(String message) {
        logDebug("TimingMeasurement", message);
    }

    /**
     * Synchronized so that concurrent callers don't race on the plain HashMap when a tag is first
     * seen.
     */
    private static synchronized Logger getLogger(@NonNull String tag) {
        Logger logger = loggers.get(tag);
        if (logger == null) {
            logger = LoggerFactory.getLogger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }

    public static void logStickyEvent(@NonNull String tag, @NonNull String message) {
        LogUtils.logVerbose(tag, "eb_postSticky: " + message);
    }

    public static void logException(@NonNull Exception exception, @NonNull String prefix) {
        // Logged under the fixed "LogUtils" tag, not the caller's; with no cause the first line
        // ends in "null", and no stack trace is written.
        logError("LogUtils", prefix + " " + exception.getCause());
        logError("LogUtils", prefix + " " + exception.getMessage());
        if (exception.getCause() != null) {
            logError("LogUtils", prefix + " " + exception.getCause().getMessage());
        }
    }
}
