/*
 * Displays one pack's media in a grid, with the pack identified by the id stored in the fragment
 * arguments. onCreate builds a SmileyAdapter from the shared Picasso loader and an oval
 * placeholder, plus a helper for HD previews. The first onResume shows the progress bar, fetches
 * the pack's media from the provider and passes them to the adapter after a 100 ms delay. Taps
 * report the media to the host's MediaPackListener. Long presses open the HD preview, and
 * scrollToMedia scrolls the grid back to the previewed item when the preview closes.
 */
package com.galrivia.ochatbasic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.adapter.SmileyAdapter;
import com.galrivia.ochatbasic.helper.HdPreviewHelper;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.util.avatar.OvalAvatarDrawable;
import com.galrivia.ochatbasic.listener.MediaPackListener;
import com.galrivia.ochatbasic.listener.Resettable;
import com.galrivia.ochatbasic.model.PackModel;

import java.util.ArrayList;
import java.util.List;

public class PackDetailsFragment extends Fragment
        implements HdImagePreviewFragment.HdPreviewCallback, Resettable {
    private static final String TAG = LogUtils.truncateTag("PackDetailsFragment");

    private GridView gridView;
    private ProgressBar progressBar;

    private MediaPackListener listener;
    /**
     * Empty until the first onResume fills it; a non-empty list stops later resumes from
     * reloading.
     */
    private List<PackModel.Media> medias = new ArrayList<>();
    private SmileyAdapter adapter;
    private HdPreviewHelper longClickHelper;

    private int packId;
    private int scrollToPackId;
    private int scrollToMediaId;

    /**
     * Set through setSelectedPack; onCreateView reads it.
     */
    private boolean selected;
    private String logPrefix = "";

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            LogUtils.logDebug(TAG, logPrefix + "onItemClick() called");

            // The grid position indexes directly into the adapter's current items.
            PackModel.Media item = adapter.getItems().get(position);
            listener.onMediaSelected(item);
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            LogUtils.logDebug(TAG, logPrefix + "onItemLongClick() called");

            List<PackModel.Media> items = adapter.getItems();
            // The full item list and the pressed position are handed over, so the preview can page
            // through the whole pack.
            longClickHelper.showHdPreview(items, position);
            return true;
        }
    };

    public static PackDetailsFragment newInstance(PackModel pack) {
        PackDetailsFragment f = new PackDetailsFragment();
        Bundle args = new Bundle();

        // Only the id goes into the arguments; the media list is fetched again from the provider
        // by that id.
        args.putInt("pack_id", pack.getPackId());
        f.setArguments(args);
        return f;
    }

    //-------------------------------------------------------------------------
    //LIFECYCLE
    //-------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        LogUtils.logDebug(TAG, "onAttach() called");

        super.onAttach(context);
        listener = (MediaPackListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreate() called");

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        packId = args.getInt("pack_id");
        // Prefixes this fragment's log lines with its pack id, e.g. "12: ".
        logPrefix = packId + ": ";

        Picasso imageLoader = OchatBasicApplication.getInstance().getImageLoader();
        OvalAvatarDrawable placeholder = new OvalAvatarDrawable();
        adapter = new SmileyAdapter(getActivity(), imageLoader, placeholder, this);
        // The helper gets the activity's support fragment manager and is released in onDetach.
        longClickHelper = new HdPreviewHelper(getActivity().getSupportFragmentManager());
    }

    public void scrollToExactMediaIfNeeded() {
        LogUtils.logDebug(TAG, logPrefix + "Emoji scroll state: " +
                "scrollToExactMediaIfNeeded(), " +
                "scrollToMediaId = " + scrollToMediaId);

        if (scrollToPackId != packId || scrollToMediaId == 0) {
            return;
        }

        LogUtils.logDebug(TAG, logPrefix + "Emoji scroll state: scrolling to mediaId = " + scrollToMediaId);
        gridView.setSelection(scrollToMediaId);

        LogUtils.logDebug(TAG, logPrefix + "Emoji scroll state: Should be scrolled.");
        scrollToPackId = 0;
        scrollToMediaId = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreateView() called");

        View rootView = inflater.inflate(R.layout.fragment_collection_details, container, false);

        gridView = (GridView) rootView.findViewById(R.id.collectionEmojisGridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setOnItemLongClickListener(onItemLongClickListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        if (isSelected()) {
            LogUtils.logDebug(TAG, logPrefix + "Emoji scroll state: " +
                    "Calling scrollToExactMediaIfNeeded() from onCreateView()");
            scrollToExactMediaIfNeeded();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        LogUtils.logDebug(TAG, "onDetach() called");

        super.onDetach();

        // Checked for null because onDetach can follow onAttach without onCreate having built the
        // helper.
        if (longClickHelper != null) {
            longClickHelper.release();
        }
    }

    @Override
    public void onResume() {
        LogUtils.logDebug(TAG, "onResume() called");

        super.onResume();

        // If the provider returns an empty list for this pack, the load and the progress bar
        // repeat on every resume.
        if (medias.isEmpty()) {
            showProgressDialog();
            medias = OchatBasicApplication.getInstance().getPacksDataProvider().getMediasByPackId(packId);

            Handler handler = new Handler();
            // The Handler is created in onResume on the main thread, so the adapter is updated on
            // that thread 100 ms later; the progress bar stays up until reset hides it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(medias);
                    adapter.notifyDataSetChanged();
                }
            }, 100);
        }
    }

    //-------------------------------------------------------------------------

    private void showProgressDialog() {
        LogUtils.logDebug(TAG, "showProgressDialog() called");

        // progressBar is null until onCreateView runs, hence the check.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressDialog() {
        LogUtils.logDebug(TAG, "hideProgressDialog() called");

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------
    //EXTERNAL CALLBACKS
    //-------------------------------------------------------------------------

    @Override
    public void reset() {
        LogUtils.logDebug(TAG, "onMediaDisplayFinished() called");

        hideProgressDialog();
    }

    //-------------------------------------------------------------------------

    public int getPackId() {
        return packId;
    }

    public void setSelectedPack(int packId) {
        // Marks the fragment selected only when the id matches its own pack; only a call made
        // before onCreateView affects what that method does.
        this.selected = packId == this.packId;
    }

    @Override
    public void scrollToMedia(int mediaId) {
        // A linear search maps the media id to a grid position, and the first match wins. If the
        // id is absent, the grid does not move.
        List<PackModel.Media> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMediaId() == mediaId) {
                gridView.smoothScrollToPosition(i);
                return;
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }
}
