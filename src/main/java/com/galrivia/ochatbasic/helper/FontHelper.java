package com.galrivia.ochatbasic.helper;

import android.graphics.Typeface;

import com.galrivia.floatingicon.util.TypefaceLoader;
import com.galrivia.ochatbasic.OchatBasicApplication;

/**
 * Typefaces of the app, loaded once from the font files the app ships and kept in memory.
 */
public final class FontHelper {

    private static Typeface vemble;

    private FontHelper() {
    }

    /**
     * The logo font, from assets/fonts/vemble.ttf.
     */
    public static Typeface getVemble() {
        if (vemble == null) {
            OchatBasicApplication app = OchatBasicApplication.getInstance();
            vemble = Typeface.createFromAsset(app.getAssets(), "fonts/vemble.ttf");
        }
        return vemble;
    }

    /**
     * Roboto Medium, from the raw resource; {@link TypefaceLoader} caches it.
     */
    public static Typeface getRobotoMedium() {
        return TypefaceLoader.loadRobotoMedium(OchatBasicApplication.getInstance());
    }

    /**
     * The typeface of button captions: Roboto Medium.
     */
    public static Typeface getButtonTypeface() {
        return getRobotoMedium();
    }
}
