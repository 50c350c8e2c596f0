/*
 * Stand-in for the MobFox ad SDK (com.mobfox.sdk.bannerads): what a banner reports.
 */
package com.mobfox.sdk.bannerads;

import android.view.View;

public interface BannerListener {

    void onBannerError(View banner, Exception cause);

    void onBannerLoaded(View banner);

    void onBannerClosed(View banner);

    void onBannerFinished();

    void onBannerClicked(View banner);

    void onNoFill(View banner);
}
