/*
 * Keeps the floating icon's settings in one private SharedPreferences file, using static methods
 * so any caller with a Context can use them. Boolean flags are stored under fixed keys. Icon
 * positions are stored as Gson JSON under a key built from the app's package and the screen
 * orientation. Packages excluded from the icon are kept as a single dash-joined string, which the
 * add, read, remove and clear methods split and rejoin. Every write calls commit(), so the value
 * is on disk when the setter returns. The first Context passed in opens the file, and that handle
 * is reused for every later call.
 */
package com.galrivia.floatingicon.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;

import com.google.gson.Gson;
import com.galrivia.floatingicon.model.ChatApps;
import com.galrivia.floatingicon.util.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class IconPreferences {
    public static final String SHARED_PREFS_NAME = "top_icon_preferences";

    private static final String PREF_USAGE_STATS_CHECK_VERIFIED = "pref_usage_stats_check_verified";
    private static final String PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED = "pref_usage_stats_granting_necessity_checked";
    private static final String PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED = "pref_usage_stats_check_verification_performed";
    private static final String PREF_TOP_ICON_ENABLED = "pref_top_icon_enabled";
    private static final String PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED = "pref_apps_for_which_top_icon_is_not_needed";
    private static final String PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON = "pref_is_first_loading_apps_list_for_floating_icon";
    private static final String PREF_IS_EDUCATIONAL_OVERLAY_NEEDED = "pref_is_educational_overlay_needed";
    private static final String PREF_RUNNING_PROCESS_APPS_LIST_PROHIBITED = "pref_running_process_prohibited";
    private static final String LOG_TAG = "FloatingIconPreferences";
    /**
     * One shared Gson instance serves every position read and write.
     */
    private static Gson gson = new Gson();
    /**
     * Filled on the first call to getPreferences and never reset. Later calls reuse it whatever
     * Context they pass in.
     */
    private static SharedPreferences preferences;

    /**
     * Opens the file lazily. Only the first caller's Context is used to open it; afterwards the
     * context argument is ignored.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static void setUsageStatsCheckVerified(Context context, boolean isUsageStatsCheckVerified) {
        Logger.logInfo(context, LOG_TAG, "Save to preferences: saveUsageStatsCheckVerified = " + isUsageStatsCheckVerified);
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, isUsageStatsCheckVerified);
        edit.commit();
    }

    public static boolean isUsageStatsCheckVerified(Context context) {
        // Defaults to true, so a device that never stored this flag reads as already verified.
        boolean isVerified = getPreferences(context).getBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, true);
        Logger.logInfo(context, LOG_TAG, "Preferences: is is usage stats check verified ? " + isVerified);
        return isVerified;
    }

    public static void setUsageStatsGrantingNecessityChecked(Context context, boolean isUsageStatsGrantingNecessityChecked) {
        Logger.logInfo(context, LOG_TAG, "Save to preferences: saveUsageStatsGrantingNecessityChecked = " + isUsageStatsGrantingNecessityChecked);
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED, isUsageStatsGrantingNecessityChecked);
        edit.commit();
    }

    public static boolean isUsageStatsGrantingNecessityChecked(Context context) {
        // Defaults to false until setUsageStatsGrantingNecessityChecked stores a value.
        boolean isChecked = getPreferences(context).getBoolean(PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED, false);
        Logger.logInfo(context, LOG_TAG, "Preferences: is usage stats granting necessity checked? " + isChecked);
        return isChecked;
    }

    public static void setUsageStatsCheckVerificationPerformed(Context context, boolean isUsageStatsCheckVerificationPerformed) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, isUsageStatsCheckVerificationPerformed);
        edit.commit();
        Logger.logInfo(context, LOG_TAG, "Save to preferences: saveUsageStatsCheckVerificationPerformed = " + isUsageStatsCheckVerificationPerformed);
    }

    public static boolean isUsageStatsCheckVerificationPerformed(Context context) {
        // Defaults to false, so the verification counts as not yet performed until a value is
        // saved.
        boolean isPerformed = getPreferences(context).getBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, false);
        Logger.logInfo(context, LOG_TAG, "Preferences: is usage stats check verification performed ? " + isPerformed);
        return isPerformed;
    }

    public static void setRunningProcessProhibited(Context context, boolean isProhibited) {
        Logger.logInfo(context, LOG_TAG, "Save to preferences: save running process prohibited = " + isProhibited);
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_RUNNING_PROCESS_APPS_LIST_PROHIBITED, isProhibited);
        edit.commit();
    }

    public static boolean isRunningProcessProhibited(Context context) {
        // Defaults to false when nothing has been stored.
        boolean isProhibited = getPreferences(context).getBoolean(PREF_RUNNING_PROCESS_APPS_LIST_PROHIBITED, false);
        Logger.logInfo(context, LOG_TAG, "isRunningProcessProhibited() returns " + isProhibited);
        return isProhibited;
    }

    public static void setTopIconEnabled(Context context, boolean isTopIconEnabled) {
        Logger.logInfo(context.getApplicationContext(), LOG_TAG, "saveTopIconEnabled() called with: isTopIconEnabled = [" + isTopIconEnabled + "]");
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_TOP_ICON_ENABLED, isTopIconEnabled);
        edit.commit();
    }

    public static boolean isTopIconEnabled(Context context) {
        // Defaults to true, so the icon is on until setTopIconEnabled(false) is committed.
        return getPreferences(context).getBoolean(PREF_TOP_ICON_ENABLED, true);
    }

    /**
     * Returns null in two cases: no position has been stored for this app and orientation, or the
     * stored JSON fails to parse. Callers must handle null.
     */
    public static Point getIconPosition(Context context, ChatApps.ChatApp chatApp, int orientation) {
        Point iconPosition = null;
        boolean isPreviousIconPositionStored;
        String iconPositionKey;
        String iconPositionJson;

        iconPositionKey = buildIconPositionKey(chatApp, orientation);
        // A null default is used so "never stored" can be told apart from a stored value. The
        // empty string is not used for that.
        iconPositionJson = getPreferences(context).getString(iconPositionKey, null);
        isPreviousIconPositionStored = (iconPositionJson != null);
        if (!isPreviousIconPositionStored) {
            // iconPosition is still null here, so the no-data case returns null.
            return iconPosition;
        }

        try {
            // Gson fills Point's x and y fields from JSON such as {"x":10,"y":20}. If it throws a
            // syntax exception, iconPosition stays null and only an error is logged.
            iconPosition = gson.fromJson(iconPositionJson, Point.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            Logger.logError(context.getApplicationContext(), LOG_TAG, "Failed to parse icon position : " + e.getMessage());
        }
        return iconPosition;
    }

    public static void saveIconPosition(
            Context context,
            ChatApps.ChatApp chatApp,
            Point iconPosition,
            int orientation
    ) {
        String iconPositionKey;
        iconPositionKey = buildIconPositionKey(chatApp, orientation);

        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Overwrites any earlier position for the same package and orientation. For example,
        // Point(10, 20) is stored as {"x":10,"y":20}, which getIconPosition reads back.
        editor.putString(iconPositionKey, gson.toJson(iconPosition));
        editor.commit();
    }

    /**
     * Only the portrait and landscape positions are cleared. A position saved under any other
     * orientation value is kept.
     */
    public static void clearIconPositions(
            Context context,
            ChatApps.ChatApp chatApp
    ) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        String iconPositionPortrait = buildIconPositionKey(chatApp, Configuration.ORIENTATION_PORTRAIT);
        String iconPositionLandscape = buildIconPositionKey(chatApp, Configuration.ORIENTATION_LANDSCAPE);
        // Putting null for a key removes it, so getIconPosition returns null for these
        // orientations afterwards.
        edit.putString(iconPositionLandscape, null);
        edit.putString(iconPositionPortrait, null);
        // Both removals are committed in one write.
        edit.commit();
    }

    /**
     * The parts are concatenated with no separator. Package "com.example.app" with orientation 2
     * gives "icon_poscom.example.app2".
     */
    private static String buildIconPositionKey(ChatApps.ChatApp chatApp, int orientation) {
        return "icon_pos" + chatApp.packageName + orientation;
    }

    /**
     * Appends without checking for duplicates, so adding the same package twice stores it twice.
     * Starting from "", adding "a.b" gives "a.b", and then adding "c.d" gives "a.b-c.d". Android
     * package names use only letters, digits, underscores and dots, so a dash never occurs inside
     * one.
     */
    public static void addPackageNotNeedingTopIcon(Context context, String packageName) {
        Logger.logInfo(context.getApplicationContext(), LOG_TAG, "addPackageNameForWhichTopIconIsNotNeeded() called with: packageName = [" + packageName + "]");
        String packageNames = getPreferences(context).getString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        if (packageNames.isEmpty()) {
            packageNames += packageName;
        } else {
            packageNames += "-" + packageName;
        }

        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, packageNames);
        edit.commit();
    }

    public static String[] getPackagesNotNeedingTopIcon(Context context) {
        String packages = getPreferences(context).getString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        if (!packages.isEmpty()) {
            // For example, "a.b-c.d" splits into ["a.b", "c.d"].
            return packages.split("-");
        } else {
            // Splitting "" in Java would give [""], so an empty array is returned directly to mean
            // no packages.
            return new String[0];
        }
    }

    /**
     * Returns true (icon needed) unless packageName exactly equals a stored entry. A null package
     * name also returns true and is only logged.
     */
    public static boolean isTopIconNeededForPackage(Context context, String packageName) {
        boolean isNeeded = true;
        if (packageName != null) {
            String[] packagesNotNeedingIcon = getPackagesNotNeedingTopIcon(context);

            for (String packageNotNeedingIcon : packagesNotNeedingIcon) {
                if (packageNotNeedingIcon.equals(packageName)) {
                    isNeeded = false;
                    break;
                }
            }
        } else {
            Logger.logInfo(context.getApplicationContext(), LOG_TAG, "App package name is null");
        }

        return isNeeded;
    }

    public static void removePackageNotNeedingTopIcon(Context context, String packageName) {
        String packages = getPreferences(context).getString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        // When nothing is stored, this split gives [""]. removeElement then removes only the first
        // match, so a package that was added twice stays listed once.
        String[] packagesNamesArray = packages.split("-");
        packagesNamesArray = ArrayUtils.removeElement(packagesNamesArray, packageName);

        // Rejoins the remaining names with dashes. For example, "a-b-c" with "b" removed becomes
        // "a-c", and [""] rejoins to "".
        String allPackages = "";
        for (String individualPackageName : packagesNamesArray) {
            if (allPackages.isEmpty()) {
                allPackages += individualPackageName;
            } else {
                allPackages += "-" + individualPackageName;
            }
        }

        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, allPackages);
        edit.commit();
    }

    public static void clearPackagesNotNeedingTopIcon(Context context) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // Stores an empty string instead of removing the key. The readers treat "" as an empty
        // list.
        edit.putString(PREF_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        edit.commit();
    }

    public static boolean isFirstLoadingAppsList(Context context) {
        // Defaults to true, so every load counts as the first until
        // setFirstLoadingAppsList(context, false) is committed.
        return getPreferences(context).getBoolean(PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON, true);
    }

    public static void setFirstLoadingAppsList(Context context, boolean isFirst) {
        Logger.logInfo(context.getApplicationContext(), LOG_TAG, "saveFirstLoadingAppsListForFloatingIcon() called with: isFirst = [" + isFirst + "]");
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON, isFirst);
        edit.commit();
    }

    public static void setEducationalOverlayNeeded(Context context, boolean isNeeded) {
        Logger.logInfo(context.getApplicationContext(), LOG_TAG, "saveEducationalOverlayNeeded() called with: isNeeded = [" + isNeeded + "]");
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean(PREF_IS_EDUCATIONAL_OVERLAY_NEEDED, isNeeded);
        edit.commit();
    }

    public static boolean isEducationalOverlayNeeded(Context context) {
        // Defaults to true until setEducationalOverlayNeeded stores false.
        return getPreferences(context).getBoolean(PREF_IS_EDUCATIONAL_OVERLAY_NEEDED, true);
    }
}
