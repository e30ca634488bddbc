/*
 * Builds one client session from fixed inputs over a seeded 512-bit prime. It then checks that
 * ProtocolUtil accepts a server's M2 and H1 only when they are recomputed here from that session
 * key. Both are rejected when computed from the key plus one, and M2 is rejected when it is
 * absent. The test makes M2 and H1 itself with the JDK's MessageDigest and Mac, so these tests fix
 * the formulas that the client verifies. A last test seals a payload with encryptAes and reads it
 * back with decryptPayload.
 */
package com.ib.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The client accepts STEP2's M2 and H1 only when they are made from its own session key, and reads
 * a server payload under the key and IV it was sealed with.
 */
public class ServerProofTest {

    /**
     * Random(7) is seeded, so the same sequence, and with it the same prime, is drawn on every
     * run.
     */
    private static final String N = BigInteger.probablePrime(512, new Random(7)).toString(16);
    /**
     * A comes from ProtocolUtil.modPowHex over the same "5a17c3" value that sessionKey and
     * clientProof pass, so all three describe one exchange.
     */
    private static final String A = ProtocolUtil.modPowHex(new BigInteger("5a17c3", 16), "2", N);
    private static final byte[] KPUB = "public key bytes".getBytes();

    private static BigInteger sessionKey() {
        return ProtocolUtil.computeClientSessionKey("identif", "password", "5a17c3", A, "c0ffee", N, "2", "123456789abcdef", "SHA-256");
    }

    private static BigInteger clientProof() {
        return ProtocolUtil.computeClientProof("identif", "password", "5a17c3", A, "c0ffee", N, "2", "123456789abcdef", "SHA-256");
    }

    /**
     * M2 is SHA-256 over A, the client proof and the key. Each is taken as BigInteger bytes passed
     * through stripLeadingZeros, and the result is written as hex without leading zeros.
     */
    private static String m2(BigInteger key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ProtocolUtil.stripLeadingZeros(new BigInteger(A, 16).toByteArray()));
        md.update(ProtocolUtil.stripLeadingZeros(clientProof().toByteArray()));
        md.update(ProtocolUtil.stripLeadingZeros(key.toByteArray()));
        return new BigInteger(1, md.digest()).toString(16);
    }

    private static String h1(BigInteger key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KPUB, "HmacSHA256"));
        // The HMAC input is the SHA-256 of "131" followed by the key in hex, so a key of 0xff
        // would hash the text "131ff".
        byte[] data = MessageDigest.getInstance("SHA-256").digest(("131" + key.toString(16)).getBytes());
        return new BigInteger(1, mac.doFinal(data)).toString(16);
    }

    @Test
    public void serverProofMustUseTheSessionKey() throws Exception {
        BigInteger key = sessionKey();
        assertTrue(ProtocolUtil.verifyServerProof("{\"M2\":\"" + m2(key) + "\"}", A, key, clientProof(), "SHA-256"));
        // A proof built from key + 1 must fail, which shows that the key itself enters the check.
        assertFalse(ProtocolUtil.verifyServerProof("{\"M2\":\"" + m2(key.add(BigInteger.ONE)) + "\"}", A, key, clientProof(), "SHA-256"));
        // An answer with no M2 field must give false.
        assertFalse(ProtocolUtil.verifyServerProof("{}", A, key, clientProof(), "SHA-256"));
    }

    @Test
    public void sessionHashMustUseTheSessionKey() throws Exception {
        BigInteger key = sessionKey();
        assertTrue(ProtocolUtil.verifySessionHash("{\"H1\":\"" + h1(key) + "\"}", KPUB, key));
        assertFalse(ProtocolUtil.verifySessionHash("{\"H1\":\"" + h1(key.add(BigInteger.ONE)) + "\"}", KPUB, key));
    }

    @Test
    public void serverPayloadIsDecryptedUnderItsIv() throws Exception {
        // The sealing text is the four parts later given to decryptPayload, joined by "31". The
        // expected result shows that the "true31" head of the plain text is not returned.
        String sealed = ProtocolUtil.encryptAes("order31token31action31proof", "true31payload", "iv-1");
        // The two swaps map URL-safe Base64 letters back to the standard alphabet before the text
        // is handed to decryptPayload.
        assertEquals("payload", ProtocolUtil.decryptPayload("order", "token", "action",
                sealed.replace('-', '+').replace('_', '/'), "proof", "iv-1"));
    }
}
