/*
 * Turns an image resource into a shareable file and builds intents that hand the file to a chat
 * app. prepareShareFile gets a padded bitmap, coloured for the chat package, from
 * ImageToShareProcessor, writes it through FileHelper and recycles it. prepareShareIntent wraps
 * that file in an ACTION_SEND intent pinned to the chat package, and returns it only if an
 * activity can handle it. createDirectShareIntent instead carries the file's URI as intent data.
 * URIs come from a FileProvider on Nougat and later and from plain file URIs before that, with a
 * read grant on the intent.
 */
package com.galrivia.ochatbasic.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galrivia.floatingicon.model.ChatApps.ChatPackage;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.listener.OutOfMemoryListener;
import com.galrivia.ochatbasic.helper.AndroidVersion;
import com.galrivia.ochatbasic.helper.FileHelper;
import com.galrivia.ochatbasic.helper.LogUtils;

import java.io.File;
import java.util.List;

/**
 * Helper class to handle the sharing of images
 */
public class ImageSharingHelper {

    private static final String TAG = LogUtils.truncateTag("ImageSharingHelper");
    private final Activity activity;
    private final ImageToShareProcessor imageProcessor;

    public ImageSharingHelper(Activity activity) {
        this.activity = activity;
        imageProcessor = new ImageToShareProcessor();
    }

    /**
     * chatPackage must be non-null here, since createShareIntent reads its name and packageName;
     * returns null and shows a short toast when no activity matches.
     */
    public Intent prepareShareIntent(File imageFile, ChatPackage chatPackage) {

        LogUtils.logDebug(TAG, "prepareShareMediaResponseIntent() called");

        Intent intent = createShareIntent(imageFile, chatPackage);
        PackageManager packageManager = activity.getPackageManager();

        // Because the intent is pinned to one package, this list is non-empty only when that app
        // has an activity accepting image/png ACTION_SEND.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);
        if (resInfoList != null && !resInfoList.isEmpty()) { //try to share it to im directly
            LogUtils.logDebug(TAG, "Try to share image to IM directly");
            return intent;
        } else {
            // just show a toast to the user why IM is not in the list
            Toast.makeText(OchatBasicApplication.getInstance().getApplicationContext(),
                    R.string.image_can_not_be_shared,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Returns null for a null file, otherwise an intent with no action that carries only the URI
     * and the read grant.
     */
    public static Intent createDirectShareIntent(File imageFile) {

        Intent intent = null;
        if (imageFile == null) {
            LogUtils.logDebug(TAG, "The transfer file is null, RESULT_CANCELED was set as a result");

        } else {
            intent = createDataIntent(imageFile);
            LogUtils.logDebug(TAG, "Try to share image to IM directly");

        }
        return intent;
    }

    public File prepareShareFile(ChatPackage chatPackage, int imageResource,
                                 OutOfMemoryListener outOfMemoryCallback) {
        LogUtils.logDebug(TAG, "prepareShareFile called");

        // A null chatPackage falls back to DEFAULT's iconType, used as a colour resource id; the
        // null itself still goes to the processor, which then applies the narrow padding.
        int backgroundColorResId = chatPackage == null ?
                ChatPackage.DEFAULT.iconType :
                chatPackage.iconType;
        int backgroundColor =
                ContextCompat.getColor(activity, backgroundColorResId);

        Bitmap imageToShare =
                imageProcessor.prepareBitmapToShare(activity, backgroundColor, chatPackage,
                        imageResource, outOfMemoryCallback);
        File file = null;
        // A null bitmap, from a failed decode or allocation, leaves the result null and writes
        // nothing.
        if (imageToShare != null) {

            file = FileHelper.shareBitmap(imageToShare);
            // The bitmap's pixels are released once it is written, so it must not be drawn or read
            // after this line.
            imageToShare.recycle();

            LogUtils.logDebug(TAG, "Transfer file stored to " + file);

        }

        return file;
    }

    private Intent createShareIntent(File imageFile, ChatPackage chatPackage) {

        LogUtils.logDebug(TAG, "Share image to IM " + chatPackage.name());

        // On Nougat and later this is a content URI; the read-permission flag below lets the
        // receiving app open it.
        Uri imageUri = getUriForFile(imageFile);//<--important

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //<--important
        intent.setType("image/png");

        // set to share to saved IM app
        intent.setPackage(chatPackage.packageName);

        // NEW_TASK with CLEAR_TASK starts the target in a fresh task, clearing any existing task
        // of that app, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        LogUtils.logDebug(TAG, "package name: " + chatPackage.packageName);
        LogUtils.logDebug(TAG, "file path: " + imageFile.getAbsolutePath());
        return intent;
    }

    /**
     * A null file yields Uri.EMPTY instead of null, so callers always receive a non-null Uri.
     */
    public static Uri getUriForFile(File imageFile) {
        Uri imageUri;
        if (imageFile == null) {
            LogUtils.logWarn(TAG, "getUriForFile() called with a file which is null.");
            imageUri = Uri.EMPTY;
        } else {
            //special intent for Android N
            imageUri = AndroidVersion.isAtLeastNougat()
                    ? getFileProviderUri(imageFile)
                    : Uri.fromFile(imageFile);
        }
        return imageUri;
    }

    private static Uri getFileProviderUri(File file) {

        Context context = OchatBasicApplication.getInstance().getApplicationContext();

        // The authority read from resources must match a FileProvider declared for the app whose
        // paths cover the file, otherwise FileProvider throws.
        return FileProvider.getUriForFile(
                context,
                context.getString(R.string.provider_authorities),
                file);
    }

    private static Intent createDataIntent(File imageFile) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //<--important
        intent.setData(getUriForFile(imageFile));
        // Reached only with a non-null file, because createDirectShareIntent checks for null first
        // and this line dereferences it.
        LogUtils.logDebug(TAG, "file path: " + imageFile.getAbsolutePath());
        return intent;
    }

}
