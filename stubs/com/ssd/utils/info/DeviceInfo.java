/*
 * Stand-in for the maker's utility library (com.ssd.utils.info): facts about the device.
 */
package com.ssd.utils.info;

import android.content.Context;

public final class DeviceInfo {

    /**
     * A tablet has a smallest width of 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
