/*
 * Holds one focus image: a code, its type, a description and image URL data.
 */
package cn.dradaria.music.sdk.data;

public class FocusEntry {

    public String mCode;
    public String mFocusType; // 焦点图类型
    public String mDescription;
    public String mImageUrl;

    public ImageUrlEntry mImageUrlEntry;

}
