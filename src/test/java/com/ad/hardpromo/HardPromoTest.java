/*
 * Runs the hard promo from interstitial to result with no commercial network configured.
 * registerVideo gives Robolectric's media retriever the size and duration of the raw promo
 * resource, and awaitPlaying polls the player's countdown until the media has been read. The test
 * asks for an interstitial and catches the PlayerActivity that AdManager starts for a result. It
 * then builds that player, ends its video, clicks through to the store and returns. Finally it
 * hands the result back to the app, which must restart the timer and pick a new promo.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.wrapper.Wrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HardPromoTest {

    /** The placeholder's metadata: 64x36, 2 s. */
    static void registerVideo() {
        // The URI must match the one the player sets on its VideoView (checked below); metadata
        // filed under any other source would not be found by the shadow retriever.
        DataSource video = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.ad.wrapper/raw/promo"));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        // The duration is in milliseconds: 2000 gives the countdown text "2" that the test checks.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    /** Waits until the player shows the countdown, its media read. */
    static void awaitPlaying(PlayerActivity player) {
        TextView counter = player.findViewById(R.id.video_downcounter);
        // Polls at most 200 times at 20 ms, about 4 s, while the text is empty; the last 100 ms
        // gives work posted after the first tick time to run.
        for (int i = 0; i < 200 && counter.getText().length() == 0; i++) Events.run(20);
        Events.run(100);
    }

    @Test
    public void showInterstitialPlaysThePromoAndTheResultPicksAgain() {
        // No Vungle: no commercial, so the hard promo is what AdManager shows.
        ExampleActivity.keysJson = "{\"crosspromo_parameters\": {\"standard\": true, \"interstitial\": true, \"video\": true}}";
        registerVideo();
        Events events = new Events();
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The "promo" flag shows that readiness came from the hard promo, as no Vungle key is
        // given.
        assertEquals(true, events.await("interstitial_ready").get("promo"));

        com.ad.wrapper.Rx.publish(Wrapper.events, "show_interstitial", "test");
        events.await("promo_shown");
        ShadowActivity shadowApp = shadowOf(app.get());
        // The player is started only after looper work, so this polls up to 100 × 20 ms before
        // taking the intent.
        for (int i = 0; i < 100 && shadowApp.peekNextStartedActivityForResult() == null; i++) Events.run(20);
        ShadowActivity.IntentForResult started = shadowApp.getNextStartedActivityForResult();
        // The same intent is passed back later through receiveResult, so it has to be kept.
        assertEquals(228, started.requestCode);
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        PlayerActivity activity = player.get();
        awaitPlaying(activity);
        // Landscape while the video plays; after completion the check further down expects
        // portrait, with the interstitial layout visible.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("2", ((TextView) activity.findViewById(R.id.video_downcounter)).getText().toString());
        VideoView video = activity.findViewById(R.id.video_view);
        assertEquals("android.resource://com.ad.wrapper/raw/promo", shadowOf(video).getVideoURIString());

        // The completion listener is called by hand, which is how the player learns the video
        // ended.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Events.run(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitial).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        activity.findViewById(R.id.imageView).performClick();
        Events.run(100);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.ad.example"), market.getData());
        // Pausing and resuming after the store opens is what makes the player finish.
        player.pause().resume();
        Events.run(100);
        assertTrue(activity.isFinishing());
        // Only destroying the player brings promo_closed and the first restart_timer, sent by
        // AdManager.
        player.pause().stop().destroy();
        events.await("promo_closed");
        assertEquals("AdManager", events.await("restart_timer").get("sender"));

        // The result, forwarded to ActivityLifecycle, picks a fresh promo and restarts the timer.
        List<HardPromo.Promo> picks = new CopyOnWriteArrayList<>();
        // skip(1) drops the first value delivered on subscribing, the pick already held, so that
        // only a pick made after the result is counted.
        HardPromo.randomPromoObservable.skip(1).subscribe(picks::add);
        shadowApp.receiveResult(started.intent, Activity.RESULT_OK, null);
        // Index 1 is the second restart_timer; this one comes from the forwarded result, not from
        // the close.
        assertEquals("ShowInterstitial", events.await("restart_timer", 1).get("sender"));
        for (int i = 0; i < 100 && picks.isEmpty(); i++) Events.run(20);
        assertEquals("promo.mp4", picks.get(0).video);
    }
}
