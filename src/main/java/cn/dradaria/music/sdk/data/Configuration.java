/*
 * Fixes at compile time, through CURRENT_SDK, which of the two SDKType values is used.
 */
package cn.dradaria.music.sdk.data;

public class Configuration {

    public static enum SDKType {
        Baidu, Xiami,
    }

    public static final SDKType CURRENT_SDK = SDKType.Baidu;

}
