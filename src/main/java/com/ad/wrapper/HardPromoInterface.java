package com.ad.wrapper;

/**
 * What the hard promo wrapper hands to Wrapper.setHardPromoInterface.
 */
public interface HardPromoInterface {

    void show();
}
