package cn.dradaria.music.sdk.api;

import android.content.Context;

/**
 * Abstract tag-writing API. Instances come only from getInstance through NubiaManagerFactory.
 */
public abstract class NubiaWriteTagManager {

    protected Context mContext;

    public interface IWriteTagListener {
        /**
         * @param filepath The file path of the Music
         * @param percent Represents the progress of writing tags to music.
         */
        void onScanDownloadMusic(String filepath, int percent);
    }
    
    /**
     * @param context
     *            The context to get the singleton instance of
     *            NubiaWriteTagManager.
     * @return instance of NubiaWriteTagManager.
     */
    public static NubiaWriteTagManager getInstance(Context context) throws Exception {
        synchronized (NubiaWriteTagManager.class) {
            // Same pattern as the other managers with a different factory code. The result must be
            // a NubiaWriteTagManager, or getInstance throws.
            Object instance = NubiaManagerFactory.createManager(context.getApplicationContext(), 16);
            if (instance != null && instance instanceof NubiaWriteTagManager) {
                return (NubiaWriteTagManager) instance;
            } else {
                throw new Exception("create NubiaWriteTagManager failed");
            }
        }
    }
    
    /**
     * @param filePath
     *            The music path.
     * @param artistName
     *            The music artist info.
     * @param albumName
     *            The music album info.
     * @param songName
     *            The music title info.
     * @param songId
     *            The music's online id.
     * @param listener
     *            The listener for the tag writing progress.
     * @return Task null or Task
     */
    public abstract Task writeTagtoMusic(String filePath,
            String artistName, String albumName, String songName, String songId, IWriteTagListener listener);
    
}
