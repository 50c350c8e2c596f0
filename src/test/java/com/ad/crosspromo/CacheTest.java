/*
 * Checks, under Robolectric, how Cache picks, deduplicates and resets entries and how
 * CacheCrossPromo.download treats a failed list or media. Each test starts with an empty cache, as
 * the first reset check shows.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * This activity is never created; it serves only as the context for Cache and getFilesDir.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private void video(String path, int weight) throws Exception {
        // Saves a 1x1 video whose end image is the path plus .png, with market, click and
        // impression URLs m, c and i.
        Cache.saveVideo(activity, path, path + ".png", "m", "c", "i", 1, 1, weight);
    }

    @Test
    public void thePickIsWeightedWithinItsKindAndSkipsWeightZero() throws Exception {
        video("/zero", 0);
        Cache.saveBanner(activity, "/banner", "m", "c", "i", 1, 1, 0, 50);
        video("/three", 3);
        video("/one", 1);
        Map<String, Integer> picks = new HashMap<>();
        // Weights 3 and 1 give about 300 and 100 of the 400 picks. /zero never appears, and the
        // banner's weight of 50 does not count, hence two paths.
        for (int i = 0; i < 400; i++) {
            Cache.changeAd(activity, Cache.VIDEO_KEY);
            picks.merge(Cache.take(activity, Cache.VIDEO_KEY, Cache.VIDEO_PATH), 1, Integer::sum);
        }
        assertEquals(2, picks.size());
        assertTrue(picks.get("/three") > picks.get("/one"));
    }

    @Test
    public void aDuplicateIsTheSameKindWithTheSamePathAndKeepsTheFirstRecord() throws Exception {
        video("/v", 1);
        video("/v", 7);
        // The video at /v already recorded /v.png as its end image, yet the first interstitial at
        // /v.png is still kept, because duplicates are matched within a kind.
        Cache.saveInterstitial(activity, "/v.png", "m", "c", "i", 1, 1, 1);
        Cache.saveInterstitial(activity, "/v.png", "m", "c", "i", 1, 1, 1);
        JSONArray cache = Cache.load(activity);
        assertEquals(2, cache.length());
        assertEquals(1, cache.getJSONObject(0).getInt(Cache.WEIGHT));
    }

    private void resetCurrentAds(String logged) throws InterruptedException {
        Cache.resetCurrentAds(activity);
        // The test learns the reset is done from the Rx log message, then clears the log so that
        // the next wait cannot match an old one.
        PromoServer.until(() -> ShadowLog.getLogsForTag("Rx").stream().anyMatch(l -> l.msg.equals(logged)), false);
        ShadowLog.clear();
    }

    @Test
    public void resetCurrentAdsSetsTheFirstEntryOrNoneAndTakeNeedsOne() throws Exception {
        resetCurrentAds("Promo cache: empty");
        video("/v", 1);
        // Saving does not select anything: the cache was empty at the reset, so no video is
        // current yet.
        assertNull(Cache.take(activity, Cache.VIDEO_KEY, Cache.VIDEO_PATH));
        // With no weight of its kind, changeAd keeps the index: still none.
        Cache.changeAd(activity, Cache.BANNER_KEY);
        assertNull(Cache.take(activity, Cache.BANNER_KEY, Cache.MARKET_URL));

        resetCurrentAds("Promo cache: filled");
        assertEquals("/v", Cache.take(activity, Cache.VIDEO_KEY, Cache.VIDEO_PATH));
        // Index 0 for every kind, whatever the first entry is; its missing fields give null.
        assertEquals("m", Cache.take(activity, Cache.BANNER_KEY, Cache.MARKET_URL));
        assertNull(Cache.take(activity, Cache.BANNER_KEY, Cache.BANNER_PATH));
        assertNull(Cache.take(activity, "other_key", Cache.MARKET_URL));
    }

    @Test
    public void aFailedDownloadIsLoggedAndLeavesTheCacheAsItWas() throws Exception {
        PromoServer server = new PromoServer();
        server.image("/i.png");
        // gone.png is never served, so that entry's media download fails and the entry is skipped,
        // while the second entry is stored.
        server.put("/list.json", "[" + server.entry("interstitial_key", "gone", 1, "interstitial_path", "gone.png")
                + ", " + server.entry("interstitial_key", "i", 1, "interstitial_path", "i.png") + "]");
        video("/v", 1);
        try {
            // The list itself is missing, so the stream errors; toBlocking rethrows the error, and
            // the earlier video stays the only entry.
            CacheCrossPromo.download(activity, server.url("/missing.json")).toBlocking().subscribe();
            fail();
        } catch (RuntimeException expected) {
            assertEquals(1, Cache.load(activity).length());
        }

        CacheCrossPromo.download(activity, server.url("/list.json")).toBlocking().subscribe();
        JSONArray cache = Cache.load(activity);
        assertEquals(2, cache.length());
        // Entry 1 follows the earlier video, and its relative i.png was downloaded into the files
        // folder under the same name.
        assertEquals(new File(activity.getFilesDir(), "i.png").getPath(), cache.getJSONObject(1).getString(Cache.INTERSTITIAL_PATH));
        assertFalse(new File(activity.getFilesDir(), "gone.png").exists());
        assertTrue(ShadowLog.getLogsForTag("SSDLOG-CrossPromo").stream().anyMatch(l -> l.msg.contains("gone.png")));
        server.stop();
    }
}
