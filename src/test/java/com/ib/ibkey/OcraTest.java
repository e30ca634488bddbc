/*
 * Checks ProtocolUtil.buildRequestHash against fixed expected codes for two suites. The first asks
 * a question only and uses a 20-byte key. The second adds a counter and a hashed PIN, uses a
 * 32-byte key, and steps the counter from 0 to 9.
 */
package com.ib.ibkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RFC 6287 appendix C vectors through ProtocolUtil.buildRequestHash, the rule generate rests on. */
public class OcraTest {

    private static final String KEY20 = "3132333435363738393031323334353637383930";
    /**
     * KEY20 is 40 hex digits, which is 20 bytes. Adding 24 more digits makes 64 hex digits, which
     * is 32 bytes.
     */
    private static final String KEY32 = KEY20 + "313233343536373839303132";

    @Test
    public void oneWayChallengeWithoutCounterOrPin() {
        String[] expected = {"237653", "243178", "653583", "740991", "608993"};
        for (int i = 0; i < expected.length; i++) {
            // Each question is the digit i written eight times, so i = 3 gives "33333333".
            String question = String.valueOf(i).repeat(8);
            // The counter argument is 0 here, and this suite string names no counter part.
            assertEquals(expected[i], ProtocolUtil.buildRequestHash("", question, KEY20, "1234", "SHA-1",
                    "OCRA-1:HOTP-SHA1-6:QN08", 0));
        }
    }

    @Test
    public void counterQuestionAndPinHash() {
        String[] expected = {"65347737", "86775851", "78192410", "71565254", "10104329",
                "65983500", "70069104", "91771096", "75011558", "08522129"};
        for (int counter = 0; counter < expected.length; counter++) {
            // The question, key and PIN stay fixed, so only the counter changes from one expected
            // code to the next.
            assertEquals(expected[counter], ProtocolUtil.buildRequestHash("", "12345678", KEY32, "1234", "SHA-1",
                    "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", counter));
        }
    }
}
