/*
 * Backs a RecyclerView grid of packs that can be narrowed by search text. packs holds every pack
 * and filteredPacks holds the ones shown; binding, item ids and clicks all read filteredPacks. A
 * filter pass runs PackFilter, which matches each pack's localized name against the text. On
 * publish it replaces filteredPacks, stores the text in currentFilter and refreshes the grid, and
 * binding then highlights the matched part of each title. setDisplaySizes must be called before
 * views are created and setTitleParams before binding, and a pack whose drawable is missing shows
 * the refresh icon, which retries the lookup when tapped.
 */
package com.galrivia.ochatbasic.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.provider.PacksDataProvider;
import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.listener.PackSelectionListener;
import com.galrivia.ochatbasic.listener.SearchableFilter;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.DisplaySizes;
import com.galrivia.ochatbasic.helper.FontHelper;
import com.galrivia.ochatbasic.helper.LogUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SearchableFilter {
    private final Picasso picasso;
    /**
     * The full, unfiltered list; the constructor replaces it with the list passed in, held by
     * reference.
     */
    private List<PackModel> packs = new ArrayList<>();
    /**
     * The list on screen; it starts with every pack and is replaced only in publishResults.
     */
    private List<PackModel> filteredPacks = new ArrayList<>();
    /**
     * The text of the last published filter, used both to skip a repeated filter and to highlight
     * titles.
     */
    private String currentFilter = "";

    private int titleTextSize;
    private int titleMaxWidth;
    /**
     * 0 means the color has not been loaded yet; see getHighlightColor.
     */
    private int accentColor;
    private DisplaySizes displaySizes;
    private String language;
    private PackFilter packFilter;
    private PackSelectionListener packSelectionListener;
    private static final String TAG = LogUtils.truncateTag("PacksAdapter");

    public PacksAdapter(List<PackModel> packs, Picasso picasso, String language) {
        LogUtils.logDebug(TAG, "PacksAdapter() called with: " + "packs size = [" + packs.size() + "]");
        this.packs = packs;
        filteredPacks.addAll(this.packs);
        // Stable ids come from getItemId, so pack ids need to be unique within the list.
        setHasStableIds(true);
        this.picasso = picasso;
        this.language = language;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.packs_activity_grid_item, parent, false);
        // displaySizes must already be set through setDisplaySizes, since it is read here for
        // every new view.
        view.getLayoutParams().width = displaySizes.itemWidth;
        view.getLayoutParams().height = displaySizes.itemHeight;
        PackViewHolder packViewHolder = new PackViewHolder(view);
        packViewHolder.image.getLayoutParams().height = displaySizes.imageHeight;
        return packViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PackViewHolder viewHolder = (PackViewHolder) holder;
        PackModel pack = getPackAt(position);
        // Stored so that a click can find this pack again by its id.
        viewHolder.packId = pack.getPackId();

        bindPackName(viewHolder.text, pack);
        // A 0 id means no drawable matches the pack name, so the refresh icon is shown and the
        // holder is marked as a placeholder.
        int imageResId = OchatBasicApplication.getInstance().getPackImageResId(pack.getPackName());
        if (imageResId != 0) {
            loadPackImage(viewHolder.image, imageResId);
            viewHolder.showingPlaceholder = false;
        } else {
            loadPackImage(viewHolder.image, OchatBasicApplication.getInstance().getRefreshIconResId());
            viewHolder.showingPlaceholder = true;
        }
    }

    private void loadPackImage(ImageView imageView, int drawableRes) {
        picasso.load(drawableRes)
                .noFade()
                .into(imageView);
    }

    private void bindPackName(TextView textView, PackModel pack) {
        OchatBasicApplication application = OchatBasicApplication.getInstance();
        PacksDataProvider packsDataProvider = application.getPacksDataProvider();
        String localizedName = packsDataProvider.getLocalizedName(pack.getNames(), language);
        if (currentFilter.isEmpty()) {
            textView.setText(localizedName);
        } else {
            textView.setText(highlight(localizedName, currentFilter));
        }
        // The size is fitted from titleTextSize to titleMaxWidth, both set by setTitleParams, and
        // it is measured on the plain name, since highlighting does not change the width.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppUtils.fitTextSize(localizedName, titleTextSize, titleMaxWidth, FontHelper.getRobotoMedium()));
    }

    /**
     * Colors only the first case-insensitive match: for "Happy Cats" and filter "cat", startPos is
     * 6 and endPos is 9, so "Cat" takes the accent color; with no match the text comes back
     * unstyled.
     */
    private SpannableString highlight(String text, String filter) {
        SpannableString highlightedSpannableString = new SpannableString(text);
        int startPos = StringUtils.indexOfIgnoreCase(text, filter, 0);
        if (startPos >= 0) {
            int endPos = startPos + filter.length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getHighlightColor());
            highlightedSpannableString.setSpan(foregroundColorSpan, startPos, endPos, 0);
        }
        return highlightedSpannableString;
    }

    private int getHighlightColor() {
        // If the resolved color is itself 0, the lookup is repeated on every call.
        if (accentColor == 0) {
            accentColor = ContextCompat.getColor(OchatBasicApplication.getInstance(), R.color.color_accent);
        }
        return accentColor;
    }

    @Override
    public int getItemCount() {
        return filteredPacks.size();
    }

    @Override
    public long getItemId(int position) {
        // position indexes filteredPacks, so each id belongs to the pack shown at that place.
        return getPackAt(position).getPackId();
    }

    public void setPackSelectionListener(PackSelectionListener listener) {
        packSelectionListener = listener;
    }

    private PackModel getPackAt(int position) {
        return filteredPacks.get(position);
    }

    /**
     * Searches only filteredPacks and returns null when no pack there has the id.
     */
    private PackModel findPackById(int packId) {
        PackModel packModel = null;
        for (PackModel model : filteredPacks) {
            if (model.getPackId() == packId) {
                packModel = model;
                break;
            }
        }
        return packModel;
    }

    public void setDisplaySizes(DisplaySizes displaySizes) {
        this.displaySizes = displaySizes;
    }

    /**
     * The widest a pack title may be, then the largest text size it may have.
     */
    public void setTitleParams(int maxWidth, int textSize) {
        titleMaxWidth = maxWidth;
        titleTextSize = textSize;
    }

    @Override
    public Filter getFilter() {
        if (packFilter == null) {
            packFilter = new PackFilter();
        }
        return packFilter;
    }

    @Override
    public void filterAsync(String text, Filter.FilterListener listener, boolean forceRefresh) {
        LogUtils.logVerbose(TAG, "filter() called with: forceRefresh = [" + forceRefresh + "]");
        // forceRefresh forces a filter pass even when the check against currentFilter would skip
        // it.
        if (forceRefresh || !StringUtils.equals(text, currentFilter)) {
            getFilter().filter(text, listener);
        }
    }

    /**
     * Each holder carries the id of the pack bound to it and whether it currently shows the
     * refresh icon in place of the pack image.
     */
    private class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView image;
        public final TextView text;
        int packId;
        public boolean showingPlaceholder = false;

        PackViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.text);
            text.setTypeface(FontHelper.getRobotoMedium());
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap on a placeholder only retries the image, so the listener hears of a selection
            // only once a real image is shown.
            if (showingPlaceholder) {
                refreshImage();
            } else if (packSelectionListener != null) {
                PackModel pack = findPackById(packId);
                packSelectionListener.onPackSelected(pack);
            }
        }

        /**
         * Looks the pack up in the data provider rather than in filteredPacks, then retries the
         * drawable lookup; if the drawable is still missing, the refresh icon is loaded again and
         * the holder stays a placeholder.
         */
        private void refreshImage() {
            LogUtils.logDebug(TAG, "refreshImage() called");
            OchatBasicApplication application = OchatBasicApplication.getInstance();
            PackModel pack = application.getPacksDataProvider().getPackById(packId);
            if (pack != null) {
                int imageId = application.getPackImageResId(pack.getPackName());
                if (imageId != 0) {
                    loadPackImage(image, imageId);
                    showingPlaceholder = false;
                } else {
                    loadPackImage(image, application.getRefreshIconResId());
                }
            }
        }

        /**
         * Does the same as onClick; returning true consumes the long press, so no click follows
         * it.
         */
        @Override
        public boolean onLongClick(View view) {
            if (showingPlaceholder) {
                refreshImage();
            } else if (packSelectionListener != null) {
                PackModel pack = findPackById(packId);
                packSelectionListener.onPackSelected(pack);
            }
            return true;
        }
    }

    private class PackFilter extends Filter {

        /**
         * Android's Filter runs this on a worker thread and hands the result to publishResults on
         * the main thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence filterSequence) {
            LogUtils.logDebug(TAG, "performFiltering() called; " + packs.size());
            long startTime = System.currentTimeMillis();
            FilterResults results = new FilterResults();
            if (packs.isEmpty()) { // No items to filter.
                // A count of -1 tells publishResults to leave filteredPacks as it is.
                results.count = -1;
            } else {
                ArrayList<PackModel> filteredCachedDataList = filterPacks(filterSequence);
                results.count = filteredCachedDataList.size();
                results.values = filteredCachedDataList;
            }
            LogUtils.logDebug(TAG, "Filtering " + packs.size() + " items took " + (System.currentTimeMillis() - startTime) + " ms");
            return results;
        }

        @Override
        protected void publishResults(CharSequence filterSequence, FilterResults results) {
            LogUtils.logVerbose(TAG, "publishResults: filtered items count is " + results.count);
            // Recorded even when the count is -1, so the highlight and the repeat check follow the
            // newest text.
            currentFilter = filterSequence.toString();
            if (results.count >= 0) {
                filteredPacks.clear();
                filteredPacks.addAll(((Collection<PackModel>) results.values));
                notifyDataSetChanged();
            }
        }

        /**
         * An empty or null filter returns every pack; otherwise the text is lower-cased and a pack
         * is kept when its lower-cased localized name contains it, so "CA" becomes "ca" and
         * matches "Happy Cats".
         */
        private ArrayList<PackModel> filterPacks(CharSequence filterSequence) {
            ArrayList<PackModel> filteredCachedDataList = new ArrayList<>();
            if (StringUtils.isNoneEmpty(filterSequence)) {
                String filterString = filterSequence.toString().toLowerCase();
                for (PackModel pack : packs) {
                    String localizedName = OchatBasicApplication.getInstance()
                            .getPacksDataProvider()
                            .getLocalizedName(pack.getNames(), language);
                    if (localizedName.toLowerCase().contains(filterString)) {
                        filteredCachedDataList.add(pack);
                    }
                }
            } else {
                filteredCachedDataList.addAll(packs);
            }
            return filteredCachedDataList;
        }
    }
}
