/*
 * Stores up to seven image URL strings for one square image at fixed sizes from 80 to 720 and
 * picks one for a caller. getImageUrl(int) maps a requested width to the nearest size, and
 * getImagerUrl turns a size key string into a width for that method, then falls back from the 640
 * URL downward when the chosen one is null or empty. The URLs are parceled in ascending size
 * order.
 */
package cn.dradaria.music.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.music.externalutils.TextUtil;

/**
 * 对应多个清晰度的图片
 */
public class ImageUrlEntry implements Parcelable {

    public String mImageUrl_80_80;
    public String mImageUrl_120_120;
    public String mImageUrl_220_220;
    public String mImageUrl_330_330;
    public String mImageUrl_400_400;
    public String mImageUrl_640_640;
    public String mImageUrl_720_720;

    public ImageUrlEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {

        // Written smallest to largest; the Parcel constructor must read in this same order, since
        // the parcel holds values only.
        dest.writeString(mImageUrl_80_80);
        dest.writeString(mImageUrl_120_120);
        dest.writeString(mImageUrl_220_220);
        dest.writeString(mImageUrl_330_330);
        dest.writeString(mImageUrl_400_400);
        dest.writeString(mImageUrl_640_640);
        dest.writeString(mImageUrl_720_720);

    }

    public static final Parcelable.Creator<ImageUrlEntry> CREATOR = new Parcelable.Creator<ImageUrlEntry>() {
        public ImageUrlEntry createFromParcel(Parcel in) {
            return new ImageUrlEntry(in);
        }

        public ImageUrlEntry[] newArray(int size) {
            return new ImageUrlEntry[size];
        }
    };

    private ImageUrlEntry(Parcel in) {
        mImageUrl_80_80 = in.readString();
        mImageUrl_120_120 = in.readString();
        mImageUrl_220_220 = in.readString();
        mImageUrl_330_330 = in.readString();
        mImageUrl_400_400 = in.readString();
        mImageUrl_640_640 = in.readString();
        mImageUrl_720_720 = in.readString();

    }

    // 图片大小，宽和高相同
    public String getImageUrl() {
        // Returns the 120 URL as it is, with no fallback, even when it is null.
        return mImageUrl_120_120;
    }

    /**
     * Each threshold sits midway between two neighbouring sizes, so the nearest size wins: width
     * 300 is not below 275 but is below 365, giving the 330 URL. Widths of zero or less give the
     * 80 URL, widths of 680 and up the 720 URL, and the chosen field is returned even if null.
     */
    public String getImageUrl(int width) {
        String url;

        if (width < 100) {
            url = mImageUrl_80_80;
        } else if (width < 170) {
            url = mImageUrl_120_120;
        } else if (width < 275) {
            url = mImageUrl_220_220;
        } else if (width < 365) {
            url = mImageUrl_330_330;
        } else if (width < 520) {
            url = mImageUrl_400_400;
        } else if (width < 680) {
            url = mImageUrl_640_640;
        } else {
            url = mImageUrl_720_720;
        }

        return url;
    }

    public String getImagerUrl(String imageType) {
        // The index order of these keys matches the branches below; each key's width lands in its
        // own band of getImageUrl(int), so "image_url_120_120" yields the 120 URL.
        String[] ImageUrl = {"image_url_80_80", "image_url_120_120",
                "image_url_220_220", "image_url_330_330", "image_url_400_400",
                "image_url_640_640", "image_url_720_720"};

        String imagerUrl = null;
        // imageType must not be null, since equals is called on it; an unrecognised key takes the
        // 330 URL.
        if (imageType.equals(ImageUrl[0])) {
            imagerUrl = getImageUrl(80);
        } else if (imageType.equals(ImageUrl[1])) {
            imagerUrl = getImageUrl(120);

        } else if (imageType.equals(ImageUrl[2])) {
            imagerUrl = getImageUrl(220);

        } else if (imageType.equals(ImageUrl[3])) {
            imagerUrl = getImageUrl(330);

        } else if (imageType.equals(ImageUrl[4])) {
            imagerUrl = getImageUrl(400);

        } else if (imageType.equals(ImageUrl[5])) {
            imagerUrl = getImageUrl(640);

        } else if (imageType.equals(ImageUrl[6])) {
            imagerUrl = getImageUrl(720);

        } else {
            imagerUrl = getImageUrl(330);
        }

        // 所需尺寸缺失时，从大到小查找可用的图片
        if (imagerUrl == null || TextUtil.isEmpty(imagerUrl)) {
            String fallbackUrl = getImageUrl(640);
            if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                return fallbackUrl;
            } else {
                fallbackUrl = getImageUrl(400);
                if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                    return fallbackUrl;
                } else {
                    fallbackUrl = getImageUrl(330);
                    if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                        return fallbackUrl;
                    } else {
                        fallbackUrl = getImageUrl(220);
                        if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                            return fallbackUrl;
                        } else {
                            fallbackUrl = getImageUrl(120);
                            if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                                return fallbackUrl;
                            } else {
                                fallbackUrl = getImageUrl(80);
                                if(fallbackUrl != null && !TextUtil.isEmpty(fallbackUrl)) {
                                    return fallbackUrl;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when the chosen URL was present or when every fallback was null or empty, so the
        // result may be null or empty.
        return imagerUrl;
    }
}
