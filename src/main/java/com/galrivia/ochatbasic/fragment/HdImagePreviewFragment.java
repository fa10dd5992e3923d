/*
 * Shows a swipeable full-screen preview of large media images, opening at a given index in an
 * array of media ids. Arguments carry the id array and the start index. onAttach casts the host
 * activity to three listener interfaces, so the host must implement them all. Each page looks up
 * the media name by id in the pack provider, maps it to a drawable resource and displays it. A tap
 * on a page removes the fragment, and so does repeated dragging against the first or last page.
 * The main button reports the current page's id, and onDestroy asks the host to scroll to that id.
 */
package com.galrivia.ochatbasic.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.FontHelper;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.listener.MediaPackListener;
import com.galrivia.ochatbasic.listener.OutOfMemoryListener;
import com.galrivia.ochatbasic.provider.PacksDataProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for image long touch function
 */
public class HdImagePreviewFragment extends Fragment {
    private static final String TAG = LogUtils.truncateTag("HdImagePreviewFragment");

    /**
     * Page order follows hdIds, and position indexes into it; page changes keep it updated, and
     * both the button and onDestroy index with it, so it must stay within bounds.
     */
    private int[] hdIds;
    private int position;

    private PacksDataProvider mediaRepository;
    private MediaPackListener collectionCallback;
    private OutOfMemoryListener outOfMemoryListener;
    private HdPreviewCallback callback;

    public static HdImagePreviewFragment newInstance(int[] hdIds, int position) {
        HdImagePreviewFragment f = new HdImagePreviewFragment();
        Bundle args = new Bundle();
        args.putIntArray("hd_id_array", hdIds);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    //-------------------------------------------------------------------------
    //LIFECYCLE
    //-------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Defaults to 0 when the argument is missing.
        position = args.getInt("position", 0);
        hdIds = args.getIntArray("hd_id_array");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // Each cast throws ClassCastException if the host activity does not implement that
        // interface.
        callback = (HdPreviewCallback) activity;
        collectionCallback = (MediaPackListener) activity;
        mediaRepository = OchatBasicApplication.getInstance().getPacksDataProvider();
        outOfMemoryListener = (OutOfMemoryListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_big_image, container, false);
        setupViews(rootView);
        setupPager(rootView);
        setupStubWidth(rootView);
        return rootView;
    }

    //-------------------------------------------------------------------------

    private void setupViews(View rootView) {
        setupMainButton(rootView);
    }

