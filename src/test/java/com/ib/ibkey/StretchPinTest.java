/*
 * Boots the example Cordova host with a fixed device id and takes its Activation plug-in. It then
 * compares stretchPin's two paths for one PIN and salt. The path with false must equal
 * SCrypt.scryptJ with 1024, 8, 1 and 64 bytes of output. The path with true must differ from it,
 * yet give the same key when called again.
 */
package com.ib.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ib.ibkey.host.CordovaHost;
import com.ib.ibkey.host.HostCalls;
import com.lambdaworks.crypto.SCrypt;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StretchPinTest extends HostCalls {

    @Test
    public void nativeAndJavaStretchesGiveDifferentKeys() throws Exception {
        host = CordovaHost.boot(DEVICE_ID);
        Activation plugin = (Activation) host.activity.pluginManager().getPlugin("Activation");
        // The native stretch must report as available before the path with true is compared.
        assertTrue(ProtocolUtil.tryNativeStretch(plugin.logger, false, plugin.settings));
        BigInteger nativeKey = ProtocolUtil.stretchPin("1234", "5a1t", true, false, plugin.logger);
        BigInteger javaKey = ProtocolUtil.stretchPin("1234", "5a1t", false, false, plugin.logger);
        // new BigInteger reads the raw bytes as signed, so output whose first byte is 0x80 or more
        // becomes a negative number.
        assertEquals(new BigInteger(SCrypt.scryptJ("1234".getBytes(), "5a1t".getBytes(), 1024, 8, 1, 64)), javaKey);
        assertNotEquals(javaKey, nativeKey);
        assertEquals(nativeKey, ProtocolUtil.stretchPin("1234", "5a1t", true, false, plugin.logger));
    }
}
