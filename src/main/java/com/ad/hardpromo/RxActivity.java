package com.ad.hardpromo;

import android.app.Activity;

import rx.subjects.PublishSubject;

/**
 * An Activity whose lifecycle is also a set of streams. Back emits onBack and does not finish
 * the activity by itself.
 */
public abstract class RxActivity extends Activity {

    protected final PublishSubject<Void> onResumed = PublishSubject.create();
    protected final PublishSubject<Void> onPaused = PublishSubject.create();
    protected final PublishSubject<Void> onDestroyed = PublishSubject.create();
    protected final PublishSubject<Void> onBack = PublishSubject.create();

    @Override
    protected void onResume() {
        super.onResume();
        onResumed.onNext(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPaused.onNext(null);
    }

    @Override
    protected void onDestroy() {
        onDestroyed.onNext(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onBack.onNext(null);
    }
}
