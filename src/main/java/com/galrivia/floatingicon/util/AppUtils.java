/*
 * Builds the sorted list of apps that can receive a shared PNG image and reports the overlay and
 * usage-stats permission states. Each app's checked state comes from a known-package test while
 * IconPreferences marks the list as loading for the first time. After that it comes from the
 * stored exclusion list. sortApps puts five fixed messaging packages first, then enabled entries,
 * then all others by label.
 */
package com.galrivia.floatingicon.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

import com.galrivia.floatingicon.callback.OnDismissListener;
import com.galrivia.floatingicon.model.AppEntry;
import com.galrivia.floatingicon.model.ChatApps;
import com.galrivia.floatingicon.preferences.IconPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtils {

    public static List<AppEntry> getLaunchableApps(
            Context context,
            OnDismissListener onDismissListener
    ) {
        /** Used to find the apps that accept a shared PNG image */
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        PackageManager packageManager = context.getPackageManager();
        // Flags of 0 return every matching activity, so one package can appear several times in
        // this list.
        List<ResolveInfo> appsThatAcceptSendAction = packageManager.queryIntentActivities(sendIntent, 0);
        List<AppEntry> launchableApps = new ArrayList<>();
        String previousPackageName = "";

        for (ResolveInfo info : appsThatAcceptSendAction) {
            String packageName = info.activityInfo.packageName;

            // This one package is always left out of the list.
            if (packageName.equals("com.galrivia.ochat")) {
                continue;
            }

            // Only the immediately previous entry is compared. A package is skipped only when its
            // activities come one right after another in the query result.
            if (packageName.equals(previousPackageName)) {
                continue;
            }

            String label = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();

            boolean isChecked;
            // Read on each pass. This method does not change the flag itself.
            if (IconPreferences.isFirstLoadingAppsList(context)) {
                isChecked = ChatApps.ChatApp.isKnownPackage(packageName);
            } else {
                isChecked = IconPreferences.isTopIconNeededForPackage(context, packageName);
            }

            Drawable icon;

            try {
                icon = info.loadIcon(packageManager);
            } catch (OutOfMemoryError e) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
                return new ArrayList<>();
            }

            launchableApps.add(new AppEntry(icon, packageName, isChecked, label));
            // Updated only after an entry is actually added.
            previousPackageName = packageName;
        }

        sortApps(launchableApps);

        return launchableApps;
    }

    public static void sortApps(List<AppEntry> launchableApps) {
        // The order of this list sets the priority: WhatsApp first, then the Messenger variants
        // and Samsung Messages.
        final List<String> appsWithPriority = Arrays.asList(new String[] {
                ChatApps.ChatPackage.WHATSAPP.packageName,
                ChatApps.ChatApp.FB_MESSENGER.packageName,
                ChatApps.ChatApp.MESSENGER.packageName,
                ChatApps.ChatApp.SAMSUNG_MESSAGES.packageName,
                ChatApps.ChatApp.MESSENGER_MARSHMALLOW.packageName

        });
        // Collections.sort sorts the caller's list in place and is stable, so entries that compare
        // equal keep their query order.
        Collections.sort(launchableApps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                return compareApps(lhs, rhs);
            }

            public int compareApps(AppEntry appEntry1, AppEntry appEntry2) {
                String packageName1 = appEntry1.getPackageName();
                String packageName2 = appEntry2.getPackageName();
                int compareResult;

                if (appsWithPriority.contains(packageName1) && appsWithPriority.contains(packageName2)) {
                    // Both apps are priority apps, so their list positions are compared. Index 0
                    // against index 3 gives -3, so the first app sorts ahead.
                    compareResult = appsWithPriority.indexOf(packageName1) - appsWithPriority.indexOf(packageName2);
                } else if (appsWithPriority.contains(packageName1)) {
                    compareResult = -1;
                } else if (appsWithPriority.contains(packageName2)) {
                    compareResult = 1;
                } else if (appEntry1.isEnabled() && !appEntry2.isEnabled()) {
                    compareResult = -1;
                } else if (!appEntry1.isEnabled() && appEntry2.isEnabled()) {
                    compareResult = 1;
                } else {
                    compareResult = appEntry1.getLabel().compareToIgnoreCase(appEntry2.getLabel());
                }

                return compareResult;
            }
        });
    }

    public static boolean canDrawOverlays(Context context) {
        boolean result = true;
        // Below Marshmallow no check is made and the result stays true.
        if (DeviceChecks.isMarshmallowOrHigher()) {
            try {
                result = Settings.canDrawOverlays(context);
            } catch (Exception e) {
                // Any exception from the system call counts as not granted.
                result = false;
                Logger.logError(context, "Utils", "Exception caused by Settings.canDrawOverlays() " + e.toString());
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        boolean hasUsageStatsPermission = true;
        if (context == null) {
            // A null context reports no permission.
            hasUsageStatsPermission = false;
        } else {
            // Below Lollipop the result stays true without asking AppOpsManager.
            if (DeviceChecks.isLollipopOrHigher()) {
                AppOpsManager appOpsManager = getAppOpsManager(context);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                // Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give
                // false.
                hasUsageStatsPermission = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }

        return hasUsageStatsPermission;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static AppOpsManager getAppOpsManager(Context context) {
        return context == null ? null : (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    }
}
