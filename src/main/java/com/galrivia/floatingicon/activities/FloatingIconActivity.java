/*
 * Lets the user turn the floating icon on or off and pick which launchable apps it covers. A
 * background task loads the app list on every resume and hands it to the adapter. Selection
 * callbacks from the adapter and the select-all checkbox flip each entry's enabled flag in that
 * shared list. On pause the flags are compared with the stored excluded-package list and the
 * service is told to reload it. The switch mirrors the stored enabled preference, which is forced
 * off while usage access or a required overlay permission is missing; turning it on opens the
 * permissions screen when either is absent.
 */
package com.galrivia.floatingicon.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.adapters.AppsAdapter;
import com.galrivia.floatingicon.callback.OnDismissListener;
import com.galrivia.floatingicon.model.AppEntry;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.util.AppUtils;
import com.galrivia.floatingicon.util.DeviceChecks;
import com.galrivia.floatingicon.util.Logger;
import com.galrivia.floatingicon.util.PermissionsHelper;
import com.galrivia.floatingicon.util.TypefaceLoader;

import java.util.ArrayList;
import java.util.List;

public class FloatingIconActivity extends AppCompatActivity implements AppsAdapter.AppSelectionListener, OnDismissListener {
    /**
     * Shared by the adapter, the load task and the save step. The background load replaces the
     * whole list, so it stays empty until the first load finishes.
     */
    private List<AppEntry> apps;
    private RecyclerView appsRecyclerView;
    private AppCompatCheckBox chooseAllCheckBox;
    private Switch floatingIconSwitch;
    private PermissionsHelper permissionHelper;
    private ProgressBar progressBar;
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Held so onPause can cancel the load that onResume started. A cancelled AsyncTask skips
     * onPostExecute, so a late result never touches the views.
     */
    private LoadAppsTask loadAppsTask;

    public FloatingIconActivity() {
        apps = new ArrayList<>();

        // Built in the constructor so the same instance is ready when setupSwitch attaches it.
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Logger.logInfo(getApplicationContext(), "FloatingIconActivity",
                        "onCheckedChanged() called with: isChecked = [" + isChecked + "]");

                // The setChecked calls in onResume and setupSwitch also reach this listener. Only
                // a change made while the switch (or the image beside it) is pressed goes on, so
                // those calls never open the permissions screen or rewrite the preference.
                if (!button.isPressed())
                    return;

                // Turning on writes the preference only through isPermissionsNeeded, which stores
                // true when both permissions are already granted. Otherwise the permissions screen
                // opens and the preference is left as it was. Turning off clears it directly.
                if (isChecked) {
                    logPermissionStatus();

                    if (isPermissionsNeeded())
                        startActivity(new Intent(getApplicationContext(), PermissionsForFloatingIconActivity.class));
                }
                else
                    IconPreferences.setTopIconEnabled(getApplicationContext(), false);

                // Runs in both branches, after the preference has been written, so the service
                // sees the new value.
                FloatingIconService.updateServiceState(getApplicationContext());
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(this, "FloatingIconActivity", "onCreate:");
        setContentView(AppResources.Layouts.activity_floating_icon);
        permissionHelper = new PermissionsHelper(this, null);
        setupToolbar();
        // setupList also creates the switch that onResume reads, so it must run here before the
        // first resume.
        setupList();
    }

