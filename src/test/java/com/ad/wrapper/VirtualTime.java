package com.ad.wrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Gives the library's computation scheduler a TestScheduler, so a test moves time by hand; io
 * stays real, and since io threads schedule too, scheduling is locked. Install before anything
 * touches Wrapper (its static block subscribes).
 */
final class VirtualTime {

    private static final TestScheduler clock = new TestScheduler();

    static void install() {
        Scheduler locked = new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = clock.createWorker();
                return new Worker() {
                    @Override
                    public Subscription schedule(Action0 action) {
                        synchronized (clock) { return worker.schedule(action); }
                    }

                    @Override
                    public Subscription schedule(Action0 action, long delay, TimeUnit unit) {
                        synchronized (clock) { return worker.schedule(action, delay, unit); }
                    }

                    @Override
                    public long now() { return clock.now(); }

                    @Override
                    public void unsubscribe() { worker.unsubscribe(); }

                    @Override
                    public boolean isUnsubscribed() { return worker.isUnsubscribed(); }
                };
            }

            @Override
            public long now() { return clock.now(); }
        };
        RxJavaHooks.setOnComputationScheduler(s -> locked);
    }

    /**
     * Runs the work that is due and the main looper until both are quiet.
     */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            synchronized (clock) { clock.triggerActions(); }
            shadowOf(getMainLooper()).idle();
        }
    }

    static void pass(long seconds) {
        for (long s = 0; s < seconds; s++) {
            synchronized (clock) { clock.advanceTimeBy(1, TimeUnit.SECONDS); }
            settle();
        }
    }

    /**
     * Settles until the condition holds, giving io threads up to 2 s of real time.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
