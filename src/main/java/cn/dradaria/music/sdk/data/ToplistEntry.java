/*
 * Holds a toplist's name and its type as two strings.
 */
package cn.dradaria.music.sdk.data;

public class ToplistEntry {

    public String mToplistName;
    public String mToplistType;

}
