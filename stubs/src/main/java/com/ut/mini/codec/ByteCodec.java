/*
 * Stand-in for the analytics SDK's codec (com.ut.mini), which can't be had here: Base64, so that
 * com/ut/log can keep a record's content as text.
 */
package com.ut.mini.codec;

import android.util.Base64;

public class ByteCodec {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
