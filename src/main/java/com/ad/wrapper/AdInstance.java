/*
 * Holds one process-wide ad controller, created from the first Activity that asks for it. The
 * constructor reads a stored disable flag. When ads are enabled it starts interstitial and video
 * and subscribes to disable_ad, which stores the flag and sets it in memory. Rewarded video is
 * started either way. The remaining methods either pass cross-promo requests to CacheCrossPromo,
 * checking the disable flag and static needed flags, or read settings from ProjectParser and
 * return defaults when reading fails.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.view.View;

import com.ssd.ssdconfigsparser.ProjectParser;
import com.ssd.utils.Logger;
import com.ssd.utils.SharedPreferenceUtils;

import java.io.IOException;

import org.json.JSONException;

import rx.schedulers.Schedulers;

public class AdInstance {
    private static final String TAG = "SSDLOG-Wrapper-adinstans";
    static final String DISABLE_AD_KEY = "disable_ad";
    static final String AD_PREFERENCE = "amad_storage";

    private boolean isAdDisabled = false;
    public Activity currentActivity;
    public static Activity getActivity;

    /**
     * Static switches checked by the cross-promo show methods; a show does nothing until the
     * matching flag is true.
     */
    public static boolean isCrossPromoInterstitialNeeded = false, isCrossPromoVideoNeeded = false, isCrossPromoStandardNeeded = false;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AdInstance instance;

    /**
     * Only the first call's Activity is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static AdInstance getInstance(Activity currentActivity) {
        if (instance == null) {
            synchronized (AdInstance.class) {
                if (instance == null) {
                    try {
                        instance = new AdInstance(currentActivity);
                    } catch (Exception e) {
                        // Any construction failure becomes an unchecked exception, and instance
                        // stays null, so the next call tries again.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return instance;
    }

    AdInstance(Activity currentActivity) {
        this.currentActivity = currentActivity;
        getActivity = currentActivity;

        // Read once per construction. A later disable_ad event writes the preference and sets
        // this field.
        isAdDisabled = SharedPreferenceUtils.getBoolean(currentActivity, AD_PREFERENCE, DISABLE_AD_KEY);
        if (isAdDisabled) {
            Rx.publish("ad_disabled", "AdInstance");
            Logger.i(TAG, "Ads disabled");
        } else {
            Rx.publish("ad_enabled", "AdInstance");
            Logger.i(TAG, "Ads not disabled");
            Interstitial interstitial = Interstitial.getInstance(this, currentActivity);
            interstitial.start();
            Video video = Video.getInstance(this, currentActivity);
            video.start();

            // This subscription exists only when ads start enabled. On an IO thread each
            // disable_ad event stores the flag, then sets the field, then publishes ad_disabled.
            Rx.subscribeVoid("disable_ad")
                    .observeOn(Schedulers.io())
                    .doOnNext(value -> SharedPreferenceUtils.putBoolean(this.currentActivity, AD_PREFERENCE, DISABLE_AD_KEY, true))
                    .doOnNext(value -> isAdDisabled = true)
                    .subscribe(next ->
                            Rx.publish("ad_disabled", "AdInstance")
                    );
        }
        // Started in both branches, so rewarded video works even when ads are disabled.
        RewardedVideo rewardedVideo = RewardedVideo.getInstance(this, currentActivity);
        rewardedVideo.start();
    }

    public boolean hasCrossPromoVideoCached() {
        return CacheCrossPromo.hasCachedVideo();
    }

    public void ShowCrossPromoVideoBanner() {
        // A show needs ads enabled, the video flag set and a cached video present; if any of these
        // fails, nothing happens.
        if (!isAdDisabled && isCrossPromoVideoNeeded && hasCrossPromoVideoCached()){
            CacheCrossPromo.ShowVideoBanner();
            // The cached video is changed only after a show, not when the check fails.
            ChangeCrossPromoVideoBanner();
        }
    }
    public void ChangeCrossPromoVideoBanner() {
        CacheCrossPromo.changeVideo();
    }

    public Integer GetCrossPromoVideoWidth() {
        return CacheCrossPromo.GetVideoWidth();
    }

    public Integer GetCrossPromoVideoHeight() {
        return CacheCrossPromo.GetVideoHeight();
    }

    public boolean hasCrossPromoInterstitialCached() {
        return CacheCrossPromo.hasCachedInterstitial();
    }

    public void ShowCrossPromoInterstitial() {
        // Same three conditions as the video show, applied to the interstitial cache.
        if (!isAdDisabled && isCrossPromoInterstitialNeeded && hasCrossPromoInterstitialCached()){
            CacheCrossPromo.ShowInterstitial();
            ChangeCrossPromoInterstitialBanner();
        }
    }
    public void ChangeCrossPromoInterstitialBanner() {
        CacheCrossPromo.changeInterstitial();
    }

    public boolean hasCrossPromoBannerCached() {
        return CacheCrossPromo.hasCachedBanner();
    }

    public View GetCrossPromoBanner() {
        return CacheCrossPromo.GetBanner();
    }
    public void ChangeCrossPromoBanner() {
        CacheCrossPromo.changeBanner();
    }
    public Integer GetCrossPromoBannerWidth() {
        return CacheCrossPromo.GetBannerWidth();
    }

    public Integer GetCrossPromoBannerHeight() {
        return CacheCrossPromo.GetBannerHeight();
    }


    /**
     * Returns false when the project config can't be read or parsed; the error is logged.
     */
    public boolean isDisableAutoInterstitial() {
        boolean res = false;
        try {
            res = ProjectParser.getInstance(currentActivity).getDisableAutoInterstitial();
        } catch (IOException | JSONException e) {
            Logger.e(TAG, e);
        }
        return res;
    }

    /**
     * Cross-promo stays off (false) if the config can't be read.
     */
    public boolean enableCross() {
        boolean enableCross = false;
        try {
            enableCross = ProjectParser.getInstance(currentActivity).getCrossAd();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return enableCross;
    }

    public String verticalBannerPosition() {
        // Stays "bottom" only if reading throws; otherwise whatever the parser returns is used.
        String verticalPosition = "bottom";
        try {
            verticalPosition = ProjectParser.getInstance(currentActivity).getVerticalBannerPosition();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return verticalPosition;
    }

    public String horizontalBannerPosition() {
        // Same rule as the vertical position, with "center" as the fallback.
        String horizontalPosition = "center";
        try {
            horizontalPosition = ProjectParser.getInstance(currentActivity).getHorizontalBannerPosition();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return horizontalPosition;
    }
}
