/*
 * Stand-in for the analytics SDK's key holder (com.ut.mini), which can't be had here.
 * Members called by com/ut/log only.
 */
package com.ut.mini.base;

public class KeyProvider {

    public static String getKey() {
        return "";
    }
}
