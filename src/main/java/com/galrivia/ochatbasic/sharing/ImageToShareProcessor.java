/*
 * Decodes an image resource and redraws it, centred by equal padding on opposite sides, on a new
 * ARGB_8888 bitmap filled with a background colour, ready to be saved and shared. Before decoding,
 * it reads only the image bounds to estimate the pixel size, and asks for garbage collection if
 * that would not fit under the VM's maximum memory. An OutOfMemoryError during decoding or
 * allocation is caught, reported through the OutOfMemoryListener, and becomes a null result.
 */
package com.galrivia.ochatbasic.sharing;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.galrivia.floatingicon.model.ChatApps.ChatPackage;
import com.galrivia.ochatbasic.listener.OutOfMemoryListener;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.LogUtils;

/**
 * Draws an image resource onto a padded bitmap with a background colour for sharing.
 */
public class ImageToShareProcessor {

    private static final String TAG =
            LogUtils.truncateTag("ImageToShareProcessingHelper");


    public Bitmap prepareBitmapToShare(Activity activity, int backgroundColor, ChatPackage chatPackage, int transferImageResource,
                                       OutOfMemoryListener outOfMemoryCallback) {
        Bitmap imageToShare = null;
        try {
            imageToShare = decodeBitmapForShare(activity.getResources(), transferImageResource);
        } catch (OutOfMemoryError e) {
            // outOfMemoryCallback must be non-null, since it is called on either allocation
            // failure.
            outOfMemoryCallback.onOutOfMemory();
            LogUtils.logErrorWithThrowable(TAG, "prepareBitmapToShareImFlow: OutOfMemoryError happened", e);
        }
        Bitmap returnedBitmap = null;
        if (imageToShare != null) {

            int bitmapWidth = imageToShare.getWidth();
            int bitmapHeight = imageToShare.getHeight();
            // Example: a 100x60 image for WECHAT gets 28 px per side and 8 top and bottom, giving
            // 156x76; other or null packages get 8 all round, giving 116x76.
            int leftPadding = needsExtraPadding(chatPackage) ? 28:8;
            int rightPadding = leftPadding;
            int topPadding = 8;
            int bottomPadding = 8;

            int finalWidth = bitmapWidth + leftPadding + rightPadding;
            int finalHeight = bitmapHeight + topPadding + bottomPadding;

            try {
                returnedBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                outOfMemoryCallback.onOutOfMemory();
                LogUtils.logErrorWithThrowable(TAG, "prepareBitmapToShareImFlow: OutOfMemoryError happened", e);
            }
            if (returnedBitmap != null) {

                Canvas canvas = new Canvas(returnedBitmap);
                canvas.drawColor(backgroundColor);
                // Drawn at the padding offsets over the filled colour, so the background shows as
                // an even border around the image.
                canvas.drawBitmap(imageToShare, leftPadding, topPadding, null);

                LogUtils.logDebug(TAG, "Decoded and prepared image");
            }
        }
        return returnedBitmap;
    }


    private Bitmap decodeBitmapForShare(Resources res, int imageResource)
    {
        // The garbage collection request is only a hint; decoding proceeds either way and can
        // still throw OutOfMemoryError.
        if(!hasEnoughMemory(res, imageResource)) {
            System.gc();
        }
        return BitmapFactory.decodeResource(res, imageResource);
    }

    private boolean hasEnoughMemory(Resources res, int imageResource) {
        boolean hasEnoughMemory;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, imageResource, bitmapOptions);

        int imageWidth = bitmapOptions.outWidth;
        int imageHeight = bitmapOptions.outHeight;

        long bitmapByteCount = getBitmapByteCount(imageHeight, imageWidth);
        LogUtils.logDebug(TAG,"bitmap width = " + imageWidth
                + ", bitmap height = " + imageHeight
                + ", bitmap size in bytes = " + bitmapByteCount);

        // Fits only when memory already allocated plus the estimate stays strictly below the VM
        // maximum.
        hasEnoughMemory = AppUtils.getAllocatedVmMemory() + bitmapByteCount
                < AppUtils.getVmMaxMemory();
        return hasEnoughMemory;
    }

    private long getBitmapByteCount(int imageHeight, int imageWidth) {
        // Four bytes per pixel for ARGB, e.g. 1000x800 gives 3,200,000; the product is formed as
        // an int before widening, so it is exact up to about 536 million pixels.
        long bitmapByteCount = imageHeight * imageWidth * 4; //ARGB
        LogUtils.logDebug(TAG, "getByteCountForBitmap() is return "
                + bitmapByteCount + " bytes");
        return bitmapByteCount;
    }

    /**
     * Only these four packages get the wider 28 px side padding; null and every other package get
     * 8.
     */
    private boolean needsExtraPadding(ChatPackage chatPackage) {
        return chatPackage != null && (chatPackage == ChatPackage.WECHAT ||
                chatPackage == ChatPackage.ALLO ||
                chatPackage == ChatPackage.TEXTRA ||
                chatPackage == ChatPackage.GROUP_ME);
    }


}
