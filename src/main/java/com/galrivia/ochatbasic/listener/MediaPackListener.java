package com.galrivia.ochatbasic.listener;

import com.galrivia.ochatbasic.model.PackModel;

/**
 * Receives media taps, and later scroll position changes, from a media list.
 */
public interface MediaPackListener {
    /**
     * A callback when the user tapped on a media, for whatever reason it needs to be
     */
    void onMediaSelected(PackModel.Media media);

    /**
     * A callback when the user scrolled within the adapter's list when he/she
     * once tapped on a media
     *
     * @param mediaId The id of the media shown at that position
     */
    void onPositionChanged(int mediaId);
}
