/*
 * Defines position-indexed read access to a flat list of MediaModel items, plus getList, which
 * exposes that list itself so callers can fill it.
 */
package cn.dradaria.music.search.adapter;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.MediaModel;

import java.util.List;

public interface IMediaModelAdapter{

    int getCount();

    String getSubTitle(int position);

    String getTitle(int position);

    String getArtistName(int position);

    ImageUrlEntry getImageUrlEntry(int position);

    int getType(int position);

    Object getItem(int position);

    List<MediaModel> getList();
}
