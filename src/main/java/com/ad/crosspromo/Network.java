package com.ad.crosspromo;

import com.ad.hardpromo.Rx;
import com.ssd.utils.Logger;

/**
 * Statistics hits (impressions and clicks) of the cross promo.
 */
final class Network {
    private static final String TAG = "SSDLOG-CrossPromo-network";

    /**
     * GETs the URL on the io scheduler, which logs the response code. A null or failing URL is
     * logged, never thrown.
     */
    static void get(String url) {
        Rx.Network.GET(url).subscribe(code -> {}, e -> Logger.e(TAG, "GET " + url + " failed: " + e));
    }
}
