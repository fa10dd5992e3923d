package com.galrivia.ochatbasic.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.LogUtils;

/**
 * Opens a mail app addressed to the developer, with the app name and version in the subject, and
 * closes at once. Without a mail app it shows a toast instead.
 */
public class FeedbackActivity extends AppCompatActivity {
    private static final String TAG = LogUtils.truncateTag("FeedbackActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreate() called");

        super.onCreate(savedInstanceState);

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logErrorWithThrowable(TAG, "Package info not found", e);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.developer_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.feedback_subject, getString(R.string.app_name), versionName));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.no_mail_app, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
