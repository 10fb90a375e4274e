// Stand-in for the online SDK's interface of a model that tells its source kind (Song implements it).
package com.selvanix.music.model;

public interface SourceClassify {
    SourceType getSourceType();
}
