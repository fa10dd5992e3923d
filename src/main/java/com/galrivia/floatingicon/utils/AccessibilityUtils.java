package com.galrivia.floatingicon.utils;

import android.content.Context;

import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.util.AppUtils;
import com.galrivia.floatingicon.util.DeviceChecks;

/**
 * Tells the emoji screens whether the floating icon can be offered and whether it is switched on.
 */
public class AccessibilityUtils {
    /**
     * The floating icon needs usage access, which exists from Lollipop on.
     */
    public static boolean isActivationAvailable(Context context) {
        return DeviceChecks.isLollipopOrHigher();
    }

    /**
     * The icon is on: the preference is set and both usage access and drawing over apps are
     * granted.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        return IconPreferences.isTopIconEnabled(context)
                && AppUtils.hasUsageStatsPermission(context)
                && AppUtils.canDrawOverlays(context);
    }
}
