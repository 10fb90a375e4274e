/*
 * Backs one list of search-detail results with an ArrayList of MediaModel, and each getter reads
 * one field of the model at the given position. Positions must lie between 0 and getCount() - 1,
 * or the list throws IndexOutOfBoundsException.
 */
package cn.dradaria.music.search.adapter;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailAdapter implements IMediaModelAdapter{

    List<MediaModel> mList = new ArrayList<MediaModel>();

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getSubTitle(int position) {
        return mList.get(position).mSubTitle;
    }

    @Override
    public String getTitle(int position) {
        return mList.get(position).mTitle;
    }

    @Override
    public String getArtistName(int position) {
        MediaModel media = mList.get(position);
        String artistName = null;
        // Only AlbumModel items carry an artist name here; a null entry or any other model type
        // yields null.
        if (media != null && media instanceof AlbumModel) {
            AlbumModel albumModel = (AlbumModel) media;
            artistName = albumModel.mArtistName;
        }
        return artistName;
    }

    @Override
    public ImageUrlEntry getImageUrlEntry(int position) {
        return mList.get(position).mImageUrlEntry;
    }

    @Override
    public int getType(int position) {
        return mList.get(position).mType;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public List<MediaModel> getList() {
        // Recreates the list when it is null, so callers that add to the returned list get one
        // they can add to.
        if (mList == null) {
            mList = new ArrayList<MediaModel>();
        }
        return mList;
    }
}
