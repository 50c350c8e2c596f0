/*
 * Starts with keys for Vungle rewarded video only and cross-promo video off. It checks that Vungle
 * loads, shows, closes and rewards 3, and that the rewarded video loads again. With no
 * interstitial interface set, the interstitial ready event reports promo true but value false.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void vungleRewardedVideoLoadsShowsAndRewards() {
        // Rewarded only, and no cross-promo video.
        ExampleActivity.keysJson = "{\"VungleApplicationID\": \"app\", \"vungle_rewarded_only\": true,"
                + " \"crosspromo_parameters\": {\"standard\": true, \"interstitial\": true, \"video\": false}}";
        Events events = new Events();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Started before Vungle's onCreate, so setting the interface loaded it.
        assertEquals("Vungle", events.await(Rx.REWARDED_LOADED).get("sender"));

        // RewardedVideo.show is static; the sender of the shown event below identifies Vungle as
        // the one that played.
        RewardedVideo.show();
        assertEquals("Vungle", events.await(Rx.REWARDED_SHOWN).get("sender"));
        events.await("rewarded_closed");
        Map<String, Object> reward = events.await("rewarded");
        assertEquals("Vungle", reward.get("sender"));
        assertEquals(3, reward.get("value"));
        events.await(Rx.REWARDED_LOADED, 1);

        // No interstitial is registered; the hard promo alone is not ready without cross-promo video.
        Map<String, Object> ready = events.await(Rx.INTERSTITIAL_READY);
        assertEquals(true, ready.get("promo"));
        assertEquals(false, ready.get("value"));
        assertTrue(events.all("interstitial_interface_set").isEmpty());
    }
}
