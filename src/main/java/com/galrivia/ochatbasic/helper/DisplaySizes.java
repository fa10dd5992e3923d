package com.galrivia.ochatbasic.helper;

/**
 * Pixel sizes of a pack grid item: the item itself and the image inside it.
 */
public class DisplaySizes {

    public final int itemWidth;
    public final int itemHeight;
    public final int imageHeight;

    public DisplaySizes(int itemWidth, int itemHeight, int imageHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.imageHeight = imageHeight;
    }
}
