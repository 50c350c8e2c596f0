/*
 * Wires the ad library into an activity the way an app would: onCreate builds the wrappers from
 * the static keysJson with four provider classes, and every lifecycle callback is passed on to
 * ActivityLifecycle. Callbacks on the way in (create, start, restart, resume, attach,
 * configuration, result) call super first and then forward. Callbacks on the way out (pause, stop,
 * destroy, back) forward first, so the library hears of them before the platform handles them.
 * Tests change keysJson before building the activity because it is read only once, in onCreate.
 */
package com.ad.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ad.crosspromo.CacheCrossPromo;
import com.ad.hardpromo.HardPromo;
import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.Wrapper;

/**
 * How an app uses the library: create the wrappers in onCreate and forward every lifecycle
 * callback to ActivityLifecycle.
 */
public class ExampleActivity extends Activity {

    /**
     * AnalyticTest inserts a key by replacing the leading "{\"M", so the MobFox hash must stay the
     * first key; the versions come back in sdk_info as text, "3.2.4" and "5", though vungle is a
     * JSON number here.
     */
    public static final String KEYS_JSON = "{"
            + "\"MobFoxInventoryHash\": \"example-inventory-hash\","
            + "\"VungleApplicationID\": \"example-vungle-app\","
            + "\"crosspromo_parameters\": {\"standard\": true, \"interstitial\": true, \"video\": true},"
            + "\"versions\": {\"mobfox\": \"3.2.4\", \"vungle\": 5}"
            + "}";

    /**
     * Tests set other keys before the activity is built.
     */
    public static String keysJson = KEYS_JSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keysJson is read here and nowhere else in this class, so a change made after the
        // activity is built has no effect on it.
        Wrapper.create(this, keysJson, Mobfox.class, Vungle.class, HardPromo.class, CacheCrossPromo.class);
        ActivityLifecycle.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycle.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycle.onResume(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ActivityLifecycle.onAttachedToWindow(this);
    }

    @Override
    protected void onPause() {
        ActivityLifecycle.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ActivityLifecycle.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycle.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Forwarded before super, because the default onBackPressed finishes the activity.
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityLifecycle.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // HardPromoTest depends on this forwarding: the player's result, received here, makes
        // HardPromo pick a fresh promo and brings a restart_timer from ShowInterstitial.
        ActivityLifecycle.onActivityResult(this, requestCode, resultCode, data);
    }
}
