/*
 * Brings the example activity to a shown banner and a ready interstitial, then publishes
 * disable_ad. It checks that the flag is stored, that the banner shrinks to zero and its popup
 * hides, and that Vungle logs DisableAd. Later show and loaded requests play nothing, though
 * events are still logged.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ssd.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisableAdTest {

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.tag.equals(tag) && item.msg.equals(msg));
    }

    @Test
    public void disableAdStoresItRemovesTheBannerAndStopsInterstitials() {
        Events events = new Events();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        events.await(Rx.BANNER_SHOWN);
        events.await(Rx.INTERSTITIAL_READY); // so show_interstitial would show
        // The application's latest popup window is taken as the banner's; it must show now and
        // hide after banner_disable.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        Rx.publish(Rx.DISABLE_AD, "App");
        events.await(Rx.AD_DISABLED);
        // getBoolean gives false for a key that was never stored, so true proves that disable_ad
        // was written.
        assertTrue(SharedPreferenceUtils.getBoolean(activity, "amad_storage", "disable_ad"));
        assertEquals(0, events.await(Rx.BANNER_HEIGHT, 1).get("value"));
        assertEquals(0, events.await(Rx.BANNER_WIDTH, 1).get("value"));
        events.await(Banner.BANNER_DISABLE);
        assertFalse(popup.isShowing());
        assertTrue(logged("SSDLOG-Vungle", "DisableAd"));

        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        // Sent as a query; the reply is the commercial_is_loaded event awaited next.
        Rx.publish(Rx.IS_COMMERCIAL_LOADED, "App");
        events.await(Rx.COMMERCIAL_IS_LOADED);
        // Leaves time for any show to start before the negative check below.
        Events.run(300);
        // Vungle plays nothing (its interstitial listener is gone).
        assertFalse(logged("SSDLOG-Vungle", "onAdStart"));
        // Every event is still logged after banner_disable.
        assertTrue(logged("Rx", "AdManager: commercial_is_loaded, true"));
    }
}