    private Button setupMainButton(View rootView) {
        Button mainButton = (Button) rootView.findViewById(R.id.mainActionButton);
        mainButton.setTypeface(FontHelper.getButtonTypeface());
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the id on the page currently shown, not the one the preview opened on.
                collectionCallback.onPositionChanged(hdIds[position]);
            }
        });

        return mainButton;
    }

    /**
     * The bottom stub is widened only on screens wide enough for the buttons. For example, with a
     * 1080 px screen and a 48 px keyline, halfButtonWidth = (1080 - 144) / 2 = 468. If that
     * exceeds the minimum button width, the stub becomes 96 px wide; otherwise it keeps its layout
     * width.
     */
    private void setupStubWidth(View rootView) {
        Resources r = getResources();
        int width = r.getDimensionPixelSize(R.dimen.basic_keyline);
        int screenWidth = AppUtils.getScreenWidth(getContext());
        int minButtonWidth = r.getDimensionPixelSize(R.dimen.hd_buttons_min_width);

        int halfButtonWidth = (screenWidth - width * 3) / 2;

        if (halfButtonWidth > minButtonWidth) {
            setViewWidth(rootView.findViewById(R.id.stubBottom), width * 2);
        }
    }

    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        // The layout params are changed in place, so a relayout is requested for the new width to
        // take effect.
        view.requestLayout();
    }

    private void setupPager(View rootView) {
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), hdIds);
        pager.setAdapter(adapter);
        // Opens on the start index passed in the arguments.
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(new PageChangeListener());
    }

    //-------------------------------------------------------------------------

    private void closeFragment() {
        LogUtils.logDebug(TAG, "finish() called");

        LogUtils.logVerbose(TAG, "finish: attempt to remove a fragment using FragmentTransaction");
        // The fragment is found through the activity's support fragment manager by this fragment's
        // id and removed in one committed transaction.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(getId());
        fm.beginTransaction()
                .remove(fragment)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction path, so the host grid scrolls to whichever media was last
        // shown.
        callback.scrollToMedia(hdIds[position]);
    }

    /**
     * An OutOfMemoryError while loading the drawable is reported to the host and logged instead of
     * crashing. The view is made visible either way, and the method always returns true.
     */
    private boolean decodeAndDisplay(ImageView imageView, int resId) {
        try {
            imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), resId));
        } catch (OutOfMemoryError e) {
            outOfMemoryListener.onOutOfMemory();
            LogUtils.logErrorWithThrowable(TAG, "decodeAndDisplay: OutOfMemoryError happened", e);
        }
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Used for scrolling the grid view after the preview gets closed
     */
    public interface HdPreviewCallback {
        void scrollToMedia(int mediaId);
    }

    //-------------------------------------------------------------------------
    //INNER CLASSES
    //-------------------------------------------------------------------------

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Counts consecutive scroll callbacks that occur while the user drags an edge page at zero
         * offset. Any other callback, and the idle or settling states, reset the count to 0. The
         * third such callback in a row closes the fragment.
         */
        private int scrollCount;
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset == 0 && isEdgePage(position)) {
                scrollCount++;
            } else {
                scrollCount = 0;
            }
            if (scrollCount >= 3) {
                LogUtils.logVerbose(TAG, "Fragment is done and should be closed");
                closeFragment();
            }
        }

        /**
         * Is it 1st or last page in the list
         *
         * @param position adapter position
         * @return true is it's an edge page, otherwise false
         */
        private boolean isEdgePage(int position) {
            // With a single id, page 0 is both the first and the last page.
            return position == 0 || position == hdIds.length - 1;
        }

        @Override
        public void onPageSelected(int position) {
            // The parameter shadows the fragment field, so the outer instance is named explicitly.
            HdImagePreviewFragment.this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.scrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                scrollCount = 0;
            }
        }
    }

    //-------------------------------------------------------------------------

    private class ImagePagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater;
        private final int[] mediaIds;
        private final int thumbWidth;
        private final int thumbHeight;
        /**
         * Holders are keyed by media id, added when a page is created and removed when it is
         * destroyed; a duplicate id in the array would overwrite the earlier holder.
         */
        private Map<Integer, ViewHolder> viewHolders = new HashMap<>();

        public ImagePagerAdapter(Context context, int[] mediaIds) {
            inflater = LayoutInflater.from(context);
            this.mediaIds = mediaIds;

            Resources r = OchatBasicApplication.getInstance().getResources();
            // Each thumb size is twice the smiley dimension, and instantiateItem doubles it again.
            // A 40 px smiley therefore gives an 80 px thumb and a 160 px page image.
            thumbWidth = r.getDimensionPixelSize(R.dimen.smiley_width) * 2;
            thumbHeight = r.getDimensionPixelSize(R.dimen.smiley_height) * 2;
        }

        @Override
        public int getCount() {
            return mediaIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.big_image_item, container, false);
            // PagerAdapter requires instantiateItem to add the page view to the container itself.
            container.addView(view);

            ViewHolder holder = new ViewHolder(view);
            holder.setSize(thumbWidth * 2, thumbHeight * 2);
            int mediaId = mediaIds[position];

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtils.logVerbose(TAG, "Fragment is done and should be closed");
                    closeFragment();
                }
            };

            view.setOnClickListener(clickListener);

            String mediaName = mediaRepository.getMediaNameById(mediaId);
            OchatBasicApplication app = OchatBasicApplication.getInstance();
            int resId = app.getMediaImageResId(mediaName);
            loadImage(holder, resId);

            viewHolders.put(mediaId, holder);

            return view;
        }

        private void loadImage(ViewHolder holder, int resId) {
            // A resource id of 0 means no drawable was found, and the image view keeps its layout
            // state.
            if (resId != 0) {
                ImageView imageView = holder.imageView;
                decodeAndDisplay(imageView, resId);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int mediaId = mediaIds[position];
            viewHolders.remove(mediaId);
            container.removeView((View) object);
        }

        //-------------------------------------------------------------------------
        //INNER CLASSES
        //-------------------------------------------------------------------------

        private class ViewHolder {
            private final ImageView imageView;

            private ViewHolder(View rootView) {
                imageView = (ImageView) rootView.findViewById(R.id.image);
            }

            public void setSize(int width, int height) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
            }
        }
    }
}
