/*
 * Tests PlayerActivity on its own, started with a bare intent rather than from AdManager. The
 * @Before step registers the video metadata, builds the example app, waits for HardPromo to have a
 * pick, and then builds the player and waits for its countdown. The tests drive the video's
 * listeners by hand to check the mute button, closing, back handling and media errors.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private PlayerActivity player;
    private VideoView video;

    @Before
    public void playThePickedPromo() {
        HardPromoTest.registerVideo();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // toBlocking().first() returns the current pick at once; the loop polls up to 500 × 20 ms
        // until it is not null, because the player needs a picked promo to play.
        for (int i = 0; i < 500 && HardPromo.randomPromoObservable.toBlocking().first() == null; i++) Events.run(20);
        player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup().get();
        HardPromoTest.awaitPlaying(player);
        video = player.findViewById(R.id.video_view);
    }

    private int soundImage() {
        // Reads the resource id the button's drawable was made from, which shows whether
        // mute_button or unmute_button is set.
        return shadowOf(((ImageButton) player.findViewById(R.id.sound_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void muteTogglesTheVolumeAndTheButtonAndCloseFinishes() {
        MediaPlayer mp = new MediaPlayer();
        ShadowMediaPlayer shadowMp = shadowOf(mp);
        // The player gets its MediaPlayer through onPrepared, so the volume checks read this
        // shadowed instance.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        Events.run(50);
        // Starts at full volume 1; the first click sets 0 and mute_button, the second sets 1 again
        // and unmute_button.
        assertEquals(1f, shadowMp.getLeftVolume(), 0f);
        View sound = player.findViewById(R.id.sound_button);
        sound.performClick();
        Events.run(50);
        assertEquals(0f, shadowMp.getLeftVolume(), 0f);
        assertEquals(R.drawable.mute_button, soundImage());
        sound.performClick();
        Events.run(50);
        assertEquals(1f, shadowMp.getRightVolume(), 0f);
        assertEquals(R.drawable.unmute_button, soundImage());
        player.findViewById(R.id.close_cross_image).performClick();
        Events.run(50);
        assertTrue(player.isFinishing());
    }

    @Test
    public void backIsIgnoredUntilTheVideoCompletes() {
        // Back is ignored while the video is still playing; it finishes only once the interstitial
        // is showing.
        player.onBackPressed();
        Events.run(50);
        assertFalse(player.isFinishing());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Events.run(100);
        assertEquals(View.VISIBLE, player.findViewById(R.id.interstitial).getVisibility());
        player.onBackPressed();
        Events.run(50);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aMediaErrorShowsTheInterstitialAndBackFinishes() {
        // onError returning true means the player handled the error itself; it hides the video
        // (INVISIBLE) and shows the interstitial, as after a completion.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        Events.run(100);
        assertEquals(View.VISIBLE, player.findViewById(R.id.interstitial).getVisibility());
        assertEquals(View.INVISIBLE, video.getVisibility());
        player.onBackPressed();
        Events.run(50);
        assertTrue(player.isFinishing());
    }
}
