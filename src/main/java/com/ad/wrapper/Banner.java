/*
 * Shows a banner ad in a transparent PopupWindow over the current activity, driven by named events
 * on a shared Rx bus rather than direct calls. init wires every subscription once: activity
 * lifecycle events rebuild the popup through makeUp, a banner_get view is attached and loaded, and
 * loaded or promo views are laid out into the substrate with an optional close cross. A shown
 * banner schedules the next show_banner after refreshRate, while a failure or load timeout asks
 * for a promo banner and retries later. The static fields (popupWindow, substrate, bannerCross,
 * adInstance, positions) are shared by all streams, so makeUp must run on create or restart before
 * any stream touches them. The ad_disabled event ends the streams built with takeUntil and tears
 * down the views.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ssd.events.Event;
import com.ssd.events.SdkListener;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.Substrate;
import com.ssd.utils.Views;
import com.ssd.utils.info.DeviceInfo;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;

public class Banner {

    public static final String BANNER_ENABLE = "banner_enable";
    public static final String BANNER_DISABLE = "banner_disable";
    public static final String BANNER_LOAD = "banner_load";
    public static final String BANNER_GET = "banner_get";
    private static final String TAG = "Banner";
    private static AdInstance adInstance;
    private static Substrate substrate;
    private static RelativeLayout imageViewRL;
    private static Substrate.HPosition hPosition;
    private static Substrate.VPosition vPosition;
    private static PopupWindow popupWindow;
    private static ImageView bannerCross;
    /**
     * Fixed at 15 s and used for the load timeout and the retry delay after a failure; refreshRate
     * only sets the delay after a shown banner.
     */
    private static final int DEFAULT_REFRESH_RATE = 15000;
    private static int refreshRate = DEFAULT_REFRESH_RATE;
    private static BannerInterface bannerInterface;
    /**
     * Holds the last view received through banner_get; while it is null, a show_banner also asks
     * for a promo banner.
     */
    private static BehaviorSubject<View> bannerViewObj = BehaviorSubject.create((View)null);
    /**
     * Holds the view currently laid out in the substrate, either a network banner or a promo view.
     */
    private static BehaviorSubject<View> bannerView = BehaviorSubject.create((View)null);
    /**
     * Passed along with BANNER_LOAD and turns its callbacks into bus events; loaded republishes
     * the banner_get view as banner_loaded so the layout streams receive it.
     */
    private static SdkListener sdkListener = new SdkListener() {
        @Override
        public void request(String name) {
            Logger.d(TAG, "request: " + name);
        }

        @Override
        public void closed(String name) {

        }

        @Override
        public void loaded(String name) {
            Rx.publish("banner_loaded", name, "value", bannerViewObj.getValue());
        }

        @Override
        public void failed(String name) {
            Rx.publish("banner_failed", name, "value", "undefined");
        }

        @Override
        public void shown(String name) {

        }

        @Override
        public void clicked(String name) {
            Rx.publish("banner_clicked", name);
        }
    };

    /**
     * take(1).share() gives a single emission that every takeUntil below shares, so one
     * ad_disabled ends all of them.
     */
    private static Observable<Void> adDisabled = Rx.subscribeVoid("ad_disabled").take(1).share();

    private static Observable<Boolean> bannerVisible = Rx.subscribe("banner_visible")
            .takeUntil(adDisabled)
            .map(m -> m.get("value"))
            .cast(Boolean.class);

    private static Observable<Boolean> stopBanner = bannerVisible.filter(f -> !f);

    private static Observable<Activity> onCreate = Rx.subscribeToLifecycle("activity_on_create")
            .takeUntil(adDisabled).share();
    private static Observable<Activity> onRestart = Rx.subscribeToLifecycle("activity_on_restart")
            .takeUntil(adDisabled).share();
    private static Observable<Activity> onResume = Rx.subscribeToLifecycle("activity_on_resume")
            .takeUntil(adDisabled).share();
    private static Observable<Activity> onAttachedToWindow = Rx.subscribeToLifecycle("activity_on_attached_to_window")
            .takeUntil(adDisabled).share();
    private static Observable<Activity> onPause = Rx.subscribeToLifecycle("activity_on_pause")
            .takeUntil(adDisabled).share();
    /**
     * Not shared, so each use of onDestroy subscribes to the lifecycle event on its own.
     */
    private static Observable<Activity> onDestroy = Rx.subscribeToLifecycle("activity_on_destroy")
            .takeUntil(adDisabled);

    private static Observable<Void> bannerShown = Rx.subscribeVoid("banner_shown").takeUntil(adDisabled).share();
    private static Observable<Void> showBanner = Rx.subscribeVoid("show_banner").takeUntil(adDisabled).share();
    private static Observable<View> bannerLoaded = Rx.subscribe("banner_loaded").takeUntil(adDisabled)
            .map(m -> m.get("value")).cast(View.class).share();
    private static Observable<View> promoBannerLoaded = Rx.subscribe("promo_banner_loaded", View.class)
            .takeUntil(adDisabled).share();
    private static Observable<View> bannerGet = Rx.subscribe(BANNER_GET)
            .takeUntil(adDisabled)
            .map(m -> m.get("value"))
            .cast(View.class);

    /**
     * Starts as TRUE so the popup can show before any banner_visible event arrives; it completes
     * when bannerVisible completes.
     */
    private static BehaviorSubject<Boolean> bannerVisibleState = BehaviorSubject.create(Boolean.TRUE);


    /**
     * Runs only when the instance enables the cross; the old container is detached and rebuilt so
     * it always matches the current banner size, and it needs bannerView to be non-null.
     */
    private static void enableCross(Context context) {
        if (adInstance.enableCross()) {
            Views.removeFromParent(imageViewRL);
            setImgParams(context);
            substrate.addView(imageViewRL, hPosition, vPosition);
        }
    }

    private static void setImgParams(Context context) {
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerView.getValue()
                .getLayoutParams();

        String verticalBannerPosition = adInstance.verticalBannerPosition();
        String horizontalBannerPosition = adInstance.horizontalBannerPosition();

        // The cross is a square 3/7 of the banner height, using integer division: a 150 px banner
        // gives 450 / 7 = 64 px.
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams((bannerParams.height * 3) / 7, (bannerParams.height * 3) / 7);
        // The cross goes on the vertical edge away from the screen edge (bottom for top banners,
        // top otherwise) and on the left only for right-aligned banners; any pair not listed gets
        // no rules.
        if (verticalBannerPosition.equals("top") && horizontalBannerPosition.equals("center")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("bottom") && horizontalBannerPosition.equals("center")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("center") && horizontalBannerPosition.equals("center")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("top") && horizontalBannerPosition.equals("left")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("bottom") && horizontalBannerPosition.equals("left")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("center") && horizontalBannerPosition.equals("left")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (verticalBannerPosition.equals("top") && horizontalBannerPosition.equals("right")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (verticalBannerPosition.equals("bottom") && horizontalBannerPosition.equals("right")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (verticalBannerPosition.equals("center") && horizontalBannerPosition.equals("right")) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        bannerCross.setLayoutParams(imgParams);

        // The cross can have only one parent, so it is taken out of the old container before it is
        // added to the new one.
        if (imageViewRL != null) {
            imageViewRL.removeView(bannerCross);
        }
        imageViewRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams containerParams;


        // The container is widened by the cross and raised by half of it, e.g. a 320x50 banner
        // with a 21 px cross gives 341x60; MATCH_PARENT is a negative constant, so it is kept
        // instead of summed.
        if (bannerParams.width != RelativeLayout.LayoutParams.MATCH_PARENT) {
            containerParams = new RelativeLayout.LayoutParams(bannerParams.width + imgParams.width, bannerParams.height + imgParams.height / 2);
        } else {
            containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerParams.height + imgParams.height / 2);
        }
        imageViewRL.setLayoutParams(containerParams);
        imageViewRL.addView(bannerCross);

    }

    /**
     * Only "top" maps to Gravity.TOP; "bottom", "center" and any other value fall through to
     * BOTTOM.
     */
    private static int gravity() {
        int gravity = Gravity.BOTTOM;
        switch (adInstance.verticalBannerPosition()) {
            case "top": {
                gravity = Gravity.TOP;
                break;
            }
            case "bottom":
            default:
                break;
        }
        return gravity;
    }

    /**
     * Each call adds another full set of subscriptions, so the effects repeat if it is called more
     * than once.
     */
    static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> report) {

        // A view that has no parent yet is attached at once; it is then recorded and BANNER_LOAD
        // is published with the current activity and the listener.
        bannerGet.subscribe(view -> {
            if (view.getParent() == null) {
                setView(view);
            }
            bannerViewObj.onNext(view);

            Rx.publish(BANNER_LOAD, TAG, "Activity", adInstance.currentActivity, "sdkListener", sdkListener);
        });

        stopBanner.subscribe(x -> {
            Rx.publish(BANNER_DISABLE, TAG);
        });
        // Mirrors banner_visible into bannerVisibleState, ignores errors, and completes the state
        // once the source ends.
        bannerVisible.subscribe(value -> {
            bannerVisibleState.onNext(value);
        }, throwable -> {

        }, () -> {
            bannerVisibleState.onCompleted();
        });



        // Hide the banner and its cross while a new one is requested, restore once shown
        Observable.merge(

                Observable.merge(

                        showBanner, onPause,
                        Rx.subscribe("banner_failed").takeUntil(adDisabled)
                ).map(b -> View.INVISIBLE),
                Observable.merge(
                        bannerShown,
                        Rx.subscribeVoid("promo_banner_loaded")
                )
                        .map(b -> View.VISIBLE)
        )
                .skipUntil(bannerShown)
                .subscribe(visibility -> {
                    // A new request, a pause or a failure hides the banner and its cross, and
                    // banner_shown or a promo load shows them again. Nothing is applied until the
                    // first banner_shown.
                    bannerCross.setVisibility(visibility);
                    bannerView.getValue().setVisibility(visibility);
                })
        ;




        // For each resumed activity, every show_banner waits up to 15 s for banner_loaded or
        // banner_failed; on timeout it publishes a "timeout" failure, and retry subscribes again
        // so the wait restarts, until that activity pauses.
        onResume
                .switchMap(activity -> Rx.subscribeVoid("show_banner")
                        .takeUntil(onPause.filter(ap -> activity == ap))
                        .switchMap(v -> Rx.subscribeVoid("banner_loaded")
                                .mergeWith(Rx.subscribeVoid("banner_failed"))
                                .take(1)
                                .timeout(DEFAULT_REFRESH_RATE, TimeUnit.MILLISECONDS)
                                .doOnError(throwable -> {
                                    Rx.publish("banner_failed", TAG, "value", "timeout");
                                }).retry()
                        )
                ).subscribe();

        // Each failure sender is formatted, a promo is requested at once, and 15 s later
        // show_banner is published unless a pause or a newer failure cancels it; "ad_net" becomes
        // "Banner@AdNet".
        Rx.subscribeOnComputation("banner_failed", String.class)
                .takeUntil(adDisabled)
                .concatMap(Banner::formatEventSender)
                .doOnNext(s -> {
                    Rx.publish("show_promo_banner", TAG + "@" + s);
                }).switchMap(s -> {
                    return Observable.timer(DEFAULT_REFRESH_RATE, TimeUnit.MILLISECONDS)
                            .takeUntil(onPause)
                            .map(v -> TAG + "@" + s);
                })
                .subscribe(s -> {
                    Rx.publish("show_banner", s);
                });

        // Each loaded banner leads to banner_shown 100 ms later, which restores visibility and
        // starts the refresh timer.
        bannerLoaded
                .delay(100, TimeUnit.MILLISECONDS).subscribe(value -> {
            Rx.publish("banner_shown", TAG);
        });

        // From each resume, each new banner or promo view replaces the displayed one; the first
        // after a resume is laid out even if unchanged, as a restart builds a new, empty popup.
        // distinctUntilChanged skips re-adding the same view. bannerView is updated before the
        // subscriber reads it.
        onResume.switchMap(activity ->
                Observable.merge(
                        bannerLoaded,
                        promoBannerLoaded.takeUntil(bannerLoaded).concatWith(promoBannerLoaded)
                )

                        .distinctUntilChanged()
                        .doOnNext(view -> bannerView.onNext(view))
                        .map(v -> activity))
                .subscribe(context -> {
                    // Clearing first drops the previous banner and cross container, so only the
                    // new view and its cross remain.
                    substrate.removeAllViews();
                    setView(bannerView.getValue());

                    enableCross(context);
                    RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerView
                            .getValue().getLayoutParams();

                    // Reports the laid-out size converted from pixels to dips so other listeners
                    // can track the banner's footprint.
                    Rx.publish("banner_height", TAG, "value", Dips
                            .pixelsToIntDips(bannerParams.height, context));
                    Rx.publish("banner_width", TAG, "value", Dips
                            .pixelsToIntDips(bannerParams.width, context));

                });


        // refreshRate is read only when a timer is created, so a new rate takes effect from the
        // next banner_shown.
        Rx.subscribe("set_banner_refresh_rate")
                .takeUntil(adDisabled)
                .map(value -> value.get("value"))
                .cast(Integer.class)
                .subscribe((value) -> {
                    refreshRate = value;
                });

        // switchMap restarts the countdown on every banner_shown, and a pause cancels it, so at
        // most one scheduled show_banner is pending.
        bannerShown
                .switchMap(value -> {
                    return Observable.timer(refreshRate, TimeUnit.MILLISECONDS)
                            .takeUntil(onPause);
                })
                .subscribe((value) -> {
                    Rx.publish("show_banner", TAG + "@Scheduled");
                });


        // distinctUntilChanged keeps the inner stream when the same activity resumes again; each
        // show_banner while visible asks for a promo if no banner_get view has arrived yet, then
        // publishes BANNER_ENABLE.
        onResume.distinctUntilChanged().switchMap(activity -> showBanner.map(v -> activity))
                .filter(value -> bannerVisibleState.getValue())
                .subscribe((value) -> {
                    if (bannerViewObj.getValue() == null) {
                        Rx.publish("show_promo_banner", TAG + "@NotInterface");
                    }
                    Rx.publish(BANNER_ENABLE,TAG);
                });
        // Teardown dismisses the popup, empties and detaches the substrate, reports a zero size,
        // and pushes null into both view subjects before completing them.
        adDisabled.subscribe((value) -> {
            if(popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (substrate != null) {
                substrate.removeAllViews();
                substrate.destroyDrawingCache();
                Views.removeFromParent(substrate);
            }
            Rx.publish("banner_height", TAG, "value", 0);
            Rx.publish("banner_width", TAG, "value", 0);
            bannerView.onNext(null);
            bannerView.onCompleted();
            bannerViewObj.onNext(null);
            bannerViewObj.onCompleted();
            Rx.publish(BANNER_DISABLE, TAG, "value", sdkListener);
        });




        // Create and restart each rebuild the popup, substrate and cross for that activity, so a
        // restarted activity gets a new, empty popup.
        onCreate.mergeWith(onRestart)
                .subscribe((value) -> {
                    makeUp(value);
                }, (e) -> {
                    e.printStackTrace();
                });

        Observable.merge(onRestart, onAttachedToWindow)
                .subscribe(a -> {
                    // Copies the activity's system UI flags onto the popup content so the popup
                    // follows the activity's fullscreen or immersive state.
                    popupWindow.getContentView().setSystemUiVisibility(a.getWindow().getDecorView().getSystemUiVisibility());
                }, (e) -> {
                    e.printStackTrace();
                });

        // The popup is shown on attach, on restart, on return from a pause of the same activity
        // before it is destroyed, or when visibility turns back on; the return case first runs
        // makeUp if the popup belongs to a different context, then waits 500 ms and switches to
        // the main thread.
        Observable.merge(
                onAttachedToWindow, onRestart,
                onPause.flatMap(ap -> onResume
                        .takeUntil(onDestroy.filter(ad -> ad == ap))
                        .filter(ar -> ar == ap)
                        .groupBy(ar -> ar == popupWindow.getContentView().getContext())
                        .concatMap(observable -> !observable.getKey() ? observable.doOnNext(o -> makeUp(o)) : observable)
                        .take(1)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                )
                ,
                onResume.distinctUntilChanged().switchMap(activity ->
                        bannerVisibleState.skip(1).filter(v -> v)
                                .map(v -> activity)
                )
        )
                .filter((value) -> {
                    // Both filters are checked at emission time, so a hidden banner or an already
                    // showing popup suppresses showAtLocation.
                    return bannerVisibleState.getValue();
                })
                .filter(value -> !popupWindow.isShowing())
                .map((value) -> value.getWindow().getDecorView().getRootView())
                .subscribe(v -> {
                    // Anchored to the decor root at the configured vertical gravity with no
                    // offset, and a show_banner request follows at once.
                    popupWindow.showAtLocation(v, gravity(), 0, 0);
                    Rx.publish("show_banner", TAG + "@Popup");
                }, (e) -> {
                    e.printStackTrace();
                });

        // A pause or a switch to not visible dismisses the popup, but only if it is showing.
        Observable.merge(
                onPause.map(v -> null), bannerVisibleState.filter(v -> !v))
                .filter(x -> popupWindow.isShowing())
                .subscribe((value) -> popupWindow.dismiss(), e -> e.printStackTrace());


    }

    /**
     * Splits on underscores, capitalises each part and joins them, so "banner_load_failed" becomes
     * "BannerLoadFailed"; an empty part, as in "a__b", makes substring throw, and the original
     * string is returned instead.
     */
    static Observable<String> formatEventSender(String e) {
        return Observable.fromCallable(()-> e.split("_"))
                .concatMap(a -> {
                    return Observable.range(0,a.length)
                            .map(i -> a[i]);
                }).map(s -> {
                    return s.substring(0,1).toUpperCase() + s.substring(1);

                }).collect(StringBuilder::new, (sb, s) -> {
                    sb.append(s);
                }).map(sb -> sb.toString()).onErrorReturn(th -> e);
    }

    /**
     * Reloads the instance and positions for this activity and builds a new popup, substrate and
     * cross, replacing the shared static fields.
     */
    static void makeUp(Activity context) {

        adInstance = AdInstance.getInstance(context);
        hPosition = Substrate.HPosition.detectPosition(adInstance.horizontalBannerPosition());
        vPosition = Substrate.VPosition.detectPosition(adInstance.verticalBannerPosition());

        // Integer arithmetic gives 150 / 7 = 21 on phones and 270 / 7 = 38 on tablets, stored as a
        // float.
        float crossSize = ((DeviceInfo.isTablet(context) ? 90 : 50) * 3) / 7;

        // Phone popups are 320 + 21 = 341 by 50 + 10.5 = 60.5 dips and tablet popups 766 by 109
        // dips, so there is room for the cross beside and above the banner.
        int widthWorkaround = Dips.dipsToIntPixels(DeviceInfo.isTablet(context) ? 728 + crossSize : 320 + crossSize, context);
        int heightWorkaround = Dips.dipsToIntPixels(!DeviceInfo.isTablet(context) ? 50 + crossSize / 2 : 90 + crossSize / 2, context);

        popupWindow = new PopupWindow(widthWorkaround, heightWorkaround);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The new substrate is detached from any parent before it becomes the popup's content.
        substrate = new Substrate(context);
        Views.removeFromParent(substrate);
        popupWindow.setContentView(substrate);

        bannerCross = new ImageView(context);
        bannerCross.setImageDrawable(loadDrawableFromAssets(context, "cross.png"));
        // A tap on the cross publishes cross_clicked and opens the inner in-app screen.
        bannerCross.setOnClickListener(view -> {
            Logger.i(TAG, "Cross clicked");
            Rx.publish("cross_clicked", TAG);
            Event.showInnerInApp();
        });


    }

    /**
     * Returns null if the asset is missing or unreadable; the stream is closed in finally on both
     * paths.
     */
    private static Drawable loadDrawableFromAssets(Context context, String fileName) {
        InputStream ims = null;
        Drawable d = null;
        try {
            ims = context.getAssets().open(fileName);
            d = Drawable.createFromStream(ims, null);
        } catch (Exception ex) {

        } finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (Exception ex) {
                }
            }
        }

        return d;
    }

    /**
     * The view may still sit in an earlier substrate, so it is detached first because a view can
     * have only one parent.
     */
    private static void setView(View view) {
        Views.removeFromParent(view);
        substrate.addView(view, hPosition, vPosition);
    }

    /**
     * A null argument is ignored and the previous interface is kept.
     */
    static void setBannerInterface(BannerInterface bannerInterfaceSdk) {
        if (bannerInterfaceSdk != null) {
            bannerInterface = bannerInterfaceSdk;
        }
    }

}
