package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListener;

/**
 * What an SDK wrapper hands to Wrapper.setVideoInterface.
 */
public interface VideoInterface {

	void showVideo ();

	void loadVideo (Activity activity, SdkListener sdkListener);

	void disableAd ();
}