    @Override
    protected void onResume() {
        Logger.logInfo(this, "FloatingIconActivity", "onResume() called");
        // A fresh task is needed on every resume because an AsyncTask can be executed only once.
        // The list is therefore reloaded each time the screen returns, for example after the
        // permissions screen.
        loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute(new Void[0]);

        // With the preference off, the switch is unchecked and false is stored again. With it on
        // under Android O and usage access granted, the switch stays checked without checking
        // overlay permission. Otherwise, missing usage access, or a required overlay permission
        // not yet granted, unchecks the switch and clears the preference. In every other case the
        // switch stays checked.
        if (IconPreferences.isTopIconEnabled(this))
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && AppUtils.hasUsageStatsPermission(this))
                floatingIconSwitch.setChecked(IconPreferences.isTopIconEnabled(this));
            else if (!AppUtils.hasUsageStatsPermission(this)
                    || (DeviceChecks.isOverlayPermissionRequired() && !Settings.canDrawOverlays(this))) {
                floatingIconSwitch.setChecked(false);
                IconPreferences.setTopIconEnabled(this, false);
            }
            else
                floatingIconSwitch.setChecked(IconPreferences.isTopIconEnabled(this));
        else {
            floatingIconSwitch.setChecked(false);
            IconPreferences.setTopIconEnabled(this, false);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.logInfo(this, "FloatingIconActivity", "onPause() called");
        // Saves before cancelling the load, so the comparison runs over whatever list is held at
        // that moment.
        saveAppSelections();
        if (loadAppsTask != null)
            loadAppsTask.cancel(true);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onAppDeselected(String appName) {
        // Matches by label, not package name, and updates only the first entry with that label.
        setAppChecked(false, appName);
        // This setChecked is not a press, so the select-all listener ignores it and does not clear
        // every app.
        if (chooseAllCheckBox != null && chooseAllCheckBox.isChecked())
            chooseAllCheckBox.setChecked(false);
    }

    @Override
    public void onAppSelected(String appName) {
        setAppChecked(true, appName);
        // Ticks the checkbox only once every entry is enabled. As in onAppDeselected, the change
        // is not a press and leaves the entries untouched.
        if (areAllAppsSelected() && chooseAllCheckBox != null && !chooseAllCheckBox.isChecked())
            chooseAllCheckBox.setChecked(true);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(AppResources.Ids.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(AppResources.Strings.floating_icon);
        }
    }

    private void setupList() {
        progressBar = (ProgressBar) findViewById(AppResources.Ids.progress_bar);
        // Stays visible until updateUi in LoadAppsTask hides it.
        progressBar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(AppResources.Ids.show_in_text_view)).setTypeface(TypefaceLoader.loadRobotoMedium(this));
        appsRecyclerView = (RecyclerView) findViewById(AppResources.Ids.apps_list_for_floating_icon);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        appsRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the still-empty list and receives the loaded one in updateUi.
        appsRecyclerView.setAdapter(new AppsAdapter(apps, this));
        setupChooseAll(appsRecyclerView);
        setupSwitch();
    }

    private void setupChooseAll(final RecyclerView recyclerView) {
        chooseAllCheckBox = (AppCompatCheckBox) findViewById(AppResources.Ids.choose_all_apps_checkbox);
        chooseAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only a user tap applies the new state to every entry. The programmatic
                // setChecked calls from the selection callbacks and from updateUi are ignored
                // here.
                if (button.isPressed()) {
                    for (AppEntry app : apps)
                        app.setEnabled(isChecked);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    private void setupSwitch() {
        floatingIconSwitch = (Switch) findViewById(AppResources.Ids.show_floating_icon_switch);
        floatingIconSwitch.setTypeface(TypefaceLoader.loadRobotoMedium(this));
        // The initial checked state needs the stored preference plus both permissions. If any is
        // missing, the preference is rewritten as false so it matches the switch.
        if (isFloatingIconEnabled())
            floatingIconSwitch.setChecked(true);
        else {
            floatingIconSwitch.setChecked(false);
            IconPreferences.setTopIconEnabled(this, false);
        }
        // Attached after the initial setChecked, so setting the starting state does not run it.
        floatingIconSwitch.setOnCheckedChangeListener(switchListener);
        findViewById(AppResources.Ids.touch_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts as a press of the switch, so the listener acts on it.
                floatingIconSwitch.setPressed(true);
                floatingIconSwitch.toggle();
                floatingIconSwitch.setPressed(false);
            }
        });
    }

    private void saveAppSelections() {
        // Only entries whose state differs from the stored list are written, keyed by package name.
        String[] dontTrack = IconPreferences.getPackagesNotNeedingTopIcon(this);
        for (AppEntry app : apps) {
            String name = app.getPackageName();
            boolean isDeselectedPreviously = org.apache.commons.lang3.ArrayUtils.contains(dontTrack, name);
            // Example: the stored list holds "a" and "c", entry "a" is enabled and "b" is
            // disabled. Then "a" is removed and "b" is added. "c" is removed only if its entry is
            // enabled. A stored package with no entry in apps is left as it is.
            if (app.isEnabled() && isDeselectedPreviously)
                IconPreferences.removePackageNotNeedingTopIcon(this, name);
            else if (!app.isEnabled() && !isDeselectedPreviously)
                IconPreferences.addPackageNotNeedingTopIcon(this, name);
        }
        // Sent on every pause, even when nothing changed, as a boolean extra telling the service
        // to reload the excluded list.
        startServiceWithFlag(FloatingIconService.UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, true);
    }

