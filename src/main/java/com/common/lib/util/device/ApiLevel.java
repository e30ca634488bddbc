package com.common.lib.util.device;

import android.os.Build;

/**
 * Platform level checks for the device helpers, from Build.VERSION.SDK_INT.
 */
public final class ApiLevel {

    /**
     * Each check is true on that level and on every later one.
     */
    public static boolean isAtLeastApi13() {
        return Build.VERSION.SDK_INT >= 13;
    }

    public static boolean isAtLeastApi20() {
        return Build.VERSION.SDK_INT >= 20;
    }

    /**
     * Configuration.SCREENLAYOUT_SIZE_XLARGE exists from API 9.
     */
    public static boolean supportsXLargeScreens() {
        return Build.VERSION.SDK_INT >= 9;
    }
}
