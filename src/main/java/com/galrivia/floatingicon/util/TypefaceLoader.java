package com.galrivia.floatingicon.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.galrivia.floatingicon.AppResources;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads fonts from raw resources by copying them to cache first.
 */
public class TypefaceLoader {
    /**
     * A cache for the {@link Typeface Typefaces}. Uses the font names as keys.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * Loads the given font resource from the raw resources and returns the according {@link Typeface}
     * object.
     *
     * @param fontResource the font resource identifier
     * @param context      the context to get the Typeface from
     * @return the Typeface
     */

    public static Typeface loadFont(FontResource fontResource, Context context) {
        // Locking the whole lookup means concurrent callers cannot both copy and load the same
        // font.
        synchronized (typefaceCache) {
            final String resourceName = fontResource.name();
            if (!typefaceCache.containsKey(resourceName)) {
                Typeface typeface = loadFontResource(fontResource.resourceId, context);
                // A failed load is not cached, so the next call tries the resource again.
                if (typeface != null) {
                    typefaceCache.put(resourceName, typeface);
                }
            }
            return typefaceCache.get(resourceName);
        }
    }

    public static Typeface loadRobotoMedium(Context context) {
        return loadFont(FontResource.ROBOTO_MEDIUM, context);
    }

    /**
     * Typeface is created from a file here, so the raw resource stream is first copied into a
     * temporary file in the cache directory. Every failure path returns null.
     */
    private static Typeface loadFontResource(int resourceId, Context context) {
        Typeface typeface = null;
        InputStream inputStream;

        try {
            inputStream = context.getResources().openRawResource(resourceId);
        } catch (Resources.NotFoundException e) {
            return typeface;
        }

        final String resourceName = context.getResources().getResourceEntryName(resourceId);
        final File cacheDir = context.getCacheDir();
        // The timestamp in the name keeps separate loads from writing to the same temporary file.
        final String tempName = "tmp" + System.currentTimeMillis() + ".raw";
        final File outFile = new File(cacheDir, tempName);
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            IOUtils.closeQuietly(inputStream);
            return typeface;
        }

        try {
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            return typeface;
        } finally {
            // Both streams are closed before the file is read, whether or not the copy succeeded.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }

        typeface = Typeface.createFromFile(outFile);
        // The temporary copy is deleted as soon as the Typeface has been built from it.
        outFile.delete();
        return typeface;
    }

    public enum FontResource {
        ROBOTO_MEDIUM(AppResources.Raw.roboto_medium);

        public int resourceId;

        FontResource(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
