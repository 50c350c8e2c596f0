/*
 * Keeps one interstitial ad provider behind a lazily created singleton and drives its loading
 * through the Rx event bus. setInterstitialInterface stores the provider and publishes an
 * interface-set event. That event and each closed event start a loop in the constructor that calls
 * loadInterstitial at once, then every 10 seconds until a loaded event arrives. Because the loop
 * uses switchMap, a new trigger cancels any loop still running. The sdkListener handed to the
 * provider turns its callbacks back into bus events, and so feeds the loop.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.Event;
import com.ssd.events.SdkListener;
import com.ssd.utils.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class Interstitial extends ShowInterstitial {

	private static final String TAG = "SSDLOG-Wrapper-interstitial";

	private static volatile Interstitial  instance;
	private static InterstitialInterface  interstitialInterface;

	private static Observable<Void> interstitialLoaded = Rx.subscribeVoid(Rx.INTERSTITIAL_LOADED);
	private static Observable<Void> interstitialClosed = Rx.subscribeVoid(Rx.INTERSTITIAL_CLOSED);

	/**
	 * Forwards each provider callback to the bus under the matching interstitial id, with the
	 * provider name as sender; clicks are only logged.
	 */
	private static SdkListener sdkListener = new SdkListener() {
		@Override
		public void request (String sdk) { Rx.publish(Rx.INTERSTITIAL_REQUESTED, sdk); }

		@Override
		public void loaded (String sdk) { Rx.publish(Rx.INTERSTITIAL_LOADED, sdk); }

		@Override
		public void shown (String sdk) { Rx.publish(Rx.INTERSTITIAL_SHOWN, sdk); }

		@Override
		public void failed (String sdk) { Rx.publish(Rx.INTERSTITIAL_FAILED, sdk); }

		@Override
		public void closed (String sdk) { Rx.publish(Rx.INTERSTITIAL_CLOSED, sdk); }

		@Override
		public void clicked (String sdk) {
			Logger.d(TAG, "interstitial clicked: " + sdk);
		}
	};

	/**
	 * Double-checked locking on the volatile field builds at most one instance; later calls return
	 * it and ignore their arguments. A constructor failure is rethrown unchecked.
	 */
	public static Interstitial getInstance (AdInstance adInstance, Activity activity) {
		if (instance == null) {
			synchronized (Interstitial.class) {
				if (instance == null) {
					try { instance = new Interstitial(adInstance, activity); }
					catch (Exception e) { throw new RuntimeException(e); }
				}
			}
		}
		return instance;
	}

	public Interstitial (AdInstance adInstance, Activity activity) {
		Logger.d(TAG, "Interstitial initialization");
		// The unity listener is only registered when the ad instance allows automatic
		// interstitials.
		if (!adInstance.isDisableAutoInterstitial()) Event.setUnityAppListener(this);
		Event.setInterstitialAppListener(this);

		// An ad-disabled event goes to whatever interface is set at that moment; before one is
		// set, the event is dropped.
		Rx.subscribeVoid(Rx.AD_DISABLED)
				.subscribe(v -> {
					if (interstitialInterface != null) interstitialInterface.disableAd();
				});

		// Loads a new interstitial when the interface is set and every time one is closed,
		// retrying every 10 seconds until one is loaded.
		Observable.merge(interstitialClosed, Rx.subscribeVoid("interstitial_interface_set"))
				.switchMap(v -> Observable.interval(10, TimeUnit.SECONDS)
						.startWith(-1L)
						.takeUntil(interstitialLoaded))
				.observeOn(AndroidSchedulers.mainThread())
				.map(x -> interstitialInterface)
				.filter(interstitialInterface -> interstitialInterface != null)
				.subscribe(interstitialInterface -> interstitialInterface.loadInterstitial(adInstance.currentActivity, sdkListener));
	}

	@Override
	public void start () {}

	/**
	 * The interface is read when show is called, not when the main thread runs the call; with none
	 * set, nothing is shown and no error is raised.
	 */
	public static void show () {
		Observable.just(interstitialInterface)
				.filter(interstitialInterface -> interstitialInterface != null)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(interstitialInterfaceMainThread -> interstitialInterfaceMainThread.showInterstitial());
	}

	// Sets the Interstitial interface and starts loading one.
	public static void setInterstitialInterface (InterstitialInterface interstitialInterfaceSdk) {
		// A null argument is ignored, which keeps the previous interface and publishes nothing.
		if (interstitialInterfaceSdk != null) {
			interstitialInterface = interstitialInterfaceSdk;
			Rx.publish("interstitial_interface_set", "Interstitial");
		}
	}
}
