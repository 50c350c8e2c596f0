/*
 * Stand-in for the Vungle ad SDK (com.vungle.publisher): an ad service that can't be had here.
 * init makes an ad playable; a play reports its start and a successful end at once, then the
 * next ad is playable again.
 */
package com.vungle.publisher;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();

    private List<EventListener> listeners = Arrays.asList();
    private boolean adPlayable;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        setAdPlayable(appId != null && !appId.isEmpty());
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners = Arrays.asList(eventListeners);
    }

    public boolean isAdPlayable() {
        return adPlayable;
    }

    public void playAd() {
        playAd(new AdConfig());
    }

    public void playAd(AdConfig config) {
        if (!adPlayable) {
            for (EventListener l : listeners) l.onAdUnavailable("no ad is playable");
            return;
        }
        setAdPlayable(false);
        for (EventListener l : listeners) l.onAdStart();
        for (EventListener l : listeners) l.onAdEnd(true, false);
        setAdPlayable(true);
    }

    /**
     * The stand-in plays at once, so there is no playback to pause or resume.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    private void setAdPlayable(boolean playable) {
        adPlayable = playable;
        for (EventListener l : listeners) l.onAdPlayableChanged(playable);
    }
}
