/*
 * Follows one Vungle interstitial on virtual time. It is loaded and ready at start, two quick show
 * requests give a single show, and a close and timer restart follow. A show request is then
 * refused while the delay runs, and readiness returns once 60 seconds have passed.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * A field initializer, so VirtualTime is installed before the activity touches Wrapper; JUnit
     * builds a new instance for each test.
     */
    private final Events events = start();

    private static Events start() {
        VirtualTime.install();
        return new Events();
    }

    /**
     * Returns the value under key in the most recent event with this id; fails with an index error
     * when there is none.
     */
    private Object last(String id, String key) {
        List<Map<String, Object>> found = events.all(id);
        return found.get(found.size() - 1).get(key);
    }

    private boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void vungleInterstitialShowsThenTheNextWaitsTheDelay() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        VirtualTime.settle();
        assertEquals("Vungle", last(Rx.INTERSTITIAL_LOADED, "sender"));
        assertEquals(true, last(Rx.INTERSTITIAL_READY, "value"));
        Rx.publish(Rx.IS_COMMERCIAL_LOADED, "App");
        VirtualTime.settle();
        assertEquals(true, last(Rx.COMMERCIAL_IS_LOADED, "value"));

        // A second request within 5 s is dropped, so one interstitial shows.
        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        VirtualTime.settle();
        assertEquals(1, events.all(Rx.INTERSTITIAL_SHOWN).size());
        assertEquals("Vungle", last(Rx.INTERSTITIAL_SHOWN, "sender"));
        assertEquals("Vungle", last(Rx.INTERSTITIAL_CLOSED, "sender"));
        assertEquals(1, events.all(Rx.RESTART_TIMER).size());
        assertEquals(false, last(Rx.INTERSTITIAL_READY, "value"));
        assertEquals("{video_type=Vungle}", String.valueOf(last(Rx.ANALYTIC_EVENT, "map")));

        // Not ready: nothing shows, and the seconds left are logged.
        VirtualTime.pass(10);
        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        VirtualTime.settle();
        assertEquals(1, events.all(Rx.INTERSTITIAL_SHOWN).size());
        assertTrue(logged("remain: 50"));

        // Loaded again at once, but ready only after interstitial_delay (60 s).
        assertEquals(2, events.all(Rx.INTERSTITIAL_LOADED).size());
        // Now at 10 + 49 = 59 s, one short of the delay, so still not ready; one more second
        // reaches 60.
        VirtualTime.pass(49);
        assertEquals(false, last(Rx.INTERSTITIAL_READY, "value"));
        VirtualTime.pass(1);
        // The delay arrives as a long.
        assertEquals(60L, last(Rx.INTERSTITIAL_AFTER_TIME, "value"));
        assertEquals(true, last(Rx.INTERSTITIAL_READY, "value"));
        assertTrue(logged("Interstitial delay: 60"));
    }
}
