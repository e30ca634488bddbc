/*
 * Classifies the device from its configuration: a tablet has a screen size class above large where
 * extra-large screens are supported, or on API 13 and later a size of at most large with a
 * smallest width of at least 600dp; a watch needs API 20 or later and the watch system feature.
 */
package com.common.lib.util.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class DeviceType {

    @TargetApi(13)
    private static boolean hasWideSmallestScreen(Resources resources) {
        Configuration configuration = resources.getConfiguration();

        boolean screenSizeAtMostLarge = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return ApiLevel.isAtLeastApi13() && screenSizeAtMostLarge && configuration.smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Resources resources) {
        if (resources != null) {
            int screenLayout = resources.getConfiguration().screenLayout;
            boolean isLarge = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
            // && binds tighter than ||, so the smallest-width test still runs whenever the
            // size-class pair is false.
            return ApiLevel.supportsXLargeScreens() && (isLarge) || hasWideSmallestScreen(resources);
        } else {
            return false;
        }
    }
    
    @TargetApi(20)   
    public static boolean isWatch(Context context){ 
        if(ApiLevel.isAtLeastApi20() && context.getPackageManager().hasSystemFeature("android.hardware.type.watch"))
        {
            return true;
        }
        else
            return false;
    }
}
