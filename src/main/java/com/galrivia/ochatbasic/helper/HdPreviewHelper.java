package com.galrivia.ochatbasic.helper;

import android.support.v4.app.FragmentManager;

import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.fragment.HdImagePreviewFragment;
import com.galrivia.ochatbasic.model.PackModel;

import java.util.List;

/**
 * Opens the HD preview of a pack's smileys over the host activity, in its hd_preview_container.
 */
public class HdPreviewHelper {

    private static final String TAG = LogUtils.truncateTag("HdPreviewHelper");

    private FragmentManager fragmentManager;

    public HdPreviewHelper(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds an {@link HdImagePreviewFragment} over the medias, opened at position. Does nothing
     * after {@link #release()}.
     */
    public void showHdPreview(List<PackModel.Media> medias, int position) {
        LogUtils.logDebug(TAG, "showHdPreview() called with: position = [" + position + "]");
        if (fragmentManager == null) {
            return;
        }

        int[] ids = new int[medias.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = medias.get(i).getMediaId();
        }

        HdImagePreviewFragment fragment = HdImagePreviewFragment.newInstance(ids, position);
        fragmentManager.beginTransaction().add(R.id.hd_preview_container, fragment).commit();
    }

    /**
     * Drops the FragmentManager, so the helper no longer keeps the activity's fragments.
     */
    public void release() {
        fragmentManager = null;
    }
}
