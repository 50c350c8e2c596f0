/*
 * Plays the first promo from HardPromo.randomPromoObservable full screen, then swaps to that
 * promo's interstitial image. Orientation, video URI, interstitial bitmap, market link and
 * duration are all set up from that one promo. The VideoView listeners feed subjects that drive
 * the mute button, the countdown, pause/resume handling and the switch to the interstitial. Back
 * is ignored until the video completes or fails. The close button, back, or returning from the
 * market link all finish the activity after completing restartTimer, and destroy completes the
 * subjects and publishes "promo_closed".
 */
package com.ad.hardpromo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PlayerActivity extends RxActivity {

    private static final String TAG = "SSDLOG-PlayerActivity";

    private VideoView videoView;
    private TextView videoCounter;
    /**
     * Set only when the video is prepared; the mute subscribers skip while it is still null.
     */
    private MediaPlayer mediaPlayer;
    private Bitmap interstitialBitmap;
    /**
     * Playback position in milliseconds, saved on pause and restored on resume.
     */
    private int seekPosition;
    /**
     * Video length in milliseconds; the countdown subtracts the current position from it.
     */
    private int duration;

    /**
     * Current mute state, starting unmuted, so getValue never returns null when the sound button
     * toggles it.
     */
    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);
    /**
     * Emits once when the video completes or errors; this ends pause/resume handling and lets Back
     * through.
     */
    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();

    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    /**
     * Its listener never completes it, unlike the other player subjects, so every prepared
     * callback reaches subscribers.
     */
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();
    /**
     * Completed on each way out (close button, Back, or return from the market), but only a
     * logging subscriber observes it.
     */
    private final AsyncSubject<Void> restartTimer = AsyncSubject.create();
    /**
     * Fires once when the user first taps the video or the interstitial image to open the market
     * link.
     */
    private final AsyncSubject<Void> onAfterVideoClick = AsyncSubject.create();

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ssd_activity_player);
        videoView = findViewById(R.id.video_view);
        videoCounter = findViewById(R.id.video_downcounter);

        // Completes restartTimer before finishing, the same as the Back and market-return paths.
        Rx.viewClickAsObservable(findViewById(R.id.close_cross_image))
                .takeUntil(onDestroyed)
                .doOnNext(x -> restartTimer.onNext(null))
                .doOnNext(x -> restartTimer.onCompleted())
                .subscribe(x -> finish());

        Rx.viewClickAsObservable(findViewById(R.id.sound_button))
                .takeUntil(onDestroyed)
                .subscribe(x -> mute.onNext(!mute.getValue()));

        // Toggles made before preparation only change the stored value, because mediaPlayer is
        // null; the prepared handler re-emits the value to apply it.
        mute
                .filter(x -> mediaPlayer != null)
                .filter(x -> !x)
                .subscribe(x -> {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    ((ImageButton)findViewById(R.id.sound_button))
                            .setImageResource(R.drawable.unmute_button);
                });

        mute
                .filter(x -> mediaPlayer != null)
                .filter(x -> x)
                .subscribe(x -> {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    ((ImageButton)findViewById(R.id.sound_button))
                            .setImageResource(R.drawable.mute_button);
                });

        // The inner streams are merged and mapped to null, so values are ignored; an error in any
        // one of them logs and finishes the activity. A ratio above 1 selects sensor landscape,
        // and a ratio of 1 or less selects portrait.
        HardPromo.randomPromoObservable
                .take(1)
                .concatMap(promo -> {

                    return Rx.MediaPlayer
                            .getRatio(this, promo.video)
                            .doOnNext(r -> Logger.v(TAG, "Ratio: " + r))
                            .map(r -> r > 1 ?
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(d -> setRequestedOrientation(d))
                            .map(x -> null)
                            .mergeWith(Rx.MediaPlayer
                                    .getRawURI(this, promo.video)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(uri -> videoView.setVideoURI(uri))
                                    .doOnNext(uri -> Rx.Debug.logThread())
                                    .map(x -> videoView)
                                    .doOnNext(v -> v.start())
                                    .doOnNext(p -> Logger.i(TAG, "Play: " + promo.video))
                                    .map(x -> null))
                            .mergeWith(Rx.Assets
                                    .getBitmap(this, promo.interstitial)
                                    .doOnNext(b -> interstitialBitmap = b)
                                    .map(x -> null))
                            .mergeWith(Observable
                                    .just(promo.market_url)
                                    .map(url -> Uri.parse(url))
                                    .doOnNext(uri -> {
                                        // Only the first touch on the video or click on the
                                        // interstitial image opens the market. onAfterVideoClick
                                        // completes before startActivity, so the handler below
                                        // reacts to the next resume.
                                        Rx.viewTouchAsObservable(findViewById(R.id.video_view))
                                                .takeUntil(onDestroyed)
                                                .mergeWith(Rx.viewClickAsObservable(findViewById(R.id.imageView)))
                                                .take(1)
                                                .map(x -> new Intent(Intent.ACTION_VIEW, uri))
                                                .doOnNext(x -> onAfterVideoClick.onNext(null))
                                                .doOnNext(x -> onAfterVideoClick.onCompleted())
                                                .subscribe(x -> startActivity(x));
                                    })
                                    .map(x -> null))
                            .mergeWith(Rx.MediaPlayer
                                    .getDuration(this, promo.video)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(d -> duration = d)
                                    .doOnNext(d -> videoCounter.setText(Long.toString(
                                            TimeUnit.MILLISECONDS.toSeconds(d))))
                                    .doOnNext(d -> Logger.i(TAG, "Duration: " + d))
                                    .map(x -> null));
                })
                .subscribe(
                        x -> {},
                        e -> {
                            Logger.e(TAG, e);
                            finish();
                        });

        // Saves the position on each pause until the video has played or failed, so the
        // interstitial stage is left alone.
        onPaused
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    videoView.pause();
                    seekPosition = videoView.getCurrentPosition();
                });

        // skip(1) ignores the first resume emission. The counter shows the remaining time; for
        // example, a duration of 30000 and a seek position of 12400 give 17600 ms, shown as 17.
        onResumed
                .skip(1)
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    videoCounter.setText(Long.toString(
                            TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));

                    videoView.seekTo(seekPosition);
                    videoView.start();
                });

        // Nulling videoView lets the debug seek below skip itself after destroy.
        onDestroyed.subscribe(x -> {
            videoView = null;
            mute.onCompleted();
            onVideoPlayed.onCompleted();
            onVideoPrepared.onCompleted();
            onVideoCompleted.onCompleted();
            onVideoError.onCompleted();
            com.ad.wrapper.Rx.publish(Wrapper.events, "promo_closed", TAG);
        });

        // Completing after onNext makes the AsyncSubject deliver the player to later subscribers
        // too.
        videoView.setOnCompletionListener(mp -> {
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onCompleted();
        });

        videoView.setOnPreparedListener(mp -> onVideoPrepared.onNext(mp));
        // Returning true tells VideoView the error was handled, so its default error handling is
        // skipped; the error then follows the same path as completion.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG, "MediaPlayer onError what: " + what + ", extra: " + extra);
            onVideoError.onNext(mp);
            onVideoError.onCompleted();
            return true;
        });

        // Whichever of completion or error fires marks the video as played. The interstitial
        // bitmap's ratio then picks the orientation in the same way as the video's ratio, and the
        // image replaces the now-hidden video.
        onVideoCompleted
                .mergeWith(onVideoError)
                .takeUntil(onDestroyed)
                .doOnNext(mp -> onVideoPlayed.onNext(mp))
                .doOnNext(x -> onVideoPlayed.onCompleted())
                .concatMap(x -> Rx.Bitmap.getRatio(interstitialBitmap))
                .map(r -> r > 1 ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(r -> setRequestedOrientation(r))
                .subscribe(x -> {
                    ((ImageView)findViewById(R.id.imageView))
                            .setImageBitmap(interstitialBitmap);

                    findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
                });

        // On each prepare, this stores the player and re-emits the mute state to apply it. It then
        // updates the countdown every 250 ms until completion or pause; for example, a duration of
        // 30000 and a position of 12300 show 17. After a pause, only another prepare restarts the
        // ticking. Errors are logged and end the counter silently.
        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(mp -> mediaPlayer = mp)
                .doOnNext(x -> mute.onNext(mute.getValue()))
                .concatMap(mp -> Observable
                        .interval(250, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .takeUntil(onVideoCompleted)
                        .map(x -> duration - mp.getCurrentPosition())
                        .takeUntil(onPaused))
                .doOnError(e -> Logger.e(TAG, e))
                .onErrorResumeNext(Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> videoCounter.setText(Long.toString(
                        TimeUnit.MILLISECONDS.toSeconds(x))));

        // Back is ignored until the video has completed or failed.
        onBack.skipUntil(onVideoPlayed)
                .takeUntil(onDestroyed)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(x -> restartTimer.onNext(null))
                .doOnNext(x -> restartTimer.onCompleted())
                .subscribe(x -> finish());

        // An AsyncSubject emits only on completion, so this logs once, when the activity is being
        // closed.
        restartTimer
                .doOnNext(x -> Logger.i(TAG, "Restart timer"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {}, e -> Logger.e(TAG, e));

        // After the market link opens, waits for the activity to be resumed again, meaning the
        // user came back, and then finishes it.
        onAfterVideoClick.concatMap(x -> onResumed)
                .subscribe(x -> {
                    restartTimer.onNext(null);
                    restartTimer.onCompleted();
                    finish();
                }, e -> Logger.e(TAG, e));

        // In debug builds, skip to the last second of the video after resuming
        Observable.fromCallable(() -> getBuildConfigDebugValue(PlayerActivity.this))
                .filter(b -> b)
                .concatMap(x -> onResumed.take(1).delay(1, TimeUnit.SECONDS))
                .filter(x -> videoView != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> videoView.seekTo(duration - 1000), e -> Logger.e(TAG, e));
    }

    /**
     * Reads DEBUG from the app's generated BuildConfig via reflection. It returns false if the
     * class or field cannot be found or read.
     */
    public static Boolean getBuildConfigDebugValue(Context context) {

        // Stays false on any failure handled below.
        boolean isDebug = false;

        // Use reflection to retrieve the generated BuildConfig class for the package built
        try {
            // The name is built from the runtime package name. If that differs from the namespace
            // of the generated class, lookup throws ClassNotFoundException and the method returns
            // false.
            Class clazz = Class.forName(context.getPackageName() + ".BuildConfig");

            // Find the DEBUG static field and get its value
            Field field = clazz.getField("DEBUG");
            // DEBUG is static, so no instance is needed; the value is unboxed into isDebug.
            isDebug = (Boolean) field.get(null);
        } catch (ClassNotFoundException exception) {
            exception.printStackTrace();
        } catch (NoSuchFieldException exception) {
            exception.printStackTrace();
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        }

        // Returns the value read from BuildConfig, or false if the class or field could not be
        // found or read.
        return isDebug;
    }

}
