/*
 * Stand-in for com.getkeepsafe.taptargetview.TapTarget. Maven Central serves TapTargetView only
 * in builds for androidx, whose resources clash with support library 28 in aapt. This small
 * replacement is written from the app's callers only (PacksActivity.showFloatingIconTapTarget).
 */
package com.getkeepsafe.taptargetview;

import android.view.View;

/**
 * What a TapTargetView points at: the target view, the texts shown next to it and how it looks.
 */
public class TapTarget {

    final View view;
    final CharSequence title;
    final CharSequence description;
    boolean drawShadow;
    boolean cancelable = true;
    float outerCircleAlpha = 0.96f;
    boolean transparentTarget;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    /**
     * A target ringing the given view, with a title and a description.
     */
    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    /**
     * Whether a darker, offset ring is drawn under the ring.
     */
    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    /**
     * Whether a tap outside the ring dismisses the overlay.
     */
    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Opacity (0..1) of the dim backdrop.
     */
    public TapTarget outerCircleAlpha(float alpha) {
        this.outerCircleAlpha = alpha;
        return this;
    }

    /**
     * Whether the inside of the ring is left undimmed, so the target view shows through.
     */
    public TapTarget transparentTarget(boolean transparent) {
        this.transparentTarget = transparent;
        return this;
    }
}
