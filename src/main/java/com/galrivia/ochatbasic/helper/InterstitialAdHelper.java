package com.galrivia.ochatbasic.helper;

import android.content.Context;

/**
 * Stand-in for an interstitial-ad service (the project names no ad SDK): no ad is ever ready,
 * so sharing goes on at once. Ad events are only counted in {@link AdPreferences}.
 */
public class InterstitialAdHelper {

    private static final String TAG = LogUtils.truncateTag("InterstitialAdHelper");

    /**
     * The situations in which an ad may be shown.
     */
    public enum AdCase {
        TOP_ICON_SHARING
    }

    /**
     * Told when the ad of a sharing is over and the sharing may go on.
     */
    public static abstract class AdEventListener {
        public void onSharingFinished() {
        }
    }

    /**
     * Placeholder for an interstitial ad; it never loads.
     */
    public static class InterstitialAd {
    }

    private final AdPreferences adPreferences;
    private final InterstitialAd topIconAd = new InterstitialAd();

    public InterstitialAdHelper(AdPreferences adPreferences) {
        this.adPreferences = adPreferences;
    }

    /**
     * The ad shown when sharing from the floating icon.
     */
    public InterstitialAd getTopIconAd() {
        return topIconAd;
    }

    /**
     * Records an ad event of the case.
     */
    public void onAdvertEventOccurred(AdCase adCase, Context context) {
        LogUtils.logDebug(TAG, "onAdvertEventOccurred() called with: adCase = [" + adCase + "]");
        adPreferences.addEvent(adCase);
    }

    /**
     * Always false: no ad is ever loaded.
     */
    public boolean isAdvertisementReadyToBeShown(InterstitialAd ad) {
        return false;
    }

    /**
     * No ad is ready, so the listener is told at once that the sharing may go on.
     */
    public void showAdvertisement(InterstitialAd ad, AdCase adCase, AdEventListener listener) {
        LogUtils.logDebug(TAG, "showAdvertisement() called with: adCase = [" + adCase + "]");
        listener.onSharingFinished();
    }

    /**
     * Nothing to drop: showAdvertisement tells its listener at once and keeps no reference.
     */
    public void clearAdListener(InterstitialAd ad) {
    }
}
