/*
 * Stand-in for the maker's event library (com.ssd.events): what an ad SDK wrapper reports, each
 * call naming the SDK.
 */
package com.ssd.events;

public interface SdkListener {

    void request(String sdk);

    void loaded(String sdk);

    void shown(String sdk);

    void failed(String sdk);

    void closed(String sdk);

    void clicked(String sdk);
}
