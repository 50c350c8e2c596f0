/*
 * Shows the current interstitial entry from Cache. The impression is sent when the screen is
 * created, and a tap on the image opens the market page and then sends the click. The remove-ads
 * button calls Event.showInnerInApp, and the close button finishes the screen.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ad.wrapper.Rx;
import com.ssd.events.Event;
import com.ssd.utils.Logger;

/**
 * Shows the cached static interstitial full screen: the video_banner layout with the video
 * hidden. PROMO_CLOSED is published from onDestroy however the screen is left.
 */
public class InterstitialActivity extends Activity {

    private static final String TAG = "SSDLOG-CacheCrossPromoInterstitialActivity";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_banner);
        // Hiding the video, countdown and sound views of video_banner leaves only the interstitial
        // block on screen.
        findViewById(R.id.video_view).setVisibility(View.GONE);
        findViewById(R.id.video_downcounter).setVisibility(View.GONE);
        findViewById(R.id.sound_button).setVisibility(View.GONE);
        findViewById(R.id.interstitial).setVisibility(View.VISIBLE);

        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(BitmapFactory.decodeFile(take(Cache.INTERSTITIAL_PATH)));
        imageView.setOnClickListener(v -> {
            Logger.i(TAG, "Interstitial clicked");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(take(Cache.MARKET_URL))));
            Network.get(take(Cache.CLICK_URL));
        });
        findViewById(R.id.removeadsbtn).setOnClickListener(v -> Event.showInnerInApp());
        findViewById(R.id.close_cross_image).setOnClickListener(v -> finish());

        Network.get(take(Cache.IMP_URL));
    }

    /**
     * Each call reads the current entry at that moment, so a click after changeInterstitial uses
     * the new entry's URLs rather than those of the image shown.
     */
    private String take(String key) {
        return Cache.take(this, Cache.INTERSTITIAL_KEY, key);
    }

    @Override protected void onDestroy() {
        Rx.publish(Rx.PROMO_CLOSED, TAG);
        super.onDestroy();
    }
}
