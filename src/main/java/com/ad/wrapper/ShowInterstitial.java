package com.ad.wrapper;

/**
 * An ad format that the app side can start.
 */
public abstract class ShowInterstitial {

	/**
	 * Seconds between two interstitials.
	 */
	public static final int INTERSTITIAL_COOLDOWN = 60;

	public abstract void start ();

	/**
	 * Restarts AdManager's timer, which counts the seconds until the next interstitial may show.
	 */
	public static void startCanShowTimer (int cooldown) {
		Rx.publish(Rx.RESTART_TIMER, "ShowInterstitial", "value", cooldown);
	}
}
