/*
 * Boots the app on a fixed device id and calls Activation's actions that need no server through
 * the bridge, asserting each encoded answer. The first argument of every call is the testing flag
 * as a string. With "true", the plug-in keeps its own log and activation state apart from those
 * used with "false".
 */
package com.ib.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ib.ibkey.host.CordovaHost;
import com.ib.ibkey.host.HostCalls;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Activation's jobs that need no server, through the host's exec path. */
@RunWith(RobolectricTestRunner.class)
public class ActivationOfflineTest extends HostCalls {

    @Before
    public void boot() throws Exception {
        // Each test boots a fresh activity, so host never carries state over from an earlier test.
        host = CordovaHost.boot(DEVICE_ID);
    }

    private static String hex(String algorithm, String text) throws Exception {
        // Signum 1 makes the digest a positive number, and toString(16) then gives lowercase hex
        // with no leading zeros.
        return new BigInteger(1, MessageDigest.getInstance(algorithm).digest(text.getBytes())).toString(16);
    }

    @Test
    public void uuidsShowTheRawIdOnlyWhenTesting() throws Exception {
        // The raw id appears only when the testing flag is true; otherwise the object is empty.
        assertEquals("S01 {\"UUID\":\"" + DEVICE_ID + "\"}", call("getUUID", "true"));
        assertEquals("S01 {}", call("getUUID", "false"));
        String hashes = "\"hashUUIDWithSHA1\":\"" + hex("SHA-1", DEVICE_ID) + "\",\"hashUUIDWithSHA256\":\""
                + hex("SHA-256", DEVICE_ID) + "\",\"appVersion\":\"1.0.0\"}";
        // S11 keeps the callback open. The hashes and the app version are sent whichever flag is
        // given.
        assertEquals("S11 {\"UUID\":\"" + DEVICE_ID + "\"," + hashes, call("getUUIDs", "true"));
        assertEquals("S11 {" + hashes, call("getUUIDs", "false"));
    }

    @Test
    public void freshDeviceIsNotActivated() throws Exception {
        assertEquals("S01 {\"ACTIVATED\":false}", call("isActivated", "false"));
        // With no key stored, the encryption method fails with status 9 and ERROR_CODE None, and
        // the callback is kept open.
        assertEquals("F19 {\"ERROR_CODE\":\"None\"}", call("getEncryptionMethod", "false"));
        assertEquals("S01 sOK", call("reset", "false"));
        assertEquals("S01 {\"RESULT\":false}", call("isTouchIdAvailable", "false"));
    }

    @Test
    public void keyJobsAreRefusedBeforeActivation() throws Exception {
        // Every key job answers ERROR_IS_ACTIVATED false before any activation, whatever its other
        // arguments.
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":false}", call("generate", "false", "1234", "123456"));
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":false}", call("addUser", "false", "482913", "alice", "1234"));
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":false}", call("pinChange1", "false", "1234", "x"));
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":false}", call("dataDelivery", "false", "DATA-1", "1234"));
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":false}", call("recordPhoneInfoAll", "false", "1234",
                "Android", "Carrier", "US", "false", "register", "FCM", "token", "1700000000"));
    }

    @Test
    public void setEnvironmentChoosesTheDomain() throws Exception {
        String servlet = EnvironmentConfig.s_servletUrl;
        // setEnvironment changes the static servlet url, so finally restores it for later tests in
        // the same run.
        try {
            assertEquals("S01 {\"DOMAIN\":\"https:\\/\\/wit1.trading.example\"}", call("setEnvironment", "false", "QA"));
            assertTrue(EnvironmentConfig.isQaEnvironment());
            // MARS is answered with the same domain as QA.
            assertEquals("S01 {\"DOMAIN\":\"https:\\/\\/wit1.trading.example\"}", call("setEnvironment", "false", "MARS"));
            assertEquals("S01 {\"DOMAIN\":\"https:\\/\\/www.trading-hk.example\"}", call("setEnvironment", "false", "HK"));
            assertEquals("S01 {\"DOMAIN\":\"https:\\/\\/www.trading-hk.example\"}", call("getDomain", "false"));
            // Switching to HK turns QA mode back off.
            assertFalse(EnvironmentConfig.isQaEnvironment());
        } finally {
            EnvironmentConfig.s_servletUrl = servlet;
        }
    }

    @Test
    public void logEntriesAreWrittenReadAndDeleted() throws Exception {
        assertEquals("S01 sOK", call("logDebug", "false", "first entry"));
        call("logInfo", "false", "second entry");
        call("logWarn", "false", "third entry");
        call("logError", "false", "fourth entry");
        String log = call("logRead", "false");
        // (?s) lets .* span newlines; the four entries must appear in this order, each level
        // directly before its message.
        assertTrue(log.matches("(?s)S01 s.*DEBUG first entry\n.*INFO second entry\n.*WARN third entry\n.*ERROR fourth entry\n.*"));
        // "\n20" matches a line that starts with the year of the yyyy time stamp, and the read
        // must include an entry for its own logRead call.
        assertTrue(log.contains("\n20") && log.contains(" INFO executing logRead\n"));
        assertEquals("S01 sOK", call("logDelete", "false"));
        // After logDelete, a read no longer holds the earlier entries.
        assertFalse(call("logRead", "false").contains("first entry"));
    }

    @Test
    public void testingFlagKeepsItsOwnLog() throws Exception {
        call("logInfo", "true", "testing only");
        call("logInfo", "false", "production only");
        assertTrue(call("logRead", "true").contains("INFO testing only"));
        assertFalse(call("logRead", "false").contains("testing only"));
        // Deleting the testing log leaves the production log intact, as the last assertion shows.
        call("logDelete", "true");
        assertFalse(call("logRead", "true").contains("testing only"));
        assertTrue(call("logRead", "false").contains("INFO production only"));
    }

    @Test
    public void prefsStoreReadAndRemoveValues() throws Exception {
        assertEquals("S01 sOK", call("prefsSetString", "false", "theme", "dark"));
        assertEquals("S01 sdark", call("prefsGetString", "false", "theme"));
        assertEquals("S01 sOK", call("prefsSetInt", "false", "launches", 3));
        // An int comes back with the n prefix, and after removal the string reads as N, Cordova's
        // null.
        assertEquals("S01 n3", call("prefsGetInt", "false", "launches"));
        assertEquals("S01 sOK", call("prefsRemove", "false", "theme"));
        assertEquals("S01 N", call("prefsGetString", "false", "theme"));
        // A missing int and a non-numeric int argument each fail with the generic error.
        assertEquals("F09 {\"GENERIC_ERROR\":true}", call("prefsGetInt", "false", "missing"));
        assertEquals("F09 {\"GENERIC_ERROR\":true}", call("prefsSetInt", "false", "launches", "many"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("F07 sInvalid action", call("fly", "false"));
    }
}
