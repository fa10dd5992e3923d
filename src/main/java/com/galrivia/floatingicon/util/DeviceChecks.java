package com.galrivia.floatingicon.util;

import android.os.Build;

/**
 * Android version checks used by the floating-icon code.
 */
public class DeviceChecks {
    public static boolean isMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Drawing over other apps needs a runtime grant from Marshmallow on.
     */
    public static boolean isOverlayPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * On Android 8.0 Settings.canDrawOverlays can report false right after the user granted the
     * permission, so the check is skipped there.
     */
    public static boolean skipsOverlayPermissionCheck() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }
}
