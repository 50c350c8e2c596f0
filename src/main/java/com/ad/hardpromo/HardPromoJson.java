/*
 * Reads the bundled hard_promo_video.json asset on the io scheduler, parses it as a JSON array and
 * emits one Promo per object element.
 */
package com.ad.hardpromo;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;

import org.json.JSONArray;

import rx.Observable;
import rx.schedulers.Schedulers;

class HardPromoJson {
    /**
     * Filled with optString, so a missing key gives a default string instead of an error.
     */
    static class Promo {
        String video;
        String market_url;
        String interstitial;
    }

    static Observable<Promo> getPromo(Activity activity) {
        // Read or parse failures arrive as onError, and an empty array completes without emitting.
        // optJSONObject returns null for non-object elements, and the filter drops them.
        return Observable.fromCallable(() -> AssetsUtils.getAllFileData(activity, "hard_promo_video.json"))
                .subscribeOn(Schedulers.io())
                .flatMap(s -> Observable.fromCallable(() -> new JSONArray(s)))
                .flatMap(jsonArray ->
                        Observable.range(0, jsonArray.length()).map(jsonArray::optJSONObject))
                .filter(jsonObject -> jsonObject != null)
                .flatMap(jsonObject ->
                        Observable.just(new Promo())
                                .doOnNext(promo -> promo.video = jsonObject.optString("video"))
                                .doOnNext(promo -> promo.interstitial = jsonObject.optString("interstitial"))
                                .doOnNext(promo -> promo.market_url = jsonObject.optString("market_url")));
    }
}
