package com.ad.wrapper;

/**
 * Holds the hard promo that AdManager shows when nothing else is available.
 */
final class HardPromo {

    private static HardPromoInterface hardPromoInterface;

    static boolean hasListener() {
        return hardPromoInterface != null;
    }

    static void show() {
        if (hardPromoInterface != null) hardPromoInterface.show();
    }

    /**
     * Null is ignored and the previous interface is kept.
     */
    static void setHardPromoInterface(HardPromoInterface hardPromoInterfaceSdk) {
        if (hardPromoInterfaceSdk != null) hardPromoInterface = hardPromoInterfaceSdk;
    }
}
