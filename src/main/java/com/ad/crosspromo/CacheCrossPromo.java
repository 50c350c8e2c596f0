/*
 * Caches cross-promo campaigns and serves them to the ad wrapper. onCreate selects a current entry
 * from what Cache already holds and registers this object as the wrapper's
 * CacheCrossPromoInterface. Until the activity is destroyed, it answers each SHOW_PROMO_BANNER
 * request with a banner view, and when keysJson names a campaign list it runs download. download
 * reads the list, fetches each entry's media into the files folder, stores the entry with Cache
 * and then reselects each kind. The interface methods and Api all read the current entry of a kind
 * through Cache.take, so changeVideo, changeInterstitial and changeBanner change what the next
 * call sees.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ad.wrapper.AdInstance;
import com.ad.wrapper.CacheCrossPromoInterface;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The cross-promo wrapper: fills the Cache from the keys' crosspromo_url and shows the campaigns
 * kept in it.
 */
public class CacheCrossPromo extends Wrapper implements CacheCrossPromoInterface {

    private static final String TAG = "SSDLOG-CrossPromo";
    private static final String CROSSPROMO_URL = "crosspromo_url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so that the take calls behind hasCached* and GetBanner see the first stored
        // entry, or none, before any download completes.
        Cache.resetCurrentAds(activity);
        Wrapper.setCacheCrossPromoInterface(this);

        // Banner asks for a promo banner when its own one fails.
        Rx.subscribeVoid(Rx.SHOW_PROMO_BANNER)
                .takeUntil(Rx.subscribeToLifecycle(activity, Rx.ACTIVITY_ON_DESTROY))
                .filter(x -> AdInstance.isCrossPromoStandardNeeded && hasCachedBanner())
                .subscribe(x -> {
                    // The view is built at request time from the current banner, and the
                    // impression below is read from the same current entry, so it counts the
                    // banner just published.
                    Rx.publish(Rx.PROMO_BANNER_LOADED, TAG, "value", GetBanner());
                    Network.get(Cache.take(activity, Cache.BANNER_KEY, Cache.IMP_URL));
                }, e -> Logger.e(TAG, e));

