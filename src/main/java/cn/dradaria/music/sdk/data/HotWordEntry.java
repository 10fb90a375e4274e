/*
 * Holds one hot search query together with an int change value.
 */
package cn.dradaria.music.sdk.data;

public class HotWordEntry {

    public int mChange;
    public String mQuery;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null mQuery is appended as the text null.
        builder.append("mChange = ").append(mChange);
        builder.append(", mQuery = ").append(mQuery);
        return builder.toString();
    }

}
