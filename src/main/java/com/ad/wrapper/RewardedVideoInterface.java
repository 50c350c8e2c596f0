package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListenerReward;

/**
 * What an SDK wrapper hands to Wrapper.setRewardedVideoInterface.
 */
public interface RewardedVideoInterface {

	void showRewarded ();

	void loadRewarded (Activity activity, SdkListenerReward sdkListener);
}
