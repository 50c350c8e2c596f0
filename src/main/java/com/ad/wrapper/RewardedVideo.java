package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListenerReward;
import com.ssd.utils.Logger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Rewarded video. AdInstance starts it whether or not ads are disabled.
 */
public class RewardedVideo extends ShowInterstitial {

	private static final String TAG = "SSDLOG-Wrapper-rewarded";

	private static volatile RewardedVideo  instance;
	private static RewardedVideoInterface  rewardedVideoInterface;
	private static AdInstance              adInstance;

	/**
	 * Forwards each SDK callback to the event bus with the SDK name as sender; the reward carries
	 * its amount as value.
	 */
	private static SdkListenerReward sdkListener = new SdkListenerReward() {
		@Override
		public void request (String sdk) { Rx.publish(Rx.REWARDED_REQUESTED, sdk); }

		@Override
		public void loaded (String sdk) { Rx.publish(Rx.REWARDED_LOADED, sdk); }

		@Override
		public void shown (String sdk) { Rx.publish(Rx.REWARDED_SHOWN, sdk); }

		@Override
		public void failed (String sdk) { Rx.publish(Rx.REWARDED_FAILED, sdk); }

		@Override
		public void closed (String sdk) { Rx.publish("rewarded_closed", sdk); }

		@Override
		public void clicked (String sdk) {
			Logger.d(TAG, "rewarded clicked: " + sdk);
		}

		@Override
		public void rewarded (String sdk, int amount) { Rx.publish("rewarded", sdk, "value", amount); }
	};

	/**
	 * Same double-checked singleton as Video. Only the first call's arguments take effect.
	 */
	public static RewardedVideo getInstance (AdInstance adInstance, Activity activity) {
		if (instance == null) {
			synchronized (RewardedVideo.class) {
				if (instance == null) {
					try { instance = new RewardedVideo(adInstance, activity); }
					catch (Exception e) { throw new RuntimeException(e); }
				}
			}
		}
		return instance;
	}

	public RewardedVideo (AdInstance adInstance, Activity activity) {
		RewardedVideo.adInstance = adInstance;
		Logger.d(TAG, "Rewarded video initialization");
	}

	/**
	 * Does nothing until both the instance and an interface exist.
	 */
	private static void load () {
		if (rewardedVideoInterface != null && adInstance != null)
			rewardedVideoInterface.loadRewarded(adInstance.currentActivity, sdkListener);
	}

	@Override
	public void start () { load(); }

	/**
	 * The interface is read at call time. If it is unset, nothing is shown.
	 */
	public static void show () {
		Observable.just(rewardedVideoInterface)
				.filter(rv -> rv != null)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(rv -> rv.showRewarded());
	}

	// Sets the rewarded video interface and loads it once started.
	public static void setRewardedVideoInterface (RewardedVideoInterface rewardedVideoInterfaceSdk) {
		// A null argument keeps the current interface.
		if (rewardedVideoInterfaceSdk != null) {
			rewardedVideoInterface = rewardedVideoInterfaceSdk;
			load();
		}
	}
}
