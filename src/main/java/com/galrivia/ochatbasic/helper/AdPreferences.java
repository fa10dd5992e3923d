package com.galrivia.ochatbasic.helper;

import android.content.SharedPreferences;

import com.galrivia.ochatbasic.helper.InterstitialAdHelper.AdCase;

/**
 * Stand-in for an interstitial-ad service: no ad is ever ready, so sharing goes on at once.
 * Here the ad events are only counted, one counter per {@link AdCase}.
 */
public class AdPreferences {

    private static final String AD_EVENT_COUNT_KEY_PREFIX = "ad_event_count_";

    private final SharedPreferences prefs;

    public AdPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Adds one to the stored count of events of the case.
     */
    public void addEvent(AdCase adCase) {
        String key = AD_EVENT_COUNT_KEY_PREFIX + adCase.name();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
    }
}
