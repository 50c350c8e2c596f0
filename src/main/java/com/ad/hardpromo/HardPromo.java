/*
 * Reads a JSON asset of promos once the first activity is created, keeps only entries whose video
 * exists, and caches the resulting list for every later subscriber. onCreate and each return from
 * the player activity pick one promo at random and push it into a BehaviorSubject exposed as
 * randomPromoObservable. show launches the player activity when the list holds at least one promo,
 * and onCreate registers this instance with Wrapper as the hard-promo handler.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.HardPromoInterface;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class HardPromo extends Wrapper implements HardPromoInterface {

    public static class Promo {
        public String video;
        String interstitial;
        String market_url;
    }

    public static final String PROMO_VIDEO_JSON = "promo_video.json";
    private static final String TAG = "SSDLOG-HardPromo";
    /**
     * Starts with a null value, so a subscriber that arrives before any promo is selected receives
     * null first.
     */
    private static BehaviorSubject<Promo> promoSubject = BehaviorSubject.create((Promo) null);
    public static Observable<Promo> randomPromoObservable = promoSubject.asObservable();

    private RxBridge rxBridge = new RxBridge();

    // Builds the list of promos whose video is available, once, on the first activity creation.
    private static Observable<List<Promo>> promoListObservable = com.ad.wrapper.Rx.subscribeToLifecycle("activity_on_create")
            .take(1)
            .concatMap(activity -> Rx.Assets.getFileContent(activity, PROMO_VIDEO_JSON)
                    .concatMap(s -> Observable.fromCallable(() -> new JSONObject(s)))
                    .concatMap(jsonObject -> Observable.fromCallable(() -> jsonObject.optJSONArray("promo")))
                    .concatMap(jsonArray ->
                            Observable.range(0, jsonArray.length())
                                    .map(jsonArray::optJSONObject)
                                    .concatMap(jsonObject -> Rx.MediaPlayer.videoExist(activity, jsonObject.optString("video"))
                                            .filter(aBoolean -> aBoolean)
                                            .doOnNext(aBoolean -> Logger.v(TAG, "video: " + jsonObject.optString("video")))
                                            .map(aBoolean -> jsonObject)))
                    .flatMap(jsonObject -> Observable.just(new Promo())
                            .subscribeOn(Schedulers.computation())
                            .doOnNext(promo -> promo.video = jsonObject.optString("video"))
                            .doOnNext(promo -> promo.interstitial = jsonObject.optString("interstitial"))
                            .doOnNext(promo -> promo.market_url = jsonObject.optString("market_url"))
                    )
                    .toList()
                    .groupBy(promos -> promos.size() != 0)
                    .concatMap(listBooleanGroupedObservable -> !listBooleanGroupedObservable.getKey() ? Observable.<List<Promo>>empty()
                            .doOnCompleted(() -> Logger.e(TAG, "Can't resolve promo")) : listBooleanGroupedObservable)
            )
            .cache();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribing here starts the cached pipeline, so the asset is parsed when the first
        // activity_on_create event arrives; later subscriptions reuse the same list without
        // reading it again.
        rxBridge.selectRandomPromo();
        Wrapper.setHardPromoInterface(this);
    }

    private void showInternalPromo(Activity activity) {
        // When no video resolves, the pipeline completes without emitting a list, so no player
        // activity is started.
        promoListObservable
                .filter(promos -> promos.size() != 0)
                .subscribe(promos -> {
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    activity.startActivityForResult(intent, RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
                }, t -> Logger.e(TAG, t));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only the player activity's result, matched by request code 228, picks a new promo and
        // calls startCanShowTimer; other request codes are ignored.
        switch (requestCode) {
            case RxBridge.PLAYER_ACTIVITY_REQUEST_CODE:
                rxBridge.selectRandomPromo();
                startCanShowTimer();
        }
    }


    @Override
    public void show() {
        Logger.i(TAG, "Show hard promo video");
        // Uses the activity held by the Wrapper base class as the caller for
        // startActivityForResult.
        showInternalPromo(activity);
    }

    class RxBridge {
        static final int PLAYER_ACTIVITY_REQUEST_CODE = 228;

        void selectRandomPromo() {
            // Takes the first value from Rx.randomIntObservable for the list size and uses it as
            // an index into the list. If no promos resolved, nothing reaches promoSubject, so it
            // keeps its previous value.
            HardPromo.promoListObservable.
                    concatMap(promos -> Rx.randomIntObservable(promos.size()).take(1).map(promos::get))
                    .subscribe(promoSubject::onNext, t -> Logger.e(TAG, t));
        }
    }
}
