package com.privino.plugins;

/**
 * A class to invoke the scrypt native wrapper
 */
public class ScryptPlugin {

	/**
	 * Stays false when the native library is missing, so callers can check it before calling
	 * scrypt.
	 */
	static public boolean libraryLoaded = false; // set to true once the native library has loaded

	static {
		try {
			System.loadLibrary("scrypt_privino");
			libraryLoaded = true;
		} catch (java.lang.UnsatisfiedLinkError e) {
			libraryLoaded = false;
		}
	}

	/*
	The scrypt native method.
	*/
	native public byte[] scrypt(byte[] pin, char[] password, Integer n_factor, Integer r_factor, Integer p_factor, Integer keyLength);

}
