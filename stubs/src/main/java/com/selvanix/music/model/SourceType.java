// Stand-in for the online SDK's source kinds: an ordinary song, or one taken off the shelf.
package com.selvanix.music.model;

public enum SourceType {
    ORDINARY, OFF_SELF
}
