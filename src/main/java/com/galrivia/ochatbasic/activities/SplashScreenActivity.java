/*
 * Routes app launch to PacksActivity, loading the pack list first when needed. onCreate logs the
 * OS and app versions and reads two pick-image flags from the launching intent. It finishes at
 * once when it was started with ACTION_MAIN but is not the root of its task. Otherwise it checks
 * the pack list held by the application's data provider. If the list is empty, it shows the logo
 * UI and parses packs on a background AsyncTask before forwarding; if not, it forwards at once.
 * Forwarding copies the package name extra and both flags into the PacksActivity intent, then
 * finishes this activity.
 */
package com.galrivia.ochatbasic.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.FileHelper;
import com.galrivia.ochatbasic.helper.FontHelper;
import com.galrivia.ochatbasic.helper.ImageHelper;
import com.galrivia.ochatbasic.helper.JsonHelper;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.model.PackModel;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = LogUtils.truncateTag("SplashScreenActivity");

    /**
     * Read once in onCreate, defaulting to false when the extra is absent, and later copied
     * unchanged into the PacksActivity intent.
     */
    private boolean imFromTopIcon;
    private boolean imFromIntentFilter;

    //LIFECYCLE
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "-*-*-*-*-*-*--*--*--*--*--*--*--*--*--*--*--*--*--*");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launching);

        logVersions();
        imFromTopIcon = getIntent().getBooleanExtra("im_mode_pick_image_request_from_top_icon", false);
        imFromIntentFilter = getIntent().getBooleanExtra("im_mode_pick_image_request_from_intent_filter", false);


        // Being started with ACTION_MAIN while not the task root means other activities already
        // sit below this one in the task, so it finishes without loading or forwarding.
        if (!isTaskRoot() && isMainIntent(getIntent())) {
            LogUtils.logDebug(TAG, "Android bug was detected " +
                    "(https://tracker.example/issues/69#issuecomment-209252894)");
            LogUtils.logVerbose(TAG, "Activity is done and should be closed");
            finish();
        } else {
            // savedInstanceState is null only on a fresh create, so a recreated activity does not
            // clear the shared images folder a second time.
            if (savedInstanceState == null) {
                removeSharedImages();
            }

            // The pack list lives in the application singleton and outlives this activity, so a
            // non-empty list means parsing already happened in this process.
            if (OchatBasicApplication.getInstance().getPacksDataProvider().getPacks().isEmpty()) {
                LogUtils.logDebug(TAG, "Packs list is empty. Create UI and read packs from json file");
                //UI
                createUI();
                //Main logic
                new PreparationTask().execute();
            } else {
                LogUtils.logDebug(TAG, "Packs list isn't empty, start next activity");
                proceedToNextActivity();
            }
        }
    }

    private boolean isMainIntent(Intent intent) {
        // StringUtils.equals is null-safe, so an intent with no action simply yields false.
        return StringUtils.equals(intent.getAction(), Intent.ACTION_MAIN);
    }

    //-------------------------------------------------------------------------

    private void logVersions() {
        LogUtils.logDebugFormatted(TAG, "OS version: %d (%s)", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            LogUtils.logDebug(TAG, "OchatBasic version code: " + pInfo.versionCode);
            LogUtils.logDebug(TAG, "OchatBasic version name: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logDebug(TAG, "OchatBasic version code: " + 8);
            LogUtils.logDebug(TAG, "OchatBasic version name: " + "1.4");
        }
    }

    private void removeSharedImages() {
        LogUtils.logDebug(TAG, "removeSharedImages() called");
        // The folder is cleared on a separate plain thread so the main thread is not blocked;
        // nothing waits for it, so it may still run while packs load or the next activity starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileHelper.clearSharedImagesFolder();
            }
        }).start();
    }

    /**
     * Starts {@link PacksActivity}
     */
    private void proceedToNextActivity() {
        LogUtils.logDebug(TAG, "proceedToNextActivity() called");

        setUpActivityForImFlow(imFromTopIcon, imFromIntentFilter);
    }

    private void setUpActivityForImFlow(boolean initiatedFromTopIcon, boolean initiatedFromIntentFilter) {
        LogUtils.logDebug(TAG, "setUpActivityForImFlow() called with: initiatedFromTopIcon = ["
                + initiatedFromTopIcon + "], initiatedFromIntentFilter = [" + initiatedFromIntentFilter + "]");

        // May be null when the extra is missing; it is passed on as is.
        String imPackageName = getIntent().getStringExtra("im_package_name");

        Intent intent = new Intent(SplashScreenActivity.this, PacksActivity.class);
        intent.putExtra("im_package_name", imPackageName);
        intent.putExtra("im_mode_pick_image_request_from_top_icon", initiatedFromTopIcon);
        intent.putExtra("im_mode_pick_image_request_from_intent_filter", initiatedFromIntentFilter);
        startActivity(intent);
        // Finishing here keeps the splash screen out of the back stack.
        finish();
    }

    //UI
    //-------------------------------------------------------------------------

    private void createUI() {
        LogUtils.logDebug(TAG, "createUI() called");

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_launching_progress_bar);
        int progressColor = android.support.v4.content.ContextCompat.getColor(this, android.R.color.white);
        // SRC_ATOP tints only the spinner's drawn pixels white and leaves its transparent areas
        // untouched.
        progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

        TextView logoWordsFirst = (TextView) findViewById(R.id.activity_launching_title_first_word);
        logoWordsFirst.setTypeface(FontHelper.getVemble());

        TextView logoWordsSecond = (TextView) findViewById(R.id.activity_launching_title_second_word);
        logoWordsSecond.setTypeface(FontHelper.getVemble());

        ImageView logoImage = (ImageView) findViewById(R.id.activity_launching_logo_image_view);
        displayLogo(logoImage);
    }

    private void displayLogo(ImageView logoImage) {
        LogUtils.logDebug(TAG, "displayLogo() called");

        Resources resources = getResources();
        int logoSize = resources.getDimensionPixelSize(R.dimen.splash_screen_logo_size);
        // The bitmap is decoded at the logo dimension's pixel size; on a null result the ImageView
        // keeps whatever the layout gave it.
        Bitmap logoBmp = ImageHelper.readOptimizedBitmapFromDrawableRes(R.drawable.ic_logo_big, logoSize);
        if (logoBmp != null) {
            logoImage.setImageBitmap(logoBmp);
        }
    }

    //-------------------------------------------------------------------------

    private class PreparationTask extends AsyncTask<Void, Void, Void> {
        private final String tag = LogUtils.truncateTag("PreparationForLaunchTask");

        @Override
        protected Void doInBackground(Void... params) {
            return loadPacks(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoading(aVoid);
        }

        /**
         * Runs on the AsyncTask worker thread. A null result from JSON parsing throws a
         * RuntimeException there rather than forwarding with no packs. On success the list is
         * stored in the provider before onPostExecute runs, so the next activity starts with packs
         * already available.
         */
        protected Void loadPacks(Void... params) {
            long time = System.currentTimeMillis();
            List<PackModel> read = JsonHelper.getPacksFromJson(SplashScreenActivity.this);
            if (read == null) {
                LogUtils.logError(tag, "Read packs is null");
                throw new RuntimeException("Parsing json located in assets has failed");
            } else {
                LogUtils.logDebug(tag, "Read packs size is " + read.size());
                OchatBasicApplication.getInstance().getPacksDataProvider().setPacks(read);
            }
            LogUtils.logTiming("PreparationForLaunchTask onCreate() method occupied " +
                    (System.currentTimeMillis() - time) + " ms");

            return null;
        }

        /**
         * Runs on the main thread after loadPacks returns, which makes it the point where starting
         * the next activity is allowed.
         */
        protected void finishLoading(Void aVoid) {
            LogUtils.logDebug(tag, "onPostExecute() called");

            super.onPostExecute(aVoid);
            proceedToNextActivity();
        }
    }
}
