/*
 * Gates interstitial and cross-promo display behind a per-second cooldown timer and load-state
 * flags, all held in static RxJava BehaviorSubjects. init wires event-bus subscriptions: load and
 * shown events update interstitialLoaded, the first created Activity supplies the configured delay
 * and starts promo polling, restart_timer drives a counter into timer, and a combineLatest
 * controller derives isReady. A throttled show_interstitial request then shows the first available
 * source in a fixed priority order. Each call to init adds another full set of subscriptions to
 * the same static subjects.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;

class AdManager {
    private static final String TAG = "AdManager";
    public static final String RX = "Rx";
    /**
     * Fallback delay used when am_project.txt has no interstitial_delay; the timer ticks once a
     * second, so this counts in seconds.
     */
    private static final long REGLAMENT_DELAY = 60;
    /**
     * Overwritten by getDelayFromAmProject and read by the threshold check and the remaining-time
     * log.
     */
    private static long DELAY = REGLAMENT_DELAY;
    private static BehaviorSubject<Boolean> interstitialLoaded = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> promoVideoLoadedSubject = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> promoStaticLoadedSubject = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isHardPromoSubject = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Long> timer = BehaviorSubject.create(0L);
    /**
     * Starts true, so before any restart_timer event the controller treats the cooldown as already
     * passed.
     */
    private static BehaviorSubject<Boolean> timerPassed = BehaviorSubject.create(true);

    static void init(final SerializedSubject<Map<String, Object>, Map<String, Object>> events) {

        // answer queries about whether the interstitial is loaded
        Rx.subscribe(events, "is_commercial_loaded").subscribe(
                o -> Rx.publish(events, "commercial_is_loaded", TAG, "value", interstitialLoaded.getValue())
        );

        Observable.merge(
                Rx.subscribe("interstitial_loaded").map(o -> true),
                Rx.subscribe("interstitial_shown").map(o -> false)
        ).subscribe(l -> interstitialLoaded.onNext(l));

        // share lets both take(1) chains below reuse one upstream subscription, so each acts only
        // on the first Activity.
        final Observable<Activity> activityObservable = Rx.subscribe(events, "activity_on_create")
                .map(o -> o.get("value"))
                .cast(Activity.class)
                .share();

        final Observable<Void> adDisabled = Rx.subscribeVoid("ad_disabled").share();

        // Completing timer makes later onNext calls ignored, so the countdown stops for good once
        // ads are disabled.
        adDisabled.subscribe(x -> timer.onCompleted());

        // A missing asset or bad JSON only logs the error, and DELAY keeps its current value.
        activityObservable.take(1)
                .concatMap(AdManager::getDelayFromAmProject)
                .doOnNext(d -> Logger.i(RX, "Interstitial delay: " + d))
                .subscribe(c -> DELAY = c, e -> Logger.e(TAG, e));

        // poll every second until any promo becomes available
        activityObservable.take(1)
                .concatMap(a -> Observable.interval(1, TimeUnit.SECONDS)
                        .takeUntil(x -> promoVideoLoadedSubject.getValue() || promoStaticLoadedSubject.getValue() || isHardPromoSubject.getValue())
                        .doOnNext(x -> promoVideoLoadedSubject.onNext(AdInstance.getInstance(a).hasCrossPromoVideoCached()))
                        .doOnNext(x -> promoStaticLoadedSubject.onNext(AdInstance.getInstance(a).hasCrossPromoInterstitialCached()))
                        .doOnNext(x -> isHardPromoSubject.onNext(HardPromo.hasListener()))
        ).subscribe(x -> {
                }, e -> {
                }, () -> Logger.d(RX, TAG + ": promo interstitial loaded")
        );

        // skip(1) ignores the seeded 0, so timerPassed keeps its initial true until a real
        // countdown runs; with DELAY 60, ticks 0 to 59 map to false and 60 onward to true, and
        // distinctUntilChanged passes only the flips.
        timer.skip(1).map(t -> t >= DELAY).distinctUntilChanged().subscribe(timerPassed::onNext);
        timer.skip(1).subscribe(t -> Rx.publish(events, "interstitial_after_time", TAG, "value", t));
        timer.skip(1).observeOn(AndroidSchedulers.mainThread()).subscribe(t -> Logger.v(RX, "timer: " + t), e -> Logger.e(TAG, e));

        // restart the timer once an interstitial or promo is closed
        Observable.merge(
                Rx.subscribe(events, "interstitial_closed"),
                Rx.subscribe(events, "promo_closed")
        ).subscribe(o -> Rx.publish(events, "restart_timer", TAG));

        Observable<Void> shown = Observable.merge(
                Rx.subscribe(events, "interstitial_shown"),
                Rx.subscribe(events, "promo_shown")
        ).map(o -> null);

        // A show closes the cooldown at once, before any restart.
        shown.subscribe(x -> timerPassed.onNext(false), e -> Logger.e(TAG, e));

        // switchMap drops any running countdown on a new restart; startWith(-1) mapped by +1
        // yields 0 immediately, then 1, 2, and so on each second, and takeUntil(shown) freezes
        // timer at its last value once something is shown.
        Rx.subscribe(events, "restart_timer").switchMap(
                o -> Observable.interval(1, TimeUnit.SECONDS)
                        .startWith(-1L)
                        .map(t -> t + 1)
                        .takeUntil(shown)
        ).subscribe(t -> timer.onNext(t));

        /////////////////////////controller
        Observable.combineLatest(
                timerPassed, interstitialLoaded.distinctUntilChanged(),
                Observable.combineLatest(promoVideoLoadedSubject, promoStaticLoadedSubject, isHardPromoSubject,
                        (v, s, h) -> v || s || h).distinctUntilChanged(),
                (passed, commercial, promo) -> {
                    // && binds tighter than ||, so promo only counts when isCrossPromoVideoNeeded
                    // is set, while a loaded interstitial alone suffices after the cooldown.
                    isReady.onNext(passed && (commercial || promo && AdInstance.isCrossPromoVideoNeeded));
                    // The array is alternating key/value pairs for the published event;
                    // distinctUntilChanged keyed on isReady publishes only when readiness actually
                    // changes.
                    return new Object[]{"value", isReady.getValue(), "timer_passed", passed, "commercial", commercial, "promo", promo};
                }
        ).skip(1) // dont publish initial value
                .distinctUntilChanged(x -> isReady.getValue()).subscribe(a -> Rx.publish(events, "interstitial_ready", TAG, a));

        // throttleFirst drops further requests for 5 seconds after an accepted one, and takeUntil
        // ends all requests once ads are disabled.
        Observable<Boolean> showObservable = Rx.subscribeVoid("show_interstitial")
                .takeUntil(adDisabled)
                .throttleFirst(5000, TimeUnit.MILLISECONDS).map(x -> isReady.getValue()).share();

        // With DELAY 60 and timer at 42, this logs remain: 18.
        showObservable.filter(b -> !b).subscribe(x -> Logger.w(RX, "remain: " + (DELAY - timer.getValue())));

        // concat tries the interstitial, promo video, static promo and hard promo in that order,
        // each passing only if its flag is true; first() unsubscribes after the first hit so later
        // sources never show, and when none pass, first() errors, which is logged and turned into
        // empty so later requests still work.
        showObservable.filter(b -> b).observeOn(AndroidSchedulers.mainThread())
                .concatMap(x ->
                                Observable.concat(
                                        Observable.just(interstitialLoaded.getValue()).filter(b -> b).doOnNext(xx -> Interstitial.show()),
                                        Observable.just(promoVideoLoadedSubject.getValue()).filter(b -> b)
                                                .doOnNext(xx -> AdInstance.getInstance(AdInstance.getActivity).ShowCrossPromoVideoBanner())
                                                .doOnNext(v -> Rx.publish("promo_shown", TAG)),
                                        Observable.just(promoStaticLoadedSubject.getValue()).filter(b -> b)
                                                .doOnNext(xx -> AdInstance.getInstance(AdInstance.getActivity).ShowCrossPromoInterstitial())
                                                .doOnNext(v -> Rx.publish("promo_shown", TAG)),
                                        Observable.just(isHardPromoSubject.getValue()).filter(b -> b)
                                                .doOnNext(xx -> HardPromo.show())
                                                .doOnNext(v -> Rx.publish("promo_shown", TAG))
                                ).first()
                                        .doOnError(e -> Logger.w(RX, "no Interstitial")).onErrorResumeNext(Observable.empty())
                ).subscribe(x -> {
        }, e -> Logger.e(RX, e));
    }

    /**
     * Runs the asset read and JSON parse on the io scheduler; optLong returns REGLAMENT_DELAY when
     * the key is absent.
     */
    static Observable<Long> getDelayFromAmProject(final Activity context) {
        return Observable.fromCallable(() -> AssetsUtils.getAllFileData(context, "am_project.txt"))
                .concatMap(s -> Observable.fromCallable(() -> new JSONObject(s)))
                .map(jo -> jo.optLong("interstitial_delay", REGLAMENT_DELAY))
                .subscribeOn(Schedulers.io());
    }
}
