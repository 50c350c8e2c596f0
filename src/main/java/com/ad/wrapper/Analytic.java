/*
 * Collects the SDK versions found in the app json and turns later bus events into analytic events.
 * `init` wires three pipelines: the first app json fills a shared versions map, each session start
 * republishes a copy of that map as sdk_info, and each interstitial, rewarded or promo show is
 * published as video_show with its video type.
 */
package com.ad.wrapper;

import com.ssd.utils.Logger;
import com.ssd.utils.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;

/**
 * Stores the advertisement sdk versions taken from the app json and attaches them
 * to analytic events sent through the wrapper event bus.
 */

final class Analytic {

    /**
     * Starts as an empty object, so the versions pipeline runs once on it straight away;
     * `optJSONObject` then gives null and the filter drops it.
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());
    /**
     * Shared by the versions and session start pipelines; entries are only added, never removed,
     * so a later key overwrites an earlier one.
     */
    private static BehaviorSubject<Map<String, String>> versions  = BehaviorSubject.create(new HashMap<>());

    /**
     * Also passed as the third argument of every publish call below.
     */
    private static final String TAG = "Analytic";
    /**
     * Only this incoming analytic_event value triggers the sdk_info event.
     */
    private static final String SESSION_START = "session_start";
    private static final String SDK_INFO = "sdk_info";
    private static final String VIDEO_SHOW = "video_show";

    /**
     * Only the first app_json event is used, because of `take(1)`. An interstitial event with no
     * or empty sender is dropped; `defaultIfEmpty` yields "unknown_commercial" only if that stream
     * completes without passing any item.
     */
    static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> events) {


        Rx.subscribe(events, "app_json")
                .take(1)
                .map(x -> x.get("value"))
                .cast(JSONObject.class)
                .subscribe(x -> appJson.onNext(x), e -> Logger.e(TAG, e));


        // copy every key/value pair of the "versions" object into the versions map
        appJson.concatMap(x ->
                    Observable.just(
                            appJson.getValue()
                            .optJSONObject("versions"))
                            .filter(y -> y != null)
                .concatMap(json -> {

                    // Each index becomes a one-entry map merged into versions, e.g.
                    // {"a":"1.2","b":"3"} gives a→1.2 then b→3; `optString` turns a non-string
                    // value into its text.
                    return Observable.range(0, json.names().length())
                               .concatMap(y -> Observable.zip(
                                    Observable.fromCallable(() -> json.names().getString(y)),
                                    Observable.fromCallable(() -> json.optString(json.names().getString(y))),
                                    (k, v) -> Collections.singletonMap(k, v)
                                    ).doOnNext(z -> versions.getValue().putAll(z)));
                }))
                .subscribe(v -> {}, e -> Logger.e(TAG, e));


        // prepare sdk_info event to be sent
        Rx.subscribe(Wrapper.events, "analytic_event")
                .map(t -> t.get("value"))
                .cast(String.class)
                .filter(ae -> ae.equals(SESSION_START))
                .concatMap(x -> Observable.just(new HashMap<String, String>())
                        .doOnNext(t -> t.putAll(versions.getValue())))
                .subscribe(t -> Rx.publish(Wrapper.events,
                        "analytic_event",
                        TAG,
                        "value", SDK_INFO,
                        "map", t
                ),
                e -> Logger.e(TAG, e));


        // report the shown video type for interstitial, rewarded and promo events
        Observable.merge(Rx.subscribe(Wrapper.events, "interstitial_shown")
                        .filter(m -> m.containsKey("sender"))
                        .map(m -> m.get("sender"))
                        .filter(m -> m != null)
                        .cast(String.class)
                        .filter(m -> !Strings.isStringEmptyOrNull(m))
                        .defaultIfEmpty("unknown_commercial")

                ,
                Rx.subscribe(Wrapper.events, "rewarded_shown")
                        .map(m ->               "Reward")
                ,
                Rx.subscribe(Wrapper.events, "promo_shown")
                        .map(m ->               "inner")
                )
                .concatMap(vt -> Observable.just(new HashMap<String, String>())
                                .doOnNext(m -> m.put("video_type", vt)))
                .subscribe(m -> Rx.publish(Wrapper.events, "analytic_event",
                        TAG,
                        "value", VIDEO_SHOW,
                        "map", m),
                        e -> Logger.e(TAG, e));
    }
}
