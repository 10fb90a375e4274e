/*
 * Holds an artist area's name and its type, both as strings.
 */
package cn.dradaria.music.sdk.data;

public class ArtistAreaType {

    public String mName;
    public String mType;

}
