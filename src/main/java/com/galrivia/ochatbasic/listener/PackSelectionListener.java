package com.galrivia.ochatbasic.listener;

import com.galrivia.ochatbasic.model.PackModel;

/**
 * Notified when the user picks a pack whose media should be shown.
 */
public interface PackSelectionListener {
    /**
     * A callback when the user selects a pack to display the media in the pack
     *
     * @param packModel The pack object that was selected
     */
    void onPackSelected(PackModel packModel);
}
