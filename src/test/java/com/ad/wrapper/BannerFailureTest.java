package com.ad.wrapper;

import static com.ad.wrapper.BannerTest.later;
import static com.ad.wrapper.BannerTest.showBannerAfter;
import static org.junit.Assert.assertEquals;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerFailureTest {

    static {
        // Installs BannerTest's clock before Wrapper's classes load.
        BannerTest.CLOCK.now();
    }

    @Test
    public void aFailedBannerAsksForAPromoThenRetriesUnlessPaused() {
        ExampleActivity.keysJson = "{\"MobFoxInventoryHash\": \"\"}";
        Events events = new Events();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertEquals("no inventory hash", events.await(Rx.BANNER_FAILED).get("value"));
        // The first promo request fills the slot before any banner view is had.
        assertEquals("Banner@NotInterface", events.await(Rx.SHOW_PROMO_BANNER).get("sender"));
        assertEquals("Banner@No inventory hash", events.await(Rx.SHOW_PROMO_BANNER, 1).get("sender"));

        assertEquals("Banner@No inventory hash", showBannerAfter(events, 15_000));
        events.await(Rx.BANNER_FAILED, 1);
        controller.pause();
        events.await(Rx.ACTIVITY_ON_PAUSE);
        int shows = events.all(Rx.SHOW_BANNER).size();
        later(15_000);
        assertEquals(shows, events.all(Rx.SHOW_BANNER).size());

        // The sender names the failure in capitalised words; an empty word leaves it as it was.
        assertEquals("NoFill", Banner.formatEventSender("no_fill").toBlocking().single());
        assertEquals("no__fill", Banner.formatEventSender("no__fill").toBlocking().single());
    }
}
