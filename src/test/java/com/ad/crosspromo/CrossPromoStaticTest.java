/*
 * Runs the example app with a list holding one interstitial and one banner, then follows both
 * through display, impression and click. The banner arrives through SHOW_PROMO_BANNER and is added
 * to the layout. The interstitial opens as InterstitialActivity with the video view gone, and
 * destroying it publishes PROMO_CLOSED.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.wrapper.Rx;
import com.ssd.utils.Dips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoStaticTest {

    @Test
    public void aDownloadedBannerFillsTheBannerSlotAndTheStaticInterstitialIsShownWithoutVideo() throws Exception {
        PromoServer server = new PromoServer();
        server.image("/i.png");
        server.image("/b.png");
        // The interstitial's media is a full URL and the banner's a path from the server root;
        // both resolve through new URL(list, path) in media.
        server.put("/list.json", "[" + server.entry("interstitial_key", "i", 1, "interstitial_path", server.url("/i.png"))
                + ", " + server.entry("banner_key", "b", 1, "banner_path", "/b.png") + "]");
        Events events = new Events();
        ExampleActivity app = server.startApp("/list.json",
                ads -> ads.hasCrossPromoInterstitialCached() && ads.hasCrossPromoBannerCached()).get();

        // No MobFox banner here, so Banner asks for the promo banner and shows it.
        View banner = (View) events.await(Rx.PROMO_BANNER_LOADED).get("value");
        // This is the impression that the SHOW_PROMO_BANNER handler sends right after publishing
        // the view.
        server.awaitHit("/imp_b");
        PromoServer.until(() -> banner.getParent() != null, true);
        // GetBanner sizes the view in dp, so 320 dp is compared after the same pixel conversion.
        assertEquals(Dips.dipsToIntPixels(320, app), banner.getLayoutParams().width);
        server.click(banner, app, "b");

        ActivityController<InterstitialActivity> screen = server.show(events, app, InterstitialActivity.class, "i");
        InterstitialActivity interstitial = screen.get();
        assertEquals(View.GONE, interstitial.findViewById(R.id.video_view).getVisibility());
        ImageView image = interstitial.findViewById(R.id.imageView);
        assertNotNull(image.getDrawable());
        server.click(image, interstitial, "i");
        interstitial.findViewById(R.id.close_cross_image).performClick();
        assertTrue(interstitial.isFinishing());
        // PROMO_CLOSED comes from onDestroy, so the finished screen must be destroyed before the
        // event can arrive.
        screen.pause().stop().destroy();
        events.await(Rx.PROMO_CLOSED);
        server.stop();
    }
}
