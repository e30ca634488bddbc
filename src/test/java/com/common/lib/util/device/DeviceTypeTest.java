/*
 * Checks DeviceType's tablet and watch detection under Robolectric device qualifiers, and checks
 * UnitConverter's millisecond conversion.
 */
package com.common.lib.util.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreenIsATablet() {
        assertTrue(DeviceType.isTablet(context.getResources()));
    }

    /**
     * A large screen alone is not enough: this case and the next differ only in smallest width,
     * with 600dp counting as a tablet and 480dp not.
     */
    @Test
    @Config(qualifiers = "sw600dp-large")
    public void largeScreenWithWideSmallestWidthIsATablet() {
        assertTrue(DeviceType.isTablet(context.getResources()));
    }

    @Test
    @Config(qualifiers = "sw480dp-large")
    public void largeScreenWithNarrowSmallestWidthIsNot() {
        assertFalse(DeviceType.isTablet(context.getResources()));
    }

    @Test
    public void phoneAndNullResourcesAreNot() {
        // With no qualifiers, Robolectric's default screen must not count as a tablet, and null
        // resources must give false rather than throw.
        assertFalse(DeviceType.isTablet(context.getResources()));
        assertFalse(DeviceType.isTablet(null));
    }

    @Test
    public void watchIsTheWatchFeature() {
        assertFalse(DeviceType.isWatch(context));
        // The watch feature is off by default and is switched on only through the shadow
        // PackageManager, so the same context answers both ways.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        assertTrue(DeviceType.isWatch(context));
    }

    @Test
    public void millisToSecondsTruncatesTowardZero() {
        assertEquals(1, UnitConverter.millisToSeconds(1999));
        // -1500 ms gives -1, not -2: the conversion truncates toward zero, as integer division
        // does, rather than flooring.
        assertEquals(-1, UnitConverter.millisToSeconds(-1500));
    }
}
