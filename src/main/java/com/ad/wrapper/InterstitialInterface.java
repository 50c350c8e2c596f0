package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListener;

/**
 * What an SDK wrapper hands to Wrapper.setInterstitialInterface.
 */
public interface InterstitialInterface {

	void showInterstitial ();

	void loadInterstitial (Activity activity, SdkListener sdkListener);

	void disableAd ();
}
