/*
 * Abstract toplist service. getInstance gets the concrete manager from NubiaManagerFactory.
 * Implementations supply the toplist types both as a map and as a list, and fetch one page of a
 * toplist asynchronously. That fetch reports through ITopListListener and returns a Task, or null,
 * which the caller keeps so it can cancel the request.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class NubiaToplistManager {

    protected ITopListListener mListener;
    protected Context mContext;
    
    public interface IGetTopTypeListener {
        void onGetTopType(HashMap<String, String> typeMap, ArrayList<String> typeNameList);
    }
    
    public interface ITopListListener {
        void onGetMusicEntry(List<MusicEntry> musicEntrylist, String topType, int itemCount);
    }
    
    /**
     * @param context
     *            The context to get the singleton instance of
     *            NubiaToplistManager.
     * @return instance of NubiaToplistManager.
     */
    public static NubiaToplistManager getInstance(Context context) throws Exception {
        // The class lock serializes factory calls across threads. The factory gets the application
        // context rather than the caller's context. A null or wrongly typed result becomes a
        // checked Exception, so callers must catch it.
        synchronized (NubiaToplistManager.class) {
            Object instance = NubiaManagerFactory.createManager(context.getApplicationContext(), 8);
            if (instance != null && instance instanceof NubiaToplistManager) {
                return (NubiaToplistManager) instance;
            } else {
                throw new Exception("create NubiaToplistManager failed");
            }
        }
    }
    
    /**
     * @param listener
     *            IGetTopTypeListener
     * @return ArrayList<String> TypeList
     * 
     *         将类型信息从map转到list
     */
    public abstract ArrayList<String> getTypeList(IGetTopTypeListener listener);
    
    /**
     * @param listener
     *            IGetTopTypeListener
     * @return LinkedHashMap<String,String> TypeMap
     *         当前类型信息的获取
     */
    public abstract LinkedHashMap<String, String> getToplistType(IGetTopTypeListener listener);
    
    /**
     * @param listener
     *            ITopListListener
     * @return Task null or Task
     *         根据所提供的TOPTYPE获取排行版列表的信息
     */
    public abstract Task getTopListAsycn(String topType, String listQuality,int pageSize, int pageNo, ITopListListener listener);
    
}
