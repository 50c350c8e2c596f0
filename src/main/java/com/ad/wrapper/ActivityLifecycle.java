/*
 * Sends Activity lifecycle callbacks to listeners registered for that Activity. Host code calls
 * the public static methods from its Activity; each one looks up that Activity's list and calls
 * the listeners in the order they were added. Several of them also publish an Rx event first, so
 * event subscribers hear about the step before the listeners run. Wrapper objects are registered
 * through an adapter that forwards each callback to the Wrapper. onDestroy runs the listeners and
 * then drops the Activity's entry, so a recreated Activity needs its listeners added again.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActivityLifecycle {

    private static final String TAG = "ActivityLifecycle";

    /**
     * A plain HashMap with no locking, so it should only be used from one thread, such as the main
     * thread. Each entry holds the Activity and its listeners until onDestroy removes it.
     */
    private static Map<Activity, List<ActivityLifecycleListener>> activityLifecycleListeners = new HashMap<>();

    /**
     * Duplicates are found with List.contains, so adding a listener that equals one already in the
     * list has no effect.
     */
    static void addActivityLifecycleListener(Activity activity, ActivityLifecycleListener newListener) {
        if (!activityLifecycleListeners.containsKey(activity))
            activityLifecycleListeners.put(activity, new ArrayList<>());
        if (!activityLifecycleListeners.get(activity).contains(newListener))
            activityLifecycleListeners.get(activity).add(newListener);
    }

    /**
     * Each call wraps the Wrapper in a new anonymous object, so registering the same Wrapper twice
     * adds two entries and its callbacks run twice.
     */
    static void addActivityLifecycleListener(Activity activity, Wrapper newListener) {
        final Wrapper instance = newListener;
        addActivityLifecycleListener(activity, new ActivityLifecycleListener() {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                instance.onCreate(savedInstanceState);
            }

            @Override
            public void onStart() {
                instance.onStart();
            }

            @Override
            public void onPause() {
                instance.onPause();
            }

            @Override
            public void onResume() {
                instance.onResume();
            }

            @Override
            public void onBackPressed() {
                instance.onBackPressed();
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                instance.onConfigurationChanged(newConfig);
            }

            @Override
            public void onStop() {
                instance.onStop();
            }

            @Override
            public void onDestroy() {
                instance.onDestroy();
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                instance.onActivityResult(requestCode,resultCode,data);
            }
        });
    }

    /**
     * The event is published before any listener's onCreate runs.
     */
    public static void onCreate(Activity activity, Bundle bundle) {
        Rx.publish(Wrapper.events, "activity_on_create", TAG, "value", activity);
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onCreate(bundle);
            }
        }
    }

    /**
     * Unlike onCreate, no Rx event is published for start; the same holds for back press,
     * configuration change, stop and activity result.
     */
    public static void onStart(Activity activity) {
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onStart();
            }
        }
    }

    public static void onRestart(Activity activity) {
        Rx.publish(Wrapper.events, "activity_on_restart", TAG, "value", activity);
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onRestart();
            }
        }
    }

    /**
     * Banner opens its popup once the window is attached.
     */
    public static void onAttachedToWindow(Activity activity) {
        // Only an event is published; registered listeners get no attached-to-window callback.
        Rx.publish(Wrapper.events, Rx.ACTIVITY_ON_ATTACHED_TO_WINDOW, TAG, "value", activity);
    }

    public static void onPause(Activity activity) {
        Rx.publish(Wrapper.events, "activity_on_pause", TAG, "value", activity);
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onPause();
            }
        }
    }

    public static void onResume(Activity activity) {
        Rx.publish(Wrapper.events, "activity_on_resume", TAG, "value", activity);
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onResume();
            }
        }
    }

    public static void onBackPressed(Activity activity) {
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onBackPressed();
            }
        }
    }

    public static void onConfigurationChanged(Activity activity, Configuration configuration) {
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onConfigurationChanged(configuration);
            }
        }
    }

    public static void onStop(Activity activity) {
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onStop();
            }
        }
    }

    public static void onDestroy(Activity activity) {
        // Uses the overload without Wrapper.events, unlike the other publishing methods here.
        Rx.publish("activity_on_destroy", TAG, "value", activity);
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onDestroy();
            }
            // The entry is removed after the loop, so each listener gets onDestroy first; later
            // calls for this Activity do nothing until listeners are registered again.
            activityLifecycleListeners.remove(activity);
        }
    }

    /**
     * Passes the request code, result code and Intent unchanged to every listener for this
     * Activity.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activityLifecycleListeners.containsKey(activity)) {
            for (ActivityLifecycleListener listener : activityLifecycleListeners.get(activity)) {
                listener.onActivityResult(requestCode,resultCode, data);
            }
        }
    }
}
