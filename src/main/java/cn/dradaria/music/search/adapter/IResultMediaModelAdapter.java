/*
 * Defines read access to search results grouped under titles: a group position indexes a list of
 * titles, and a group plus child position indexes a list of lists of MediaModel. getGroupList and
 * getChildList expose both lists for filling, and cleanData empties them.
 */
package cn.dradaria.music.search.adapter;

import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.MediaModel;

import java.util.List;

public interface IResultMediaModelAdapter{

    String getGroupTitle(int groupPosition);
    int getGroupCount();

    String getChildTitle(int groupPosition, int childPosition);
    int getChildrenCount(int groupPosition);

    Object getGroup(int groupPosition);
    Object getChild(int groupPosition, int childPosition);

    String getChildSubTitle(int groupPosition, int childPosition);
    String getArtistName(int groupPosition, int childPosition);
    String getAlbumTime(int groupPosition, int childPosition);
    String getMusicCount();
    int getType(int groupPosition, int childPosition);
    ImageUrlEntry getImageUrlEntry(int groupPosition, int childPosition);
    List<String> getGroupList();
    List<List<MediaModel>> getChildList();
    void cleanData();

}
