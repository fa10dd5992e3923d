package com.galrivia.floatingicon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.galrivia.floatingicon.AppResources;

/**
 * Restarts the app in a fresh process. It runs in its own process (":phoenix" in the manifest),
 * starts the app's launcher intent it was given, then ends that process too.
 */
public class ProcessPhoenixActivity extends Activity {
    private static final String KEY_RESTART_INTENT = "phoenix_restart_intent";

    /**
     * Offers the restart in a snackbar that stays until the user acts on it.
     */
    public static void restartApp(View rootView, final Activity activity) {
        Snackbar.make(rootView, AppResources.Strings.restart_app_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(AppResources.Strings.restart_app_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        triggerRebirth(activity);
                    }
                })
                .show();
    }

    /**
     * Hands the launcher intent to the phoenix process, then ends the current process. killProcess,
     * not System.exit: it does nothing under Robolectric, where exiting would end the test JVM.
     */
    private static void triggerRebirth(Activity activity) {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent phoenixIntent = new Intent(activity, ProcessPhoenixActivity.class);
        phoenixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phoenixIntent.putExtra(KEY_RESTART_INTENT, launchIntent);
        activity.startActivity(phoenixIntent);
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent restartIntent = getIntent().getParcelableExtra(KEY_RESTART_INTENT);
        startActivity(restartIntent);
        finish();
        Process.killProcess(Process.myPid());
    }
}
