/*
 * Static helpers for a client login and request protocol, covering AES, RSA, scrypt and an SRP-6
 * style key exchange. AES helpers build a 128-bit key from the first 16 bytes of a SHA-256 digest
 * of a key string, and the IV the same way from a salt string; they return URL-safe Base64. For
 * the key exchange, computeClientProof and computeClientSessionKey derive x from salt, identity
 * and password, u from A and B, and then the session key K. verifyServerProof and
 * verifySessionHash compare the server's JSON fields M2 and H1 against values recomputed from
 * those results. Most helpers swallow exceptions and return null.
 */
package com.ib.ibkey;

import android.util.Base64;
import android.util.Log;

import com.privino.plugins.ScryptPlugin;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static protocol utility functions.
 */
public class ProtocolUtil {
    // Encrypts the input with the server public key of the current environment.
    protected static String hashWithDefaultSalt(String input) throws java.io.UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The environment flag picks which of the two embedded server keys is decoded, so QA and
        // production values are encrypted for different keys.
        PublicKey publicKey = getServerPublicKey(EnvironmentConfig.isQaEnvironment());
        return encryptWithPublicKey(input, publicKey);
    }

    protected static String saltedHash(String input, String salt) {
        String rv = null;
        try {
            // The input is hashed once, and its hex form is salted with a leading "1" and hashed
            // twice more; any failure leaves rv null.
            byte[] bs = CryptoUtils.digest("SHA-256", input.getBytes("UTF-8"));
            // BigInteger hex drops leading zero nibbles, so a digest starting with byte 0x0a gives
            // "a..." and the string can be shorter than 64 characters.
            String bi = new BigInteger(1, bs).toString(16);
            bs = CryptoUtils.digest("SHA-256", ("1" + bi + salt).getBytes("UTF-8"));

            BigInteger bigInt = new BigInteger(1, CryptoUtils.digest("SHA-256", bs));
            rv = bigInt.toString(16);
        }
        catch(java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
        }

        return rv;
    }

    // Encrypt with AES algorithm.
    public static String encryptAes(String key, String input, String salt) {
        String rv = null;

        // Null key or salt returns null at once, before any digest is tried.
        if (key == null) {
            Log.v("ProtocolUtil", "key must not be null");
            return null;
        }
        if (salt == null) {
            Log.v("ProtocolUtil", "salt must not be null");
            return null;
        }

        SecretKeySpec skeySpec = null;
        try {
            // Takes bytes 0 to 15 of the SHA-256 digest of the UTF-8 key as a 128-bit AES key;
            // decryptAes and decryptAesRaw derive it the same way, so the same key string
            // round-trips.
            skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256",
                    key.getBytes("UTF-8")), 0, 16, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the key could not be derived, null is returned instead of ciphertext.
        if (skeySpec == null)
            return null;

        // If doFinal throws below, enc keeps this empty value and the method returns the Base64
        // form of zero bytes rather than null.
        byte[] enc = new byte[0];
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        if (cipher == null)
            return null;
        try {
            // The IV is the first 16 bytes of the SHA-256 digest of the salt, so equal salts give
            // equal IVs.
            IvParameterSpec ivParams = new IvParameterSpec(
                    CryptoUtils.digest("SHA-256",
                            salt.getBytes("UTF-8")), 0, 16);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            enc = cipher.doFinal(input.getBytes());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // URL_SAFE uses '-' and '_' in place of '+' and '/'; decryptAesRaw decodes with the same
        // flag.
        rv = Base64.encodeToString(enc, Base64.URL_SAFE);
        return rv;
    }

    protected static String encryptPayload(String relativePath, String timestampMillis,
                                           String raw, String iv) throws java.io.UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String rv;

        // With relativePath "/a" and timestampMillis "1000", the key string is "231/a311000" and,
        // for raw "x", the plaintext is "x31/a311000".
        String key = "231" + relativePath + "31" + timestampMillis;
        String input = raw + "31" + relativePath + "31" + timestampMillis;

        // The key material depends only on path and timestamp; the IV comes from the iv string.
        SecretKeySpec skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256",
                key.getBytes("UTF-8")), 0, 16, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        IvParameterSpec ivParams = new IvParameterSpec(
                CryptoUtils.digest("SHA-256", iv.getBytes("UTF-8")), 0, 16);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

        byte[] padded = cipher.doFinal(input.getBytes());
        rv = Base64.encodeToString(padded, Base64.URL_SAFE);

        return rv;
    }

    // Same as encryptPayload, with xIv added to the key.
    protected static String encryptPayloadWithIv(String relativePath, String timestampMillis,
                                                 String xIv, String raw, String iv)
            throws java.io.UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Passing "2" as the label makes the key start "2" + "31" = "231", matching
        // encryptPayload's key with "31" + xIv appended.
        return encryptPayload("2", relativePath, timestampMillis, xIv, raw, iv);
    }

    // Same as encryptPayloadWithIv, with label in place of the leading "2" of the key.
    protected static String encryptPayload(String label, String relativePath, String timestampMillis,
                                           String xIv, String raw, String iv)
            throws java.io.UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String rv;

        // The key also carries xIv, while the plaintext stays the same as in the four-argument
        // encryptPayload.
        String key = label + "31" + relativePath + "31" + timestampMillis + "31" + xIv;
        String input = raw + "31" + relativePath + "31" + timestampMillis;

        SecretKeySpec skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256",
                key.getBytes("UTF-8")), 0, 16, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        IvParameterSpec ivParams = new IvParameterSpec(
                CryptoUtils.digest("SHA-256", iv.getBytes("UTF-8")), 0, 16);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

        byte[] padded = cipher.doFinal(input.getBytes());
        rv = Base64.encodeToString(padded, Base64.URL_SAFE);

        return rv;
    }

    protected static String decryptPayload(String orderId,
                                           String orderToken, String orderAction, String payload,
                                           String proof, String iv)
            throws java.io.UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The AES key string joins the order fields and proof with "31"; iv serves as the salt for
        // the IV.
        String input = orderId + "31" + orderToken + "31" + orderAction + "31" + proof;

        payload = decryptAes(input, iv, payload);
        // The first six characters are dropped without checking them; a plaintext shorter than
        // "true31" throws StringIndexOutOfBoundsException.
        payload = payload.substring("true31".length());
        return payload;
    }

    protected static String buildRequestHash(String osResource, String publicKey, String remoteID,
                                             String userId, String localPinHash, String timeStamp,
                                             int requestMethod) {
        String rhash = null;

        // A null publicKey skips the whole computation and returns null.
        if (publicKey != null) {
            // The key is read as a decimal number after spaces are removed; for example "25 5"
            // becomes 255, and then "FF". Non-decimal text throws NumberFormatException.
            BigInteger ctr = new BigInteger(publicKey.replaceAll(" ", ""), 10);
            String pk = ctr.toString(16).toUpperCase();

            String userIdHash;
            try {
                // The user id is hashed with SHA-1 and passed as hex; if SHA-1 is unavailable the
                // method returns null.
                byte[] userIdBytes = CryptoUtils.digest("SHA-1", userId.getBytes());

                userIdHash = CryptoUtils.toHex(userIdBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return rhash;
            }

            // For example, requestMethod 10 becomes "a".
            String method = Integer.toHexString(requestMethod);
            rhash = ProtocolHelper.computeRequestHash(timeStamp, remoteID, method, pk, userIdHash,
                    "", "");
        }
        return rhash;
    }

    // Encrypt a given string with an RSA public key; the result is hex.
    public static String encryptWithPublicKey(String input, PublicKey publicKey)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Create a cipher
        Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA-256AndMGF1Padding");
        // OAEP with SHA-256 and MGF1 means the same input gives a different ciphertext on each
        // call.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] noLeadingZero = CryptoUtils.stripLeadingZero(input.getBytes("UTF-8"));
        byte[] b = cipher.doFinal(CryptoUtils.padTo16(noLeadingZero));
        // The ciphertext is read as an unsigned number, so its leading zero bytes do not appear in
        // the hex result.
        String b2 = new BigInteger(1, b).toString(16);
        return b2;
    }

    /**
     * Returns base^exponent mod modulus in hex; for example exponent 10, base "2" and modulus
     * "3e8" give 1024 mod 1000 = 24, which is "18". A modulus that is not positive throws
     * ArithmeticException.
     */
    protected static String modPowHex(BigInteger exponent, String baseHex, String modulusHex) {
        BigInteger base = new BigInteger(baseHex, 16);
        BigInteger modulus = new BigInteger(modulusHex, 16);

        return base.modPow(exponent, modulus).toString(16);
    }

    /**
     * x comes from the salt, identity i and password p, and u from H(A||B); both feed
     * computeSessionKey. Any failure, including a null x, ends in a null return.
     */
    public static BigInteger computeClientSessionKey(String i, String p, String privateHex, String aHex,
                                                     String saltHex, String nHex, String gHex, String bHex, String hashAlgorithm) {
        byte[] x = null;
        BigInteger salt = new BigInteger(saltHex,16);
        try{
            // compute 'x'
            x = ProtocolUtil.hmacAscii(ProtocolUtil.stripLeadingZeros(salt.toByteArray()), i, p);
        } catch (Exception e) {}

        // compute session key
        BigInteger sessionKey = null;

        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            BigInteger bigX = new BigInteger(1, x);
            sessionKey = computeSessionKey(md, privateHex, bHex, nHex, gHex,
                    digestPair(aHex, bHex, md), bigX);

        } catch (Exception ex)
        {}

        return sessionKey;
    }

    /**
     * The key is decoded on each call; bad key data surfaces through decodePublicKey's rethrow.
     */
    protected static PublicKey getServerPublicKey(boolean isEnvironmentQA) {
        Log.v("ProtocolUtil", "isEnvironmentQA? " + isEnvironmentQA);

        return isEnvironmentQA ?
                decodePublicKey("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAmpNck5Ug95X1b7QFBRJgUTSwI0hhLoOSlEcldTWuc76jyuL0LWFVuQEO19EQvawV4LVb8RJmyFJSRiXF83Cy9bEblmD0d4LClSZWiEXsRgD5dbonOnksc2+vNfVeUNqUDi9RWGMpEaU9ombINFsx5Jio6tDJlj8+pFn6ufvXOZ1aLjNBGweP4dGyWm2XPQqF6LVBuOffmDOG6H/SAtERTmX2ab91vWVLEIHc1xV6o5LWBRcG19GELuWnNljZc2ZLeTn1Q6ghJqFha7FopBz6ts+yv/1LmuQlhTeVQDF3M/+yJs542BQLKi3+M4h/iBf6fILOoozGjXaX7AxQk38n5er3JtNPppkZtM5Lm6h58zRuEhAliqA4/K8NeLs2KeA4g6NwkLJ+JOgj2CAUVEbczgodzjft3xMzs4vt5x3sbokkA+X8y83Yt+Pr6SNX8vVDuIL41yKlnCPEYMGd4ENxPAKl2x6meVsuxP6NhRLgE/n1K0QhGpckiOHl7++dHsAsM/LYzyzFE3tyDsStmetQNWtM92BPTm6mjJyFlrOhDg/J3Ktemq0X1Jco7S1tHC6wE+Ze+RFqyoy+h7JH1pSxETMq+qJyucFmdpOqBYkOLsxovqeQr0nJtirBhfwsqG3cwnZd7MhsPb3SpG65MWD/GCbQiRolATVfOjupSZSGbBsCAwEAAQ==")
                :
                decodePublicKey("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAjLaPicpl7YiK7h/h2axliLaxclp2iru0Gqfcj4JgMZI57Edot4MsVOaouEXkxtzVQ1C62OOQV0ImrDIBqhjq5EZjBFiFX1AhJ0zY1IKtsBtLyia0mYefHj4uZSWDnrAKt+oLW/MKoydKM6F9Cx6WCJ53P7MESMDQpOjV1J/foqn8f285O4/9k4yL+3lgE6fdz+X2b8bqP8c+AUf01lVmXB9MvNJzhJnfAvLrOaj+JHLOgTc16iOCDJ+hu/HLgb0nCO5x7L2OAmsQ6rlZR/kfrkwGX5LlD5B1fCTjCeV+87J1TattJivEokpEDZKTsIHjm4+DFupF26FK3w45dNJdgIBeR26OqoFbSlD/1HTuARxWLaJET/PJdoppxH9AWuDyn29bDDpJ/rcC0w/OD2p3AtSGtPrn1l8MxghgD5XB3Ob1Qss5z1LDx2vGdbUR3SXjbt+Fln8UUuDU4ZwKudonDESmtTVd4aAaWD+bt1OUfMJC0ASi84zaWCOGGe7zluNwxCoZOgaL/tLi7IJSlMR3nLpMeGTJzc3uzEtsvpMlownaBDJNjhMInANgO5psPEYsu5WPcQUg8pb5ytAUmci470/GYPKRVG5u/fE3hOQpP/4y6hWRms4p7/6aOLfr7v2+iN5GEJXW6K3NuO9SO59urqan+MVCEXQRBuzqOqO0ImECAwEAAQ==");
    }

    /**
     * Fixed inputs for the native scrypt self-check in tryNativeStretch.
     */
    protected static final String KNOWN_SAFE_TEST_PIN = "93qg27";
    protected static final String KNOWN_SAFE_TEST_SALT = "47wz85nq";
    /**
     * Preference key under which the hex of the first native stretch result is stored for later
     * comparison.
     */
    protected static final String PREFERENCE_KEY = "DEFAULT_STRETCHED_FROM_NATIVE";

    /**
     * Runs native scrypt on the fixed pin and salt with the same N, r, p and length that
     * stretchPin uses natively. On the first run it stores the hex result and returns true; later
     * runs return true only when the result matches the stored value. If the library is not loaded
     * or the result differs, it returns false.
     */
    protected static boolean tryNativeStretch(AppLogger logger, boolean logEnabled, KeyValueStore store) {
        if (ScryptPlugin.libraryLoaded) {
            long start = System.currentTimeMillis();
            byte[] stretchedPin = new ScryptPlugin().scrypt(KNOWN_SAFE_TEST_PIN.getBytes(),
                    KNOWN_SAFE_TEST_SALT.toCharArray(), 16384, 16, 2, 64);

            long stop = System.currentTimeMillis();

            String stored = store.get(PREFERENCE_KEY);

            // The stretched value and the stored value are abbreviated before logging.
            logger.log(logEnabled, "INFO", "native stretch pin = " + IbKeyUtils.abbreviate(new BigInteger(stretchedPin).toString(16))
                    + " time taken = " + (stop - start) + "ms ; used: " + KNOWN_SAFE_TEST_SALT + "; "
                    + KNOWN_SAFE_TEST_PIN + ";storedValue= " + IbKeyUtils.abbreviate(stored), true);

            if (stored == null) {
                // no value saved yet
                store.set(PREFERENCE_KEY, new BigInteger(stretchedPin).toString(16));
                return true;
            }
            if (stored != null && stored.equals(new BigInteger(stretchedPin).toString(16))) {
                // we're good
                return true;
            }
        }

        // Reached only on the false paths: library not loaded, or native output differing from the
        // stored value.
        logger.log(logEnabled, "INFO", "in useNative, is Native loaded?" + ScryptPlugin.libraryLoaded, true);

        return false;
    }

    protected static boolean verifyServerProof(String rhcrtResponse, String aHex, BigInteger sessionKey,
                                               BigInteger clientProof, String hashAlgorithm)
    {
        // A missing field or malformed JSON gives null, and the check fails.
        String M2 = getJsonField(rhcrtResponse, "M2");

        // The expected M2 is H(A || M1 || K), computed with the session's hash algorithm.
        BigInteger hashed = ProtocolUtil.hashIntegers(aHex, sessionKey, clientProof, hashAlgorithm);
        if (M2 != null && M2.equals(hashed.toString(16)))
            return true;

        return false;
    }

    protected static boolean verifySessionHash(String rhcrtResponse, byte[] aBytes, BigInteger sessionHash)
    {
        String H1 = ProtocolUtil.getJsonField(rhcrtResponse, "H1");
        // The HMAC is keyed with aBytes and covers the digest of "131" plus the session hash in
        // hex; H1 must equal that HMAC in unsigned hex.
        byte[] hmac = ProtocolUtil.hmacOfInteger(sessionHash, aBytes, "SHA-256");
        if (H1 != null && H1.equals(new BigInteger(1, hmac).toString(16)))
            return true;

        return false;
    }

    public static byte[] hmacWithParams(String R, BigInteger orderId, BigInteger
            token, BigInteger action, byte[] rawDigest, String digestAlgorithm) {
        // Numbers are joined in lowercase hex with "31" between them; for example orderId 26
        // appears as "1a".
        String input = R + "31" + orderId.toString(16) + "31" + token.toString(16) + "31" + action.toString(16);

        // sign it
        byte[] rawHMAC = null;
        try {
            // The joined string is digested first, and the digest is then signed with HMAC-SHA256
            // keyed by rawDigest; any failure returns null.
            byte[] hmacInput = CryptoUtils.digest(digestAlgorithm, input.getBytes("UTF-8"));

            rawHMAC = ProtocolUtil.hmacSha256(rawDigest, hmacInput);
        } catch (Exception e) {
        }

        return rawHMAC;
    }

    public static byte[] hmacOfInteger(BigInteger sessionHash, byte[] rawDigest, String digestAlgorithm)
    {
        String aString = "131";

        // For example, sessionHash 255 gives the string "131ff".
        aString = aString + sessionHash.toString(16); // base16

        byte[] rawHMAC = null;
        try {
            byte[] hmacInput = CryptoUtils.digest(digestAlgorithm, aString.getBytes());

            rawHMAC = ProtocolUtil.hmacSha256(rawDigest, hmacInput);
        } catch (Exception e) {
        }

        return rawHMAC;
    }

    /**
     * Drops only the leading zero bytes: {0,0,5,0} gives {5,0}, all zeros give an empty array, and
     * an empty array stays empty. This removes the sign byte that BigInteger.toByteArray adds, so
     * 255 hashes as {0xFF} rather than {0x00,0xFF}.
     */
    public static byte[] stripLeadingZeros(byte[] a) {
        int lastZero = -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == 0) {
                lastZero = i;
            } else {
                break;
            }
        }
        // lastZero is the index of the last leading zero, so adding one gives the first byte to
        // keep, or 0 when there is none.
        lastZero++;
        byte[] result = new byte[a.length - lastZero];
        System.arraycopy(a, lastZero, result, 0, a.length - lastZero);
        return result;
    }

    /**
     * Computes u = H(A || B) from the minimal unsigned bytes of each number. md.digest() resets
     * md, so the caller can reuse it for the session key.
     */
    protected static BigInteger digestPair(String aHex, String bHex, MessageDigest md)
    {
        BigInteger A = new BigInteger(aHex, 16);
        BigInteger B = new BigInteger(bHex, 16);
        BigInteger digest = null;

        try {
            // hash AB
            md.update(ProtocolUtil.stripLeadingZeros(A.toByteArray()));
            md.update(ProtocolUtil.stripLeadingZeros(B.toByteArray()));

            byte[] ab = md.digest();
            digest = new BigInteger(1, ab);
        }
        catch(Exception e) {}

        return digest;
    }

    // Compute the stretched pin.
    protected static BigInteger stretchPin(String pin, String salt, boolean useNative,
                                           boolean logEnabled, AppLogger logger)
            throws java.io.UnsupportedEncodingException, GeneralSecurityException {
        // The pin uses the platform charset, while the salt is encoded as UTF-8 for the Java path.
        final byte[] PIN_PASSWORD_BYTES = pin.getBytes();
        final byte[] DEFAULT_SALT_BYTES = salt.getBytes("UTF-8");
        // Native and Java paths use different scrypt costs (16384/16/2 versus 1024/8/1), so they
        // never give the same result for the same pin and salt.
        final int scryptN = useNative ? 16384 : 1024;
        final int scryptR = useNative ? 16 : 8;
        final int scryptP = useNative ? 2 : 1;
        byte[] scryptBytes;

        long start = System.currentTimeMillis();
        if (useNative) {
            // The native call receives the salt as characters, as in tryNativeStretch, so both
            // produce comparable output.
            char[] passwordChars = salt.toCharArray();
            scryptBytes = new ScryptPlugin().scrypt(PIN_PASSWORD_BYTES, passwordChars, scryptN,
                    scryptR, scryptP, 64);
        }
        else {
            scryptBytes = com.lambdaworks.crypto.SCrypt.scryptJ(PIN_PASSWORD_BYTES, DEFAULT_SALT_BYTES, scryptN,
                    scryptR, scryptP, 64);
        }
        long stop = System.currentTimeMillis();

        logger.log(logEnabled, "INFO", "time taken to stretch pin = " + (stop - start)
                + "ms; and done Native? " + useNative, true);

        // Signed conversion: a first byte of 0x80 or more gives a negative result.
        BigInteger bigIntScrypt = new BigInteger(scryptBytes);

        return bigIntScrypt;
    }

    /**
     * Hashes A, then M1, then K, in that order and without separators; verifyServerProof expects
     * this order for M2.
     */
    protected static BigInteger hashIntegers(String aHex, BigInteger sessionKey, BigInteger clientProof, String hashAlgorithm)
    {
        BigInteger hashed = null;
        try {
            // hash M
            BigInteger A = new BigInteger(aHex, 16);
            MessageDigest hmac = MessageDigest.getInstance(hashAlgorithm);
            hmac.update(ProtocolUtil.stripLeadingZeros(A.toByteArray()));
            hmac.update(ProtocolUtil.stripLeadingZeros(clientProof.toByteArray()));
            hmac.update(ProtocolUtil.stripLeadingZeros(sessionKey.toByteArray()));
            byte[] m2 = hmac.digest();
            hashed = new BigInteger(1, m2);
        }
        catch(Exception e) {}

        return hashed;
    }

    protected static BigInteger computeSessionKey(MessageDigest md, String privateHex,
                                                   String bHex, String nHex, String gHex,
                                                   BigInteger u, BigInteger x)
    {
        // Uses the SRP-6 client formula with multiplier 3 and K = H(S).
        final BigInteger THREE = new BigInteger("3");

        BigInteger a = new BigInteger(privateHex,16);
        BigInteger B = new BigInteger(bHex,16);
        BigInteger g = new BigInteger(gHex,16);
        BigInteger N = new BigInteger(nHex,16);

        // This reads the arguments as: a is the private value, B the server value, g the
        // generator, N the modulus, u the scramble value from digestPair, and x the password hash.
        BigInteger gPow = g.modPow(x, N);

        BigInteger digest = null;
        try {
            // S = (B - 3 * g^x)^(a + u * x) % N
            BigInteger B2 = B.subtract(THREE.multiply(gPow));
            BigInteger aPlusUx = a.add(u.multiply(x));
            BigInteger S = B2.modPow(aPlusUx, N);

            // K = H(S)
            md.update(ProtocolUtil.stripLeadingZeros(S.toByteArray()));
            // md may hold nothing from digestPair here, because that call's digest() already reset
            // it.
            byte[] m1 = md.digest();
            digest = new BigInteger(1, m1);
        }
        catch(Exception e) {}

        return digest;
    }

    // Decode the Base64 representation of the X509-encoded public key
    // provided by the caller.
    protected static PublicKey decodePublicKey(String hexKey) {
        try {
            // The argument is decoded as standard Base64 and parsed as an X.509
            // SubjectPublicKeyInfo RSA key.
            byte[] keyBytes = Base64.decode(hexKey, Base64.DEFAULT);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509KeySpec);
        }
        catch (Exception e) {
            // Any failure is rethrown as a plain Exception carrying the original text, escaping
            // callers that do not declare it.
            throw rethrow(new Exception(e.toString()));
        }
    }

    protected static String encryptWithPemKey(String clientPin, String pem) throws java.io.UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Decodes the Base64 public key and calls the encryptWithPublicKey
        // method to encrypt the given clientPin; the result is hex.

        PublicKey publicKey = decodePublicKey(pem);
        return encryptWithPublicKey(clientPin, publicKey);
    }

    /**
     * Reverses encryptAes for the same key and salt: it uses the same derivation of key and IV and
     * the URL-safe Base64 alphabet. A wrong key usually fails with BadPaddingException.
     */
    public static String decryptAesRaw(String key, String salt, String input)
            throws java.io.UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException
    {
        String rv = null;

        SecretKeySpec skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256",
                key.getBytes("UTF-8")), 0, 16, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(
                CryptoUtils.digest("SHA-256",
                        salt.getBytes("UTF-8")), 0, 16);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
        byte[] decrypt = Base64.decode(input, Base64.URL_SAFE);

        byte[] enc = cipher.doFinal(decrypt);

        rv = new String(enc, "UTF-8");
        return rv;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    protected static JSONObject parseJsonObject(String text)
    {
        JSONObject object = null;

        try {
            object = new JSONObject(text);
        } catch (JSONException e) {}

        return object;
    }

    /**
     * Returns null when the text is not a JSON object or the field is absent.
     */
    protected static String getJsonField(final String json, String fieldName) {
        String field = null;

        try {
            JSONObject object = new JSONObject(json);

            field =	object.getString(fieldName);

        } catch (JSONException e) {}

        return field;
    }

    public static byte[] hmacAscii(byte[] salt, String identity, String password)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Identity and password are encoded as US-ASCII, so characters outside ASCII are replaced
        // before hashing.
        return hashWithSeparator(salt, identity.getBytes("US-ASCII"), password.getBytes("US-ASCII"));
    }

    /**
     * Any failure, such as an empty key that SecretKeySpec rejects, is rethrown unchanged without
     * being wrapped.
     */
    public static byte[] hmacSha256(byte[] key, byte[] data) {
        final String algorithm = "HmacSHA256";
        try {
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec macKey = new SecretKeySpec(key, algorithm);
            mac.init(macKey);
            byte[] result = mac.doFinal(data);
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns SHA-256(first || SHA-256(second ':' third)); for identity "u" and password "p", the
     * inner hash is SHA-256("u:p").
     */
    private static byte[] hashWithSeparator(byte[] first, byte[] second, byte[] third)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(second, 0, second.length);
        md.update(SEPARATOR);
                md.update(third, 0, third.length);
        // digest() resets md, so the same instance computes the outer hash over the salt and the
        // inner result.
        byte innerDigest[] = md.digest();
                md.update(first, 0, first.length);
        md.update(innerDigest, 0, innerDigest.length);
        return md.digest();
    }

    /**
     * Separates identity and password so that ("ab","c") and ("a","bc") hash differently.
     */
    private static final byte SEPARATOR = (byte) ':';

    protected static String saltedHashVariant(String input, String salt) {
        String rv = null;
        try {
            byte[] bs = CryptoUtils.digest("SHA-256", input.getBytes("UTF-8"));
            String bi = new BigInteger(1, bs).toString(16);
            // Same as saltedHash except for the "2" prefix, so the two functions give different
            // results for the same input and salt.
            bs = CryptoUtils.digest("SHA-256", ("2" + bi + salt).getBytes("UTF-8"));

            BigInteger bigInt = new BigInteger(1, CryptoUtils.digest("SHA-256", bs));
            rv = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rv;
    }

    // Decrypt with AES algorithm.
    public static String decryptAes(String key, String salt, String input) throws java.io.UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The key and IV are derived as in encryptAes, but the input is decoded with the standard
        // Base64 alphabet, not the URL-safe one.
        String rv = null;

        SecretKeySpec skeySpec = new SecretKeySpec(CryptoUtils.digest("SHA-256",
                key.getBytes("UTF-8")), 0, 16, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(
                CryptoUtils.digest("SHA-256",
                        salt.getBytes("UTF-8")), 0, 16);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
        byte[] decrypt = Base64.decode(input, Base64.DEFAULT);

        byte[] enc = cipher.doFinal(decrypt);

        rv = new String(enc, "UTF-8");
        return rv;
    }

    /**
     * Repeats computeClientSessionKey's derivation of x and K, then returns M1 from
     * computeSessionHash; any failure returns null.
     */
    public static BigInteger computeClientProof(String i, String p, String privateHex, String aHex,
                                                     String saltHex, String nHex, String gHex, String bHex, String hashAlgorithm) {
        byte[] x = null;
        BigInteger salt = new BigInteger(saltHex,16);
        try{
            // compute 'x'
            x = ProtocolUtil.hmacAscii(ProtocolUtil.stripLeadingZeros(salt.toByteArray()), i, p);
        } catch (Exception e) {}

        // compute client proof M1
        BigInteger clientProof = null;

        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            BigInteger bigX = new BigInteger(1, x);

            // compute session key K
            BigInteger sessionKey = computeSessionKey(md, privateHex, bHex, nHex, gHex,
                    digestPair(aHex, bHex, md), bigX);

            clientProof = computeSessionHash(i, aHex, bHex, nHex, gHex, salt,
                    sessionKey, hashAlgorithm);

        } catch (Exception ex)
        {}

        return clientProof;
    }

    protected static BigInteger computeSessionHash(String i, String aHex,
                                                   String bHex, String nHex, String gHex, BigInteger salt,
                                                   BigInteger sessionKey, String hashAlgorithm) {
        // Computes M1 = H(H(N) xor H(g) || H(i) || s || A || B || K), with each number in minimal
        // unsigned bytes.
        BigInteger sessionHash = null;

        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            BigInteger B = new BigInteger(bHex,16);
            BigInteger A = new BigInteger(aHex,16);
            BigInteger g = new BigInteger(gHex,16);
            BigInteger N = new BigInteger(nHex,16);

            // Each digest(bytes) call resets md, so the three separate hashes here do not leak
            // state into the final one.
            byte[] iHash = md.digest(i.getBytes("US-ASCII"));

            // compute h(N), h(g) and their xor
            byte[] h_n_digest = md.digest(ProtocolUtil.stripLeadingZeros(N.toByteArray()));
            byte[] h_g_digest = md.digest(ProtocolUtil.stripLeadingZeros(g.toByteArray()));
            // The xor covers the full digest length, because both digests come from the same
            // algorithm.
            byte[] result = CryptoUtils.xor(h_n_digest, h_g_digest, h_n_digest.length);
            md.update(result);

            md.update(iHash);
            md.update(ProtocolUtil.stripLeadingZeros(salt.toByteArray()));
            md.update(ProtocolUtil.stripLeadingZeros(A.toByteArray()));
            md.update(ProtocolUtil.stripLeadingZeros(B.toByteArray()));
            md.update(ProtocolUtil.stripLeadingZeros(sessionKey.toByteArray()));
            byte[] m2 = md.digest();
            sessionHash = new BigInteger(1, m2);
        } catch (Exception ex) {
        }

        return sessionHash;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as is; the
        // RuntimeException return type lets callers write throw rethrow(...) to end a method.
        throw (T) thrown;
    }
}
