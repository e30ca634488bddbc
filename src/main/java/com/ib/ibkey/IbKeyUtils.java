package com.ib.ibkey;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods implementing the IBKey protocol and encryption operations.
 */
public class IbKeyUtils {

    /**
     * Maps the stored stretch method name to the numeric storage type: 5 when the name is NATIVE
     * and tryNativeStretch succeeds, 4 for any other name, including null or JAVA. A NATIVE name
     * whose native attempt fails throws instead of falling back to 4. For example, right after
     * storeBothKeyFiles has saved JAVA, this returns 4.
     */
    private static int resolveEncryptionType(boolean testMode, String language, KeyValueStore store, AppLogger log) throws ProtocolException {
        // The testing and production method names live under separate store keys, so a test run
        // never changes the production setting.
        String method = store.get(testMode ? "scryptEncryptionMethodTesting" : "scryptEncryptionMethod");
        boolean useNative = false;
        if ("NATIVE".equals(method)) {
            useNative = ProtocolUtil.tryNativeStretch(log, testMode, store);
        }
        if ("NATIVE".equals(method) && !useNative) {
            throw new ProtocolException("Encryption Method is null");
        }
        return useNative ? 5 : 4;
    }

    /**
     * Static and shared by every call: pinChange1 writes the server's HASH_ALGO here after its H3
     * and H4 checks pass, and pinChange2 passes it to buildRequestHash. It holds null until a
     * pinChange1 succeeds, and each later success overwrites it.
     */
    private static String hashAlgorithm;
    /**
     * Holds TWO_FACTOR_ALGO from the latest successful pinChange1, read by pinChange2 together
     * with hashAlgorithm; null until then.
     */
    private static String twoFactorAlgorithm;

    /**
     * Shortens a response for logging. Null or empty gives the literal null with no dots; up to 11
     * characters keeps the whole text; anything longer keeps the first 10. For example, the
     * 12-character abcdefghijkl logs as abcdefghij... while the 11-character abcdefghijk logs in
     * full as abcdefghijk...
     */
    protected static String abbreviate(String text) {
        return (text == null || text.isEmpty()) ? "null" : (text.length() > 11 ? text.substring(0, 10) : text.substring(0)) + "...";
    }

    /**
     * Chooses SHA-1 only for the exact name SHA-1; null or any other name falls to SHA-256. The
     * text is encoded with the platform default charset, and the hex from BigInteger drops leading
     * zero digits, so a digest starting with byte 0x0f yields text starting with f and the result
     * can be shorter than 64 characters. A null digest gives 0.
     */
    protected static String hashWithAlgorithm(String algorithm, String data) throws NoSuchAlgorithmException {
        byte[] h = null;
        if (algorithm != null && algorithm.equals("SHA-1")) {
            h = CryptoUtils.digest("SHA-1", data.getBytes());
        } else {
            h = CryptoUtils.digest("SHA-256", data.getBytes());
        }
        return h != null ? new BigInteger(1, h).toString(16) : "0";
    }

    /**
     * Adds a user to keys already on the device: decrypts both key files, runs the STEP1, STEP2
     * and STEP3_ADD_USER exchange with TYPE EXISTING_KEY, checks the server's H1 and H2 and its C1
     * and C2 replies, and only then rewrites both files with their counters advanced. The files
     * are opened with a key stretched from mobileNumber, so mobileNumber must equal the value they
     * were last written with. Returns null on success, a server error code, or GENERIC_ERROR.
     */
    protected static String addUser(String serviceUrl, boolean testMode, String username, String pinCode, String mobileNumber, String androidId, FileHelper fileHelper, KeyValueStore store, AppLogger log)
            throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        log.log(testMode, "INFO", "start addUser: for sid: " + username, true);
        BigInteger key = null;
        try {
            // One derived key opens both files; deriveKey throws when the stored method is missing
            // or NATIVE cannot run, and that exception is logged and rethrown unchanged.
            key = deriveKey(mobileNumber, androidId, testMode, store, true, log);
        } catch (ProtocolException e) {
            log.log(testMode, "ERROR", "addUser RecoveryException: " + e.getMessage(), true);
            e.printStackTrace();
            throw e;
        }
        JSONObject kf1 = null;
        try {
            // decryptKeyFile either returns a parsed JSONObject or throws, so any read or
            // decryption failure surfaces here as an exception, which is logged and rethrown.
            kf1 = decryptKeyFile(mobileNumber, androidId, "activation1", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception : unable to read KeyFile 1 " + e, true);
            throw e;
        }
        if (kf1 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 1 ", true);
        }
        // getString and getInt throw JSONException when a field is missing, so a key file lacking
        // Serial, K, SSO or Counter aborts the flow before any network request.
        String serial1 = kf1.getString("Serial");
        String k1 = kf1.getString("K");
        String sso1 = kf1.getString("SSO");
        int counter1 = kf1.getInt("Counter");
        JSONObject kf2 = null;
        try {
            kf2 = decryptKeyFile(mobileNumber, androidId, "activation2", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception: unable to read KeyFile 2 " + e, true);
            throw e;
        }
        if (kf2 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 2 ", true);
        }
        String serial2 = kf2.getString("Serial");
        String k2 = kf2.getString("K");
        String sso2 = kf2.getString("SSO");
        int counter2 = kf2.getInt("Counter");
        // Two different salted hashes of username and PIN: the first is sent as IDENTIF in every
        // step, and both feed the session key and proof below.
        String saltedUsernameA = ProtocolUtil.saltedHash(username, pinCode);
        String saltedUsernameB = ProtocolUtil.saltedHashVariant(username, pinCode);
        // STEP1 must answer with JSON fields g, N, B, s and H, which are read after the error
        // check.
        String req = "ACTION=STEP1&TYPE=EXISTING_KEY&IDENTIF=" + saltedUsernameA;
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "resp4 = " + abbreviate(resp), true);
        // The error test is a substring match: any reply containing ERROR anywhere goes to
        // extractError, which returns its ERROR field, or GENERIC_ERROR when the reply is not JSON
        // with that field. A null reply passes this check and goes on to field extraction.
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        // The private exponent is 256 random bits. aHex is g raised to it mod N, both taken from
        // the STEP1 response.
        BigInteger a = new BigInteger(256, new SecureRandom());
        String g = ProtocolUtil.getJsonField(resp, "g");
        String n = ProtocolUtil.getJsonField(resp, "N");
        String aHex = ProtocolUtil.modPowHex(a, g, n);
        String b = ProtocolUtil.getJsonField(resp, "B");
        String s = ProtocolUtil.getJsonField(resp, "s");
        String hOld = ProtocolUtil.getJsonField(resp, "H");
        // Session key and client proof are computed from the same nine inputs, with the private
        // exponent passed as hex text. Only the proof is sent; k stays on the client and is used
        // to check the server's STEP2 reply.
        BigInteger k = ProtocolUtil.computeClientSessionKey(saltedUsernameA, saltedUsernameB, a.toString(16), aHex, s, n, g, b, hOld);
        BigInteger m = ProtocolUtil.computeClientProof(saltedUsernameA, saltedUsernameB, a.toString(16), aHex, s, n, g, b, hOld);
        // STEP2 sends the public value A and the proof M1 as lowercase hex without leading zeros.
        req = "ACTION=STEP2&TYPE=EXISTING_KEY&IDENTIF=" + saltedUsernameA + "&A=" + aHex + "&M1=" + m.toString(16);
        resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "resp5 = " + abbreviate(resp), true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        // Both checks must hold: the server's proof against A, k, M1 and H, and a hash check that
        // uses the base64-decoded KPUB bytes. Either one false ends the flow with GENERIC_ERROR in
        // the else branch and leaves the key files untouched.
        boolean validated = ProtocolUtil.verifyServerProof(resp, aHex, k, m, hOld);
        String kPub = ProtocolUtil.getJsonField(resp, "KPUB");
        boolean verified = ProtocolUtil.verifySessionHash(resp, Base64.decode(kPub.getBytes("UTF-8"), Base64.DEFAULT), k);
        if (validated && verified) {
            // The PIN travels only encrypted to the server's KPUB key, as ENCRYPTED_SMS.
            String encryptedSMS = ProtocolUtil.encryptWithPemKey(pinCode, ProtocolUtil.getJsonField(resp, "KPUB"));
            String chal = ProtocolUtil.getJsonField(resp, "CHALLENGE");
            // A 64-bit random nonce, at most 16 hex digits; it is sent encrypted to KPUB as
            // RANDOM1 and is built into the H1, H2, D1 and D2 strings below, so those values
            // depend on it.
            BigInteger b1 = new BigInteger(64, new SecureRandom());
            // Serials are sent only as salted hashes, never as stored.
            String serial1Hash = ProtocolUtil.hashWithDefaultSalt(serial1);
            String serial2Hash = ProtocolUtil.hashWithDefaultSalt(serial2);
            String random1 = ProtocolUtil.encryptWithPemKey(b1.toString(16), ProtocolUtil.getJsonField(resp, "KPUB"));
            String hashAlgo = ProtocolUtil.getJsonField(resp, "HASH_ALGO");
            String twoFactorAlgo = ProtocolUtil.getJsonField(resp, "TWO_FACTOR_ALGO");
            // The counters are pre-incremented, and these advanced values are the ones written
            // back on success. For example, a stored Counter of 7 is used as 8 in CR1 and saved as
            // 8; any early return leaves the file at 7.
            String cr1 = ProtocolUtil.buildRequestHash(saltedUsernameA, chal, k1, mobileNumber, hashAlgo, twoFactorAlgo, ++counter1);
            String cr2 = ProtocolUtil.buildRequestHash(saltedUsernameA, chal, k2, mobileNumber, hashAlgo, twoFactorAlgo, ++counter2);
            // STEP3_ADD_USER carries the encrypted PIN and nonce, both counter-based responses and
            // both hashed serials; PROFILE is fixed at 1.
            req = "ACTION=STEP3_ADD_USER&TYPE=EXISTING_KEY&IDENTIF=" + saltedUsernameA + "&ENCRYPTED_SMS=" + encryptedSMS + "&RANDOM1=" + random1 + "&CR1=" + cr1 + "&CR2=" + cr2 + "&SERIAL1=" + serial1Hash + "&SERIAL2=" + serial2Hash + "&PROFILE=1";
            resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            log.log(testMode, "INFO", "Got response " + abbreviate(resp), true);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            String c1 = ProtocolUtil.getJsonField(resp, "C1");
            String c2 = ProtocolUtil.getJsonField(resp, "C2");
            // These strings are the HMAC inputs for H1 and H2 and, with different leading digits,
            // the D strings used to decrypt C1 and C2; each joins fixed digits, the nonce hex and
            // the file's K. For example, with b1 hex 1a2b and k1 ff, h1Str is 10311a2b31ff and
            // d1Str is 9311a2b31ff.
            String h1Str = "10" + "3" + "1" + b1.toString(16) + "3" + "1" + k1;
            String h2Str = "12" + "3" + "1" + b1.toString(16) + "3" + "1" + k2;
            String d1Str = "9" + "3" + "1" + b1.toString(16) + "3" + "1" + k1;
            String d2Str = "11" + "3" + "1" + b1.toString(16) + "3" + "1" + k2;
            // Each HMAC covers the server's ciphertext together with the matching string above,
            // file 1 for C1 and file 2 for C2.
            byte[] h1 = ProtocolUtil.hmacSha256(c1.getBytes("UTF-8"), h1Str.getBytes("UTF-8"));
            byte[] h2 = ProtocolUtil.hmacSha256(c2.getBytes("UTF-8"), h2Str.getBytes("UTF-8"));
            String h1Resp = ProtocolUtil.getJsonField(resp, "H1");
            String h2Resp = ProtocolUtil.getJsonField(resp, "H2");
            // Compared as strings, so the server's H1 must be lowercase hex without leading zeros,
            // exactly as BigInteger.toString(16) prints; a mismatch logs both values and returns
            // GENERIC_ERROR before any file is written.
            if (!new BigInteger(1, h1).toString(16).equals(h1Resp)) {
                log.log(testMode, "ERROR", "Not Matched H1; Client H1= " + new BigInteger(1, h1).toString(16) + "; Server H1= " + h1Resp, true);
                return "GENERIC_ERROR";
            }
            if (!new BigInteger(1, h2).toString(16).equals(h2Resp)) {
                log.log(testMode, "ERROR", "Not Matched H2; Client H2= " + new BigInteger(1, h2).toString(16) + "; Server H2= " + h2Resp, true);
                return "GENERIC_ERROR";
            }
            // Both replies must decrypt to text that Boolean.parseBoolean accepts as true, meaning
            // true in any letter case; false, any other text or null all fail.
            String decryptedC1 = ProtocolUtil.decryptAes(d1Str, s, c1);
            String decryptedC2 = ProtocolUtil.decryptAes(d2Str, s, c2);
            if (!Boolean.parseBoolean(decryptedC1) || !Boolean.parseBoolean(decryptedC2)) {
                log.log(testMode, "ERROR", "decryptedC1 = " + decryptedC1 + "; decryptedC2 = " + decryptedC2, true);
                return "GENERIC_ERROR";
            }
            // Rewrites both files under a key stretched from mobileNumber with unchanged K, SSO
            // and Serial and the advanced counters; this is the only write in the flow and comes
            // after every check.
            storeBothKeyFiles(mobileNumber, androidId, "activation1", k1, sso1, serial1, counter1, "activation2", k2, sso2, serial2, counter2, testMode, fileHelper, store, log);
            // Hashed only for the log line below.
            String resultStr = hashWithSalt(androidId, serial1);
            log.log(testMode, "INFO", "completed addUser for phoneIdentifier1:" + resultStr, true);
        } else {
            log.log(testMode, "ERROR", "addUser throws GENERIC_ERROR: " + validated + " ; " + verified, true);
            return "GENERIC_ERROR";
        }
        return null;
    }

