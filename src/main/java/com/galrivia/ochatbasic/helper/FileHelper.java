package com.galrivia.ochatbasic.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.galrivia.ochatbasic.OchatBasicApplication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Folders of the app: the log archives, and the shared-images folder exposed by the FileProvider
 * (res/xml/file_paths.xml, external-files-path "shared_images/").
 */
public final class FileHelper {

    private static final String TAG = LogUtils.truncateTag("FileHelper");

    private FileHelper() {
    }

    /**
     * The log archives folder in the internal files folder, created if missing.
     */
    public static File getLogArchivesDir() {
        Context context = OchatBasicApplication.getInstance();
        File dir = new File(context.getFilesDir(), "log_archives");
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes everything in the shared-images folder. A failure is only logged.
     */
    public static void clearSharedImagesFolder() {
        try {
            FileUtils.cleanDirectory(getSharedImagesDir());
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.logErrorWithThrowable(TAG, "Shared images folder can not be cleared", e);
        }
    }

    /**
     * Writes the bitmap as a PNG file into the shared-images folder and returns the file, or null
     * when it can not be written.
     */
    public static File shareBitmap(Bitmap bitmap) {
        File file = new File(getSharedImagesDir(), "shared_image_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            LogUtils.logErrorWithThrowable(TAG, "Bitmap can not be written to " + file, e);
            return null;
        }
        return file;
    }

    /**
     * The shared-images folder in the external files folder, created if missing.
     */
    private static File getSharedImagesDir() {
        Context context = OchatBasicApplication.getInstance();
        File dir = new File(context.getExternalFilesDir(null), "shared_images");
        dir.mkdirs();
        return dir;
    }
}
