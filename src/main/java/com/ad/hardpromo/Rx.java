/*
 * RxJava 1 helpers that turn view clicks and touches, random numbers, bitmap and raw-video
 * dimensions, HTTP GET status codes and asset reads into Observables. View listeners are installed
 * on the main thread, while blocking work is moved to the io or computation scheduler. Video
 * metadata follows one path: the name becomes a raw-resource Uri, a MediaMetadataRetriever is
 * opened on it for each subscription, one key is read as a string, and the retriever is released
 * when the stream ends.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class Rx {

    public static Observable<View> viewClickAsObservable(View v) {
        // The subject is created once per call and set as the view's click listener when
        // subscribed, on the main thread. Calling this again for the same view replaces that
        // listener, so the earlier observable stops getting clicks. The stream never completes on
        // its own.
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> v.setOnClickListener(subject::onNext))
                .concatMap(s -> s)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    // Emits the view on every touch event; the listener always consumes the event.
    public static Observable<View> viewTouchAsObservable(View v) {
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(s -> v.setOnTouchListener(((view, motionEvent) -> {
                    s.onNext(view);
                    return true;
                }))).concatMap(s -> s)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Integer> randomIntObservable(int maxValue){
        // The range gives an effectively endless stream, so callers should bound it, e.g. with
        // take(n). Each value lies in [0, maxValue), so maxValue 6 gives 0 to 5. A maxValue of
        // zero or less makes nextInt throw, which arrives as onError. One Random is shared by
        // every subscription to the returned observable.
        return Observable.just(new Random())
                .subscribeOn(Schedulers.computation())
                .concatMap(r -> Observable.range(0, Integer.MAX_VALUE)
                        .map(i -> r.nextInt(maxValue)));
    }

    static class Bitmap{

        static Observable<Float> getRatio(android.graphics.Bitmap bitmap){
            // The float casts avoid integer division, so 1920 by 1080 gives about 1.778 rather
            // than 1. A zero height gives Infinity or NaN instead of an exception.
            return Observable.fromCallable(() -> (float) bitmap.getWidth() / (float) bitmap.getHeight());
        }

    }

    static class Debug {
        private static final String TAG = "Rx";

        static void logThread(String message) {
            // Prefixes the calling thread's name, e.g. "[main] message", to show which scheduler
            // the code ran on.
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "] " + message);
        }

        static void logThread() {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]");
        }
    }

    static class MediaPlayer {


        static Observable<String> extractMetaData(Activity context, String videoName, int key) {
            // Observable.using ties one retriever to each subscription and releases it in the
            // dispose action. A failure during release is only logged.
            return getRawURI(context, videoName)
                    .concatMap(uri -> Observable.using(MediaMetadataRetriever::new, retriever -> Observable.just(retriever)
                            .doOnNext(r -> r.setDataSource(context, uri))
                            .map(r -> r.extractMetadata(key)), retriever -> {
                                try {
                                    retriever.release();
                                } catch (IOException e) {
                                    Logger.e("Rx", e);
                                }
                            })
                    ).subscribeOn(Schedulers.io());
        }

        static Observable<Float> getRatio(Activity context, String videoName){
            // Width and height each open their own retriever, and zip pairs the first value of
            // each. For example, 1280 by 720 gives 1.778.
            return Observable.zip(getWidth(context, videoName), getHeight(context, videoName), (width, height) -> (float)width/(float)height);
        }

        static Observable<Integer> getDuration(Activity context, String videoName) {
            // The duration is in milliseconds. If the key is absent, the null string makes
            // Integer.valueOf fail with NumberFormatException, delivered as onError.
            return extractMetaData(context, videoName, MediaMetadataRetriever.METADATA_KEY_DURATION).map(Integer::valueOf);
        }

        static Observable<Integer> getWidth(Activity context, String videoName) {
            return extractMetaData(context, videoName, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).map(Integer::valueOf);
        }

        static Observable<Integer> getHeight(Activity context, String videoName) {
            return extractMetaData(context, videoName, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).map(Integer::valueOf);
        }



        static Observable<Uri> getRawURI(Activity context, String videoName) {
            return Observable.just(videoName)
                    .map(video -> video.replace(".mp4", ""))
                    .map(video -> "android.resource://" + context.getPackageName() + "/raw/" + video)
                    .map(Uri::parse);
        }

        static Observable<Boolean> videoExist(Activity context, String videoName){
            // getIdentifier returns 0 when there is no raw resource with that name. The second
            // ".mp4" replace has no effect after the first.
            return Observable.just(videoName)
                    .map(video -> video.replace(".mp4", ""))
                    .map(video -> context.getResources().getIdentifier(video.replace(".mp4", ""), "raw", context.getPackageName()))
                    .map(id -> id != 0);
        }
    }

    public static class Network {
        private static final String TAG = "SSDLOG-RxNetwork";


        static class Utils {

            static Observable<URL> string2URL(String url) {
                return Observable.fromCallable(() -> new URL(url));
            }
        }

        /**
         * Emits only the status code and never reads the body. HTTP error codes such as 404 are
         * emitted as values, not errors. The connection is disconnected in every case, and each
         * subscription opens a new one.
         */
        public static Observable<Integer> GET(URL url) {
            return Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(Subscriber<? super Integer> subscriber) {
                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        int response = urlConnection.getResponseCode();
                        Logger.d(TAG, "The response is: " + response);
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            }).subscribeOn(Schedulers.io());
        }

        public static Observable<Integer> GET(String url) {
            // A malformed string fails inside fromCallable and reaches the subscriber as onError.
            return Utils.string2URL(url)
                    .flatMap(new Func1<URL, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(URL url) {
                            return GET(url);
                        }
                    });
        }
    }

    static class Assets {

        public static Observable<String> getFileContent(Activity context, String file_url) {
            return Observable.fromCallable(() -> AssetsUtils.getAllFileData(context, file_url))
                    .subscribeOn(Schedulers.io());
        }

        public static Observable<android.graphics.Bitmap> getBitmap(Activity context, String path) {
             return Observable.fromCallable(() -> {
                         // Try-with-resources closes the stream after decoding. BitmapFactory
                         // returns null for data it cannot decode.
                         try (InputStream in = AssetsUtils.getFileInputStream(context, path)) {
                             return BitmapFactory.decodeStream(in);
                         }
                     })
                     .subscribeOn(Schedulers.io());
        }
    }
}
