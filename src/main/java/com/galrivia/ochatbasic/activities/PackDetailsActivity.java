/*
 * onCreate reads the requested pack and the mode from the intent extras, fills a ViewPager with
 * every pack from the shared PacksDataProvider and jumps to the matching page. A page change
 * updates the toolbar title and tells the visible PackDetailsFragment which pack is selected. The
 * fragments call back through the three listener interfaces: a media pick or position change ends
 * in onMediaSelected, scrollToMedia is forwarded to the current fragment, and an out-of-memory
 * report finishes the activity. Each result is set with setResult immediately before finish, so
 * the caller receives exactly one outcome.
 */
package com.galrivia.ochatbasic.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galrivia.floatingicon.model.AppEntry;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.fragment.HdImagePreviewFragment;
import com.galrivia.ochatbasic.fragment.PackDetailsFragment;
import com.galrivia.ochatbasic.fragment.PackPagerAdapter;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.listener.MediaPackListener;
import com.galrivia.ochatbasic.listener.OutOfMemoryListener;
import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.provider.PacksDataProvider;

import java.util.List;
import java.util.Locale;

/**
 * Pages through the packs, one smiley grid each, opened at the pack PacksActivity was tapped on.
 * A picked smiley is returned as RESULT_OK with media_id and, outside IM mode, the package of the
 * messenger the user chooses.
 */
public class PackDetailsActivity extends AppCompatActivity
        implements MediaPackListener, HdImagePreviewFragment.HdPreviewCallback, OutOfMemoryListener {
    private static final String TAG = LogUtils.truncateTag(PackDetailsActivity.class.getSimpleName());

    private PacksDataProvider provider;
    private List<PackModel> packs;
    private ViewPager pager;
    private PackPagerAdapter adapter;
    /**
     * True when either IM-mode extra is set; in that mode a picked smiley returns at once, with no
     * messenger chooser.
     */
    private boolean imMode;
    private AlertDialog messengerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreate() called");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_details);

        Intent intent = getIntent();
        // Defaults to 0, and a missing id or an id matching no pack leaves the pager on page 0.
        int packId = intent.getIntExtra("pack_id", 0);
        imMode = intent.getBooleanExtra("im_mode_pick_image_request_from_top_icon", false)
                || intent.getBooleanExtra("im_mode_pick_image_request_from_intent_filter", false);

        // The toolbar must be installed as the action bar first; before that getSupportActionBar
        // returns null.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The first title comes from the pack_name extra, while titles after a swipe come from the
        // provider's localized names.
        getSupportActionBar().setTitle(AppUtils.makeActivityTitle(intent.getStringExtra("pack_name")));

        provider = OchatBasicApplication.getInstance().getPacksDataProvider();
        packs = provider.getPacks();
        adapter = new PackPagerAdapter(getSupportFragmentManager(), packs);
        pager = (ViewPager) findViewById(R.id.pack_details_pager);
        pager.setAdapter(adapter);
        // Linear search over the pack list; the first pack with the id wins.
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getPackId() == packId) {
                pager.setCurrentItem(i);
                break;
            }
        }
        // Added after setCurrentItem, so the initial jump does not reach this listener and only
        // later page changes update the title and the fragment.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PackModel pack = packs.get(position);
                // Uses the bare language code of the device locale, e.g. "en" for en_US, to pick
                // the pack name.
                String name = provider.getLocalizedName(pack.getNames(), Locale.getDefault().getLanguage());
                getSupportActionBar().setTitle(AppUtils.makeActivityTitle(name));
                getCurrentFragment().setSelectedPack(pack.getPackId());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PackDetailsFragment getCurrentFragment() {
        // FragmentStatePagerAdapter hands back the fragment it already holds for this position.
        return (PackDetailsFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
    }

    @Override
    public void onMediaSelected(final PackModel.Media media) {
        LogUtils.logDebug(TAG, "onMediaSelected() called with: mediaId = [" + media.getMediaId() + "]");

        // Returns only media_id; with no messenger package in the result, the caller decides where
        // the smiley goes.
        if (imMode) {
            setResult(RESULT_OK, new Intent().putExtra("media_id", media.getMediaId()));
            finish();
            return;
        }

        // The labels array is filled in the same order as apps, so the tapped index which maps
        // straight back to the app whose package is returned.
        final List<AppEntry> apps = com.galrivia.floatingicon.util.AppUtils.getLaunchableApps(this, null);
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).getLabel();
        }

        messengerDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.choose_messenger_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, new Intent()
                                .putExtra("media_id", media.getMediaId())
                                .putExtra("messenger_package_name", apps.get(which).getPackageName()));
                        finish();
                    }
                })
                .show();
    }

    /**
     * Looks the media up by id and goes through the same selection path, so a changed position
     * also either returns at once in IM mode or opens the messenger chooser.
     */
    @Override
    public void onPositionChanged(int mediaId) {
        LogUtils.logDebug(TAG, "onPositionChanged() called with: mediaId = [" + mediaId + "]");

        onMediaSelected(provider.getMediaById(mediaId));
    }

    @Override
    public void scrollToMedia(int mediaId) {
        LogUtils.logDebug(TAG, "scrollToMedia() called with: mediaId = [" + mediaId + "]");

        // A callback can arrive while the activity is finishing or destroyed; skipping it keeps
        // getCurrentFragment from asking the adapter for a fragment then.
        if (!isFinishing() && !isDestroyed()) {
            getCurrentFragment().scrollToMedia(mediaId);
        }
    }

    @Override
    public void onOutOfMemory() {
        LogUtils.logDebug(TAG, "onOutOfMemory() called");

        // A plain back press also yields RESULT_CANCELED, so the extra is what lets the caller
        // tell an out-of-memory end apart from the user leaving.
        setResult(RESULT_CANCELED, new Intent().putExtra("out_of_memory_error_happened_key", true));
        finish();
    }
}
