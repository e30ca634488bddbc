/*
 * Boots the app and calls the device-check plug-ins through the bridge, then checks their encoded
 * answers. Each answer is S or F, the keep-callback digit and the status ordinal, followed by the
 * payload with Cordova's type prefix, such as f, t or s.
 */
package com.daldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ib.ibkey.host.CordovaHost;
import com.ib.ibkey.host.HostCalls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest extends HostCalls {

    @Before
    public void boot() throws Exception {
        // The flag is reset before boot, so the debugging test sees only what this boot set and
        // not an earlier test's value.
        DebuggingFlagShadow.debuggingEnabled = false;
        host = CordovaHost.boot(DEVICE_ID);
    }

    @Test
    public void checkerAnswersEachCheck() throws Exception {
        assertEquals("S01 f", exec("Checker", "checkEmulator"));
        assertEquals("S01 f", exec("Checker", "checkDebuggable"));
        assertEquals("S01 f", exec("Checker", "checkValidSignature"));
        assertEquals("S01 t", exec("Checker", "checkReleaseBuild"));
        // An unknown action answers with status 7, Cordova's INVALID_ACTION.
        assertEquals("F07 sInvalid action", exec("Checker", "checkEverything"));
    }

    @Test
    public void jailbreakDetectionFindsNoRoot() throws Exception {
        assertEquals("S01 f", exec("JailbreakDetection", "isJailbroken"));
        JSONObject detailed = JailbreakDetection.isDeviceRootedDetailed();
        assertFalse(detailed.getBoolean("result"));
        assertFalse(detailed.getBoolean("checkRootMethod3"));
    }

    @Test
    public void screenSizeReportsTheDisplay() throws Exception {
        // substring(4) drops the "S01 " prefix and leaves the JSON object.
        JSONObject size = new JSONObject(exec("ScreenSize", "getScreenSize").substring(4));
        assertEquals(320, size.getDouble("widthPixels"), 0);
        // The expected diagonal divides the pixel width and height each by its density and
        // combines the two with Pythagoras.
        assertEquals(Math.hypot(320 / size.getDouble("xdpi"), 470 / size.getDouble("ydpi")), size.getDouble("screenSize"), 1e-9);
    }

    @Test
    public void webViewDebugTurnsDebuggingOnAtStart() {
        assertTrue(DebuggingFlagShadow.debuggingEnabled);
    }
}
