// Stand-in for the online SDK's tag parser; only its field names are used, as keys of tag maps.
package com.selvanix.audio.parsers;

public class TagParser {
    public enum FiledName {
        TITLE, SINGER, ALBUM, ARTIST, DISC, TRACK
    }
}
