/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric crash-report SDK).
 * Not served by any package registry, so this small replacement is written from the app's
 * callers only (OchatBasicApplication.onCreate, LogUtils).
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Plain stand-in for the crash-report kit: log lines go to android.util.Log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /**
     * Hands the line to android.util.Log at debug level.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
