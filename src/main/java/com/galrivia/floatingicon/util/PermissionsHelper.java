/*
 * Sends the user to the system settings screens for usage access and overlay permission, then
 * reads the results in handleOnActivityResult using request codes. When both permissions are
 * missing, the usage-access screen opens with code 1111. On return, checkUsageStatsThenOverlay
 * opens the overlay screen with code 1112 if usage access was granted. The 1112 result then goes
 * to handleChainPermissionResult. Single requests use 1113 for usage access and 1114 for overlay.
 * A SecurityException from opening the usage-access screen shows a non-cancelable dialog whose OK
 * button calls the cancel listener.
 */
package com.galrivia.floatingicon.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;

public class PermissionsHelper {
    private final Activity activity;
    /**
     * Called only from the OK button of the permission-denied dialog, and may be null.
     */
    private final DialogInterface.OnCancelListener cancelListener;

    /**
     * To show the message that UsageStats permission is needed
     */
    private AlertDialog permissionDialog;

    public PermissionsHelper(Activity activity, DialogInterface.OnCancelListener cancelListener) {
        this.activity = activity;
        this.cancelListener = cancelListener;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestUsageAccessPermissions(
            boolean needsUsageAccess,
            boolean needsOverlayPermission,
            View rootView
    ) {
        /**
         * Request for permissions that are necessary to start the topIcon service.
         */
        if (!needsUsageAccess && !needsOverlayPermission) {
            // Nothing is needed when neither usage access nor overlay permission is missing.
            return;
        }
        // With both permissions missing, only usage access is requested now. Code 1111 makes
        // handleOnActivityResult continue to the overlay request afterwards.
        if (needsUsageAccess && needsOverlayPermission) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // start the activity if possible
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "There is no activity to handle usage status granting");
                Snackbar.make(rootView, AppResources.Strings.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                try {
                    activity.startActivityForResult(intent, 1111);
                } catch (ActivityNotFoundException e) {
                    Logger.logError(activity.getApplicationContext(), "PermissionsHelper", "ActivityNotFoundException was caught, despite the activity existing check : " + e.getMessage());
                } catch (SecurityException e) {
                    Logger.logError(activity.getApplicationContext(), "PermissionsHelper", "Attempt to open Accessibility settings activity caused the exception: " + e);
                    // The catch blocks only log an ActivityNotFoundException. A SecurityException
                    // additionally shows the dialog.
                    showPermissionDeniedDialog();
                }
            }
        } else if (needsUsageAccess) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // start the activity if possible
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "There is no activity to handle usage status granting");
                Snackbar.make(rootView, AppResources.Strings.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                try {
                    // Code 1113 marks a single usage-access request, so no overlay request
                    // follows.
                    activity.startActivityForResult(intent, 1113);
                } catch (ActivityNotFoundException e) {
                    Logger.logError(activity.getApplicationContext(), "PermissionsHelper", "ActivityNotFoundException was caught, despite the activity existing check : " + e.getMessage());
                } catch (SecurityException e) {
                    Logger.logError(activity.getApplicationContext(), "PermissionsHelper", "Attempt to open Accessibility settings activity caused the exception: " + e);
                    showPermissionDeniedDialog();
                }
            }
        } else {
            // Reached only when overlay permission is missing and usage access is not, so only
            // overlay permission is asked for.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "There is no activity to handle overlay permission granting");
                Snackbar.make(rootView, AppResources.Strings.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                // Code 1114 marks a single overlay request.
                activity.startActivityForResult(intent, 1114);
            }
        }
    }

    private void showPermissionDeniedDialog() {
        // Cancels a dialog that is still showing before a new one replaces the reference, so two
        // dialogs are not left stacked.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.cancel();
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AppResources.Styles.OchatCustomAppCompatDialogStyleTheme);

        permissionDialog = alertBuilder.setTitle(AppResources.Strings.grant_usage_access_permission_dialog_title)
                .setMessage(AppResources.Strings.grant_usage_access_permission_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelListener != null) {
                            // Passes the OK click on to the cancel listener with this dialog.
                            cancelListener.onCancel(dialog);
                        }
                    }
                })
                .create();
        // With cancelable off, Back and outside touches do not close the dialog, so OK is the only
        // way out.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * Returns true for 1111 and 1112. 1113 is processed but returns false. 1114 and any other code
     * return false without further action.
     */
    public boolean handleOnActivityResult(int requestCode, View rootView) {
        Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "handleOnActivityResult() called");
        boolean isHandled = true;
        if (requestCode == 1112) {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "CHAIN_PERMISSION_REQUEST_CODE_OVERLAY request code");
            handleChainPermissionResult();
        } else if (requestCode == 1111) {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "OVERLAY_PERMISSION_REQUEST_CODE request code");
            checkUsageStatsThenOverlay(rootView);
        } else if (requestCode == 1113) {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "SINGLE_PERMISSION_REQUEST_CODE_USAGE_STATS request code");
            handleChainPermissionResult();
            isHandled = false;
        } else if (requestCode == 1114) {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "SINGLE_PERMISSION_REQUEST_CODE_OVERLAY request code");
            isHandled = false;
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @SuppressLint("InlinedApi")
    private void checkUsageStatsThenOverlay(View rootView) {
        boolean hasUsageStatsPermission = AppUtils.hasUsageStatsPermission(activity.getApplicationContext());
        Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "User " + (hasUsageStatsPermission ? "granted" : "did not grant") + " UsageStats permission");

        // If usage access was not granted, the chain stops here and overlay permission is not
        // requested.
        if (hasUsageStatsPermission) {
            // Below Marshmallow overlay permission is never treated as missing.
            boolean needsOverlayPermission = DeviceChecks.isMarshmallowOrHigher() && !Settings.canDrawOverlays(activity.getApplicationContext());
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "Draw overlay permission " + (needsOverlayPermission ? "is" : "does not") + " granted");
            if (needsOverlayPermission) {
                requestOverlayPermission(rootView);
            }
        }
    }

    private void handleChainPermissionResult() {
        // True only when usage access is granted and FloatingIconService.isUsageStatsEnabled
        // returns false. In that case the list of packages excluded from the icon is emptied.
        boolean areUsageStatsAvailable = AppUtils.hasUsageStatsPermission(activity.getApplicationContext()) && !FloatingIconService.isUsageStatsEnabled(activity);

        if (areUsageStatsAvailable) {
            IconPreferences.clearPackagesNotNeedingTopIcon(activity.getApplicationContext());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestOverlayPermission(View rootView) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "There is no activity to handle usage status granting");
            Snackbar.make(rootView, AppResources.Strings.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
        } else {
            Logger.logInfo(activity.getApplicationContext(), "PermissionsHelper", "Start activity to gain permission");
            // Code 1112 routes the result to handleChainPermissionResult.
            activity.startActivityForResult(intent, 1112);
        }
    }
}
