package com.galrivia.ochatbasic.helper;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public final class AndroidVersion {

    private AndroidVersion() {
    }

    /**
     * True on Android 7.0 (API 24) and later.
     */
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
