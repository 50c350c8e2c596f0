/*
 * Adapts the VunglePub SDK to the wrapper's rewarded and interstitial ad interfaces. onCreate
 * reads the app ID from keysJson, starts the SDK, attaches one shared EventListener and registers
 * interfaces according to two config flags. Load calls store one SdkListener per format in static
 * fields and report loaded at once if an ad is already playable. Show calls point
 * commonSDKListener at that format's listener before playAd, so the shared SDK callbacks go to
 * whichever format played last. Pause and resume are passed to the SDK.
 */
package com.ad.vungle;

import android.app.Activity;
import android.os.Bundle;

import com.ad.wrapper.InterstitialInterface;
import com.ad.wrapper.RewardedVideoInterface;
import com.ad.wrapper.VideoInterface;
import com.ad.wrapper.Wrapper;
import com.ssd.events.SdkListener;
import com.ssd.events.SdkListenerReward;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class Vungle extends Wrapper {
    private static final String TAG = "SSDLOG-Vungle";
    private static final String VUNGLE_REWARDED_ONLY = "vungle_rewarded_only";
    private static final String VUNGLE_VIDEO_ONLY = "vungle_video_only";
    /**
     * Static, so the SDK is set up at most once per process even if several Vungle wrappers are
     * created.
     */
    private static boolean initialized = false;
    private static SdkListener videoSDKListener;
    private static SdkListener interstitialSdkListener;
    private static SdkListenerReward rewardedVideoSDKListener;
    /**
     * Set only by the show methods; the start, end and unavailable callbacks use it without a null
     * check, so a show call must run before those callbacks arrive.
     */
    private static SdkListener commonSDKListener;
    private final VunglePub vunglePub = VunglePub.getInstance();
    private static EventListener commonVungleListener = new EventListener() {
        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Logger.d(TAG, "onAdEnd. vungle = " + wasSuccessfulView + "\t wasCallToActionClicked = " + wasCallToActionClicked);
            commonSDKListener.closed("Vungle");
            // The reward goes out only when the ad that just closed was routed to the rewarded
            // listener and the SDK reports a successful view; a skipped rewarded ad only gets
            // closed.
            if(commonSDKListener.equals(rewardedVideoSDKListener) && wasSuccessfulView){
                rewardedVideoSDKListener.rewarded("Vungle", 3);
            }
        }
        @Override
        public void onAdStart() {
            Logger.d(TAG, "onAdStart");
            commonSDKListener.shown("Vungle");
        }

        @Override
        public void onAdUnavailable(String reason) {
            Logger.d(TAG, " VunglePub.playAd() was called, but no ad was available to play.\t" + reason);
            commonSDKListener.failed("Vungle");
        }
        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            Logger.d(TAG, "onAdPlayableChanged. isAdPlayable = " + isAdPlayable);
            // Playability is reported to the rewarded and video listeners only; the interstitial
            // listener learns it only from the check inside its own load call.
            if (rewardedVideoSDKListener != null && isAdPlayable)
                rewardedVideoSDKListener.loaded("Vungle");
            if (videoSDKListener != null && isAdPlayable)
                videoSDKListener.loaded("Vungle");

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!initialized) {
            // optString returns an empty string when the key is absent, so a missing ID and an
            // empty ID both skip initialisation; the else branch logs only when the key exists but
            // is empty.
            String vungleApplicationId = keysJson.optString("VungleApplicationID");
            if (!Strings.isStringEmptyOrNull(vungleApplicationId)) {
                vunglePub.init(activity, vungleApplicationId);
                vunglePub.setEventListeners(commonVungleListener);
                Logger.d(TAG, "VungleApplicationID = " + vungleApplicationId);

                // The flags are checked in order, so rewarded_only wins when both flags are true;
                // video_only registers the interstitial interface.
                if (keysJson.optBoolean(VUNGLE_REWARDED_ONLY)) {
                    setRewardedVideoInterface(rewardedVideoInterface);
                    Logger.i(TAG, "Rewarded only");
                } else  if (keysJson.optBoolean(VUNGLE_VIDEO_ONLY)) {
                    setInterstitialInterface(interstitialInterface);
                    Logger.i(TAG, "Video only");
                } else {
                    setRewardedVideoInterface(rewardedVideoInterface);
                    setInterstitialInterface(interstitialInterface);
                    Logger.i(TAG, "Video and rewarded");
                }
                // Set only after a successful init, so a later onCreate with an empty ID can still
                // try again.
                initialized = true;
            } else if (keysJson.has("VungleApplicationID") && Strings.isStringEmptyOrNull(vungleApplicationId))
                Logger.e(TAG, "VungleApplicationID is empty");
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        vunglePub.onPause();
    }

    @Override
    public void onResume() {
        vunglePub.onResume();
    }

    private RewardedVideoInterface rewardedVideoInterface = new RewardedVideoInterface() {
        @Override
        public void showRewarded() {
            // When no ad is playable nothing happens and no listener is called.
            if (vunglePub.isAdPlayable()) {
                if (rewardedVideoSDKListener != null) {
                    commonSDKListener = rewardedVideoSDKListener;
                }
                AdConfig overrideConfig = new AdConfig();
                // Marks this play as incentivized, unlike the plain playAd used by the other
                // formats.
                overrideConfig.setIncentivized(true);
                vunglePub.playAd(overrideConfig);
            }
        }

        @Override
        public void loadRewarded(Activity activity, SdkListenerReward newSDKListener) {
            if (newSDKListener != null) {
                // Only the first non-null listener is kept; later listeners are ignored while one
                // is stored.
                if (rewardedVideoSDKListener == null) {
                    rewardedVideoSDKListener = newSDKListener;
                    if (vunglePub.isAdPlayable())
                        rewardedVideoSDKListener.loaded("Vungle");
                }
            }
        }
    };

    private VideoInterface videoInterface = new VideoInterface() {
        @Override
        public void showVideo() {
            if (vunglePub.isAdPlayable()) {
                if (videoInterface != null) {
                    commonSDKListener = videoSDKListener;
                }
                vunglePub.playAd();
            }
        }

        @Override
        public void loadVideo(Activity activity, SdkListener newSDKListener) {
            if (newSDKListener != null) {
                if (videoSDKListener == null) {
                    videoSDKListener = newSDKListener;
                    // If no ad is ready yet, loaded arrives later through onAdPlayableChanged.
                    videoSDKListener.request("Vungle");
                    if (vunglePub.isAdPlayable())
                        videoSDKListener.loaded("Vungle");
                    Logger.d(TAG, "try reload listener");
                }
            }
        }

        @Override
        public void disableAd() {
            Logger.d(TAG, "DisableAd");
            // Clearing the field lets the next loadVideo install a new listener.
            videoSDKListener = null;
        }
    };

    private InterstitialInterface interstitialInterface = new InterstitialInterface() {
        @Override
        public void showInterstitial() {
            if (vunglePub.isAdPlayable()) {
                // Routes the SDK callbacks for this play to the interstitial listener.
                commonSDKListener = interstitialSdkListener;
                vunglePub.playAd();
            }
        }

        @Override
        public void loadInterstitial(Activity activity, SdkListener newSDKListener) {
            if (newSDKListener != null) {
                if (videoSDKListener == null) {
                    interstitialSdkListener = newSDKListener;
                    interstitialSdkListener.request("Vungle");
                    if (vunglePub.isAdPlayable())
                        interstitialSdkListener.loaded("Vungle");
                    Logger.d(TAG, "try reload listener");
                }
            }
        }

        @Override
        public void disableAd() {
            Logger.d(TAG, "DisableAd");
            // Clears only the interstitial listener; any listener already copied into
            // commonSDKListener still gets callbacks for the ad in progress.
            interstitialSdkListener = null;
        }
    };
}
