/*
 * Keeps a list of cross-promo ad entries as one JSON array string under a single key in a private
 * SharedPreferences file, and tracks which entry is current for each of three ad view types. The
 * save methods append one entry of a given type unless an entry of that type with the same file
 * path already exists. changeAd picks an entry by weighted random choice and stores its array
 * position in a static index. take then reads one field of the entry at that position. The three
 * static indices are shared by all callers; they start at -1, and take returns null until
 * resetCurrentAds or changeAd sets them.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ssd.utils.Logger;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

/**
 * Inner caching mechanism, stored in SharedPreferences
 */
final class Cache {
    private static final String TAG = "SSDLOG-CrossPromo-cache";
    private static final String AD_CACHE = "ad_cache";
    static final String ADVIEWKEY = "ad_view_key";
    private static final String CROSSPROMO = "crosspromo";
    static final String VIDEO_PATH = "video_path";
    static final String INTERSTITIAL_PATH = "interstitial_path";
    static final String BANNER_PATH = "banner_path";
    static final String IMP_URL = "imp_url";
    static final String MARKET_URL = "market_url";
    static final String CLICK_URL = "click_url";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String WEIGHT = "weight";
    static final String BANNER_R = "banner_r";
    /**
     * Each index is a position in the whole cached array, not a position among entries of one
     * type; -1 means no current ad.
     */
    private static int currentVideo = -1;
    private static int currentInterstitial = -1;
    private static int currentBanner = -1;
    static final String VIDEO_KEY = "video_key";
    static final String INTERSTITIAL_KEY = "interstitial_key";
    static final String BANNER_KEY = "banner_key";

