/*
 * Defines the three string values a focus image type can be compared with.
 */
package cn.dradaria.music.sdk.data;

public class FocusTypeEntry {

    public static final String FOCUS_IMAGE_TYPE_ALBUM = "album";

    public static final String FOCUS_IMAGE_TYPE_TOPIC = "topic";

    public static final String FOCUS_IMAGE_TYPE_ARTIST = "artist";

}
