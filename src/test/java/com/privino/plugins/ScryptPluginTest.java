/*
 * Checks that ScryptPlugin's native library is loaded. It then checks that scrypt of "password"
 * with salt "NaCl" and arguments 1024, 8, 16 and 64 gives a fixed 64-byte result.
 */
package com.privino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox: the native library can be loaded by one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class ScryptPluginTest {

    @Test
    public void nativeScryptMatchesRfc7914() {
        assertTrue(ScryptPlugin.libraryLoaded);
        byte[] key = new ScryptPlugin().scrypt("password".getBytes(), "NaCl".toCharArray(), 1024, 8, 16, 64);
        // %0128x pads to 128 hex digits, keeping the leading zeros that a BigInteger's value
        // drops, so all 64 bytes are compared.
        assertEquals("fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640",
                String.format("%0128x", new BigInteger(1, key)));
    }
}
