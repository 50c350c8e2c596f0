/*
 * Checks that when no promo video can be resolved, asking for an interstitial starts no player.
 * NoVideoActivity reports the package com.ad.none, so HardPromo looks for the videos in that
 * package's res/raw, finds none, and logs "Can't resolve promo" under SSDLOG-HardPromo instead of
 * showing.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.wrapper.Wrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NoPromoTest {

    /** An app whose res/raw holds none of promo_video.json's videos. */
    public static class NoVideoActivity extends ExampleActivity {
        @Override
        public String getPackageName() {
            // The package name decides where the promo videos are looked up.
            return "com.ad.none";
        }
    }

    @Test
    public void withNoResolvableVideoNothingIsShown() {
        ExampleActivity.keysJson = "{\"crosspromo_parameters\": {\"standard\": true, \"interstitial\": true, \"video\": true}}";
        Events events = new Events();
        ExampleActivity app = Robolectric.buildActivity(NoVideoActivity.class).setup().get();
        events.await("interstitial_ready");
        com.ad.wrapper.Rx.publish(Wrapper.events, "show_interstitial", "test");
        events.await("promo_shown");
        // Gives 300 ms for a late start of the player, so the null check below is not passed just
        // because it ran too early.
        Events.run(300);
        assertNull(shadowOf(app).peekNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("SSDLOG-HardPromo").stream()
                .anyMatch(log -> log.msg.equals("Can't resolve promo")));
    }
}
