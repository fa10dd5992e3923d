/*
 * Holds one pack's data. The names map, media list and pack name are bound to JSON keys through
 * Gson annotations. packId is set only through the constructor and carries no Gson annotation. The
 * nested Media type pairs a numeric media id with a file name. Other code reads these values
 * through the getters.
 */
package com.galrivia.ochatbasic.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class PackModel {
    @Expose
    @SerializedName("names")
    private Map<String, String> names;

    @Expose
    @SerializedName("medias")
    private List<Media> medias = null;

    @Expose
    @SerializedName("pack")
    private String packName;

    /**
     * Carries no Gson annotation, so its value comes from the constructor argument.
     */
    private int packId;

    public PackModel(String packName, Map<String, String> names, List<Media> medias, int packId) {
        this.packName = packName;
        this.names = names;
        this.medias = medias;
        this.packId = packId;
    }

    public int getPackId() {
        return packId;
    }

    public String getPackName() {
        return packName;
    }

    public Map<String, String> getNames() {
        return names;
    }

    public List<Media> getMedias() {
        return medias;
    }

    //-------------------------------------------------------------------------
    //INNER CLASSES
    //-------------------------------------------------------------------------

    public static class Media {
        /**
         * Elsewhere this id is matched against grid items and previewed pages to find a media
         * entry.
         */
        private int mediaId;
        private String fileName;

        public Media(int mediaId, String fileName) {
            this.mediaId = mediaId;
            this.fileName = fileName;
        }

        public int getMediaId() {
            return mediaId;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
