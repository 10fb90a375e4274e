/*
 * Backs grouped search results with two parallel lists: mGroupList holds one title per group, and
 * mChildList holds that group's MediaModel items at the same index. Callers fill both through
 * getGroupList and getChildList and must keep their sizes matched, because child lookups index
 * mChildList with a group position. Each getter returns null or 0 only when its list is null;
 * otherwise it indexes straight in, so an out-of-range position throws IndexOutOfBoundsException.
 */
package cn.dradaria.music.search.adapter;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter implements IResultMediaModelAdapter{

    List<String> mGroupList = new ArrayList<String>();
    List<List<MediaModel>> mChildList = new ArrayList<List<MediaModel>>();

    @Override
    public String getGroupTitle(int groupPosition) {
        return mGroupList == null ? null : mGroupList.get(groupPosition);
    }

    @Override
    public String getChildTitle(int groupPosition, int childPosition) {
        return mChildList == null ? null : mChildList.get(groupPosition).get(childPosition).mTitle;
    }

    @Override
    public int getGroupCount() {
        return mGroupList == null ? 0 : mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList == null ? 0 : mChildList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList == null ? null : mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildList == null ? null : mChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public String getChildSubTitle(int groupPosition, int childPosition) {
        return mChildList == null ? null : mChildList.get(groupPosition).get(childPosition).mSubTitle;
    }

    @Override
    public String getMusicCount() {
        return null;
    }

    @Override
    public int getType(int groupPosition, int childPosition) {
        return mChildList == null ? 0 : mChildList.get(groupPosition).get(childPosition).mType;
    }

    @Override
    public ImageUrlEntry getImageUrlEntry(int groupPosition, int childPosition) {
        return mChildList == null ? null : mChildList.get(groupPosition).get(childPosition).mImageUrlEntry;
    }

    @Override
    public String getArtistName(int groupPosition, int childPosition) {
        // The child is cast to AlbumModel without a check, so call this only for children that are
        // albums; any other model type throws ClassCastException.
        return mChildList == null ? null : ((AlbumModel)mChildList.get(groupPosition).get(childPosition)).mArtistName;
    }

    @Override
    public String getAlbumTime(int groupPosition, int childPosition) {
        // The album time comes from the child's subtitle, the same field that getChildSubTitle
        // returns.
        return mChildList == null ? null : mChildList.get(groupPosition).get(childPosition).mSubTitle;
    }

    @Override
    public List<String> getGroupList() {
        if (mGroupList == null) {
            mGroupList = new ArrayList<String>();
        }
        return mGroupList;
    }

    @Override
    public List<List<MediaModel>> getChildList() {
        // Like getGroupList, this recreates the list when it is null, so the caller can always add
        // to what it gets back.
        if (mChildList == null) {
            mChildList = new ArrayList<List<MediaModel>>();
        }
        return mChildList;
    }

    @Override
    public void cleanData() {
        // Empties both lists in place, so references handed out earlier by getGroupList and
        // getChildList now see empty lists.
        mGroupList.clear();
        mChildList.clear();
    }
}
