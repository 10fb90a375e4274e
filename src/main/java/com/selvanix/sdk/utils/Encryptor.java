/*
 * Turns an encoded URL back into text through a native library loaded when the class initialises.
 * A missing library is only logged at that point, and decryptUrl then falls back to returning its
 * input.
 */
package com.selvanix.sdk.utils;

import android.util.Base64;

import com.selvanix.core.util.Logger;

public class Encryptor {

	private static final String TAG = "Encryptor";
	static {
        try {
            System.loadLibrary("encryptor");
        } catch (UnsatisfiedLinkError e) {
            Logger.w(TAG, "no native decryption: " + e.getMessage());
        }
    }

	public static native byte[] decryption(byte[] param);

	public static String decryptUrl(String base64Url) {
        String sourceUrl = base64Url;
        try {
            // Runs Base64 decoding, then native decryption, then Base64 decoding again; an
            // IllegalArgumentException or UnsatisfiedLinkError leaves sourceUrl as the original
            // input.
            byte[] byteArray = Base64.decode(base64Url.getBytes(), Base64.DEFAULT);
            byte[] decryption = decryption(byteArray);
            byte[] decodeDecryption = Base64.decode(decryption, Base64.DEFAULT);
            sourceUrl = new String(decodeDecryption);
        } catch (IllegalArgumentException | UnsatisfiedLinkError e) {
            Logger.w(TAG, "decrypt illegal argument!");
        }
        return sourceUrl;
    }
}
