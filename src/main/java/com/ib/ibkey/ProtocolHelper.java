/*
 * computeRequestHash turns a suite string and hex inputs into an OCRA response. It builds the
 * DataInput field by field as the suite names them, signs it with the HMAC the suite names, and
 * truncates the MAC to the suite's digit count. The private helpers pad hex strings, turn them
 * into bytes and size the password field.
 */
package com.ib.ibkey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287.
 */
final class ProtocolHelper {

    /**
     * Returns the OCRA response for the suite (e.g. OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1). The key,
     * counter, question, password hash, session information and time stamp are hex strings; a
     * value the suite does not name is not used.
     */
    static String computeRequestHash(String ocraSuite, String key, String counter, String question,
                                     String password, String sessionInformation, String timeStamp) {
        String[] suite = ocraSuite.split(":");
        String cryptoFunction = suite[1].toUpperCase(Locale.US);
        // For OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1, suite[1] is HOTP-SHA1-8, so digits is 8 and the
        // algorithm below becomes HmacSHA1.
        int digits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

        // DataInput = OCRASuite | 00 | C | Q | P | S | T, each present when the suite names it
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] suiteBytes = ocraSuite.getBytes(StandardCharsets.US_ASCII);
        message.write(suiteBytes, 0, suiteBytes.length);
        // The zero byte separates the suite name from the data fields that follow.
        message.write(0);
        for (String field : suite[2].toUpperCase(Locale.US).split("-")) {
            if (field.equals("C")) {
                // The counter fills 8 bytes, that is 16 hex digits padded with zeroes on the left.
                append(message, leftPad(counter, 16));
            } else if (field.startsWith("Q")) {
                // the question is padded with zeroes on the right up to 128 bytes
                StringBuilder q = new StringBuilder(question);
                while (q.length() < 256) {
                    q.append('0');
                }
                append(message, q.toString());
            } else if (field.startsWith("P")) {
                // hashLength counts bytes, so PSHA1 gives 40 hex digits (20 bytes); leftPad only
                // lengthens, so a longer value is not cut.
                append(message, leftPad(password, 2 * hashLength(field.substring(1))));
            } else if (field.startsWith("S")) {
                // A bare S takes 64 bytes; S128 would take 128 bytes, which is 256 hex digits.
                int length = field.length() > 1 ? Integer.parseInt(field.substring(1)) : 64;
                append(message, leftPad(sessionInformation, 2 * length));
            } else if (field.startsWith("T")) {
                append(message, leftPad(timeStamp, 16));
            }
        }

        byte[] hash;
        try {
            String algorithm = "Hmac" + cryptoFunction.split("-")[1];
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(hexToBytes(key), algorithm));
            hash = mac.doFinal(message.toByteArray());
        } catch (GeneralSecurityException e) {
            // An unknown algorithm or an unusable key comes out as an IllegalArgumentException
            // that keeps the cause.
            throw new IllegalArgumentException(e);
        }

        // dynamic truncation, as in HOTP
        int offset = hash[hash.length - 1] & 0xf;
        // The offset is the low nibble of the last MAC byte, 0 to 15, so the four bytes read from
        // it stay inside a 20-byte SHA-1 MAC. Masking the first byte with 0x7f keeps binary
        // non-negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // With 8 digits the modulus is 100000000; a remainder of 12345 is returned as 00012345.
        String otp = Long.toString(binary % (long) Math.pow(10, digits));
        return leftPad(otp, digits);
    }

    private static int hashLength(String hashName) {
        switch (hashName) {
            case "SHA256": return 32;
            case "SHA512": return 64;
            default: return 20;
        }
    }

    private static String leftPad(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    private static void append(ByteArrayOutputStream message, String hex) {
        byte[] bytes = hexToBytes(hex);
        message.write(bytes, 0, bytes.length);
    }

    private static byte[] hexToBytes(String hex) {
        // An odd-length string gets a leading zero first, so "abc" becomes the bytes 0a bc.
        String even = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[even.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(even.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
