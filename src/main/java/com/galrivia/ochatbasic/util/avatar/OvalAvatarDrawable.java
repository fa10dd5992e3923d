/*
 * Supplies the AvatarColors palette and draws each color as a filled oval GradientDrawable, built
 * once per color by the inherited getDrawable cache.
 */
package com.galrivia.ochatbasic.util.avatar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class OvalAvatarDrawable extends AvatarDrawableCache {

    public OvalAvatarDrawable() {
        super(AvatarColors.COLORS);
    }

    @Override
    protected Drawable createDrawable(int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
