/*
 * Keeps one video provider behind a lazily created singleton and reloads it from interstitial
 * events on the shared Rx bus. setVideoListener stores the provider, and start makes the first
 * load. After that, the constructor's pipeline reloads on each closed or failed event, and 10
 * seconds after a request with no loaded event; a new request restarts that timer. The sdkListener
 * passed to loadVideo publishes the provider's callbacks as those same interstitial events, so the
 * video feeds its own reload loop. Events published by Interstitial's listener reach it too.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.Event;
import com.ssd.events.SdkListener;
import com.ssd.utils.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class Video extends ShowInterstitial {

	private static final String TAG = "SSDLOG-Wrapper-video";

	private static volatile Video  instance;
	private static VideoInterface  videoInterface;
	private static AdInstance      adInstance;

	private static Observable<Void> interstitialLoaded    = Rx.subscribeVoid(Rx.INTERSTITIAL_LOADED);
	private static Observable<Void> interstitialRequested = Rx.subscribeVoid(Rx.INTERSTITIAL_REQUESTED);
	private static Observable<Void> interstitialClosed    = Rx.subscribeVoid(Rx.INTERSTITIAL_CLOSED);
	private static Observable<Void> interstitialFailed    = Rx.subscribeVoid(Rx.INTERSTITIAL_FAILED);

	/**
	 * Publishes each callback under the interstitial ids, not video-specific ones, with the
	 * provider name as sender.
	 */
	private static SdkListener sdkListener = new SdkListener() {
		@Override
		public void request (String sdk) { Rx.publish(Wrapper.events, Rx.INTERSTITIAL_REQUESTED, sdk); }

		@Override
		public void loaded (String sdk) { Rx.publish(Wrapper.events, Rx.INTERSTITIAL_LOADED, sdk); }

		@Override
		public void shown (String sdk) { Rx.publish(Wrapper.events, Rx.INTERSTITIAL_SHOWN, sdk); }

		@Override
		public void failed (String sdk) { Rx.publish(Wrapper.events, Rx.INTERSTITIAL_FAILED, sdk); }

		@Override
		public void closed (String sdk) { Rx.publish(Wrapper.events, Rx.INTERSTITIAL_CLOSED, sdk); }

		@Override
		public void clicked (String sdk) {
			Logger.d(TAG, "interstitial clicked: " + sdk);
		}
	};

	/**
	 * Double-checked locking on the volatile field; later calls return the first instance and
	 * ignore their arguments.
	 */
	public static Video getInstance (AdInstance adInstance, Activity activity) {
		if (instance == null) {
			synchronized (Video.class) {
				if (instance == null) {
					try { instance = new Video(adInstance, activity); }
					catch (Exception e) { throw new RuntimeException(e); }
				}
			}
		}
		return instance;
	}

	public Video (AdInstance adInstance, Activity activity) {
		// Stored statically so that load can read the activity current at load time.
		Video.adInstance = adInstance;
		Logger.d(TAG, "Video initialization");
		// The unity listener is only registered when the ad instance allows automatic
		// interstitials.
		Event.setVideoAppListener(this);
		if (!adInstance.isDisableAutoInterstitial()) Event.setUnityAppListener(this);
		Event.setInterstitialAppListener(this);

		// Uses the literal "ad_disabled", which is the same string as Rx.AD_DISABLED.
		Rx.subscribeVoid("ad_disabled")
				.subscribe(v -> { if (videoInterface != null) videoInterface.disableAd(); });

		// Loads a new video every time one is closed or fails,
		// and 10 seconds after a request that hasn't loaded.
		Observable.merge(
				interstitialRequested.switchMap(v -> Observable.timer(10, TimeUnit.SECONDS).takeUntil(interstitialLoaded)),
				interstitialClosed,
				interstitialFailed)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(v -> load());
	}

	private void load () {
		// Does nothing until setVideoListener has supplied an interface.
		if (videoInterface != null) videoInterface.loadVideo(adInstance.currentActivity, sdkListener);
	}

	@Override
	public void start () { load(); }

	/**
	 * The interface is read when show is called; with none set, nothing is shown.
	 */
	public static void show () {
		Observable.just(videoInterface)
				.filter(iv -> iv != null)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(iv -> iv.showVideo());
	}

	// Sets the video interface.
	public static void setVideoListener (VideoInterface videoInterfaceSdk) {
		// Unlike Interstitial's setter, this starts no load. A null argument keeps the previous
		// interface.
		if (videoInterfaceSdk != null) videoInterface = videoInterfaceSdk;
	}

}
