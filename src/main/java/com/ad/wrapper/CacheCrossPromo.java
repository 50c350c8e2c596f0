/*
 * Holds one static CacheCrossPromoInterface shared by every caller and passes each call on
 * unchanged. The setter never clears it: a null argument keeps the one set before, and a later
 * non-null one replaces it.
 */
package com.ad.wrapper;

import android.view.View;

/**
 * Forwards AdInstance's cross-promo calls to the interface the cross-promo wrapper set. While
 * none is set, nothing is cached: false or null.
 */
final class CacheCrossPromo {

    private static CacheCrossPromoInterface cacheCrossPromoInterface;

    static void setCacheCrossPromoInterface(CacheCrossPromoInterface cacheCrossPromoInterfaceSdk) {
        if (cacheCrossPromoInterfaceSdk != null) cacheCrossPromoInterface = cacheCrossPromoInterfaceSdk;
    }

    static boolean hasCachedVideo() {
        return cacheCrossPromoInterface != null && cacheCrossPromoInterface.hasCachedVideo();
    }

    static void ShowVideoBanner() {
        if (cacheCrossPromoInterface != null) cacheCrossPromoInterface.ShowVideoBanner();
    }

    static void changeVideo() {
        if (cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeVideo();
    }

    static Integer GetVideoWidth() {
        // Null here means either that no interface is set or that the interface has no current
        // video entry with that field.
        return cacheCrossPromoInterface == null ? null : cacheCrossPromoInterface.GetVideoWidth();
    }

    static Integer GetVideoHeight() {
        return cacheCrossPromoInterface == null ? null : cacheCrossPromoInterface.GetVideoHeight();
    }

    static boolean hasCachedInterstitial() {
        return cacheCrossPromoInterface != null && cacheCrossPromoInterface.hasCachedInterstitial();
    }

    static void ShowInterstitial() {
        if (cacheCrossPromoInterface != null) cacheCrossPromoInterface.ShowInterstitial();
    }

    static void changeInterstitial() {
        if (cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeInterstitial();
    }

    static boolean hasCachedBanner() {
        return cacheCrossPromoInterface != null && cacheCrossPromoInterface.hasCachedBanner();
    }

    static View GetBanner() {
        // The cross-promo implementation builds a new ImageView on each call, so each caller gets
        // its own view.
        return cacheCrossPromoInterface == null ? null : cacheCrossPromoInterface.GetBanner();
    }

    static void changeBanner() {
        if (cacheCrossPromoInterface != null) cacheCrossPromoInterface.changeBanner();
    }

    static Integer GetBannerWidth() {
        return cacheCrossPromoInterface == null ? null : cacheCrossPromoInterface.GetBannerWidth();
    }

    static Integer GetBannerHeight() {
        return cacheCrossPromoInterface == null ? null : cacheCrossPromoInterface.GetBannerHeight();
    }
}
