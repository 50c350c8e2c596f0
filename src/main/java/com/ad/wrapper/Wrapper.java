/*
 * Builds one shared event stream and, in the static block, attaches a subscriber that turns each
 * event map into a log line before handing the same stream to Event, AdManager, Analytic and
 * Banner. A host calls create() with its activity, a keys JSON string and the Wrapper subclasses
 * to build. Each subclass is instantiated reflectively, given the activity and parsed keys, and
 * registered for lifecycle callbacks. After that, cross-promo flags are copied into AdInstance and
 * the keys are published on the stream under id "app_json". The static setters pass listener
 * interfaces straight to the matching ad classes.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Context;

import com.ssd.events.Event;
import com.ssd.utils.Logger;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public abstract class Wrapper extends ActivityLifecycleListener
{
    protected Activity activity;
    protected JSONObject keysJson;

    /**
     * Every subscriber shares this subject, and the serialized wrapper lets several threads call
     * onNext without their emissions overlapping.
     */
    public static SerializedSubject<Map<String, Object>, Map<String, Object>> events =
            new SerializedSubject<>(PublishSubject.create());

    private static final String TAG = "SSDLOG-Wrapper";

    private static final String BUILD_TECH_VERSION = "build_tech_version";

    /**
     * Written by create(); volatile so a thread reading it sees the most recent assignment.
     */
    private static volatile AdInstance adInstance;

    /**
     * Each map except id "interstitial_after_time" becomes "sender: id" plus ", key: value" for
     * its other entries, with the key dropped for "value". For example, {sender=Banner,
     * id=ad_load, value=3} gives "Banner: ad_load, 3". The id filter calls equals on the "id"
     * value, so every published map must contain one. Keywords are matched as substrings in group
     * order, so a message containing both "load" and "fail" is logged at info.
     */
    static
    {
        // Create a single pane of glass for events and messages
        events.filter(event -> !event.get("id").equals("interstitial_after_time"))
            .concatMap(event -> Observable.just(event.get("sender") + ": ")
                .concatWith(Observable.just((String)event.get("id")))
                .concatWith(Observable.from(event.entrySet()).filter(kvp -> !kvp.getKey().equals("id"))
                    .filter(kvp -> !kvp.getKey().equals("sender"))
                    .map(kvp -> ", " + (kvp.getKey().equals("value") ? "" : kvp.getKey() + ": ") + kvp
                        .getValue())).collect(StringBuilder::new, (sb, str) -> sb.append(str))
                .map(StringBuilder::toString))
            // Log each message at the level of the first matching keyword group;
            // messages matching none are passed on and logged at debug level.
            .concatMap(msg -> Observable.concat(
                    Observable.just("load", "available", "ready").filter(msg::contains)
                            .doOnNext(load -> Logger.i("Rx", msg)),
                    Observable.just("fail", "error", "no_fill").filter(msg::contains)
                            .doOnNext(fail -> Logger.e("Rx", msg)),
                    Observable.just("width", "height", "app_json", "activity_on").filter(msg::contains)
                            .doOnNext(sized -> Logger.v("Rx", msg)),
                    Observable.just("ad_enabled").filter(msg::contains)
                            .doOnNext(ad_enabled -> Logger.w("Rx", msg)))
                    .first()
                    .ignoreElements()
                    .onErrorReturn(throwable -> msg))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    msg -> Logger.d("Rx", msg),
                    throwable -> Logger.e("Rx", throwable)
                );
        // These calls run after the logging subscriber is attached. A PublishSubject does not
        // replay, so a subscriber misses anything published before it attaches.
        Event.init(events);
        AdManager.init(events);
        Analytic.init(events);
        Banner.init(events);
    }

    @SafeVarargs
    public static void create(Activity activity, String keysJsonString, Class<? extends Wrapper>... wrapperClazz)
    {
        JSONObject keysJson = null;

        // Picks 2 when the host app's BuildConfig.DEBUG reads true and 8 otherwise, including when
        // it cannot be read.
        Logger.setLogLevel(getBuildConfigDebugValue(activity) ? 2 : 8);

        try
        {
            keysJson = new JSONObject(keysJsonString);

            Logger.d(TAG, "keysJson: " + keysJson.toString(2));

            if (keysJson.has(BUILD_TECH_VERSION))
            {
                Logger.i(TAG, "build_tech_version: " + keysJson.getInt(BUILD_TECH_VERSION));
            }
        }
        catch (JSONException e)
        {
            //error in json string
            e.printStackTrace();
            // A failed parse leaves keysJson null, so an empty object stands in. The cross-promo
            // lookup below then throws and leaves the flags unchanged.
            if (keysJson == null) keysJson = new JSONObject();
        }

        for (Class<? extends Wrapper> clazz : wrapperClazz)
        {
            Wrapper instance = null;
            try
            {
                // This needs an accessible no-argument constructor on each subclass.
                instance = clazz.newInstance();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }

            assert instance != null;

            instance.activity = activity;
            instance.keysJson = keysJson;

            // Ties the instance to this activity's lifecycle callbacks, which is how subclasses
            // get their later calls.
            ActivityLifecycle.addActivityLifecycleListener(activity, instance);

            Logger.d(TAG, "Instantiated: " + clazz.getName());
        }

        adInstance = AdInstance.getInstance(activity);

        // Set cross-promo flags
        try
        {
            // A missing key or a value of the wrong type throws, which stops the remaining
            // assignments. For example, if "video" is absent, "standard" and "interstitial" are
            // still set but the video flag keeps its previous value.
            JSONObject crossPromoParams = keysJson.getJSONObject("crosspromo_parameters");
            AdInstance.isCrossPromoStandardNeeded = crossPromoParams.getBoolean("standard");
            AdInstance.isCrossPromoInterstitialNeeded = crossPromoParams.getBoolean("interstitial");
            AdInstance.isCrossPromoVideoNeeded = crossPromoParams.getBoolean("video");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Publish the keys JSON to all subscribers
        Rx.publish(events, "app_json", TAG, "value", keysJson);
    }

    public static Boolean getBuildConfigDebugValue(Context context)
    {
        Boolean debug = false;
        try
        {
            // This assumes BuildConfig lives under the package name. If it can't be read, the
            // method returns false.
            Class<?> buildConfig = Class.forName(context.getPackageName()+".BuildConfig");
            Field debugField = buildConfig.getField("DEBUG");
            // DEBUG is a static field, so the instance argument is null.
            debug = (Boolean)debugField.get(null);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return debug;
    }

    @Deprecated
    static protected void startCanShowTimer() {
        // Starts the interstitial timer with ShowInterstitial's own cooldown constant.
        ShowInterstitial.startCanShowTimer(ShowInterstitial.INTERSTITIAL_COOLDOWN);
    }

    /**
     * Each setter like this one only forwards its listener to the static holder in the matching ad
     * class and keeps no copy here.
     */
    static protected void setBannerInterface(BannerInterface bannerInterface) {
        Banner.setBannerInterface(bannerInterface);
    }

    static protected void setInterstitialInterface(InterstitialInterface interstitialInterface) {
        Interstitial.setInterstitialInterface(interstitialInterface);
    }

    static protected void setVideoInterface(VideoInterface videoInterface) {
        Video.setVideoListener(videoInterface);
    }

    static protected void setRewardedVideoInterface(RewardedVideoInterface rewardedVideoInterface) {
        RewardedVideo.setRewardedVideoInterface(rewardedVideoInterface);
    }

    static protected void setCacheCrossPromoInterface(CacheCrossPromoInterface cacheCrossPromoInterface) {
        CacheCrossPromo.setCacheCrossPromoInterface(cacheCrossPromoInterface);
    }

    static protected void setHardPromoInterface(HardPromoInterface hardPromoInterface) {
        HardPromo.setHardPromoInterface(hardPromoInterface);
    }
}
