/*
 * Stand-in for the maker's event library (com.ssd.events): an SdkListener that also reports the
 * reward of a rewarded video.
 */
package com.ssd.events;

public interface SdkListenerReward extends SdkListener {

    void rewarded(String sdk, int amount);
}
