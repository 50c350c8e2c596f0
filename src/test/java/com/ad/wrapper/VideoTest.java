/*
 * Registers a video wrapper beside Vungle in video-only mode and follows its calls on virtual
 * time. There is no video load while Vungle's interstitial is loaded, and a load follows a
 * show_interstitial request. A failed show is followed by an immediate reload and another ten
 * seconds later, and disable_ad reaches disableAd.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.ad.example.Events;
import com.ad.vungle.Vungle;
import com.ssd.events.SdkListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * A thread-safe list, because io stays on real threads and may add calls while the test reads.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * A video SDK wrapper: each load requests and never loads, a show fails.
     */
    public static class VideoWrapper extends Wrapper {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setVideoInterface(new VideoInterface() {
                // Set by loadVideo; showVideo uses it, so a show must follow a load.
                private SdkListener listener;

                @Override
                public void showVideo() {
                    calls.add("show");
                    listener.failed("TestVideo");
                }

                @Override
                public void loadVideo(Activity activity, SdkListener sdkListener) {
                    calls.add("load");
                    listener = sdkListener;
                    // Reports a request and never a load, so the video never becomes loaded.
                    listener.request("TestVideo");
                }

                @Override
                public void disableAd() {
                    calls.add("disable");
                }
            });
        }
    }

    @Test
    public void videoLoadsOnInterstitialEventsAndShows() throws InterruptedException {
        VirtualTime.install();
        Events events = new Events();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Wrapper.create(activity, "{\"VungleApplicationID\": \"app\", \"vungle_video_only\": true}",
                Vungle.class, VideoWrapper.class);
        // A plain Activity is built, so the test hands its creation to ActivityLifecycle directly.
        ActivityLifecycle.onCreate(activity, null);
        VirtualTime.settle();
        // Vungle's interstitial was requested and loaded: no video load. Video only: no rewarded.
        assertEquals(1, events.all(Rx.INTERSTITIAL_LOADED).size());
        assertTrue(calls.isEmpty() && events.all(Rx.REWARDED_LOADED).isEmpty());

        Rx.publish(Rx.SHOW_INTERSTITIAL, "App");
        VirtualTime.settle();
        assertEquals(Arrays.asList("load"), calls);
        Video.show();
        VirtualTime.settle();
        assertEquals(Arrays.asList("load", "show", "load"), calls);
        // Nine seconds after the failed show the count stays at 3; the tenth second brings the
        // fourth load.
        VirtualTime.pass(9);
        assertEquals(3, calls.size());
        VirtualTime.pass(1);
        assertEquals(Arrays.asList("load", "show", "load", "load"), calls);

        Rx.publish(Rx.DISABLE_AD, "App");
        // Waits in real time, since disable may be handled on an io thread.
        VirtualTime.until(() -> calls.contains("disable"));
    }
}
