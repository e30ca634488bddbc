/*
 * Byte-array helpers for hashing: uppercase hex encoding, digests that ignore leading zero bytes,
 * fixed-length XOR and left zero-padding to 16-byte blocks. digest and digestPair pass every input
 * through stripLeadingZero, so inputs that differ only in leading zero bytes hash alike.
 */
package com.ib.ibkey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoUtils {

    private static SecureRandom random = null;

    /**
     * Maps 0 to 15 onto '0'-'9' and 'A'-'F'. Any other value gives '0'.
     */
    private static final char toHexChar(int nibble) {
        if (nibble >= 10 && nibble <= 15) {
            return (char) ((nibble - 10) + 'A');
        }
        if (nibble >= 0 && nibble <= 9) {
            return (char) (nibble + '0');
        }
        return '0';
    }

    public static String toHex(byte[] bs) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            // The mask removes the sign bits the byte gained when widened to int. For example,
            // byte 0xA5 becomes 0xFFFFFFA5, which is 0x0FFFFFFA after >>> 4 and 0xA after & 15, so
            // the pair of characters is "A5".
            int b_i = (bs[i] >>> 4) & 15;
            int b_ii = bs[i] & 15;
            result.append(toHexChar(b_i)).append(toHexChar(b_ii));
        }
        return result.toString();
    }

    public static byte[] digest(String algorithm, byte[] message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // {0,0,1} and {1} produce the same digest, and an all-zero input is hashed as an empty
        // array.
        byte[] message_new = stripLeadingZero(message);
        md.update(message_new);
        byte[] digest = md.digest();
        return digest;
    }

    public static byte[] digestPair(String algorithm, byte[] message1, byte[] message2) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // Hashes the concatenation of both stripped inputs, so ({0,1},{2}) gives the same digest
        // as ({1,2}).
        md.update(stripLeadingZero(message1));
        md.update(stripLeadingZero(message2));
        byte[] digest = md.digest();
        return digest;
    }

    /**
     * Uses the first size bytes of each array. A size larger than either array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] xor(byte[] x, byte[] y, int size) {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte) (x[i] ^ y[i]);
        }
        return res;
    }

    /**
     * Returns the same array object when there is no leading zero. Otherwise it returns a new
     * copy, for example {0,0,7,0} becomes {7,0}.
     */
    public static byte[] stripLeadingZero(byte[] bs) {
        byte[] result = bs;
        if (bs.length == 0 || bs[0] != 0) {
            return result;
        }
        int length = bs.length;
        int i = 1;
        while (i < length && bs[i] == 0) {
            i++;
        }
        result = new byte[length - i];
        System.arraycopy(bs, i, result, 0, length - i);
        return result;
    }

    // Left-pads with zero bytes up to a multiple of 16
    public static byte[] padTo16(byte[] data) {
        byte[] result = data;
        if (result.length % 16 != 0) {
            // For 20 bytes, the pad is 12 and newLength is 32, with the data copied to indices 12
            // to 31. Lengths that are already a multiple of 16, including 0, return the same
            // array.
            int padLengthTotal = 16 - (data.length % 16);
            int newLength = padLengthTotal + data.length;
            result = new byte[newLength];
            int startOfData = newLength - data.length;
            for (int j = 0; j < data.length; j++) {
                result[startOfData] = data[j];
                startOfData++;
            }
            int i = newLength - data.length;
            while (true) {
                int i2 = i - 1;
                if (i2 <= -1) {
                    break;
                }
                result[i2] = 0;
                i = i2;
            }
        }
        return result;
    }

}
