/*
 * Keeps scan results in static fields shared across the process: a map from string keys to lists
 * of MediaInfo, and a list of AudioFolder. The setters store the caller's collections by
 * reference, so clear() empties those same objects in place for every holder and keeps the
 * references. The size getters return 0 while nothing has been set.
 */
package cn.dradaria.music.scan;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicScanFoundFolder{
    private static HashMap<String, ArrayList<MediaInfo>> mFoundHashMap;
    private static ArrayList<AudioFolder> mFoundFolders;
    
    public static void setFoundMusicHashmap(HashMap<String, ArrayList<MediaInfo>> map) {
        mFoundHashMap = map;
    }
    
    public static HashMap<String, ArrayList<MediaInfo>> getFoundMusicHashmap() {
        return mFoundHashMap;
    }
    
    public static int getFoundMusicHashmapSize() {
        return (mFoundHashMap != null ? mFoundHashMap.size() : 0);
    }
    
    public static void setFoundMusicFolder(ArrayList<AudioFolder> foldes) {
        mFoundFolders = foldes;
    }
    
    public static ArrayList<AudioFolder> getFoundMusicFolder() {
        return mFoundFolders;
    }
    
    public static int getFoundMusicFolderSize() {
        return (mFoundFolders != null ? mFoundFolders.size() : 0);
    }
    
    public static void clear() {
        if (mFoundHashMap != null)
            mFoundHashMap.clear();
        if (mFoundFolders != null)
            mFoundFolders.clear();
    }
    
    /**
     * The no-argument constructor sets explicit defaults, while the name constructor sets only the
     * name, so there mFolderPath and mFolderDescription are null rather than "".
     */
    public static class AudioFolder {
        public String mFolderName;
        public String mFolderDescription;
        public long mFolderIsWhtList;
        public int mFolderSongCount;
        public long mFolderIsChecked;
        public long mFolderIsSelected;
        public String mFolderPath;
        
        public AudioFolder(){
            mFolderName = "";
            mFolderDescription = null;
            mFolderIsWhtList = 0;
            mFolderSongCount = 0;
            mFolderIsChecked = 0;
            mFolderIsSelected = 0;
            mFolderPath = "";
        }
        
        public AudioFolder(String name){
            mFolderName = name;
        }
    }
}
