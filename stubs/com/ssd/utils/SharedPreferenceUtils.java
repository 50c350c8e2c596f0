/*
 * Stand-in for the maker's utility library (com.ssd.utils): boolean values in named
 * SharedPreferences.
 */
package com.ssd.utils;

import android.content.Context;

public final class SharedPreferenceUtils {

    /**
     * False when the key was never stored.
     */
    public static boolean getBoolean(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
