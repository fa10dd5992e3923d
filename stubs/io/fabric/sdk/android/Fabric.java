/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric / Crashlytics crash-report SDK).
 * Not served by any package registry, so this small replacement is written from the app's
 * callers only (OchatBasicApplication.onCreate). It sets nothing up.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for the crash-report service entry point: accepts the kits and does nothing.
 */
public final class Fabric {

    private Fabric() {
    }

    /**
     * Called once at application start; there is no service to start, so nothing is recorded.
     */
    public static void with(Context context, Object... kits) {
        // Nothing to initialize: Crashlytics.log writes straight to android.util.Log.
    }
}
