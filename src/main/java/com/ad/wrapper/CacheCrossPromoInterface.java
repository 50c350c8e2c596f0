/*
 * For each of video, interstitial and banner, declares a cache check, a way to show it, a switch
 * to another cached campaign, and the current campaign's width and height as Integer.
 */
package com.ad.wrapper;

import android.view.View;

/**
 * What the cross-promo wrapper hands to Wrapper.setCacheCrossPromoInterface.
 */
public interface CacheCrossPromoInterface {

    boolean hasCachedVideo();

    void ShowVideoBanner();

    void changeVideo();

    Integer GetVideoWidth();

    Integer GetVideoHeight();

    boolean hasCachedInterstitial();

    void ShowInterstitial();

    void changeInterstitial();

    boolean hasCachedBanner();

    View GetBanner();

    void changeBanner();

    Integer GetBannerWidth();

    Integer GetBannerHeight();
}
