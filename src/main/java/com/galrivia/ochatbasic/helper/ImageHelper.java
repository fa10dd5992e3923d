package com.galrivia.ochatbasic.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galrivia.ochatbasic.OchatBasicApplication;

/**
 * Decodes drawable resources into bitmaps no larger than needed.
 */
public final class ImageHelper {

    private static final String TAG = LogUtils.truncateTag("ImageHelper");

    private ImageHelper() {
    }

    /**
     * Decodes the drawable subsampled by the largest power of two that keeps both sides at least
     * size pixels. Example: 1024x800 for size 200 gives a sample size of 4 (256x200). Returns null
     * when the resource can not be decoded.
     */
    public static Bitmap readOptimizedBitmapFromDrawableRes(int resId, int size) {
        Resources resources = OchatBasicApplication.getInstance().getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= size
                && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null) {
            LogUtils.logError(TAG, "Drawable " + resId + " can not be decoded");
        }
        return bitmap;
    }
}
