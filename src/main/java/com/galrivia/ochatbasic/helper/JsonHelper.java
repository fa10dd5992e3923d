/*
 * Loads the pack catalogue from the data.json asset and turns it into PackModel objects.
 * getPacksFromJson reads the asset as one string through readJsonFromAssets. parseDataJson then
 * walks the top-level array, using parseNames for each pack's names object and parseMedia for its
 * medias array. Pack and media ids come from the digits in their names via
 * AppUtils.parseIdFromName. A read failure becomes an empty string and so an empty list, while
 * malformed JSON makes getPacksFromJson return null.
 */
package com.galrivia.ochatbasic.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.ochatbasic.model.PackModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private static final String LOG_TAG = LogUtils.truncateTag("JsonHelper");

    /**
     * Reads the packs description from the assets; returns null if the json can't be parsed.
     */
    @Nullable
    public static List<PackModel> getPacksFromJson(@NonNull final Context context) {
        String json = readJsonFromAssets(context, "data.json");
        List<PackModel> packs = null;
        try {
             // A JSONException from any nested parse discards the packs built so far, so callers
             // get null rather than a partial list.
             packs = parseDataJson(json);
        } catch (@NonNull JSONException e) {
            LogUtils.logWarn(LOG_TAG, "getPacksFromJson: Failed to parse json : " + e.getMessage());
        }
        return packs;
    }

    @NonNull
    public static String readJsonFromAssets(@NonNull final Context context, @Nullable final String fileName) {
        String json;
        if (fileName == null || fileName.isEmpty()) {
            LogUtils.logError(LOG_TAG, "readJsonFromAssets(): file name is not correct: " + fileName);
            json = "";
        } else {
            InputStream is = null;
            List<String> lines = new ArrayList<>();
            try {
                is = context.getAssets().open(fileName);
                // readLines strips the line terminators, and the lines are joined below with no
                // separator.
                lines = IOUtils.readLines(is, "UTF-8");
            } catch (IOException | NullPointerException e) {
                LogUtils.logException(e, "Failed to read json from assets");
                json = "";
                // The return inside catch still runs the finally block first, so the stream is
                // closed on this path too.
                return json;
            } finally {
                // closeQuietly accepts a null stream, which is the case when open itself failed.
                IOUtils.closeQuietly(is);
            }
            // Joining with "" drops line breaks; JSON allows that between tokens, but a string
            // literal split across lines would be merged.
            json = StringUtils.join(lines, "");
        }
        return json;
    }

    @NonNull
    public static List<PackModel> parseDataJson(@Nullable final String json) throws JSONException {
        List<PackModel> packs = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            LogUtils.logError(LOG_TAG, "parseDataJson(): json is incorrect: " + json);
        } else {
            // Expects a top-level array whose elements are objects, each with a "names" object, a
            // "medias" array and a "pack" value; otherwise a JSONException is thrown.
            JSONArray packsArray = new JSONArray(json);
            for (int i = 0; i < packsArray.length(); i++) {
                JSONObject packJson = packsArray.getJSONObject(i);
                Map<String, String> names = parseNames(packJson.getJSONObject("names"));
                List<PackModel.Media> medias = parseMedia(packJson.getJSONArray("medias"));
                String packName = packJson.get("pack").toString();
                // A pack named "pack3" gets id 3.
                int packId = AppUtils.parseIdFromName(packName);
                packs.add(new PackModel(packName, names, medias, packId));
            }
        }
        return packs;
    }

    @NonNull
    public static Map<String, String> parseNames(@Nullable final JSONObject namesJsonObject) throws JSONException {
        Map<String, String> names = new HashMap<>();
        if (namesJsonObject == null) {
            LogUtils.logError(LOG_TAG, "parseNames(): namesJsonObject is null");
        } else {
            Iterator<String> keys = namesJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // HashMap keeps no order, so the key order from the JSON is lost.
                names.put(key, namesJsonObject.getString(key));
            }
        }
        return names;
    }

    @NonNull
    public static List<PackModel.Media> parseMedia(@Nullable final JSONArray jsonArray) throws JSONException {
        List<PackModel.Media> medias = new ArrayList<>();
        if (jsonArray == null) {
            LogUtils.logError(LOG_TAG, "parseMedia(): jsonArray is null");
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each media entry must be a string; any other JSON value fails this cast with
                // ClassCastException.
                final String name = (String) jsonArray.get(i);
                // The id comes from the name's digits, for example "12.png" gives 12, and the full
                // name is kept alongside it.
                final int id = AppUtils.parseIdFromName(name);
                medias.add(new PackModel.Media(id, name));
            }
        }
        return medias;
    }
}
