/*
 * Checks startup and teardown of the example activity. The keys are published as app_json and set
 * the three cross-promo flags, each lifecycle step is published as an event, and each of the four
 * wrappers logs its instantiation under a debug build. A second test checks that debug reads true
 * for the test application and false for a context reporting another package name, for Wrapper and
 * both promo activities.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.ad.crosspromo.VideoActivity;
import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.hardpromo.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void createPublishesTheKeysAndLifecycleReachesTheWrappers() {
        Events events = new Events();
        // setup() takes the activity through create, start and resume to a visible window, which
        // the resume and attached-to-window events below rely on.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();

        JSONObject keys = (JSONObject) events.await(Rx.APP_JSON).get("value");
        assertEquals("example-inventory-hash", keys.optString("MobFoxInventoryHash"));
        assertTrue(AdInstance.isCrossPromoStandardNeeded && AdInstance.isCrossPromoInterstitialNeeded
                && AdInstance.isCrossPromoVideoNeeded);
        assertEquals(controller.get(), events.await(Rx.ACTIVITY_ON_CREATE).get("value"));
        events.await(Rx.ACTIVITY_ON_RESUME);
        events.await(Rx.ACTIVITY_ON_ATTACHED_TO_WINDOW);
        // Vungle's onCreate, reached through ActivityLifecycle, hands in its interstitial.
        events.await("interstitial_interface_set");

        // Finishes the lifecycle by hand, since setup() stopped at resumed.
        controller.pause().stop().destroy();
        events.await(Rx.ACTIVITY_ON_PAUSE);
        events.await(Rx.ACTIVITY_ON_DESTROY);

        // A debug BuildConfig in the app's package: level 2, so every wrapper and event is logged.
        List<String> logged = new ArrayList<>();
        // Tag and message are joined in the same form as the lines checked below.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged.add(item.tag + ": " + item.msg);
        for (String wrapper : new String[]{"com.ad.mobfox.Mobfox", "com.ad.vungle.Vungle",
                "com.ad.hardpromo.HardPromo", "com.ad.crosspromo.CacheCrossPromo"}) {
            assertTrue(logged.contains("SSDLOG-Wrapper: Instantiated: " + wrapper));
        }
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("Rx: SSDLOG-Wrapper: app_json")));
    }

    @Test
    public void onlyADebugBuildConfigTurnsDebugOn() {
        assertTrue(Wrapper.getBuildConfigDebugValue(RuntimeEnvironment.getApplication()));
        // A release build whose application id is not BuildConfig's package.
        Context renamed = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.ad.renamed";
            }
        };
        assertFalse(Wrapper.getBuildConfigDebugValue(renamed));
        assertFalse(PlayerActivity.getBuildConfigDebugValue(renamed));
        assertFalse(VideoActivity.getBuildConfigDebugValue(renamed));
    }
}
