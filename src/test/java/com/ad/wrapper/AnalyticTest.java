/*
 * Checks the analytic_event messages the library sends: sdk_info from the versions key when a
 * session starts, and a video_show for each video shown, typed "inner" for the hard promo and
 * "Reward" for a rewarded video. The maps helper polls the recorded events and returns the "map"
 * payload of those whose value matches.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticTest {

    /**
     * As a field it subscribes before the test builds the activity, so no early event is missed.
     */
    private final Events events = new Events();

    /**
     * The maps of the analytic_event with the given value, waiting up to 10 s for the count.
     */
    private List<Map<?, ?>> maps(String value, int count) {
        List<Map<?, ?>> maps = null;
        // Polls up to 500 × 20 ms until the count is reached; the assertion then also fails if
        // more matching events arrived than expected.
        for (int i = 0; i < 500 && (maps == null || maps.size() < count); i++) {
            Events.run(20);
            maps = events.all(Rx.ANALYTIC_EVENT).stream().filter(e -> value.equals(e.get("value")))
                    .map(e -> (Map<?, ?>) e.get("map")).collect(Collectors.toList());
        }
        assertEquals(count, maps.size());
        return maps;
    }

    @Test
    public void sessionStartAndShownAdsGiveAnalyticEvents() {
        // No interstitial, and cross-promo video on: the hard promo is what shows.
        ExampleActivity.keysJson = ExampleActivity.KEYS_JSON.replace("{\"M", "{\"vungle_rewarded_only\": true, \"M");
        // vungle_rewarded_only is put in as the first key, so no interstitial comes from Vungle
        // and the hard promo is what shows.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Rx.publish(Rx.ANALYTIC_EVENT, "App", "value", "session_start");
        Map<?, ?> versions = maps("sdk_info", 1).get(0);
        assertEquals("3.2.4", versions.get("mobfox"));
        assertEquals("5", versions.get("vungle"));

        // Ready from the promo alone, since cross-promo video is needed.
        Map<String, Object> ready = events.await(Rx.INTERSTITIAL_READY);
        assertEquals(true, ready.get("value"));
        assertEquals(false, ready.get("commercial"));
        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        events.await(Rx.PROMO_SHOWN);
        assertEquals("inner", maps("video_show", 1).get(0).get("video_type"));

        // A rewarded video adds a second video_show, so the new one is index 1.
        RewardedVideo.show();
        assertEquals("Reward", maps("video_show", 2).get(1).get("video_type"));
    }
}
