/*
 * Runs the example app with a list holding one video entry under /promo, then plays it in
 * VideoActivity. The clip comes from the files folder, back is ignored while it plays, and after
 * completion the end image shows, can be clicked, and back then finishes the screen.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ad.wrapper.AdInstance;
import com.ad.wrapper.Rx;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoVideoTest {

    @Test
    public void aDownloadedVideoIsShownWhenNoCommercialIsLoaded() throws Exception {
        PromoServer server = new PromoServer();
        server.put("/promo/v.mp4", "video");
        server.image("/promo/end.png");
        server.put("/promo/list.json", "[" + server.entry("video_key", "v", 1,
                "video_path", "v.mp4", "interstitial_path", "end.png") + "]");
        Events events = new Events();
        ExampleActivity app = server.startApp("/promo/list.json", AdInstance::hasCrossPromoVideoCached).get();

        ActivityController<VideoActivity> screen = server.show(events, app, VideoActivity.class, "v");
        VideoActivity video = screen.get();
        VideoView videoView = video.findViewById(R.id.video_view);
        // Only the file name is kept, so the clip sits directly in the files folder.
        assertEquals(new File(app.getFilesDir(), "v.mp4").getPath(), shadowOf(videoView).getVideoPath());
        video.onBackPressed();
        assertFalse(video.isFinishing());

        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        ImageView image = video.findViewById(R.id.imageView);
        // The test polls because the end image need not be set as soon as the completion callback
        // returns.
        PromoServer.until(() -> image.getDrawable() != null, true);
        assertEquals(View.VISIBLE, video.findViewById(R.id.interstitial).getVisibility());
        server.click(image, video, "v");
        video.onBackPressed();
        assertTrue(video.isFinishing());
        screen.pause().stop().destroy();
        events.await(Rx.PROMO_CLOSED);
        server.stop();
    }
}