    private void setAppChecked(boolean isChecked, String appName) {
        for (AppEntry app : apps)
            if (app.getLabel().equals(appName)) {
                app.setEnabled(isChecked);
                break;
            }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isPermissionsNeeded() {
        Logger.logInfo(this, "FloatingIconActivity", "isPermissionsNeededForDisplayingOverlayIcon() called");
        boolean arePermissionsRequired = true;
        // Also stores the icon as enabled when both permissions are present. This is the only
        // place where the switch listener turns the preference on.
        if (AppUtils.hasUsageStatsPermission(this) && AppUtils.canDrawOverlays(this)) {
            IconPreferences.setTopIconEnabled(this, true);
            arePermissionsRequired = false;
        }
        return arePermissionsRequired;
    }

    private void logPermissionStatus() {
        // Logs nothing where no overlay permission is required.
        if (DeviceChecks.isOverlayPermissionRequired()) {
            String str = Settings.canDrawOverlays(this) ? "is" : "is not";
            Logger.logInfo(this, "FloatingIconActivity", "App " + str
                    + " allowed to draw over other apps (SYSTEM_ALERT_WINDOW permission" + str + " granted), UsageStats "
                    + (AppUtils.hasUsageStatsPermission(this) ? "is" : "is not") + " granted");
        }
    }

    private boolean areAllAppsSelected() {
        if (apps != null) {
            for (AppEntry app : apps)
                if (!app.isEnabled())
                    return false;
            // An empty list counts as all selected, so select-all is ticked when no apps are
            // loaded. A null list gives false.
            return true;
        }
        return false;
    }

    private void startServiceWithFlag(String extra, boolean flag) {
        Intent intent = new Intent(this, FloatingIconService.class);
        intent.putExtra(extra, flag);
        startService(intent);
    }

    @Override
    public void onDismiss() {
        ProcessPhoenixActivity.restartApp(findViewById(android.R.id.content), this);
    }

    /**
     * The same checks as the onResume cases, without the Android O exception.
     */
    private boolean isFloatingIconEnabled() {
        return IconPreferences.isTopIconEnabled(this) && AppUtils.hasUsageStatsPermission(this) && AppUtils.canDrawOverlays(this);
    }

    /**
     * A raw AsyncTask: doInBackground and onPostExecute cast their Object arguments and forward
     * them to the typed loadApps and updateUi.
     */
    private class LoadAppsTask extends AsyncTask {
        private final String TAG = "LoadAppsListAsyncTask";

        private LoadAppsTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadApps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateUi((Void) result);
        }


        protected Void loadApps(Void... voids) {
            // Runs on the background thread and replaces the activity's list reference instead of
            // filling the existing list.
            apps = AppUtils.getLaunchableApps(FloatingIconActivity.this, FloatingIconActivity.this);
            Logger.logInfo(FloatingIconActivity.this, TAG, "doInBackground: number of loaded apps: " + apps.size());
            return null;
        }

        protected void updateUi(Void result) {
            super.onPostExecute(result);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (appsRecyclerView != null) {
                RecyclerView.Adapter adapter = appsRecyclerView.getAdapter();
                if (adapter != null) {
                    ((AppsAdapter) adapter).setApps(apps);

                    adapter.notifyDataSetChanged();
                    // Cleared only once a list has reached the adapter.
                    IconPreferences.setFirstLoadingAppsList(FloatingIconActivity.this, false);
                }
            }
            // Syncs select-all with the loaded flags. This is not a press, so the entries keep
            // their loaded state.
            if (chooseAllCheckBox != null)
                chooseAllCheckBox.setChecked(areAllAppsSelected());
        }
    }
}
