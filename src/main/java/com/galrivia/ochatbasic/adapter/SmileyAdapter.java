/*
 * Feeds a GridView with the media items of one pack. setItems replaces the item list. getView
 * inflates a cell or reuses one, keeping its ImageView in a SmileyViewHolder stored as the view's
 * tag, and sizes the cell so that only the first row gets an extra top stub. It then loads the
 * item's drawable through Picasso, with a per-position avatar placeholder and the refresh icon on
 * error, and each finished load, whether it succeeds or fails, calls resettable.reset().
 */
package com.galrivia.ochatbasic.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.listener.Resettable;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.util.avatar.OvalAvatarDrawable;

import java.util.ArrayList;
import java.util.List;

public class SmileyAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private final List<PackModel.Media> items = new ArrayList<>();
    /**
     * -1 marks each of these three values as not yet read; each is read once and then cached.
     */
    private int columnCount = -1;
    private int smileyHeightPlusElevation = -1;
    private int topSmileyPadding = -1;
    private Picasso picasso;
    private OvalAvatarDrawable avatarDrawable;
    private Resettable resettable;

    public SmileyAdapter(Context context, Picasso picasso,
                         OvalAvatarDrawable avatarDrawable, Resettable resettable) {
        super(context, 0);
        this.picasso = picasso;
        inflater = LayoutInflater.from(context);
        this.avatarDrawable = avatarDrawable;
        this.resettable = resettable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMedia(position);
    }

    public PackModel.Media getMedia(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_collection_smiley, parent, false);
            SmileyViewHolder holder = new SmileyViewHolder(convertView);
            convertView.setTag(holder);
        }

        // The adapter has to be attached to a GridView, since parent is cast to one to read its
        // column count.
        GridView gridView = (GridView) parent;
        // Runs for recycled cells too, because a view reused in another row must have its stub and
        // height set again.
        updateStubVisibility(gridView, convertView, position);

        PackModel.Media media = items.get(position);
        SmileyViewHolder holder = (SmileyViewHolder) convertView.getTag();
        int imageId = OchatBasicApplication.getInstance().getMediaImageResId(media.getFileName());
        // A missing media drawable falls back to the refresh icon.
        if (imageId == 0) {
            setSmileyImage(holder.image, OchatBasicApplication.getInstance().getRefreshIconResId(), position);
        } else {
            setSmileyImage(holder.image, imageId, position);
        }
        return convertView;
    }

    private void setSmileyImage(ImageView imageView, int drawableId, final int position) {
        // A 0 here means even the refresh icon was not found, so nothing is loaded and the view
        // keeps its previous image.
        if (drawableId != 0) {
            loadSmiley(imageView, drawableId, position);
        } else {
            LogUtils.logError("PackDetailsAdapter", "Drawable id is 0");
        }
    }

    private void loadSmiley(ImageView imageView, int drawableRes, final int position) {
        // fit waits until the view is measured and scales the drawable to its size, and the
        // placeholder taken from avatarDrawable differs by position.
        picasso.load(drawableRes)
                .fit()
                .placeholder(avatarDrawable.getDrawable(position))
                .error(OchatBasicApplication.getInstance().getRefreshIconResId())
                .noFade()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        resettable.reset();
                    }

                    @Override
                    public void onError() {
                        resettable.reset();
                    }
                });
    }

    /**
     * Cells in the first row get the stub and the extra height: with 4 columns, positions 0 to 3
     * are smiley height plus top padding, and positions from 4 on are smiley height only.
     */
    private void updateStubVisibility(GridView gridView, View gridItem, int position) {
        Resources res = gridItem.getContext().getResources();
        boolean needsStub = position < getColumnCount(gridView);
        if (needsStub) {
            gridItem.findViewById(R.id.stub).setVisibility(View.VISIBLE);
            gridItem.getLayoutParams().height = getSmileyHeight(res) + getTopSmileyPadding(res);
        } else {
            gridItem.findViewById(R.id.stub).setVisibility(View.GONE);
            gridItem.getLayoutParams().height = getSmileyHeight(res);
        }
    }

    /**
     * Read from the grid on the first call only; the cached count is returned from then on.
     */
    private int getColumnCount(GridView gridView) {
        if (columnCount == -1) {
            columnCount = gridView.getNumColumns();
        }
        return columnCount;
    }

    private int getSmileyHeight(Resources res) {
        if (smileyHeightPlusElevation == -1) {
            smileyHeightPlusElevation = res.getDimensionPixelSize(R.dimen.smiley_height_plus_elevation);
        }
        return smileyHeightPlusElevation;
    }

    private int getTopSmileyPadding(Resources res) {
        if (topSmileyPadding == -1) {
            topSmileyPadding = res.getDimensionPixelSize(R.dimen.top_smiley_padding);
        }
        return topSmileyPadding;
    }

    /**
     * Copies the given elements into the adapter's own list after clearing it.
     */
    public void setItems(List<PackModel.Media> medias) {
        LogUtils.logDebug("PackDetailsAdapter", "setItems() was called, items size is " + medias.size());
        items.clear();
        items.addAll(medias);
    }

    /**
     * Returns the adapter's own list rather than a copy, so a change to it changes what the grid
     * shows.
     */
    public List<PackModel.Media> getItems() {
        return items;
    }

    private class SmileyViewHolder {
        final ImageView image;

        private SmileyViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.emoji);
        }
    }
}
