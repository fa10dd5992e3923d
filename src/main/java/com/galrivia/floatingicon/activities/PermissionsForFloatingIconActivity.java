/*
 * Walks the user through granting usage access and permission to draw over other apps before the
 * floating icon can be turned on. The next button asks the helper for whichever of the two is
 * missing, and results come back through onActivityResult. Once both are held, the icon preference
 * is stored as enabled and the screen closes; overlay counts as held where the device skips that
 * check. While the screen is in the foreground, a handler toggles a highlight on one text view
 * every second. The privacy text turns its bracketed part into a link.
 */
package com.galrivia.floatingicon.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.util.AppUtils;
import com.galrivia.floatingicon.util.DeviceChecks;
import com.galrivia.floatingicon.util.Logger;
import com.galrivia.floatingicon.util.PermissionsHelper;
import com.galrivia.floatingicon.preferences.IconPreferences;

import java.util.concurrent.TimeUnit;

public class PermissionsForFloatingIconActivity extends AppCompatActivity {
    private TextView accessibilityText;
    /**
     * Starts true, so the first tick removes the highlight.
     */
    private boolean highlighted = true;
    Handler handler = new Handler();
    /**
     * Reposts itself after each tick, so it runs once a second until onPause removes it. onResume
     * restarts it one second after each resume.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (accessibilityText != null) {
                if (highlighted) {
                    accessibilityText.setBackgroundResource(0);
                    highlighted = false;
                }
                else {
                    accessibilityText.setBackgroundResource(AppResources.Drawables.green_square_stroke_shape);
                    highlighted = true;
                }
            }
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
    };
    private PermissionsHelper permissionHelper;

    public PermissionsForFloatingIconActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.activity_permissions_for_floating_icon);
        permissionHelper = new PermissionsHelper(this, null);
        setupToolbar();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(blinkRunnable, TimeUnit.SECONDS.toMillis(1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback ends the chain, because the runnable reschedules itself
        // only when it runs.
        handler.removeCallbacks(blinkRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(this, "PermissionsForFloatingIconActivity", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Only the four codes accepted by isPermissionRequest are handled here; other results go
        // to the superclass.
        if (isPermissionRequest(requestCode)) {
            permissionHelper.handleOnActivityResult(requestCode, findViewById(android.R.id.content));
            // The screen stays open until both permissions are held, so the remaining one can
            // still be granted with the next button.
            if (AppUtils.hasUsageStatsPermission(this) && hasRequiredPermissions()) {
                IconPreferences.setTopIconEnabled(this, true);
                finish();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasRequiredPermissions() {
        // Where DeviceChecks skips the overlay check, this counts as granted whatever the overlay
        // state.
        return DeviceChecks.skipsOverlayPermissionCheck() ? true : AppUtils.canDrawOverlays(this);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(AppResources.Ids.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(AppResources.Strings.permissions_activity_title);
        }
    }

    private void setupViews() {
        setupButtons();
        setupPrivacyLink();
    }

    private void setupButtons() {
        findViewById(AppResources.Ids.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldRequestUsageAccess = false;
                // Asks for overlay only where it is required and not yet granted, and for usage
                // access whenever it is missing. Both flags go to the helper, which may be asked
                // for neither.
                boolean shouldRequestDisplayOverOtherApps = DeviceChecks.isOverlayPermissionRequired()
                        && !Settings.canDrawOverlays(PermissionsForFloatingIconActivity.this);
                if (!AppUtils.hasUsageStatsPermission(getApplicationContext()))
                    shouldRequestUsageAccess = true;

                permissionHelper.requestUsageAccessPermissions(shouldRequestUsageAccess, shouldRequestDisplayOverOtherApps, PermissionsForFloatingIconActivity.this.findViewById(android.R.id.content));
            }
        });
        findViewById(AppResources.Ids.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupPrivacyLink() {
        accessibilityText = (TextView) findViewById(AppResources.Ids.accessibility_service_item_text_view);

        String linkName = getString(AppResources.Strings.ochat_privacy_policy);
        int indexOfOpenBracket = linkName.indexOf("[");
        // Example: "ab[cd]e" gives 2 for the open bracket and 5 - 1 = 4 for the end. Once both
        // brackets are removed the text is "abcde", and the span 2 to 4 covers "cd". The minus one
        // makes up for the removed open bracket, so this expects exactly one bracket pair.
        int indexOfCloseBracket = linkName.lastIndexOf("]") - 1;
        linkName = linkName.replace("[", "");
        linkName = linkName.replace("]", "");

        SpannableString privacyText = new SpannableString(linkName);
        ClickableSpan privacyLink = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                myWebLink.setData(Uri.parse("http://www.vendor.example/privacy"));
                startActivity(myWebLink);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link underlined and black, whatever the theme's link colour.
                ds.setUnderlineText(true);
                ds.setColor(Color.BLACK);
            }
        };
        privacyText.setSpan(privacyLink, indexOfOpenBracket, indexOfCloseBracket, Spanned.SPAN_COMPOSING);
        TextView linkAnchorView = (TextView) findViewById(AppResources.Ids.privacy_policy_text_view);
        linkAnchorView.setText(privacyText);
        // The ClickableSpan receives taps only with LinkMovementMethod set.
        linkAnchorView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean isPermissionRequest(int requestCode) {
        return requestCode == 1112
                || requestCode == 1111
                || requestCode == 1114
                || requestCode == 1113;
    }
}
