/*
 * Hands out one shared Drawable per palette color for integer ids. getDrawable maps the id to a
 * color through the inner ColorCache, which parses each palette string lazily. It then looks up or
 * builds the drawable keyed by that parsed color, so every id that lands on the same color gets
 * the same instance. Subclasses define the drawable's look in createDrawable.
 */
package com.galrivia.ochatbasic.util.avatar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public abstract class AvatarDrawableCache {

    private final ColorCache colorCache;
    private final Map<Integer, Drawable> drawableCache;

    public AvatarDrawableCache(String[] avatarColors) {
        this.colorCache = new ColorCache(avatarColors);
        this.drawableCache = new HashMap<>(avatarColors.length);
    }

    public Drawable getDrawable(int id) {
        int color = getColorCache().getColor(id);
        Drawable d = drawableCache.get(color);
        if (d == null) {
            d = createDrawable(color);
            drawableCache.put(color, d);
        }
        return d;
    }

    protected ColorCache getColorCache() {
        return colorCache;
    }

    protected abstract Drawable createDrawable(int color);

    private class ColorCache {

        private final String[] colorStrings;
        // 0 marks a color that is not parsed yet
        private final int[] parsedColors;

        public ColorCache(String[] avatarColors) {
            colorStrings = avatarColors;
            parsedColors = new int[colorStrings.length];
        }

        public int getColor(int id) {
            // Ids past the end wrap around: with 15 colors, id 17 uses index 2. Negative ids are
            // not wrapped and fail with ArrayIndexOutOfBoundsException.
            if (id >= parsedColors.length) {
                id %= parsedColors.length;
            }
            int color = parsedColors[id];
            // Parsing happens on the first request for an index; later calls reuse the stored int.
            if (color == 0) {
                color = Color.parseColor(colorStrings[id]);
                parsedColors[id] = color;
            }
            return color;
        }
    }
}
