/*
 * Stores disable_ad before the activity starts. It checks that startup reports ads disabled while
 * a rewarded video still loads and rewards 3, and that a later show_interstitial request brings no
 * ad_enabled, no interstitial request and no interstitial or promo show.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ssd.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisabledStartTest {

    @Test
    public void aStartAfterDisableAdStaysAdFreeButRewardedVideoWorks() {
        // What an earlier process stored on disable_ad.
        SharedPreferenceUtils.putBoolean(RuntimeEnvironment.getApplication(), "amad_storage", "disable_ad", true);
        Events events = new Events();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        events.await(Rx.AD_DISABLED);
        events.await(Rx.REWARDED_LOADED);
        RewardedVideo.show();
        assertEquals(3, events.await("rewarded").get("value"));

        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        // Gives the show request time to act, so the empty lists below mean nothing happened
        // rather than nothing yet.
        Events.run(300);
        assertTrue(events.all(Rx.AD_ENABLED).isEmpty());
        assertTrue(events.all(Rx.INTERSTITIAL_REQUESTED).isEmpty());
        assertTrue(events.all(Rx.INTERSTITIAL_SHOWN).isEmpty() && events.all(Rx.PROMO_SHOWN).isEmpty());
    }
}
