/*
 * Stand-in for the Vungle ad SDK (com.vungle.publisher): options of one play.
 */
package com.vungle.publisher;

public class AdConfig {

    private boolean incentivized;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }
}
