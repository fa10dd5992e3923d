/*
 * Holds an in-memory list of packs and answers lookups over it: a pack by id, a pack's media, a
 * media or its file name by media id, and a pack name for a language. Each lookup is a linear scan
 * through getPacks() that returns the first match. With duplicate ids, the earliest pack or media
 * in list order wins. The list starts empty, and setPacks stores the reference the caller passes
 * in without copying it.
 */
package com.galrivia.ochatbasic.provider;

import com.galrivia.ochatbasic.model.PackModel;
import com.galrivia.ochatbasic.helper.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PacksDataProvider {

    private static final String TAG = LogUtils.truncateTag("PacksDataProvider");

    /**
     * Starts as an empty list, so lookups made before setPacks return null, an empty list or an
     * empty string.
     */
    private List<PackModel> packs;

    public PacksDataProvider() {
        packs = new ArrayList<>();
    }

    public List<PackModel> getPacks() {
        LogUtils.logDebug(TAG, "getPacks() called");
        LogUtils.logDebug(TAG, "Packs size is " + packs.size());

        // Returns the live list, so changes a caller makes to it are seen by every later lookup.
        return packs;
    }

    public void setPacks(List<PackModel> packs) {
        this.packs = packs;
    }

    public List<PackModel.Media> getMediasByPackId(int packId) {
        LogUtils.logDebug(TAG, "getMediasByPackId() called with: " + "packId = [" + packId + "]");

        // Defaults to a new empty list, so an unknown packId yields an empty result rather than
        // null; a known pack returns its own media list.
        List<PackModel.Media> allMedias = new ArrayList<>();
        PackModel packModel = getPackById(packId);
        if (packModel != null) {
            allMedias = packModel.getMedias();
            LogUtils.logDebug(TAG, "getMediasByPackId() returned: " + allMedias.size() + " medias");
        }

        return allMedias;
    }

    public PackModel getPackById(int id) {
        LogUtils.logDebug(TAG, "getPackById() called with: " + "id = [" + id + "]");

        return findPackById(getPacks(), id);
    }

    private PackModel findPackById(List<PackModel> packs,int id) {
        for (PackModel packModel : packs) {
           if (packModel.getPackId() == id) {
               return packModel;
           }
        }
        return null;
    }

    /**
     * Scans the packs in order, then each pack's media, so an id present in two packs resolves to
     * the earlier pack's media; returns null when nothing matches.
     */
    public PackModel.Media getMediaById(int id) {

        //iterate over the pack model list
        for (PackModel packModel : getPacks()) {
            //each packModel object iterate over its inner medias list
            for (PackModel.Media media : packModel.getMedias()) {
                if (media.getMediaId() == id) {
                    return media;
                }
            }
        }
        return null;
    }

    public String getMediaNameById(int mediaId) {

        //iterate over the pack model list
        for (PackModel packModel : getPacks()) {
            //each packModel object iterate over its inner medias list
            for (PackModel.Media media : packModel.getMedias()) {
                if (media.getMediaId() == mediaId) {
                    return media.getFileName();
                }
            }
        }
        // An empty string, not null, signals that no media has this id.
        return "";
    }

    /**
     * Returns the name by the given map and a language code.
     *
     * @param names name map from pack model object
     * @param language a two letter language code
     * @return packName
     */
    public String getLocalizedName(Map<String, String> names, String language) {

        // Stays empty only when the map itself is null; a non-null map can still give null below.
        String packName = "";

        if (names == null) {
            LogUtils.logError(TAG, "Names list is null");
        } else {
            LogUtils.logDebug(TAG, "Language is: " + language);

            packName = names.get(language);

            // Example: names {en=Animals, de=Tiere} with language fr gives null, so the English
            // entry Animals is returned; if English is also missing, the result is null.
            if (packName == null) {
                LogUtils.logError(TAG, "Name is null");
                packName = names.get(Locale.ENGLISH.getLanguage());
            }
        }

        return packName;
    }
}
