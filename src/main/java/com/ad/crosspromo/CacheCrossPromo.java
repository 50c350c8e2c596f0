package com.ad.crosspromo;

import android.app.Activity;

import com.ad.wrapper.Wrapper;

/**
 * The cross-promo wrapper: shows the campaigns kept in the Cache.
 */
public class CacheCrossPromo extends Wrapper {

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
            return Integer.parseInt(Cache.take(activity, Cache.VIDEO_KEY, Cache.WIDTH));
        }

        static int getVideoHeight(Activity activity) {
            return Integer.parseInt(Cache.take(activity, Cache.VIDEO_KEY, Cache.HEIGHT));
        }
    }
}
