/*
 * Stand-in for the MobFox ad SDK (com.mobfox.sdk.bannerads): an ad service that can't be had
 * here. The banner is a plain coloured placeholder; it "loads" when an inventory hash is set and
 * reports clicks.
 */
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Banner extends View {

    private String inventoryHash;
    private BannerListener listener;
    private int adspaceWidth;
    private int adspaceHeight;

    public Banner(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(21, 101, 192));
        setOnClickListener(view -> {
            if (listener != null) listener.onBannerClicked(this);
        });
    }

    public void setInventoryHash(String inventoryHash) {
        this.inventoryHash = inventoryHash;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setAdspace_width(int width) {
        adspaceWidth = width;
    }

    public void setAdspace_height(int height) {
        adspaceHeight = height;
    }

    /**
     * Reports onBannerLoaded when there is an inventory hash, else onBannerError.
     */
    public void load() {
        if (listener == null) return;
        if (inventoryHash == null || inventoryHash.isEmpty()) {
            listener.onBannerError(this, new Exception("no inventory hash"));
        } else {
            listener.onBannerLoaded(this);
        }
    }

    /**
     * The placeholder has no refresh of its own to pause or resume.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