    /**
     * Registers new key material, for a fresh key or, when action is recoverUser, for recovery;
     * any other action, null included, uses NEW_KEY. After the same STEP1 and STEP2 exchange as
     * addUser, it derives two keys d1 and d2 from the session key and two nonces, sends values
     * bound to the challenge in STEP3, and builds each file's Serial from the server's C2 and C3.
     * Both files are written with counter 1 and stretch input mobileNumber, then the storage type
     * and hashed android id are recorded.
     */
    protected static String authenticateUser(String serviceUrl, boolean testMode, String username, String pinCode, String mobileNumber, String androidId, String action, FileHelper fileHelper, KeyValueStore store, AppLogger log)
            throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        log.log(testMode, "INFO", "start authenticateUser: mode = " + action + "for sid: " + username, true);
        String typeStr = ("recoverUser".equals(action)) ? "RECOVERY" : "NEW_KEY";
        String saltedUsernameA = ProtocolUtil.saltedHash(username, pinCode);
        String saltedUsernameB = ProtocolUtil.saltedHashVariant(username, pinCode);
        String req = "ACTION=STEP1&TYPE=" + typeStr + "&IDENTIF=" + saltedUsernameA;
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "resp4 = " + abbreviate(resp), true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        // Same exponent and A computation as addUser; only the TYPE value in the requests differs.
        BigInteger a = new BigInteger(256, new SecureRandom());
        String g = ProtocolUtil.getJsonField(resp, "g");
        String n = ProtocolUtil.getJsonField(resp, "N");
        String aHex = ProtocolUtil.modPowHex(a, g, n);
        String b = ProtocolUtil.getJsonField(resp, "B");
        String s = ProtocolUtil.getJsonField(resp, "s");
        String hOld = ProtocolUtil.getJsonField(resp, "H");
        BigInteger k = ProtocolUtil.computeClientSessionKey(saltedUsernameA, saltedUsernameB, a.toString(16), aHex, s, n, g, b, hOld);
        BigInteger m = ProtocolUtil.computeClientProof(saltedUsernameA, saltedUsernameB, a.toString(16), aHex, s, n, g, b, hOld);
        req = "ACTION=STEP2&TYPE=" + typeStr + "&IDENTIF=" + saltedUsernameA + "&A=" + aHex + "&M1=" + m.toString(16);
        resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "resp5 = " + abbreviate(resp), true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        boolean validated = ProtocolUtil.verifyServerProof(resp, aHex, k, m, hOld);
        String kPub = ProtocolUtil.getJsonField(resp, "KPUB");
        boolean verified = ProtocolUtil.verifySessionHash(resp, Base64.decode(kPub.getBytes("UTF-8"), Base64.DEFAULT), k);
        if (validated && verified) {
            // Two independent 64-bit nonces: b1 reaches the server only as a salted hash in
            // RANDOM1, b2 only encrypted to KPUB in RANDOM2, and both go into C1 and H2.
            BigInteger b1 = new BigInteger(64, new SecureRandom());
            BigInteger b2 = new BigInteger(64, new SecureRandom());
            String random1 = ProtocolUtil.hashWithDefaultSalt(b1.toString(16));
            String random2 = ProtocolUtil.encryptWithPemKey(b2.toString(16), ProtocolUtil.getJsonField(resp, "KPUB"));
            // The PIN is encrypted to KPUB as ENCRYPTED_SMS, as in addUser.
            String encryptedSMS = ProtocolUtil.encryptWithPemKey(pinCode, ProtocolUtil.getJsonField(resp, "KPUB"));
            // androidId must be hexadecimal; the BigInteger parse throws NumberFormatException
            // otherwise and drops leading zeros, for example "00ab" becomes "ab".
            String encryptedUUID = ProtocolUtil.encryptWithPemKey(new BigInteger(androidId, 16).toString(16), ProtocolUtil.getJsonField(resp, "KPUB"));
            // C1 packs both nonces and the session key in hex, together with mobileNumber and the
            // STEP1 salt s.
            String c1 = ProtocolUtil.encryptPayloadWithIv(b1.toString(16), b2.toString(16), k.toString(16), mobileNumber, s);
            // H2 ties C1 to the string 3, both nonces, k and the STEP1 value H.
            byte[] h2 = ProtocolUtil.hmacWithParams("3", b1, b2, k, c1.getBytes("UTF-8"), hOld);
            // d1 is SHA-256 through digestPair over the hex of k and of b1, and d2 the same with
            // b2; their hex becomes the K of activation1 and activation2 respectively.
            BigInteger d1 = new BigInteger(1, CryptoUtils.digestPair("SHA-256", k.toString(16).getBytes("UTF-8"), b1.toString(16).getBytes("UTF-8")));
            BigInteger d2 = new BigInteger(1, CryptoUtils.digestPair("SHA-256", k.toString(16).getBytes("UTF-8"), b2.toString(16).getBytes("UTF-8")));
            String chal = ProtocolUtil.getJsonField(resp, "CHALLENGE");
            String hashAlgo = ProtocolUtil.getJsonField(resp, "HASH_ALGO");
            String twoFactorAlgo = ProtocolUtil.getJsonField(resp, "TWO_FACTOR_ALGO");
            // Both responses use counter 1, the same Counter the new files are saved with, so the
            // next flow that reads them starts from 1 and sends 2.
            String cr1 = ProtocolUtil.buildRequestHash(saltedUsernameA, chal, d1.toString(16), mobileNumber, hashAlgo, twoFactorAlgo, 1);
            String cr2 = ProtocolUtil.buildRequestHash(saltedUsernameA, chal, d2.toString(16), mobileNumber, hashAlgo, twoFactorAlgo, 1);
            // d3h and d4h hash k, b1 or b2 and the challenge joined with the text 31; their hex
            // becomes each file's SSO and goes into H2a and H2b over C1. UTF8 is a Java alias of
            // UTF-8, so these bytes match the UTF-8 ones used elsewhere.
            BigInteger d3h = new BigInteger(1, CryptoUtils.digest("SHA-256", (k.toString(16) + "31" + b1.toString(16) + "31" + chal).getBytes("UTF8")));
            BigInteger d4h = new BigInteger(1, CryptoUtils.digest("SHA-256", (k.toString(16) + "31" + b2.toString(16) + "31" + chal).getBytes("UTF8")));
            byte[] h2a = ProtocolUtil.hmacSha256(d3h.toString(16).getBytes("UTF-8"), c1.getBytes("UTF8"));
            byte[] h2b = ProtocolUtil.hmacSha256(d4h.toString(16).getBytes("UTF-8"), c1.getBytes("UTF8"));
            // STEP3 sends everything built above, each value placed in the query as produced.
            req = "ACTION=STEP3&TYPE=" + typeStr + "&IDENTIF=" + saltedUsernameA + "&UUID=" + encryptedUUID + "&ENCRYPTED_SMS=" + encryptedSMS + "&RANDOM1=" + random1 + "&RANDOM2=" + random2 + "&C1=" + c1 + "&H2=" + new BigInteger(1, h2).toString(16) + "&CR1=" + cr1 + "&CR2=" + cr2 + "&H2a=" + new BigInteger(1, h2a).toString(16) + "&H2b=" + new BigInteger(1, h2b).toString(16) + "&PROFILE=1";
            resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            log.log(testMode, "INFO", "resp6 = " + abbreviate(resp), true);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            String c2Str = ProtocolUtil.getJsonField(resp, "C2");
            String c3Str = ProtocolUtil.getJsonField(resp, "C3");
            ProtocolUtil.hmacWithParams("5", b1, b2, d1, c2Str.getBytes("UTF-8"), hOld);
            ProtocolUtil.hmacWithParams("7", b1, b2, d2, c3Str.getBytes("UTF-8"), hOld);
            // d1Enc and d2Enc come from encryptPayload with the strings 4 and 6, both nonces, s,
            // the derived key and the server's C2 or C3; they become the Serial of each file and
            // later salt the phone identifiers.
            String d1Enc = ProtocolUtil.encryptPayload("4", b1.toString(16), b2.toString(16), s, d1.toString(16), ProtocolUtil.getJsonField(resp, "C2"));
            String d2Enc = ProtocolUtil.encryptPayload("6", b1.toString(16), b2.toString(16), s, d2.toString(16), ProtocolUtil.getJsonField(resp, "C3"));
            // Both files get counter 1 and are encrypted under a key stretched from mobileNumber,
            // so later readers such as addUser must pass the same value.
            storeBothKeyFiles(mobileNumber, androidId, "activation1", d1.toString(16), d3h.toString(16), d1Enc, 1, "activation2", d2.toString(16), d4h.toString(16), d2Enc, 1, testMode, fileHelper, store, log);
            // Resolved after storeBothKeyFiles, which has just saved NATIVE or JAVA under the
            // method key, so the type matches the stretch actually used: NATIVE gives 5, JAVA
            // gives 4.
            int resolvedMethod = resolveEncryptionType(testMode, "", store, log);
            store.setInt(testMode ? "encryptionMethodTesting" : "encryptionMethod", resolvedMethod);
            // storeHashedUuid keeps the first hash it sees, so a later id change is detected by
            // checkUuidChanged.
            storeHashedUuid(testMode, hashWithAlgorithm("SHA-256", androidId), store);
            // Used only in the log line; salted with the new Serial of file 1.
            String phoneIdentifier = hashWithSalt(androidId, d1Enc);
            log.log(testMode, "INFO", "completed authenticateUser for phoneIdentifier1: " + phoneIdentifier + "; encryptionType=" + resolvedMethod, true);
        } else {
            log.log(testMode, "ERROR", "authenticateUser throws GENERIC_ERROR: " + validated + ";" + verified, true);
            return "GENERIC_ERROR";
        }
        return null;
    }

    /**
     * Second PIN-change step: decrypts both key files with a key stretched from username, sends
     * four counter-based responses plus the encrypted new PIN, checks the server's H5 and H6 and
     * its C2 and C3 replies, then rewrites both files under a key stretched from newPinCode. It
     * reads hashAlgorithm and twoFactorAlgorithm, so a successful pinChange1 must come first.
     * After success, later reads of the files must pass newPinCode as the stretch input. Returns
     * null on success, else an error code.
     */
    protected static String pinChange2(String serviceUrl, boolean testMode, String username, String newPinCode, String encryptedNewPin, String sms, String mobileNumber, String androidId, FileHelper fileHelper, KeyValueStore store, AppLogger log)
            throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        log.log(testMode, "INFO", "start pinChange2", true);
        BigInteger key = null;
        try {
            key = deriveKey(username, androidId, testMode, store, true, log);
        } catch (ProtocolException e) {
            log.log(testMode, "ERROR", "pinChange2 RecoveryException: " + e.getMessage(), true);
            e.printStackTrace();
            throw e;
        }
        JSONObject kf1 = null;
        try {
            kf1 = decryptKeyFile(username, androidId, "activation1", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception : unable to read KeyFile 1 " + e, true);
            throw e;
        }
        if (kf1 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 1 ", true);
        }
        String serial1 = kf1.getString("Serial");
        String k1 = kf1.getString("K");
        String sso1 = kf1.getString("SSO");
        int counter1 = kf1.getInt("Counter");
        JSONObject kf2 = null;
        try {
            kf2 = decryptKeyFile(username, androidId, "activation2", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception : unable to read KeyFile 2 " + e, true);
            throw e;
        }
        if (kf2 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 2 ", true);
        }
        String serial2 = kf2.getString("Serial");
        String k2 = kf2.getString("K");
        String sso2 = kf2.getString("SSO");
        int counter2 = kf2.getInt("Counter");
        // One nonce serves this request: sent as a salted hash in RANDOM1 and mixed into the H5,
        // H6 and decryption strings.
        BigInteger b1 = new BigInteger(64, new SecureRandom());
        String hB1 = ProtocolUtil.hashWithDefaultSalt(b1.toString(16));
        // Each identifier hashes the android id salted by one file's Serial; hS1 goes in
        // IDENTIFIER1, and both feed CR3 and CR4.
        String hS1 = hashWithSalt(androidId, serial1);
        String hS2 = hashWithSalt(androidId, serial2);
        // Each file's counter advances twice, once for CR1 or CR2 and once for CR3 or CR4, and the
        // final value is stored. For example, a stored Counter of 7 in file 1 gives 8 in CR1, 9 in
        // CR3, and 9 is saved.
        String cr1 = ProtocolUtil.buildRequestHash(androidId, sms, k1, username, hashAlgorithm, twoFactorAlgorithm, ++counter1);
        String cr2 = ProtocolUtil.buildRequestHash(androidId, sms, k2, username, hashAlgorithm, twoFactorAlgorithm, ++counter2);
        String cr3 = ProtocolUtil.buildRequestHash(hS1, sms, k1, newPinCode, hashAlgorithm, twoFactorAlgorithm, ++counter1);
        String cr4 = ProtocolUtil.buildRequestHash(hS2, sms, k2, newPinCode, hashAlgorithm, twoFactorAlgorithm, ++counter2);
        String encryptedPIN = ProtocolUtil.encryptWithPemKey(newPinCode, mobileNumber);
        String encryptedSMS = ProtocolUtil.encryptWithPemKey(encryptedNewPin, mobileNumber);
        String req = "ACTION=PIN_CHANGE_STEP2&TYPE=PIN_CHANGE&RANDOM1=" + hB1 + "&IDENTIFIER1=" + hS1 + "&CR1=" + cr1 + "&CR2=" + cr2 + "&CR3=" + cr3 + "&CR4=" + cr4 + "&PIN=" + encryptedPIN + "&SMS=" + encryptedSMS + "&PROFILE=1";
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "Got response " + abbreviate(resp), true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        // The H5 and H6 strings share the nonce and differ only in the file key. For example, b1
        // hex 1a2b and k1 ff give 3311a2b31ff.
        String h5St = "3" + "3" + "1" + b1.toString(16) + "3" + "1" + k1;
        byte[] cH5 = ProtocolUtil.hmacSha256(ProtocolUtil.getJsonField(resp, "C2").getBytes("UTF-8"), h5St.getBytes("UTF-8"));
        String h5 = new BigInteger(1, cH5).toString(16);
        String h6St = "3" + "3" + "1" + b1.toString(16) + "3" + "1" + k2;
        byte[] cH6 = ProtocolUtil.hmacSha256(ProtocolUtil.getJsonField(resp, "C3").getBytes("UTF-8"), h6St.getBytes("UTF-8"));
        String h6 = new BigInteger(1, cH6).toString(16);
        String h5Server = ProtocolUtil.getJsonField(resp, "H5");
        String h6Server = ProtocolUtil.getJsonField(resp, "H6");
        // Exact string match against the server's lowercase hex; a mismatch returns before
        // anything is written.
        if (!h5.equals(h5Server)) {
            log.log(testMode, "ERROR", "Not Matched H5; Client H5 = " + h5 + "; Server H5 = " + h5Server, true);
            return "GENERIC_ERROR";
        }
        if (!h6.equals(h6Server)) {
            log.log(testMode, "ERROR", "Not Matched H6; Client H6 = " + h6 + "; Server H6 = " + h6Server, true);
            return "GENERIC_ERROR";
        }
        // The decryption strings are built exactly like h5St and h6St, so each file's key string
        // serves both the HMAC and the decryption of the same ciphertext.
        String d1 = "3" + "3" + "1" + b1.toString(16) + "3" + "1" + k1;
        String d2 = "3" + "3" + "1" + b1.toString(16) + "3" + "1" + k2;
        String decryptedC2 = ProtocolUtil.decryptAes(d1, serial1, ProtocolUtil.getJsonField(resp, "C2"));
        String decryptedC3 = ProtocolUtil.decryptAes(d2, serial1, ProtocolUtil.getJsonField(resp, "C3"));
        // Both replies must read as true to Boolean.parseBoolean; anything else returns
        // GENERIC_ERROR with the files unchanged.
        if (!Boolean.parseBoolean(decryptedC2) || !Boolean.parseBoolean(decryptedC3)) {
            log.log(testMode, "ERROR", "pinChange2 throws GENERIC_ERROR:" + decryptedC2 + "; decryptedC3:" + decryptedC3, true);
            return "GENERIC_ERROR";
        }
        // K, SSO and Serial stay as they were; only the counters and the stretch input, now
        // newPinCode, change.
        storeBothKeyFiles(newPinCode, androidId, "activation1", k1, sso1, serial1, counter1, "activation2", k2, sso2, serial2, counter2, testMode, fileHelper, store, log);
        log.log(testMode, "INFO", "completed pinChange2 for phoneIdentifier1:" + hS1 + "; phoneIdentifier2:" + hS2, true);
        return null;
    }

    /**
     * Sends three reports in order: phone details, push settings, and additional info. Key files
     * are opened with a key stretched from username. An exception from key derivation, file
     * reading, type resolution or sendPhoneInfo is caught below and turns into GENERIC_ERROR with
     * the later requests skipped, while the other two senders catch their own failures and return
     * GENERIC_ERROR.
     */
    protected static String recordPhoneInfoAll(String serviceUrl, boolean testMode, String username, String mobileOs, String mobileCarrier, String mobileCountry, String ibKeyVersion, String rooted, String card, String signal, String cell, String regTime, String androidId, FileHelper fileHelper, KeyValueStore store, AppLogger log) {
        try {
            log.log(testMode, "INFO", "recordPhoneInfoAll = " + mobileOs + "; " + mobileCarrier + "; " + mobileCountry + "; push = " + rooted + "; " + card + "; " + signal + "; " + regTime, true);
            BigInteger key = null;
            try {
                key = deriveKey(username, androidId, testMode, store, true, log);
            } catch (ProtocolException e) {
                log.log(testMode, "ERROR", "recordPhoneInfoAll RecoveryException: " + e.getMessage(), true);
                e.printStackTrace();
                throw e;
            }
            // Only Serial is kept from each file; reading SSO makes a file without that field
            // throw here, before any request is sent.
            JSONObject kf1 = decryptKeyFile(username, androidId, "activation1", testMode, key, fileHelper, store, log);
            String serial1 = kf1.getString("Serial");
            kf1.getString("SSO");
            JSONObject kf2 = decryptKeyFile(username, androidId, "activation2", testMode, key, fileHelper, store, log);
            String serial2 = kf2.getString("Serial");
            kf2.getString("SSO");
            // The identifiers hash the android id salted with each file's Serial, the same
            // derivation pinChange1 uses for IDENTIFIER1 and IDENTIFIER2.
            String hashUUID1 = hashWithSalt(androidId, serial1);
            String hashUUID2 = hashWithSalt(androidId, serial2);
            // The storage type reported is resolved from the stored method name, not read from the
            // stored type; a NATIVE name that cannot run throws here.
            int encryptionType = resolveEncryptionType(testMode, mobileOs, store, log);
            String resp = null;
            log.log(testMode, "INFO", "starting recordPhoneInfo call for phoneIdentifier1: " + hashUUID1 + " ; phoneIdentifier2: " + hashUUID2, true);
            String result = sendPhoneInfo(serviceUrl, testMode, username, mobileOs, mobileCarrier, mobileCountry, ibKeyVersion, kf1, kf2, hashUUID1, hashUUID2, encryptionType, log);
            log.log(testMode, "INFO", "Got response from recordPhoneInfo: " + result + " ; phoneIdentifier1: " + hashUUID1 + " ; phoneIdentifier2: " + hashUUID2, true);
            resp = managePushNotifications(serviceUrl, testMode, username, rooted, card, signal, cell, kf1, kf2, hashUUID1, hashUUID2, log);
            log.log(testMode, "INFO", "Got response from managePushNotifications: " + resp, true);
            String resp2 = manageSecurityFeatures(serviceUrl, testMode, username, regTime, kf1, kf2, hashUUID1, hashUUID2, log);
            log.log(testMode, "INFO", "Got response from manageSecurityFeatures: " + resp2, true);
            // The first non-null result wins in request order. For example, null from
            // sendPhoneInfo, X from the push request and Y from the security request returns X;
            // all three null returns null.
            return result != null ? result : (resp != null ? resp : resp2);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "recordPhoneInfoAll Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    /**
     * Builds the phone details JSON, encrypts it with one file's SSO and Serial, and adds an HMAC
     * over that SSO and the same JSON text. File 2 is used only when phoneIdentifier1 is null or
     * empty, otherwise file 1. Returns null, a server error code or GENERIC_ERROR; IO and JSON
     * failures propagate to the caller.
     */
    private static String sendPhoneInfo(String serviceUrl, boolean testMode, String sid, String mobileOs, String mobileCarrier, String mobileCountry, String ibKeyVersion, JSONObject kf1, JSONObject kf2, String phoneIdentifier1, String phoneIdentifier2, int encryptionType, AppLogger log) throws IOException, JSONException {
        String serial1 = kf1.getString("Serial");
        String sso1 = kf1.getString("SSO");
        String serial2 = kf2.getString("Serial");
        String sso2 = kf2.getString("SSO");
        JSONObject phoneInfo = new JSONObject();
        phoneInfo.put("MOBILE_OS", mobileOs);
        phoneInfo.put("MOBILE_CARRIER", mobileCarrier);
        phoneInfo.put("MOBILE_CT_CD", mobileCountry);
        phoneInfo.put("IBKEY_VERSION", ibKeyVersion);
        // STORAGE carries the resolved type, 4 or 5 when called from recordPhoneInfoAll.
        phoneInfo.put("STORAGE", encryptionType);
        String kSSO = null, serialNumber = null;
        if (phoneIdentifier1 == null || phoneIdentifier1.isEmpty()) {
            kSSO = sso2;
            serialNumber = serial2;
        } else {
            kSSO = sso1;
            serialNumber = serial1;
        }
        String enc = ProtocolUtil.encryptAes(kSSO, phoneInfo.toString(), serialNumber);
        byte[] hmac = ProtocolUtil.hmacSha256(kSSO.getBytes("UTF-8"), phoneInfo.toString().getBytes("UTF8"));
        String req = "ACTION=RECORD_PHONE_INFO&H_UUID1=" + phoneIdentifier1 + "&H_UUID2=" + phoneIdentifier2 + "&INFO_ENCRYPTED=" + enc + "&H2=" + new BigInteger(1, hmac).toString(16);
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        Log.v("IBKeyUtils", "Got response: " + resp);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        return null;
    }

    /**
     * Same encrypt-and-HMAC pattern as sendPhoneInfo for a JSON with PROTOCOL, ACTION, END_POINT
     * and REG_TIME; any exception is logged and returned as GENERIC_ERROR rather than thrown, so
     * recordPhoneInfoAll goes on to the next request.
     */
    private static String managePushNotifications(String serviceUrl, boolean testMode, String sid, String card, String signal, String cell, String regTime, JSONObject kf1, JSONObject kf2, String phoneIdentifier1, String phoneIdentifier2, AppLogger log) {
        try {
            String serial1 = kf1.getString("Serial");
            String sso1 = kf1.getString("SSO");
            String serial2 = kf2.getString("Serial");
            String sso2 = kf2.getString("SSO");
            JSONObject pushMgmt = new JSONObject();
            pushMgmt.put("PROTOCOL", signal);
            pushMgmt.put("ACTION", card);
            pushMgmt.put("END_POINT", cell);
            pushMgmt.put("REG_TIME", regTime);
            String kSSO = null, serialNumber = null;
            if (phoneIdentifier1 == null || phoneIdentifier1.isEmpty()) {
                kSSO = sso2;
                serialNumber = serial2;
            } else {
                kSSO = sso1;
                serialNumber = serial1;
            }
            String enc = ProtocolUtil.encryptAes(kSSO, pushMgmt.toString(), serialNumber);
            byte[] hmac = ProtocolUtil.hmacSha256(kSSO.getBytes("UTF-8"), pushMgmt.toString().getBytes("UTF8"));
            String req = "ACTION=PUSH_MGMT&H_UUID1=" + phoneIdentifier1 + "&H_UUID2=" + phoneIdentifier2 + "&INFO_ENCRYPTED=" + enc + "&H2=" + new BigInteger(1, hmac).toString(16);
            String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            Log.v("IBKeyUtils", "Got response " + resp);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            return null;
        } catch (Exception e) {
            log.log(testMode, "ERROR", "managePushNotifications2 Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    /**
     * Same pattern for a JSON holding only ROOTED, sent as RECORD_ADDITIONAL_INFO; failures become
     * GENERIC_ERROR.
     */
    private static String manageSecurityFeatures(String serviceUrl, boolean testMode, String sid, String rooted, JSONObject kf1, JSONObject kf2, String phoneIdentifier1, String phoneIdentifier2, AppLogger log) {
        try {
            String serial1 = kf1.getString("Serial");
            String sso1 = kf1.getString("SSO");
            String serial2 = kf2.getString("Serial");
            String sso2 = kf2.getString("SSO");
            JSONObject addInfo = new JSONObject();
            addInfo.put("ROOTED", rooted);
            String kSSO = null, serialNumber = null;
            if (phoneIdentifier1 == null || phoneIdentifier1.isEmpty()) {
                kSSO = sso2;
                serialNumber = serial2;
            } else {
                kSSO = sso1;
                serialNumber = serial1;
            }
            String enc = ProtocolUtil.encryptAes(kSSO, addInfo.toString(), serialNumber);
            byte[] hmac = ProtocolUtil.hmacSha256(kSSO.getBytes("UTF-8"), addInfo.toString().getBytes("UTF8"));
            String req = "ACTION=RECORD_ADDITIONAL_INFO&H_UUID1=" + phoneIdentifier1 + "&H_UUID2=" + phoneIdentifier2 + "&INFO_ENCRYPTED=" + enc + "&H2=" + new BigInteger(1, hmac).toString(16);
            String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            Log.v("IBKeyUtils", "Got response " + resp);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            return null;
        } catch (Exception e) {
            log.log(testMode, "ERROR", "manageSecurityFeatures2 Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    // The salt source depends on the stored encryption type: display/model for types 2-3, device serial for 4-5.
    private static String getSalt(boolean testMode, String androidId, int encryptionType, boolean logIntegrityCheck, AppLogger log) {
        // Starts from a fixed default string, kept only when logIntegrityCheck is true and the
        // type is outside 2 to 5, for example 0, 1 or 6.
        String salt = "23aqg";
        // With logIntegrityCheck false this condition is always true and the inner one always
        // false, so the serial-based salt is used whatever the type; storeBothKeyFiles and
        // storeKeyFile call it that way. With the flag true, types 2 and 3 take the
        // display-and-model branch, 4 and 5 the serial one.
        if (encryptionType != 3 && encryptionType != 2 || !logIntegrityCheck) {
            if (encryptionType != 5 && encryptionType != 4 && logIntegrityCheck) {
                log.log(testMode, "INFO", "getSalt salt default: " + salt + ";encrptionTypeStored=" + encryptionType + ";" + logIntegrityCheck, true);
            } else {
                salt = Build.SERIAL + "31" + androidId;
                log.log(testMode, "INFO", "getSalt salt2: " + Build.MODEL + ";encrptionTypeStored=" + encryptionType + ";" + logIntegrityCheck, true);
            }
        } else {
            String displayVal = Build.DISPLAY;
            String modelVal = Build.MODEL;
            salt = displayVal + "31" + modelVal + "31" + androidId;
            log.log(testMode, "INFO", "getSalt salt: model: " + modelVal + " ; " + displayVal + ";encrptionTypeStored=" + encryptionType + ";" + logIntegrityCheck, true);
        }
        // The result is the hex of one SHA-256 round over the chosen text in the default charset,
        // not the ten rounds of storeSalt; it is null if SHA-256 is unavailable.
        String saltSHA256 = null;
        try {
            byte[] saltBytes = CryptoUtils.digest("SHA-256", salt.getBytes());
            saltSHA256 = new BigInteger(1, saltBytes).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // no salt without the digest
        }
        return saltSHA256;
    }

    /**
     * The phone is looked up by the SHA-1 hex of the android id. Responses without an error are
     * returned raw.
     */
    protected static String isPhoneRegistered(boolean testMode, String serviceUrl, String androidId, AppLogger log) {
        try {
            // A null androidId throws here and is reported as GENERIC_ERROR by the catch.
            byte[] tokenDigest = CryptoUtils.digest("SHA-1", androidId.getBytes());
            log.log(testMode, "INFO", "isPhoneRegistered for " + new BigInteger(1, tokenDigest).toString(16), true);
            String req = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + new BigInteger(1, tokenDigest).toString(16);
            String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            log.log(testMode, "INFO", "Got response " + resp + "for hashUUID: " + new BigInteger(1, tokenDigest).toString(16), true);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            // A reply without ERROR is returned unparsed, so callers must read its fields
            // themselves.
            return resp;
        } catch (Exception e) {
            log.log(testMode, "ERROR", "isPhoneRegistered Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    /**
     * Sends the challenge response as given; the reply is returned raw unless it contains ERROR,
     * and any exception becomes GENERIC_ERROR.
     */
    protected static String completeDataRead(boolean testMode, String serviceUrl, String dataId, String cResp, AppLogger log) {
        try {
            log.log(testMode, "INFO", "completeDataRead", true);
            String req = "ACTION=COMPLETE_DATA_READ&CHALLENGE_RESPONSE=" + cResp;
            String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            log.log(testMode, "INFO", "Got response: " + resp, true);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            return resp;
        } catch (Exception e) {
            log.log(testMode, "ERROR", "completeDataRead Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    /**
     * Returns null when check is false. Otherwise it builds the salt from the stored numeric type
     * with logIntegrityCheck true, requires a stored method name, retries the native stretch for
     * NATIVE, and stretches username with that salt. If the store holds no numeric type and getInt
     * returns null, intValue throws NullPointerException before the method check.
     */
    private static BigInteger deriveKey(String username, String androidId, boolean testMode, KeyValueStore store, boolean check, AppLogger log)
            throws ProtocolException, UnsupportedEncodingException, GeneralSecurityException {
        if (!check) {
            return null;
        }
        String encryptionMethod = store.get(testMode ? "scryptEncryptionMethodTesting" : "scryptEncryptionMethod");
        // The salt is computed before the method name is checked, so getSalt logs even when this
        // call then throws.
        String salt = getSalt(testMode, androidId, store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod").intValue(), true, log);
        if (encryptionMethod == null) {
            throw new ProtocolException("Encryption Method is null");
        }
        boolean nativeFlag = false;
        if ("NATIVE".equals(encryptionMethod)) {
            nativeFlag = ProtocolUtil.tryNativeStretch(log, testMode, store);
        }
        if ("NATIVE".equals(encryptionMethod) && !nativeFlag) {
            throw new ProtocolException("Encryption Method is null");
        }
        // The flag passed down is true only for NATIVE with a working native stretch; JAVA or any
        // other non-null name takes the non-native path.
        return ProtocolUtil.stretchPin(username, salt, nativeFlag, testMode, log);
    }

    /**
     * Builds the salt and derives the key itself, then decrypts one file. It relies on the same
     * store state as deriveKey, so it throws when no method name is stored.
     */
    protected static JSONObject readKeyFile(String username, String androidId, String keyFileName, boolean testMode, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        String fileName = (testMode ? "test_" : "") + keyFileName;
        String salt = getSalt(testMode, androidId, store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod").intValue(), true, log);
        BigInteger key = deriveKey(username, androidId, testMode, store, true, log);
        String data = fileHelper.readFile(fileName);
        // The key goes in as hex text, the same form encryptAes receives in storeBothKeyFiles.
        String json = ProtocolUtil.decryptAesRaw(key.toString(16), salt, data);
        return new JSONObject(json);
    }

    /**
     * Decrypts one key file with a key the caller already derived, so both files can share one
     * deriveKey call. It checks the stored method name again and throws ProtocolException when it
     * is null or NATIVE cannot run, even though the key is already given.
     */
    protected static JSONObject decryptKeyFile(String username, String androidId, String keyFileName, boolean testMode, BigInteger key, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String fileName = keyFileName;
        if (testMode) {
            fileName = "test_" + fileName;
        }
        String encryptionMethod = store.get(testMode ? "scryptEncryptionMethodTesting" : "scryptEncryptionMethod");
        if (encryptionMethod == null) {
            throw new ProtocolException("Encryption Method is null");
        }
        boolean nativeFlag = false;
        if ("NATIVE".equals(encryptionMethod)) {
            nativeFlag = ProtocolUtil.tryNativeStretch(log, testMode, store);
        }
        if ("NATIVE".equals(encryptionMethod) && !nativeFlag) {
            throw new ProtocolException("Encryption Method is null");
        }
        // Reads pass logIntegrityCheck true while writes pass false, so a file written under the
        // serial salt reads back with the same salt only while the stored type is 4 or 5;
        // storeBothKeyFiles sets a stored null, 2 or 3 to 4 or 5 after writing.
        String salt = getSalt(testMode, androidId, store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod").intValue(), true, log);
        String data = fileHelper.readFile(fileName);
        String json = ProtocolUtil.decryptAesRaw(key.toString(16), salt, data);
        return new JSONObject(json);
    }

    /**
     * First PIN-change step: opens both key files, sends C1 and H2 built from file 1's key, and
     * checks the server's H3 and H4 against the returned challenge. On success it stores the
     * server's hash and two-factor algorithms in the static fields for pinChange2 and returns JSON
     * with CHALLENGE and KPUB. A server error or a check failure returns null, while exceptions
     * from key derivation or file reading are rethrown.
     */
    protected static JSONObject pinChange1(String serviceUrl, boolean testMode, String username, String fcmToken, String androidId, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        log.log(testMode, "INFO", "start pinChange1", true);
        BigInteger key = null;
        try {
            // The android id feeds the salt as well as the identifier hashes.
            key = deriveKey(username, androidId, testMode, store, true, log);
        } catch (ProtocolException e) {
            log.log(testMode, "ERROR", "pinChange1 RecoveryException: " + e.getMessage(), true);
            e.printStackTrace();
            throw e;
        }
        JSONObject kf1 = null;
        try {
            kf1 = decryptKeyFile(username, androidId, "activation1", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception: unable to read KeyFile 1 " + e, true);
            throw e;
        }
        if (kf1 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 1 ", true);
        }
        String serial1 = kf1.getString("Serial");
        String k1 = kf1.getString("K");
        // SSO and Counter are read only so that a file missing them throws here.
        kf1.getString("SSO");
        kf1.getInt("Counter");
        JSONObject kf2 = null;
        try {
            kf2 = decryptKeyFile(username, androidId, "activation2", testMode, key, fileHelper, store, log);
        } catch (Exception e) {
            log.log(testMode, "ERROR", "Exception: unable to read KeyFile 2 " + e, true);
            throw e;
        }
        if (kf2 == null) {
            log.log(testMode, "ERROR", "unable to read KeyFile 2 ", true);
        }
        String serial2 = kf2.getString("Serial");
        String k2 = kf2.getString("K");
        kf2.getString("SSO");
        kf2.getInt("Counter");
        // Nonce for this step; it reaches the server only as a salted hash in RANDOM1 and inside
        // C1.
        BigInteger b1 = new BigInteger(64, new SecureRandom());
        String hB1 = ProtocolUtil.hashWithDefaultSalt(b1.toString(16));
        String phoneIdentifier1 = hashWithSalt(androidId, serial1);
        String phoneIdentifier2 = hashWithSalt(androidId, serial2);
        // C1 encrypts username and the nonce hex joined by 31, with 231 prefixed to k1 and serial1
        // as the other inputs; H2 is an HMAC over C1 and the text 331, the nonce hex, 31 and k1.
        String c1 = ProtocolUtil.encryptAes("231" + k1, username + "31" + b1.toString(16), serial1);
        byte[] h2Bytes = ProtocolUtil.hmacSha256(c1.getBytes("UTF-8"), ("331" + b1.toString(16) + "31" + k1).getBytes("UTF-8"));
        String h2 = new BigInteger(1, h2Bytes).toString(16);
        String req = "ACTION=PIN_CHANGE_STEP1&TYPE=PIN_CHANGE&RANDOM1=" + hB1 + "&C1=" + c1 + "&H2=" + h2 + "&IDENTIFIER1=" + phoneIdentifier1 + "&IDENTIFIER2=" + phoneIdentifier2 + "&PROFILE=1";
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "Got response: " + abbreviate(resp), true);
        // Unlike the other flows, a server error gives null and its code is not extracted.
        if (resp != null && resp.contains("ERROR")) {
            return null;
        }
        String chal = ProtocolUtil.getJsonField(resp, "CHALLENGE");
        // H3 and H4 are HMACs of the challenge with the nonce hex, 31 and each file's K. For
        // example, nonce hex 1a2b and k1 ff give h3St 1a2b31ff.
        String h3St = b1.toString(16) + "31" + k1;
        byte[] clientH3 = ProtocolUtil.hmacSha256(chal.getBytes("UTF-8"), h3St.getBytes("UTF-8"));
        String h3 = new BigInteger(1, clientH3).toString(16);
        String h4St = b1.toString(16) + "31" + k2;
        byte[] clientH4 = ProtocolUtil.hmacSha256(chal.getBytes("UTF-8"), h4St.getBytes("UTF-8"));
        String h4 = new BigInteger(1, clientH4).toString(16);
        String h3Server = ProtocolUtil.getJsonField(resp, "H3");
        String h4Server = ProtocolUtil.getJsonField(resp, "H4");
        if (!h3.equals(h3Server)) {
            log.log(testMode, "ERROR", "Not Matched H3; Client H3 = " + h3 + "; Server H3 = " + h3Server, true);
            return null;
        }
        if (!h4.equals(h4Server)) {
            log.log(testMode, "ERROR", "Not Matched H4; Client H4 = " + h4 + "; Server H4 = " + h4Server, true);
            return null;
        }
        // Written only after both checks pass, so a failed pinChange1 leaves the values from any
        // earlier success in place.
        hashAlgorithm = ProtocolUtil.getJsonField(resp, "HASH_ALGO");
        twoFactorAlgorithm = ProtocolUtil.getJsonField(resp, "TWO_FACTOR_ALGO");
        JSONObject result = new JSONObject();
        result.put("CHALLENGE", chal);
        // The returned object holds only the challenge and the server key KPUB from this reply.
        result.put("KPUB", ProtocolUtil.getJsonField(resp, "KPUB"));
        log.log(testMode, "INFO", "completed pinChange1 for phoneIdentifier1:" + phoneIdentifier1 + "; phoneIdentifier2:" + phoneIdentifier2 + ": " + result, true);
        return result;
    }

    /**
     * Writes both key files: each JSON with K, SSO, Serial and Counter is encrypted under one key
     * stretched from username with the serial-based salt, because getSalt is called with
     * logIntegrityCheck false. Before encrypting it saves NATIVE or JAVA as the stretch method, so
     * deriveKey repeats the same stretch on read. When the stored type is missing, 2 or 3, it then
     * sets the type to 4 or 5 and stores the salt digest; other types are left as they are.
     */
    protected static void storeBothKeyFiles(String username, String androidId, String keyFile1Name, String k1, String sso1, String serial1, int counter1, String keyFile2Name, String k2, String sso2, String serial2, int counter2, boolean testMode, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        String fileName1 = keyFile1Name;
        String fileName2 = keyFile2Name;
        if (testMode) {
            fileName1 = "test_" + fileName1;
            fileName2 = "test_" + fileName2;
        }
        JSONObject obj1 = new JSONObject();
        obj1.put("K", k1);
        obj1.put("SSO", sso1);
        obj1.put("Serial", serial1);
        obj1.put("Counter", counter1);
        Integer encryptionMethod = store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod");
        // A missing type becomes 0 here, which getSalt ignores when logIntegrityCheck is false.
        String salt = getSalt(testMode, androidId, encryptionMethod == null ? 0 : encryptionMethod, false, log);
        // The native stretch is attempted on every write; its outcome decides both the key and the
        // method name saved just below.
        boolean nativeFlag = ProtocolUtil.tryNativeStretch(log, testMode, store);
        BigInteger key = ProtocolUtil.stretchPin(username, salt, nativeFlag, testMode, log);
        // Saved before the type is resolved at the end, because resolveEncryptionType reads this
        // name.
        store.set(testMode ? "scryptEncryptionMethodTesting" : "scryptEncryptionMethod", nativeFlag ? "NATIVE" : "JAVA");
        String enc1 = ProtocolUtil.encryptAes(key.toString(16), obj1.toString(), salt);
        fileHelper.writeFile(fileName1, enc1);
        JSONObject obj2 = new JSONObject();
        obj2.put("K", k2);
        obj2.put("SSO", sso2);
        obj2.put("Serial", serial2);
        obj2.put("Counter", counter2);
        // The second file shares the key and salt of the first; only its JSON differs.
        String enc2 = ProtocolUtil.encryptAes(key.toString(16), obj2.toString(), salt);
        fileHelper.writeFile(fileName2, enc2);
        // Types 2 and 3 read with the display-and-model salt while this write used the serial
        // salt, so moving them to 4 or 5 keeps the next read on the serial salt. The int literals
        // force unboxing, so the Integer compares by value; for example, a stored 3 with JAVA just
        // saved becomes 4.
        if (encryptionMethod == null || encryptionMethod == 3 || encryptionMethod == 2) {
            int newStorage = resolveEncryptionType(testMode, "", store, log);
            store.setInt(testMode ? "encryptionMethodTesting" : "encryptionMethod", newStorage);
            // The salt digest is recorded here so that isSaltChanged can later tell whether the
            // device serial or android id differs from the ones used for these files.
            storeSalt(testMode, androidId, Integer.valueOf(newStorage), store, log);
            log.log(testMode, "INFO", "completed storeData for both files, old encrypt : " + encryptionMethod + "; new= " + newStorage, true);
        }
        log.log(testMode, "INFO", "completed storeData for both files: " + hashWithAlgorithm("SHA-256", androidId), true);
    }

    /**
     * Single-file form of storeBothKeyFiles with the same salt, stretch, method name and type
     * update; unlike it, this does not store the salt digest when the type changes.
     */
    protected static void storeKeyFile(String username, String androidId, String keyFile1Name, String k1, String sso1, String serial1, int counter1, boolean testMode, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        String fileName = keyFile1Name;
        if (testMode) {
            fileName = "test_" + fileName;
        }
        JSONObject obj1 = new JSONObject();
        obj1.put("K", k1);
        obj1.put("SSO", sso1);
        obj1.put("Serial", serial1);
        obj1.put("Counter", counter1);
        Integer encryptionMethod = store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod");
        String salt = getSalt(testMode, androidId, encryptionMethod == null ? 0 : encryptionMethod, false, log);
        boolean nativeFlag = ProtocolUtil.tryNativeStretch(log, testMode, store);
        BigInteger key = ProtocolUtil.stretchPin(username, salt, nativeFlag, testMode, log);
        store.set(testMode ? "scryptEncryptionMethodTesting" : "scryptEncryptionMethod", nativeFlag ? "NATIVE" : "JAVA");
        String enc1 = ProtocolUtil.encryptAes(key.toString(16), obj1.toString(), salt);
        fileHelper.writeFile(fileName, enc1);
        if (encryptionMethod == null || encryptionMethod == 3 || encryptionMethod == 2) {
            int newStorage = resolveEncryptionType(testMode, "", store, log);
            store.setInt(testMode ? "encryptionMethodTesting" : "encryptionMethod", newStorage);
            log.log(testMode, "INFO", "completed storeData fileName: " + fileName + "old encrypt : " + encryptionMethod + "; new= " + newStorage, true);
        }
        log.log(testMode, "INFO", "completed storeData fileName: " + fileName + " for " + hashWithAlgorithm("SHA-256", androidId), true);
    }

    /**
     * Does nothing in test mode. Outside it, the first hash stored is kept, and later calls with a
     * different value leave it unchanged.
     */
    protected static void storeHashedUuid(boolean testMode, String result, KeyValueStore store) {
        if (!testMode) {
            String uuid = store.get("HASHED_256_UUID");
            if (uuid == null) {
                store.set("HASHED_256_UUID", result);
            }
        }
    }

    /**
     * True only when the stored type is 2 or more and activation1 (test_activation1 in test mode)
     * reads as non-empty text; any exception, a missing type or a type of 0 or 1 gives false.
     * activation2 is not examined.
     */
    protected static boolean hasActivationFile(boolean testMode, FileHelper fileHelper, KeyValueStore store) {
        boolean isOk = false;
        try {
            Integer encMethod = store.getInt(testMode ? "encryptionMethodTesting" : "encryptionMethod");
            if (encMethod == null || encMethod < 2) {
                return false;
            }
            String fileName = testMode ? "test_" + "activation1" : "activation1";
            String data = null;
            try {
                data = fileHelper.readFile(fileName);
            } catch (Exception e) {
                return false;
            }
            if (data != null) {
                if (data.length() != 0) {
                    isOk = true;
                }
            }
            return isOk;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Recomputes the salt digest for the given type with ten SHA-256 rounds and compares it with
     * STORED_SALT. Types null, 0 or 1 clear the stored digest and return false; a missing stored
     * digest is filled with the current one and also returns false. On a mismatch it removes the
     * stored type and the digest and returns true, so the next storeBothKeyFiles sets a new type
     * and digest.
     */
    protected static boolean isSaltChanged(boolean testMode, String androidId, Integer encryptionType, KeyValueStore store, AppLogger log) {
        boolean isSaltChanged = false;
        String storedSaltValue = store.get("STORED_SALT");
        String salt = "23aqg";
        if (encryptionType == null || encryptionType < 2) {
            log.log(testMode, "INFO", "dont have enough information to say if salt has changed, return false" + encryptionType + "; " + storedSaltValue, true);
            store.remove("STORED_SALT");
        } else {
            // Type selection mirrors getSalt with logIntegrityCheck true: 2 and 3 use display and
            // model, 4 and 5 the serial, anything else the default.
            if (encryptionType != 3 && encryptionType != 2) {
                if (encryptionType != 5 && encryptionType != 4) {
                    log.log(testMode, "INFO", "isSaltChanged; salt default: " + salt + ";encrptionTypeStored=" + encryptionType, true);
                } else {
                    salt = Build.SERIAL + "31" + androidId;
                }
            } else {
                salt = Build.DISPLAY + "31" + Build.MODEL + "31" + androidId;
            }
            // If SHA-256 is unavailable the empty array makes the starting hex 0, and the loop
            // below continues from that text.
            byte[] saltBytes = new byte[0];
            try {
                saltBytes = CryptoUtils.digest("SHA-256", salt.getBytes());
            } catch (NoSuchAlgorithmException e) {
                log.log(testMode, "ERROR", "NoSuchAlgorithmException: " + e.getMessage(), true);
            }
            String saltSHA256 = new BigInteger(1, saltBytes).toString(16);
            // Nine more rounds over the hex text of the previous digest give ten in total, the
            // same count storeSalt uses.
            for (int i = 0; i < 9; i++) {
                try {
                    byte[] saltBytes2 = CryptoUtils.digest("SHA-256", saltSHA256.getBytes());
                    saltSHA256 = new BigInteger(1, saltBytes2).toString(16);
                } catch (NoSuchAlgorithmException e2) {
                    log.log(testMode, "ERROR", "NoSuchAlgorithmException: " + i + " " + e2.getMessage(), true);
                }
            }
            // STORED_SALT has no test-mode variant, while the type key it may remove does.
            if (storedSaltValue != null && !storedSaltValue.isEmpty()) {
                if (!storedSaltValue.equals(saltSHA256)) {
                    isSaltChanged = true;
                    log.log(testMode, "INFO", "storedSaltValue changed; encrptionTypeStored=" + encryptionType, true);
                    store.remove(testMode ? "encryptionMethodTesting" : "encryptionMethod");
                    store.remove("STORED_SALT");
                }
            } else {
                store.set("STORED_SALT", saltSHA256);
            }
        }
        return isSaltChanged;
    }

    /**
     * Parses the whole reply as JSON and returns its ERROR field. A JSON reply whose ERROR field
     * is X gives X; a reply that merely contains ERROR but is not JSON, or lacks that field, gives
     * GENERIC_ERROR.
     */
    private static String extractError(String resp) {
        String error = null;
        try {
            JSONObject obj = new JSONObject(resp);
            error = obj.getString("ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
            error = "GENERIC_ERROR";
        }
        return error;
    }

    /**
     * Two-stage SHA-256: the hex of the digest of data in the default charset, with salt appended
     * as text, is hashed again as UTF-8 and returned as hex. For example, an android id with
     * Serial s gives hex(SHA-256(hex(SHA-256(id)) + s)). A null salt is appended as the text null;
     * a null data throws.
     */
    private static String hashWithSalt(String data, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = CryptoUtils.digest("SHA-256", data.getBytes());
        String hash = new BigInteger(1, digest).toString(16);
        byte[] digest2 = CryptoUtils.digest("SHA-256", (hash + salt).getBytes("UTF-8"));
        return new BigInteger(1, digest2).toString(16);
    }

    /**
     * Moves the device onto the two key files: checks the phone with the SHA-1 id, runs
     * UPGRADE_STEP1 and UPGRADE_STEP2, verifies the server's H3 and H4, writes both files, sets
     * the storage type and hashed id, and deletes phoneauth.txt. pinCode must be hexadecimal
     * because it is parsed with radix 16, and mobileNumber is parsed as a decimal counter. The
     * server's HASH_ALGO is passed straight to CryptoUtils.digest as the algorithm name.
     */
    protected static String upgradeUser(String serviceUrl, boolean testMode, String username, String fcmToken, String pinCode, String mobileNumber, String androidId, FileHelper fileHelper, KeyValueStore store, AppLogger log) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
        log.log(testMode, "INFO", "start upgradeUser", true);
        int pin = 0;
        try {
            // The counter comes from mobileNumber; text that is not a decimal int leaves 0, so the
            // counter sent and stored is 1. For example, 41 gives counter 42.
            pin = Integer.valueOf(mobileNumber);
        } catch (Exception e) {
            // a non-numeric counter leaves it at 0
        }
        // The SHA-1 id identifies the phone in the queries; the SHA-256 id goes in H_UUID2 and
        // into the store.
        String huuid = hashWithAlgorithm("SHA-1", androidId);
        String huuid2 = hashWithAlgorithm("SHA-256", androidId);
        // SERIAL1 is the salted hash of fcmToken, and fcmToken is also an input to C1 and to the
        // Serial values built at the end.
        String serial = ProtocolUtil.hashWithDefaultSalt(fcmToken);
        String req = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + huuid;
        String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "Got response: Phone enabled: " + resp, true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        req = "ACTION=UPGRADE_STEP1&UUID=" + huuid + "&SERIAL1=" + serial + "&PROFILE=1";
        resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "Got response: Step Upgrade 1: " + abbreviate(resp), true);
        if (resp != null && resp.contains("ERROR")) {
            return extractError(resp);
        }
        BigInteger b1 = new BigInteger(64, new SecureRandom());
        BigInteger b2 = new BigInteger(64, new SecureRandom());
        String hBb1 = ProtocolUtil.hashWithDefaultSalt(b1.toString(16));
        String encryptedB2 = ProtocolUtil.encryptWithPemKey(b2.toString(16), ProtocolUtil.getJsonField(resp, "KPUB"));
        String h = ProtocolUtil.getJsonField(resp, "HASH_ALGO");
        String twoFactorAlgo = ProtocolUtil.getJsonField(resp, "TWO_FACTOR_ALGO");
        String c1 = ProtocolUtil.encryptPayload(b1.toString(16), b2.toString(16), pinCode, fcmToken);
        // new BigInteger(pinCode, 16) throws NumberFormatException for non-hex text; nothing
        // catches it here, so it leaves the method after UPGRADE_STEP1 has already been sent.
        byte[] h2Bytes = ProtocolUtil.hmacWithParams("3", b1, b2, new BigInteger(pinCode, 16), c1.getBytes("UTF-8"), h);
        // k2 becomes activation2's K: the digest, under the server's algorithm, of pinCode
        // followed by the b2 hex.
        BigInteger k2 = new BigInteger(1, CryptoUtils.digest(h, (pinCode + b2.toString(16)).getBytes("UTF-8")));
        String chal = ProtocolUtil.getJsonField(resp, "CHALLENGE");
        int counter = pin + 1;
        String cr1 = ProtocolUtil.buildRequestHash(huuid, chal, pinCode, username, h, twoFactorAlgo, counter);
        // CR1 uses pinCode with the advanced counter and CR2 the new k2 with counter 1, matching
        // the counters stored at the end.
        String cr2 = ProtocolUtil.buildRequestHash(huuid, chal, k2.toString(16), username, h, twoFactorAlgo, 1);
        // k31 and k32 hash pinCode, a nonce and the challenge joined with 31; they go into H2a and
        // H2b and become the SSO of each file.
        BigInteger k31 = new BigInteger(1, CryptoUtils.digest(h, (pinCode + "31" + b1.toString(16) + "31" + chal).getBytes("UTF-8")));
        BigInteger k32 = new BigInteger(1, CryptoUtils.digest(h, (pinCode + "31" + b2.toString(16) + "31" + chal).getBytes("UTF-8")));
        byte[] h2a = ProtocolUtil.hmacSha256(k31.toString(16).getBytes("UTF-8"), c1.getBytes("UTF8"));
        byte[] h2b = ProtocolUtil.hmacSha256(k32.toString(16).getBytes("UTF-8"), c1.getBytes("UTF8"));
        log.log(testMode, "INFO", "counter = " + counter + "; CR1 = " + cr1, true);
        req = "ACTION=UPGRADE_STEP2&UUID=" + huuid + "&RANDOM1=" + hBb1 + "&RANDOM2=" + encryptedB2 + "&C1=" + c1 + "&H2=" + new BigInteger(1, h2Bytes).toString(16) + "&CR1=" + cr1 + "&CR2=" + cr2 + "&H2a=" + new BigInteger(1, h2a).toString(16) + "&H2b=" + new BigInteger(1, h2b).toString(16) + "&H_UUID2=" + huuid2;
        resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
        log.log(testMode, "INFO", "Got response: Step Upgrade 2: " + abbreviate(resp), true);
        // This step is judged by parsing: a reply that is not JSON or has an ERROR field gives
        // GENERIC_ERROR, never the server's code.
        JSONObject obj = ProtocolUtil.parseJsonObject(resp);
        if (obj == null || obj.has("ERROR")) {
            log.log(testMode, "ERROR", "INVALID response " + obj, true);
            return "GENERIC_ERROR";
        }
        // H3 uses the string 5 with pinCode as a number, H4 the string 7 with k2; both must match
        // the server's hex exactly.
        byte[] h3 = ProtocolUtil.hmacWithParams("5", b1, b2, new BigInteger(pinCode, 16), obj.getString("C2").getBytes("UTF-8"), h);
        byte[] h4 = ProtocolUtil.hmacWithParams("7", b1, b2, k2, obj.getString("C3").getBytes("UTF-8"), h);
        String h3Server = ProtocolUtil.getJsonField(resp, "H3");
        String h4Server = ProtocolUtil.getJsonField(resp, "H4");
        if (!new BigInteger(1, h3).toString(16).equals(h3Server)) {
            log.log(testMode, "ERROR", "Not Matched H3; Client H3 = " + new BigInteger(1, h3).toString(16) + "; Server H3 = " + h3Server, true);
            return "GENERIC_ERROR";
        }
        if (!new BigInteger(1, h4).toString(16).equals(h4Server)) {
            log.log(testMode, "ERROR", "Not Matched H4; Client H4 = " + new BigInteger(1, h4).toString(16) + "; Server H3 = " + h4Server, true);
            return "GENERIC_ERROR";
        }
        // d1 and d2, built with the strings 4 and 6 from the server's C2 and C3, become the Serial
        // of activation1 and activation2.
        String d1 = ProtocolUtil.encryptPayload("4", b1.toString(16), b2.toString(16), fcmToken, pinCode, ProtocolUtil.getJsonField(resp, "C2"));
        String d2 = ProtocolUtil.encryptPayload("6", b1.toString(16), b2.toString(16), fcmToken, k2.toString(16), ProtocolUtil.getJsonField(resp, "C3"));
        String phoneIdentifier1 = hashWithSalt(androidId, d1);
        String phoneIdentifier2 = hashWithSalt(androidId, d2);
        // activation1 keeps pinCode as K with the advanced counter, activation2 gets k2 with
        // counter 1; both are encrypted under a key stretched from username.
        storeBothKeyFiles(username, androidId, "activation1", pinCode, k31.toString(16), d1, counter, "activation2", k2.toString(16), k32.toString(16), d2, 1, testMode, fileHelper, store, log);
        // Resolved after the files are written, so it reads the method name storeBothKeyFiles just
        // saved.
        int encryptionMethod = resolveEncryptionType(testMode, "", store, log);
        store.setInt(testMode ? "encryptionMethodTesting" : "encryptionMethod", encryptionMethod);
        storeHashedUuid(testMode, hashWithAlgorithm("SHA-256", androidId), store);
        // Deleted only after both key files and the type are written; any early return or
        // exception leaves phoneauth.txt in place.
        fileHelper.deleteFile("phoneauth.txt");
        log.log(testMode, "INFO", "completed upgradeUser for phoneIdentifier1:" + phoneIdentifier1 + "; phoneIdentifier2" + phoneIdentifier2, true);
        return null;
    }

    /**
     * Asks the server to start a read of dataId, appended as given; a reply without ERROR is
     * returned raw, and any exception becomes GENERIC_ERROR.
     */
    protected static String initDataRead(boolean testMode, String serviceUrl, String dataId, AppLogger log) {
        try {
            log.log(testMode, "INFO", "initDataRead for " + dataId, true);
            String req = "ACTION=INIT_DATA_READ&DATA_ID=" + dataId;
            String resp = EnvironmentConfig.exchangeData(testMode, serviceUrl, req, log);
            log.log(testMode, "INFO", "Got response: " + resp, true);
            if (resp != null && resp.contains("ERROR")) {
                return extractError(resp);
            }
            return resp;
        } catch (Exception e) {
            log.log(testMode, "ERROR", "initDataRead Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "GENERIC_ERROR";
        }
    }

    /**
     * Stores the ten-round digest of the serial-based salt text whatever encryptionType is, which
     * is only logged; storeBothKeyFiles calls it after moving the type to 4 or 5, the types whose
     * isSaltChanged check builds the same text.
     */
    private static void storeSalt(boolean testMode, String androidId, Integer encryptionType, KeyValueStore store, AppLogger log) {
        String saltString = Build.SERIAL + "31" + androidId;
        byte[] saltBytes = new byte[0];
        try {
            saltBytes = CryptoUtils.digest("SHA-256", saltString.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.log(testMode, "ERROR", "NoSuchAlgorithmException: " + e.getMessage(), true);
        }
        // A failed first digest leaves an empty array whose hex is 0.
        String saltSHA256 = new BigInteger(1, saltBytes).toString(16);
        // Must match the ten rounds in isSaltChanged so that the digests compare equal for an
        // unchanged serial and android id.
        for (int i = 0; i < 9; i++) {
            try {
                byte[] saltBytes2 = CryptoUtils.digest("SHA-256", saltSHA256.getBytes());
                saltSHA256 = new BigInteger(1, saltBytes2).toString(16);
            } catch (NoSuchAlgorithmException e2) {
                log.log(testMode, "ERROR", "NoSuchAlgorithmException: " + i + " " + e2.getMessage(), true);
            }
        }
        log.log(testMode, "INFO", "storeSalt: encrptionTypeStored=" + encryptionType, true);
        // Overwrites any earlier digest under the single STORED_SALT key shared by test and
        // production.
        store.set("STORED_SALT", saltSHA256);
    }

    /**
     * Returns true only when a stored hash exists and differs from the current id. In that case
     * the stored type is cleared so the next write picks a new salt. The first call only stores
     * the hash and returns false.
     */
    protected static boolean checkUuidChanged(boolean testMode, String androidId, KeyValueStore store) {
        boolean isValid = false;
        // In test mode nothing is read or written and the result is false.
        if (!testMode) {
            try {
                String uuid = store.get("HASHED_256_UUID");
                if (uuid == null) {
                    // First call for this device: the hash is stored and the result stays false.
                    storeHashedUuid(testMode, hashWithAlgorithm("SHA-256", androidId), store);
                } else {
                    String newUuid = hashWithAlgorithm("SHA-256", androidId);
                    if (uuid.equals(newUuid)) {
                        isValid = false;
                    } else {
                        // testMode is false inside this block, so this removes the production type
                        // key, the one hasActivationFile and the key file readers use.
                        store.remove(testMode ? "encryptionMethodTesting" : "encryptionMethod");
                        isValid = true;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                // Digest or store failures are swallowed and reported as unchanged.
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return isValid;
    }
}
