/*
 * Plays a cached cross-promotion video full-screen with a seconds countdown, a mute toggle and a
 * close button, then swaps in a static interstitial image that opens a market URL when tapped.
 * Playback position is saved on pause and restored on resume until the video completes or fails.
 * Three subjects carry events between callbacks: onResumed fires on every resume,
 * onAfterVideoClick after an image tap, and restartTimer on close, back or return from the market.
 * The subscriptions built at the end of onCreate must exist before the first onResume. check
 * validates the cached paths before the image is decoded and the video path is set.
 */
package com.ad.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;
import com.ssd.events.Event;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class VideoActivity extends Activity {

    private static final String PROMO_CLOSED = "promo_closed";
    private static final String TAG = "SSDLOG-CacheCrossPromoVideoActivity";

    /**
     * In this class the only subscriber to restartTimer logs its first emission.
     */
    private final PublishSubject<Void> restartTimer = PublishSubject.create();
    private final PublishSubject<Void> onResumed = PublishSubject.create();
    private final PublishSubject<Void> onAfterVideoClick = PublishSubject.create();

    private MediaPlayer mediaPlayer;
    private TextView videoDownCounter;
    private VideoView videoView;
    private Handler handler = new Handler();

    private int seekPosition;
    private int duration;
    private boolean mute;
    private boolean isPromoVideoPlayed;
    /**
     * Reposts itself every 500 ms and shows the remaining whole seconds; for example, 15000 - 3200
     * = 11800 ms truncates to 11.
     */
    private final Runnable updateVideoTime = new Runnable() {
        @SuppressLint("SetTextI18n")
        public void run() {
            videoDownCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - videoView.getCurrentPosition())));
            handler.postDelayed(this, 500);
        }
    };

    /**
     * onResumed is emitted first so the click-then-return and debug-seek chains can react. The
     * player then resumes from the saved position unless playback has already ended or failed.
     */
    @Override protected void onResume() {
        super.onResume();
        onResumed.onNext(null);

        if (!isPromoVideoPlayed) {
            videoView.seekTo(seekPosition);
            videoView.start();
        }
    }

    /**
     * Saves the position so onResume can seek back to it after the activity was hidden.
     */
    @Override protected void onPause() {
        super.onPause();

        if (!isPromoVideoPlayed) {
            videoView.pause();
            seekPosition = videoView.getCurrentPosition();
        }
    }

    @Override protected void onDestroy() {
        Rx.publish(PROMO_CLOSED, TAG);

        // The callback must be removed before videoView is nulled, because updateVideoTime reads
        // videoView on every tick.
        handler.removeCallbacks(updateVideoTime);
        videoView = null;
        handler = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_banner);

        videoDownCounter = findViewById(R.id.video_downcounter);
        videoView = findViewById(R.id.video_view);

        // The orientation follows the cached video's size; for example, 1280x720 gives landscape
        // and 720x1280 gives portrait.
        int videoWidth = CacheCrossPromo.Api.getVideoWidth(this);
        int videoHeight = CacheCrossPromo.Api.getVideoHeight(this);

        //		Landscape, when video is at least as wide as it is tall
        if(videoWidth >= videoHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        final ImageView imageView = findViewById(R.id.imageView);
        final ImageButton soundButton = findViewById(R.id.sound_button);

        // Setting isPromoVideoPlayed stops onPause and onResume from driving the player and lets
        // back press finish the activity.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
                findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
                isPromoVideoPlayed = true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @SuppressLint("SetTextI18n")
            @Override public void onPrepared(MediaPlayer mp) {
                // The counter starts from the full duration minus any saved position. mediaPlayer
                // is kept so the sound button can change the volume. A mute chosen before
                // preparation is applied here.
                videoDownCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration() - seekPosition)));
                duration = videoView.getDuration();
                mediaPlayer = mp;

                if (mute) {
                    mediaPlayer.setVolume(0f, 0f);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger.e(TAG, "MediaPlayer onError what: " + what + ", extra: " + extra);
                showEndImage();
                // Returning true marks the error as handled, so VideoView does not go on to call
                // the completion listener.
                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Logger.i(TAG, "Interstitial clicked");
                // Opens the market URL, requests the click stat URL, then signals
                // onAfterVideoClick so the activity closes once the user comes back.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CacheCrossPromo.Api.getVideoMarketUrl(VideoActivity.this)));
                startActivity(browserIntent);

                Network.get(CacheCrossPromo.Api.getVideoClickStatUrl(VideoActivity.this));
                onAfterVideoClick.onNext(null);
            }
        });

        Button removeAdsBtn = findViewById(R.id.removeadsbtn);
        removeAdsBtn.setTextColor(Color.WHITE);
        removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Logger.i(TAG, "Remove ads button clicked");
                Event.showInnerInApp();
            }
        });

        findViewById(R.id.close_cross_image).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                restartTimer.onNext(null);
                VideoActivity.this.finish();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The player may not be prepared yet; onPrepared applies the mute state later
				if (mute) {
					mute = false;
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(1f, 1f);
					}
					soundButton.setImageResource(R.drawable.unmute_button);
				} else {
					mute = true;
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(0f, 0f);
					}
					soundButton.setImageResource(R.drawable.mute_button);
				}
			}
		});

        // At this point duration is still 0 until onPrepared runs; the repeating update starts 500
        // ms later.
        videoDownCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));
        handler.postDelayed(updateVideoTime, 500);
        
        // The impression stat URL is requested once per onCreate.
        Network.get(CacheCrossPromo.Api.getVideoImpStatUrl(this));

        // Because of take(1), later restartTimer emissions are ignored.
        restartTimer.take(1)
                .doOnNext(x -> Logger.i(TAG, "Restart timer"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {}, e -> Logger.e(TAG, e));

        // concatMap subscribes to onResumed only after a click. This means a resume that happened
        // before the tap is not counted; the next one, when the user returns from the market,
        // finishes the activity.
        onAfterVideoClick
				.concatMap(x -> onResumed)
				.take(1)
				.subscribe(x -> {
					restartTimer.onNext(null);
					finish();
				}, e -> Logger.e(TAG, e));

        // This runs only in debug builds. After the first resume it waits one second and then
        // seeks one second before the end. delay moves the event off the main thread, so observeOn
        // brings the seek back.
        Observable.fromCallable(() -> VideoActivity.getBuildConfigDebugValue(VideoActivity.this))
                .filter(b -> b)
                .concatMap(b -> onResumed.take(1).delay(1, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
				.subscribe(x -> videoView.seekTo(duration - 1000), e -> Logger.e(TAG, e));

	    // The image is decoded and scaled to 288x162 on a computation thread. Any error, from
	    // check or from decoding, prints the trace and closes the activity.
	    check("static", CacheCrossPromo.Api.getVideoInterstitial(this))
			    .subscribeOn(Schedulers.computation())
			    .map(p -> Bitmap.createScaledBitmap(BitmapFactory.decodeFile(p), 288, 162, false))
			    .filter(bm -> bm!= null)
			    .last()
			    .observeOn(AndroidSchedulers.mainThread())
				.subscribe(bm ->  ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bm), th -> {
					th.printStackTrace();
					finish();
				});

	    // A null or missing video file shows the end image right away, and the error is swallowed
	    // by the empty handler.
	    check("video", CacheCrossPromo.Api.getVideo(this))
			    .doOnError(th -> showEndImage())
			    .subscribe(p -> videoView.setVideoPath(p), th -> {});
    }

    /**
     * Mirrors the completion listener, so the error paths leave the same state as a finished
     * video.
     */
    private void showEndImage() {
	    findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
	    findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
	    isPromoVideoPlayed = true;
    }

    /**
     * Emits the path only if it is non-null and the file exists. A null path leaves last() with
     * nothing to emit, which becomes "content null or error". An existing-file check that fails
     * gives "path not exist".
     */
    private Observable<String> check(final String content, final String path) {
	    return Observable.just(path)
			    .filter(s -> s != null)
			    .last()
			    .onErrorResumeNext(e -> Observable.error(new Exception(content + " null or error")))
			    .groupBy(s -> new File(s).exists())
			    .concatMap(observable -> {
				    if (!observable.getKey()) {
					    return Observable.error(new Exception(path + " not exist"));
				    }
				    return observable;
			    });
    }

    @Override public void onBackPressed() {
        // Back always signals restartTimer, but it only finishes the activity once the video has
        // ended or failed.
        restartTimer.onNext(null);

        if (isPromoVideoPlayed) {
            finish();
        }
    }

    @SuppressWarnings("unchecked")
    public static Boolean getBuildConfigDebugValue(Context applicationContext) {
        Boolean res = false;
        Class buildConfigClazz;

        try {
            buildConfigClazz = Class.forName(applicationContext.getPackageName() + ".BuildConfig");
            res = (Boolean) buildConfigClazz.getField("DEBUG").get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return res;
    }
}
