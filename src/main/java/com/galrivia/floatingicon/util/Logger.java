/*
 * Routes each log message either to the application object, when it implements LogCallback, or to
 * Log.d. The three wrappers fix the priority passed on: DEBUG for logInfo, WARN for logWarning,
 * ERROR for logError.
 */
package com.galrivia.floatingicon.util;

import android.content.Context;
import android.util.Log;

import com.galrivia.floatingicon.callback.LogCallback;

public class Logger {
    public static void log(Context context, String logTag, String message, int logPriority) {
        // Messages go to the application's LogCallback when the application implements it.
        // Otherwise they go to Log.d, whatever logPriority was given.
        if (context.getApplicationContext() == null || (context.getApplicationContext() != null && !(context.getApplicationContext() instanceof LogCallback))) {
            // The priority is dropped here, so warnings and errors appear in logcat at debug
            // level.
            Log.d(logTag, message);
        } else {
            ((LogCallback) context.getApplicationContext()).log(logTag, message, logPriority);
        }
    }

    public static void logInfo(Context context, String logTag, String message) {
        // Passes Log.DEBUG rather than Log.INFO, so a LogCallback sees info messages as debug.
        log(context, logTag, message, Log.DEBUG);
    }

    public static void logWarning(Context context, String logTag, String message) {
        log(context, logTag, message, Log.WARN);
    }

    public static void logError(Context context, String logTag, String message) {
        log(context, logTag, message, Log.ERROR);
    }
}
