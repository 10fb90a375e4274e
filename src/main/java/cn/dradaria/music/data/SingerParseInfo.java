/*
 * Public-field record of singer details plus a state code and description.
 */
package cn.dradaria.music.data;

public class SingerParseInfo {

    public int mId;
    public String mName;
    public String mSex;
    public String mFirstLetter;
    public String mImageUrl;
    public String mStateCode;
    public String mStateDescription;

}
