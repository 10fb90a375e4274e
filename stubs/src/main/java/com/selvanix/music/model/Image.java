// Stand-in for the online SDK's interface of a model with a picture (Song implements it).
package com.selvanix.music.model;

public interface Image {
    String getImageName();

    String getImageUrl();
}
