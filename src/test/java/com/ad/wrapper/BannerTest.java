/*
 * Tests the MobFox banner in its popup, with time controlled by a test clock. The static block
 * installs CLOCK into RxJava's computation scheduler before Wrapper's classes load, so the
 * banner's timers wait for later(); BannerFailureTest touches CLOCK to get the same set-up.
 * showBannerAfter checks that a refresh comes exactly on time, and assertLaidOut reads the popup's
 * views and RelativeLayout rules. The single test covers the first show, refresh rates, hiding,
 * pause and resume, a restart with a new position, and clicks.
 */
package com.ad.wrapper;

import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ad.example.Events;
import com.ad.example.ExampleActivity;
import com.ssd.ssdconfigsparser.ProjectParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class BannerTest {

    /**
     * Timers and delays on the computation scheduler wait for this clock; its other work runs on
     * the real threads. Installed before Wrapper's classes first build their chains.
     */
    static final TestScheduler CLOCK = new TestScheduler();

    static {
        // Only delays go to the test clock; immediate work still runs on the real computation
        // threads, so event chains flow while timers stay put.
        RxJavaHooks.setOnComputationScheduler(real -> new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker now = real.createWorker(), later = CLOCK.createWorker();
                return new Worker() {
                    @Override
                    public Subscription schedule(Action0 action) {
                        return now.schedule(action);
                    }

                    @Override
                    public Subscription schedule(Action0 action, long delay, TimeUnit unit) {
                        // Scheduling from other threads and advancing in later() both lock CLOCK,
                        // so its queue is never changed while due actions are being taken from it.
                        synchronized (CLOCK) {
                            return later.schedule(action, delay, unit);
                        }
                    }

                    @Override
                    public long now() {
                        // Time reads come from CLOCK as well, so they agree with the delays queued
                        // on it.
                        return CLOCK.now();
                    }

                    @Override
                    public void unsubscribe() {
                        now.unsubscribe();
                        later.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        // Reports only the real worker's state, which unsubscribe() ends together
                        // with the clock worker.
                        return now.isUnsubscribed();
                    }
                };
            }
        });
    }

    /**
     * Moves the clock on (the timers due fire on this thread), then lets the events they start arrive.
     */
    static void later(long millis) {
        synchronized (CLOCK) {
            CLOCK.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        }
        // The timers fire on the calling thread during advanceTimeBy; the events they publish
        // still need the main looper run to reach subscribers.
        Events.run(100);
    }

    /**
     * A show_banner comes the given time from now, and not 100 ms before.
     */
    static Object showBannerAfter(Events events, long millis) {
        int shows = events.all(Rx.SHOW_BANNER).size();
        // For 15000 this moves 14900 ms and expects no new show_banner, then 100 ms more and waits
        // for the one at index shows.
        later(millis - 100);
        assertEquals(shows, events.all(Rx.SHOW_BANNER).size());
        later(100);
        return events.await(Rx.SHOW_BANNER, shows).get("sender");
    }

    private static List<Integer> rules(View view) {
        // getRules() is indexed by verb, with non-zero meaning the rule is set, so the list comes
        // out in ascending verb order; expected lists must be written in that order.
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        List<Integer> set = new ArrayList<>();
        for (int verb = 0; verb < rules.length; verb++) if (rules[verb] != 0) set.add(verb);
        return set;
    }

    /**
     * The popup shows at the gravity; its Substrate holds the banner at the rules, and the cross
     * container whose cross sits at the corner rules. At xxhdpi the 50 dp banner is 150 px high,
     * the cross 150 * 3 / 7 = 64 px.
     */
    private static View assertLaidOut(View banner, int gravity, List<Integer> at, List<Integer> corner) {
        // popupWindow is a private static field, read by reflection.
        PopupWindow popup = ReflectionHelpers.getStaticField(Banner.class, "popupWindow");
        assertTrue(popup.isShowing());
        assertEquals(gravity, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
        ViewGroup substrate = (ViewGroup) popup.getContentView();
        assertEquals(2, substrate.getChildCount());
        assertEquals(banner, substrate.getChildAt(0));
        assertEquals(150, banner.getLayoutParams().height);
        ViewGroup crossBox = (ViewGroup) substrate.getChildAt(1);
        // The box is 960 px, the 320 dp banner at 3×, plus one 64 px cross in width, and 150 px
        // plus 32 in height.
        assertEquals(Arrays.asList(960 + 64, 150 + 32),
                Arrays.asList(crossBox.getLayoutParams().width, crossBox.getLayoutParams().height));
        assertEquals(at, rules(banner));
        assertEquals(at, rules(crossBox));
        View cross = crossBox.getChildAt(0);
        assertEquals(64, cross.getLayoutParams().width);
        assertEquals(corner, rules(cross));
        return cross;
    }

    @Test
    public void theBannerShowsInItsPopupWithTheCrossRefreshesHidesAndTakesClicks() throws Exception {
        Events events = new Events();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // banner_get carries the view that the later checks compare with the popup's first child.
        View banner = (View) events.await(Banner.BANNER_GET).get("value");
        assertTrue(banner instanceof com.mobfox.sdk.bannerads.Banner);
        events.await(Rx.BANNER_LOADED);
        // The step from loaded to shown waits on the computation scheduler, so banner_shown never
        // arrives unless the clock is moved.
        later(100);
        events.await(Rx.BANNER_SHOWN);
        // All event ids joined by spaces, matched in order; the message shows the whole sequence
        // when it fails.
        String order = events.seen.stream().map(e -> (String) e.get("id")).collect(Collectors.joining(" "));
        assertTrue(order, Pattern.compile("activity_on_attached_to_window .*show_banner .*banner_enable "
                + ".*banner_get .*banner_load .*banner_loaded .*banner_shown").matcher(order).find());
        assertEquals(50, events.await(Rx.BANNER_HEIGHT).get("value"));
        assertEquals(320, events.await(Rx.BANNER_WIDTH).get("value"));
        // am_project.txt: bottom, center.
        assertLaidOut(banner, Gravity.BOTTOM, Arrays.asList(ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL),
                Arrays.asList(ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT));

        // A new rate counts from the next shown banner.
        Rx.publish(Rx.SET_BANNER_REFRESH_RATE, "App", "value", 5_000);
        // The refresh already scheduled keeps the old 15 s; only the one after it uses the new 5
        // s.
        assertEquals("Banner@Scheduled", showBannerAfter(events, 15_000));
        events.await(Rx.BANNER_LOADED, 1);
        later(100);
        showBannerAfter(events, 5_000);
        events.await(Rx.BANNER_LOADED, 2);

        PopupWindow popup = ReflectionHelpers.getStaticField(Banner.class, "popupWindow");
        // Hiding publishes banner_disable and closes the popup; showing it again brings a
        // show_banner from Popup at once, without moving the clock.
        Rx.publish(Rx.BANNER_VISIBLE, "App", "value", false);
        events.await(Banner.BANNER_DISABLE);
        assertFalse(popup.isShowing());
        int shows = events.all(Rx.SHOW_BANNER).size();
        Rx.publish(Rx.BANNER_VISIBLE, "App", "value", true);
        assertEquals("Banner@Popup", events.await(Rx.SHOW_BANNER, shows).get("sender"));
        assertTrue(popup.isShowing());
        events.await(Rx.BANNER_LOADED, 3);

        controller.pause();
        events.await(Rx.ACTIVITY_ON_PAUSE);
        assertFalse(popup.isShowing());
        controller.resume();
        events.await(Rx.ACTIVITY_ON_RESUME, 1);
        // After a resume the show waits on the clock; 500 ms is enough for it to come.
        later(500);
        events.await(Rx.SHOW_BANNER, shows + 1);
        assertTrue(popup.isShowing());
        events.await(Rx.BANNER_LOADED, 4);

        // A restart builds a new popup; the banner is laid out in it again, here at top, right.
        ReflectionHelpers.setStaticField(ProjectParser.class, "instance", ReflectionHelpers.callConstructor(
                ProjectParser.class, ClassParameter.from(JSONObject.class, new JSONObject(
                        "{cross_ad: true, vertical_banner_position: top, horizontal_banner_position: right}"))));
        // The parser instance is replaced before the stop, so the popup built on restart reads top
        // and right.
        controller.pause().stop();
        events.await(Rx.ACTIVITY_ON_PAUSE, 1);
        controller.restart().start().resume();
        // The fifth banner_loaded carries the view made after the restart, which replaces the old
        // reference.
        banner = (View) events.await(Rx.BANNER_LOADED, 5).get("value");
        View cross = assertLaidOut(banner, Gravity.TOP, Arrays.asList(ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT),
                Arrays.asList(ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM));
        later(100);

        banner.performClick();
        // A banner click is reported with sender Mobfox; the cross has its own event,
        // cross_clicked.
        assertEquals("Mobfox", events.await(Rx.BANNER_CLICKED).get("sender"));
        cross.performClick();
        events.await(Rx.CROSS_CLICKED);
        assertFalse(ShadowLog.getLogsForTag("SSDLOG-Event").isEmpty());
    }
}
