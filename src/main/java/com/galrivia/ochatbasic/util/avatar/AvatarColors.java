/*
 * Fixed palette of hex color strings that OvalAvatarDrawable hands to AvatarDrawableCache, which
 * picks an entry by id modulo the palette length.
 */
package com.galrivia.ochatbasic.util.avatar;

final class AvatarColors {

    public static final String[] COLORS = {
            "#66BB6A",
            "#AB47BC",
            "#5C6BC0",
            "#FFB300",
            "#607D8B",
            "#26C6DA",
            "#F57C00",
            "#8D6E63",
            "#8BC34A",
            "#7E57C2",
            "#EF5350",
            "#26A69A",
            "#C0CA33",
            "#F06292",
            "#26C6DA"
    };
}
