/*
 * Stand-in for the analytics SDK's content cipher (com.ut.mini), which can't be had here. It
 * encrypts nothing: the content is passed on unchanged.
 */
package com.ut.mini.crypto;

public class ContentCipher {

    public static byte[] crypt(byte[] data, String key) {
        return data;
    }
}
