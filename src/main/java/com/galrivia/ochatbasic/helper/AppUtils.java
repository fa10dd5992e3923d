/*
 * Static helpers for screens and app plumbing: picking a text size at which each word fits a
 * width, styling a title in Roboto Medium, reading display width and height in pixels, opening
 * this app's or the developer's Play Store page with a web fallback, reporting VM heap figures,
 * and pulling numeric ids out of names. The class holds no state beyond its log tag, so the
 * methods can be called in any order. fitTextSize calls shrinkTextToFit once per word, and
 * JsonHelper uses parseIdFromName to number packs and media.
 */
package com.galrivia.ochatbasic.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrivia.ochatbasic.R;

public final class AppUtils {

    private static final String TAG = LogUtils.truncateTag("Utils");

    /**
     * Returns the largest text size not above maxTextSize at which every word of the text fits into maxWidth.
     */
    public static float fitTextSize(@Nullable final String text, final float maxTextSize, final float maxWidth, @Nullable final Typeface typeface) {
        // Stays 0 when the text is null or empty or the typeface is null, so callers must treat 0
        // as meaning no size was found.
        float result = 0;

        if (text == null || text.isEmpty()) {
            LogUtils.logError(TAG, "Text is incorrect: " + text);
        } else if (typeface == null) {
            LogUtils.logError(TAG, "Font is null");
        } else {
            // Splits on single whitespace characters, so a run of spaces gives empty words; an
            // empty word measures 0 wide and keeps maxTextSize.
            final String[] words = text.split("[\\s]");
            result = shrinkTextToFit(words[0], maxTextSize, maxWidth, typeface);
            if (words.length > 1) {
                for (int i = 1; i < words.length; i++) {
                    final float newSize = shrinkTextToFit(words[i], maxTextSize, maxWidth, typeface);
                    // The smallest size over all words wins, so the widest word decides: with
                    // maxTextSize 20, if "Hello" fits at 18 and "world" at 17, the result is 17.
                    if (newSize < result) {
                        result = newSize;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Steps the size down one unit at a time from maxSize until the word measures strictly
     * narrower than maxWidth; a word that already fits returns maxSize unchanged.
     */
    private static float shrinkTextToFit(@NonNull final String text, float maxSize, float maxWidth, @NonNull final Typeface typeface) {
        final Paint paint = new Paint();
        paint.setTypeface(typeface);

        float textSize = maxSize;
        paint.setTextSize(textSize);
        float measuredTextWidth = paint.measureText(text);

        // The comparison is strict, so a width equal to maxWidth still counts as too wide.
        while (measuredTextWidth >= maxWidth) {
            textSize = textSize - 1;
            paint.setTextSize(textSize);
            // From the second measurement on, the width is truncated to whole units before it is
            // compared.
            measuredTextWidth = (int) paint.measureText(text);
        }
        return textSize;
    }

    @NonNull
    public static SpannableString makeActivityTitle(@Nullable String text) {
        LogUtils.logDebug(TAG, "prepareActivityTitle() called with: text = [" + text + "]");
        SpannableString title;
        if (text == null || text.isEmpty()) {
            // Null or empty text yields an empty string without a span, never null.
            title = new SpannableString("");
        } else {
            title = new SpannableString(text);
            final Typeface typeface = FontHelper.getRobotoMedium();
            // The span sets the typeface both for measuring and for drawing, so line widths are
            // computed with the same font that is painted.
            title.setSpan(new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }
            }, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }

    public static int getActivityWidth(@Nullable Activity activity) {
        int width;
        if (activity == null) {
            LogUtils.logWarn(TAG, "Activity is null");
            // A missing activity gives width 0, which reaches callers as an ordinary int.
            width = 0;
        } else {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            // Reads the default display's metrics, so the result is the display width in pixels
            // rather than the width of any view.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
        }
        return width;
    }

    public static int getScreenWidth(@NonNull final Context context) {
        // Gives the same figure as getActivityWidth but goes through the context's window service,
        // so no activity is needed.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static void openOchatBasicInPlayStore(@Nullable Context context) {
        LogUtils.logDebug(TAG, "showOchatBasicInGooglePlay() called");
        if (context == null) {
            LogUtils.logError(TAG, "Context is null");
        } else {
            final String appPackageName = context.getPackageName();
            try {
                // Tries the market: scheme first, which only an installed store app can handle;
                // ActivityNotFoundException means nothing can, and the same details page is then
                // opened over https.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                LogUtils.logWarn(TAG, "Google Play is not installed, let launch a browser instead.");
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    public static void openDeveloperPageInPlayStore(@Nullable Context context) {
        LogUtils.logDebug(TAG, "showExampleStudioInGooglePlay() called");
        if (context == null) {
            LogUtils.logDebug(TAG, "Context is null");
        } else {
            try {
                // Uses the same market-then-https fallback as openOchatBasicInPlayStore, aimed at
                // the developer page instead of this package.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
            } catch (ActivityNotFoundException anfe) {
                LogUtils.logWarn(TAG, "Google Play is not installed, let launch a browser instead.");
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
        }
    }

    public static long getVmMaxMemory() {
        // maxMemory is the heap ceiling, in bytes, that the VM will try to use.
        final long maxMemory = Runtime.getRuntime().maxMemory();
        LogUtils.logDebug(TAG, "getVMMaxMemory() is return " + maxMemory);
        return maxMemory;
    }

    public static long getAllocatedVmMemory() {
        // Heap in use: the bytes the VM has claimed minus the part of them that is still free.
        final long allocatedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LogUtils.logDebug(TAG, "getAllocatedVMMemory() is return " + allocatedMemory);
        return allocatedMemory;
    }

    /**
     * Joins every digit in the name, so "pack12.png" gives 12 and "a1b2" gives 12; null or empty
     * gives 0. A name with no digits leaves an empty string, and Integer.parseInt then throws
     * NumberFormatException, as it also does for digit runs beyond the int range.
     */
    public static int parseIdFromName(@Nullable String name) {
        LogUtils.logVerbose(TAG, "getIdFromName() called with: name = [" + name + "]");
        int id;
        if (name == null || name.isEmpty()) {
            id = 0;
        } else {
            // keep only the digits of the name
            id = Integer.parseInt(name.replaceAll("\\D+", ""));
        }
        return id;
    }

    @NonNull
    public static String stripPngExtension(@Nullable String name) {
        LogUtils.logDebug(TAG, "getStringWithoutFileExtension() called with: name = [" + name + "]");
        String nameWithoutExtension;
        if (name == null || name.isEmpty()) {
            nameWithoutExtension = "";
        } else {
            // Removes every ".png" case-sensitively, not only a trailing one: "a.png.png" becomes
            // "a", while "a.PNG" is left unchanged.
            nameWithoutExtension = name.replace(".png", "");
        }
        return nameWithoutExtension;
    }

    public static View createActionItemView(@NonNull Context context, @NonNull String text) {

        // Inflated without a parent, so layout params from the XML root are not applied.
        final View view = LayoutInflater.from(context).inflate(R.layout.action_item, null);
        final TextView tv = (TextView) view.findViewById(R.id.action_item);
        // toUpperCase() follows the device's default locale.
        tv.setText(text.toUpperCase());
        tv.setTypeface(FontHelper.getRobotoMedium());
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Adds right padding only, sized by activity_vertical_margin.
        tv.setPadding(0, 0, context.getResources()
                .getDimensionPixelSize(R.dimen.activity_vertical_margin), 0);

        // Returns the TextView with id action_item rather than the inflated root; the two are the
        // same view only if that TextView is the layout's root.
        return tv;
    }

    public static int getScreenHeight(@NonNull Activity activity) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height of the default display in pixels, read the same way as getActivityWidth but with
        // no null check on the activity.
        return displayMetrics.heightPixels;
    }
}