    /**
     * Reset current ad indices: -1 if the cache is empty, 0 otherwise.
     */
    static void resetCurrentAds(Activity activity) {
        // The work runs on the io scheduler, so the indices change only after this method has
        // returned. The single string forms exactly one group, and only the exact default text
        // "[]" counts as empty. For example, a stored "[]" sets all three indices to -1, and any
        // other stored string sets them to 0.
        Observable.just(activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE))
                .subscribeOn(Schedulers.io())
                .concatMap(sp -> Observable.just(sp.getString(AD_CACHE, "[]"))
                        .groupBy(s -> s.equals("[]"))
                        .concatMap(go -> go.getKey()
                                ? Observable.just(-1)
                                        .doOnNext(x -> Logger.w("Rx", "Promo cache: empty"))
                                : Observable.just(0)
                                        .doOnNext(x -> Logger.i("Rx", "Promo cache: filled"))))
                .subscribe(index -> {
                    // The same value goes to all three indices, so 0 points at the first array
                    // entry whatever its ad_view_key is.
                    currentVideo = index;
                    currentInterstitial = index;
                    currentBanner = index;
                });
    }

    /**
     * Load cached ads.
     */
    static JSONArray load(Activity activity) throws JSONException {
        // A missing key yields "[]" and so an empty array; a stored string that is not a valid
        // JSON array makes the constructor throw JSONException.
        String ad_cache = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE)
                .getString(AD_CACHE, "[]");
        return new JSONArray(ad_cache);
    }

    /**
     * Get index of current cached ad
     * @param adViewKey `ad_view_key` field of cache entry. Should be `VIDEO_KEY` or `INTERSTITIAL_KEY` or `BANNER_KEY`
     * @return index of current ad
     */
    private static int currentAd(String adViewKey) {
        // Any other key falls through to -1, which makes take return null.
        switch (adViewKey) {
            case VIDEO_KEY:
                return currentVideo;
            case INTERSTITIAL_KEY:
                return currentInterstitial;
            case BANNER_KEY:
                return currentBanner;
        }
        return -1;
    }

    /**
     * Pick a random cached ad for the given ad view, weighted by its `weight` field
     * @param activity activity used to read the cache
     * @param adViewKey Should be `VIDEO_KEY` or `INTERSTITIAL_KEY` or `BANNER_KEY`
     */
    static void changeAd(Activity activity, String adViewKey) {
        try {
            JSONArray jsonArray = load(activity);

            // Every matching entry is summed here, including entries whose weight is zero or
            // negative; the selection loop below counts only positive weights.
            int sumWeight = 0;  // sum weight of entries with this ad view key
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getString(ADVIEWKEY).equals(adViewKey)) {
                    sumWeight += jsonArray.getJSONObject(i).getInt(WEIGHT);
                }
            }
            // If the sum is not positive, the index for this type keeps its previous value.
            if (sumWeight > 0) {
                Random rand = new Random();
                int i,  // random number from 0 to sumWeight-1
                index, curWeight = 0;  // index of current entry, current summary weight
                // Worked example: matching entries sit at positions 0 and 2 with weights 3 and 1,
                // so sumWeight is 4. Values of i from 0 to 2 are below the running total of 3 at
                // j=0, which selects position 0. When i is 3, the total reaches 4 at j=2, which
                // selects position 2. Each entry is therefore chosen with probability weight/sum.
                i = rand.nextInt(sumWeight);
                for (int j = 0; j < jsonArray.length(); j++) {
                    if (jsonArray.getJSONObject(j).getString(ADVIEWKEY).equals(adViewKey) && jsonArray.getJSONObject(j).getInt(WEIGHT) > 0) {
                        curWeight += jsonArray.getJSONObject(j).getInt(WEIGHT);
                        if (i < curWeight) {
                            index = j;
                            switch (adViewKey) {
                                case VIDEO_KEY:
                                    currentVideo = index;
                                    break;
                                case INTERSTITIAL_KEY:
                                    currentInterstitial = index;
                                    break;
                                case BANNER_KEY:
                                    currentBanner = index;
                            }
                            // The loop stops at the first entry whose running total exceeds i.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // If an entry lacks ad_view_key or weight, the exception is printed here. The index is
            // assigned only once a choice is made, so it then keeps its old value.
            e.printStackTrace();
        }
    }

    /**
     * Get value of needed entry field from the cache
     * @param activity activity used to read the cache
     * @param adViewKey Should be `VIDEO_KEY` or `INTERSTITIAL_KEY` or `BANNER_KEY`
     * @param key field name
     * @return value of needed entry field from the cache, or null if there is none
     */
    static String take(Activity activity, String adViewKey, String key) {
        String source = null;
        try {
            JSONArray jsonArray = load(activity);
            // If the stored index is past the end of the array, or the entry has no such field,
            // getJSONObject or getString throws, and the method returns null. Numeric fields such
            // as width come back in their string form.
            if (currentAd(adViewKey) != -1) {
                source = jsonArray.getJSONObject(currentAd(adViewKey)).getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Each save is a read-modify-write of the whole array. New entries go at the end, so existing
     * positions, and the current indices that refer to them, stay valid.
     */
    static void saveVideo(Activity activity, String videoPath, String interstitialPath, String marketUrl, String clickUrl,
                          String impUrl, int width, int height, int weight) throws JSONException {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject jsonObject;
        JSONArray jsonArray = load(activity);
        for (int i = 0; i < jsonArray.length(); i++) {
            // Duplicates are detected only among video entries, by exact videoPath match. An entry
            // without video_path makes getString throw, and the exception goes to the caller.
            if (jsonArray.getJSONObject(i).getString(ADVIEWKEY).equals(VIDEO_KEY) &&
                    jsonArray.getJSONObject(i).getString(VIDEO_PATH).equals(videoPath)) {
                // The existing record is left as it is, so a new weight or new URLs for the same
                // path are discarded.
                Logger.i(TAG, "Already have record for Video '" + new File(videoPath).getName() + "'");
                return;
            }
        }
        jsonObject = new JSONObject();
        jsonObject.put(Cache.ADVIEWKEY, VIDEO_KEY).put(VIDEO_PATH, videoPath)
                .put(INTERSTITIAL_PATH, interstitialPath).put(MARKET_URL, marketUrl)
                .put(CLICK_URL, clickUrl).put(IMP_URL, impUrl)
                .put(WIDTH, width).put(HEIGHT, height)
                .put(WEIGHT, weight);
        jsonArray.put(jsonObject);
        editor.putString(AD_CACHE, jsonArray.toString());
        // apply updates the in-memory preferences at once, so a later load sees the new entry even
        // before the disk write finishes.
        editor.apply();
        Logger.i(TAG, "Save Video: " + jsonObject.toString(3));
    }

    /**
     * Works like saveVideo, but the entry carries no video path and duplicates are matched by
     * interstitialPath among interstitial entries.
     */
    static void saveInterstitial(Activity activity, String interstitialPath, String marketUrl, String clickUrl,
                                 String impUrl, int width, int height, int weight) throws JSONException {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject jsonObject;
        JSONArray jsonArray = load(activity);
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.getJSONObject(i).getString(ADVIEWKEY).equals(INTERSTITIAL_KEY) &&
                    jsonArray.getJSONObject(i).getString(INTERSTITIAL_PATH).equals(interstitialPath)) {
                Logger.i(TAG, "Already have record for Interstitial '" + new File(interstitialPath).getName() + "'");
                return;
            }
        }
        jsonObject = new JSONObject();
        jsonObject.put(Cache.ADVIEWKEY, INTERSTITIAL_KEY).put(INTERSTITIAL_PATH, interstitialPath)
                .put(MARKET_URL, marketUrl).put(CLICK_URL, clickUrl).put(IMP_URL, impUrl)
                .put(WIDTH, width).put(HEIGHT, height)
                .put(WEIGHT, weight);
        jsonArray.put(jsonObject);
        editor.putString(AD_CACHE, jsonArray.toString());
        editor.apply();
        Logger.i(TAG, "Save Interstitial: " + jsonObject.toString(2));
    }

    /**
     * Works like saveInterstitial, but duplicates are matched by bannerPath and the extra value r
     * is stored under banner_r.
     */
    static void saveBanner(
            Activity activity, String bannerPath, String marketUrl, String clickUrl, String impUrl,
            int width, int height, int r, int weight
    ) throws JSONException {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(CROSSPROMO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject jsonObject;
        JSONArray jsonArray = load(activity);
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.getJSONObject(i).getString(ADVIEWKEY).equals(BANNER_KEY) &&
                    jsonArray.getJSONObject(i).getString(BANNER_PATH).equals(bannerPath)) {
                Logger.i(TAG, "Already have record for Banner '" + new File(bannerPath).getName() + "'");
                return;
            }
        }
        jsonObject = new JSONObject();
        jsonObject.put(ADVIEWKEY, BANNER_KEY).put(BANNER_PATH, bannerPath)
                .put(MARKET_URL, marketUrl).put(CLICK_URL, clickUrl).put(IMP_URL, impUrl)
                .put(WIDTH, width).put(HEIGHT, height)
                .put(BANNER_R, r).put(WEIGHT, weight);
        jsonArray.put(jsonObject);
        editor.putString(AD_CACHE, jsonArray.toString());
        editor.apply();
        Logger.i(TAG, "Save Banner: " + jsonObject.toString(2));
    }
}
