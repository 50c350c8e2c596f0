/*
 * Stand-in for the maker's event library (com.ssd.events): holds the wrapper's event bus and the
 * listeners the app side (Unity, interstitial, video) reaches. showInnerInApp() stands in for
 * the in-app billing offer: it logs the request and buys nothing.
 */
package com.ssd.events;

import com.ad.wrapper.ShowInterstitial;
import com.ssd.utils.Logger;

import java.util.Map;

import rx.subjects.SerializedSubject;

public final class Event {

    private static final String TAG = "SSDLOG-Event";

    private static SerializedSubject<Map<String, Object>, Map<String, Object>> events;
    private static ShowInterstitial unityAppListener;
    private static ShowInterstitial interstitialAppListener;
    private static ShowInterstitial videoAppListener;

    public static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> eventBus) {
        events = eventBus;
    }

    public static void setUnityAppListener(ShowInterstitial listener) {
        unityAppListener = listener;
    }

    public static void setInterstitialAppListener(ShowInterstitial listener) {
        interstitialAppListener = listener;
    }

    public static void setVideoAppListener(ShowInterstitial listener) {
        videoAppListener = listener;
    }

    /**
     * The in-app purchase that removes ads. There is no billing service here: nothing is bought.
     */
    public static void showInnerInApp() {
        Logger.i(TAG, "In-app purchase requested: billing is not available, nothing bought");
    }
}
