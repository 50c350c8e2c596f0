/*
 * Starts the example activity with keys that are not JSON and with assets lacking the project and
 * promo files. It checks that startup still publishes an empty app_json, that the AdManager and
 * SSDLOG-HardPromo tags each log a FileNotFoundException, and that no error reaches RxJava's
 * global error hook.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
public class BrokenStartTest {

    /** An app whose assets hold neither am_project.txt nor promo_video.json. */
    public static class NoAssetsActivity extends ExampleActivity {
        @Override
        public AssetManager getAssets() {
            // The system resources' assets hold none of the app's files, so opening either file
            // fails.
            return Resources.getSystem().getAssets();
        }
    }

    private static boolean loggedError(String tag) {
        // Matched as a substring, since an error may be logged as a whole stack trace.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains("FileNotFoundException"));
    }

    @Test
    public void keysThatAreNotJsonAndMissingAssetsAreLoggedNotThrown() {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects the errors RxJava would otherwise hand to its default handler; the last
        // assertion needs this list to stay empty.
        RxJavaHooks.setOnError(unhandled::add);
        ExampleActivity.keysJson = "not json";
        Events events = new Events();
        Robolectric.buildActivity(NoAssetsActivity.class).setup();
        assertEquals("{}", events.await(Rx.APP_JSON).get("value").toString());
        // Polls until both tags have logged, with 500 rounds as the bound.
        for (int i = 0; i < 500 && !(loggedError("AdManager") && loggedError("SSDLOG-HardPromo")); i++) Events.run(20);
        assertTrue(loggedError("AdManager") && loggedError("SSDLOG-HardPromo"));
        assertEquals(new ArrayList<>(), unhandled);
    }
}