        if (keysJson.has(CROSSPROMO_URL)) {
            String url = keysJson.optString(CROSSPROMO_URL);
            // download subscribes on the io scheduler, so onCreate returns at once; the null that
            // it emits per saved entry is ignored.
            download(activity, url).subscribe(x -> {}, e -> Logger.e(TAG, "Campaign list " + url + " failed: " + e));
        }
    }

    /**
     * Downloads the campaign list on the io scheduler, each entry's media into the files folder,
     * saves the entries in the Cache and then picks the current ones. An entry whose download
     * fails is logged and left out; a failed list errors and changes nothing.
     */
    static Observable<Void> download(Activity activity, String listUrl) {
        // A malformed list URL errors here, before any request is made. concatMap handles one
        // entry at a time in list order. An element that is not an object becomes null and fails
        // in save like an entry with a missing field, so it is logged and skipped.
        return Observable.fromCallable(() -> new URL(listUrl))
                .concatMap(url -> Observable.fromCallable(() -> new JSONArray(Network.read(url)))
                        .concatMap(list -> Observable.range(0, list.length()).map(list::optJSONObject))
                        .concatMap(entry -> Observable.fromCallable(() -> save(activity, url, entry))
                                .doOnError(e -> Logger.e(TAG, "Campaign " + entry + " failed: " + e))
                                .onErrorResumeNext(Observable.empty())))
                .doOnCompleted(() -> {
                    // Reselection waits until every entry has been saved or skipped, so new
                    // campaigns can be picked at once; each call picks only among entries of its
                    // own kind, by weight.
                    Cache.changeAd(activity, Cache.VIDEO_KEY);
                    Cache.changeAd(activity, Cache.INTERSTITIAL_KEY);
                    Cache.changeAd(activity, Cache.BANNER_KEY);
                })
                .subscribeOn(Schedulers.io());
    }

    private static Void save(Activity activity, URL list, JSONObject entry) throws Exception {
        // Every shared field is read before any media is fetched, so an entry missing one throws a
        // JSONException and downloads nothing.
        String marketUrl = entry.getString(Cache.MARKET_URL);
        String clickUrl = entry.getString(Cache.CLICK_URL);
        String impUrl = entry.getString(Cache.IMP_URL);
        int width = entry.getInt(Cache.WIDTH);
        int height = entry.getInt(Cache.HEIGHT);
        int weight = entry.getInt(Cache.WEIGHT);
        // An adviewkey that matches no case falls through: no media is fetched, nothing is saved
        // and no error is raised.
        switch (entry.getString(Cache.ADVIEWKEY)) {
            case Cache.VIDEO_KEY:
                // A video needs two files, the clip and then the end image; if the second download
                // fails, save throws and the entry is skipped, although the clip stays in the
                // files folder.
                Cache.saveVideo(activity, media(activity, list, entry, Cache.VIDEO_PATH),
                        media(activity, list, entry, Cache.INTERSTITIAL_PATH), marketUrl, clickUrl, impUrl, width, height, weight);
                break;
            case Cache.INTERSTITIAL_KEY:
                Cache.saveInterstitial(activity, media(activity, list, entry, Cache.INTERSTITIAL_PATH),
                        marketUrl, clickUrl, impUrl, width, height, weight);
                break;
            case Cache.BANNER_KEY:
                Cache.saveBanner(activity, media(activity, list, entry, Cache.BANNER_PATH),
                        marketUrl, clickUrl, impUrl, width, height, entry.getInt(Cache.BANNER_R), weight);
        }
        return null;
    }

    /**
     * Downloads the entry's media URL (relative ones are taken from the list's URL) into a file
     * of the same name in the files folder, and returns its path.
     */
    private static String media(Activity activity, URL list, JSONObject entry, String key) throws Exception {
        // With the list at /promo/list.json on a server, v.mp4 resolves to /promo/v.mp4 and /b.png
        // to /b.png on that same server; an absolute URL is used as it is.
        URL url = new URL(list, entry.getString(key));
        // Only the last path segment names the file, so /promo/v.mp4 lands at filesDir/v.mp4, and
        // two entries whose media share a name write to the same file.
        return Network.download(url, new File(activity.getFilesDir(), new File(url.getPath()).getName()));
    }

    /**
     * False for null, which take gives when no entry of the kind is current, and for a recorded
     * path whose file is gone.
     */
    private static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    private Integer number(String adViewKey, String key) {
        String value = Cache.take(activity, adViewKey, key);
        return value == null ? null : Integer.valueOf(value);
    }

    @Override
    public boolean hasCachedVideo() {
        return exists(Api.getVideo(activity));
    }

    @Override
    public void ShowVideoBanner() {
        activity.startActivity(new Intent(activity, VideoActivity.class));
    }

    @Override
    public void changeVideo() {
        Cache.changeAd(activity, Cache.VIDEO_KEY);
    }

    @Override
    public Integer GetVideoWidth() {
        return number(Cache.VIDEO_KEY, Cache.WIDTH);
    }

    @Override
    public Integer GetVideoHeight() {
        return number(Cache.VIDEO_KEY, Cache.HEIGHT);
    }

    @Override
    public boolean hasCachedInterstitial() {
        return exists(Cache.take(activity, Cache.INTERSTITIAL_KEY, Cache.INTERSTITIAL_PATH));
    }

    @Override
    public void ShowInterstitial() {
        activity.startActivity(new Intent(activity, InterstitialActivity.class));
    }

    @Override
    public void changeInterstitial() {
        Cache.changeAd(activity, Cache.INTERSTITIAL_KEY);
    }

    @Override
    public boolean hasCachedBanner() {
        return exists(Cache.take(activity, Cache.BANNER_KEY, Cache.BANNER_PATH));
    }

    /**
     * The current banner's image, width x height dp; a click opens its market_url.
     */
    @Override
    public View GetBanner() {
        // Both URLs are read once here, so this view's click keeps opening this banner even after
        // changeBanner moves the current one.
        String marketUrl = Cache.take(activity, Cache.BANNER_KEY, Cache.MARKET_URL);
        String clickUrl = Cache.take(activity, Cache.BANNER_KEY, Cache.CLICK_URL);
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(BitmapFactory.decodeFile(Cache.take(activity, Cache.BANNER_KEY, Cache.BANNER_PATH)));
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(GetBannerWidth(), activity),
                Dips.dipsToIntPixels(GetBannerHeight(), activity)));
        imageView.setOnClickListener(v -> {
            Logger.i(TAG, "Banner clicked");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            Network.get(clickUrl);
        });
        return imageView;
    }

    @Override
    public void changeBanner() {
        Cache.changeAd(activity, Cache.BANNER_KEY);
    }

    @Override
    public Integer GetBannerWidth() {
        return number(Cache.BANNER_KEY, Cache.WIDTH);
    }

    @Override
    public Integer GetBannerHeight() {
        return number(Cache.BANNER_KEY, Cache.HEIGHT);
    }

    /**
     * The fields of the current cross-promo video entry, read through Cache.take.
     */
    static class Api {

        static String getVideo(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.VIDEO_PATH);
        }

        static String getVideoInterstitial(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.INTERSTITIAL_PATH);
        }

        static String getVideoMarketUrl(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.MARKET_URL);
        }

        static String getVideoClickStatUrl(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.CLICK_URL);
        }

        static String getVideoImpStatUrl(Activity activity) {
            return Cache.take(activity, Cache.VIDEO_KEY, Cache.IMP_URL);
        }

        static int getVideoWidth(Activity activity) {
            // Unlike GetVideoWidth, this returns a primitive, so a video entry must be current:
            // Integer.parseInt throws NumberFormatException on null.
            return Integer.parseInt(Cache.take(activity, Cache.VIDEO_KEY, Cache.WIDTH));
        }

        static int getVideoHeight(Activity activity) {
            return Integer.parseInt(Cache.take(activity, Cache.VIDEO_KEY, Cache.HEIGHT));
        }
    }
}
