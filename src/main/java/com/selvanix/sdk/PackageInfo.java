/*
 * Channel and version constants read by the SDK's client and analytics setup.
 */
package com.selvanix.sdk;

public class PackageInfo {

    public static final String CHANNEL_ID = "700899";
    public static final String VERSION_NAME = "LiteV0.1.1";
    public static final int VERSION_CODE = 101;

}
