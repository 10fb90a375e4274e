package cn.dradaria.music.lyricmanager;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.music.model.MusicLyric;
import cn.dradaria.music.sdk.api.NubiaLyricManager;
import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Fetches lyric text through the online SDK's NubiaLyricManager, parses it into a MusicLyric and
 * saves it as a .lrc file for the lyric pages.
 */
public class MusicLyricManager {
    private static final String TAG = "MusicLyricManager";

    private static MusicLyricManager sInstance = null;

    public interface IMusicLyricManagerListener {
        /**
         * taskcode 1 with the lyric text, 0 with null when none was found. Called on the main
         * thread.
         */
        void onResult(int taskcode, Object taskObj);
    }

    private MusicLyricManager() {

    }

    public static synchronized MusicLyricManager getInstance() {
        if (sInstance == null) {
            sInstance = new MusicLyricManager();
        }
        return sInstance;
    }

    /**
     * Searches by song name and artist and saves the first lyric found to savePath. Blocks, so it
     * runs off the main thread.
     */
    public boolean getAndSaveLyric(Context context, String songName, String artistName,
            String savePath) {
        try {
            String lyric = NubiaLyricManager.getInstance(context).getLyricByNameSync(songName,
                    artistName);
            return saveFetched(lyric, savePath);
        } catch (Exception e) {
            BeanLog.e(TAG, "lyric of " + songName + " not fetched: " + e);
            return false;
        }
    }

    /**
     * Fetches the lyric of an online song id and saves it to savePath. Blocks, so it runs off the
     * main thread.
     */
    public boolean getAndSaveLyric(Context context, long songId, String savePath) {
        try {
            String lyric = NubiaLyricManager.getInstance(context).getLyricBySongidSync(songId);
            return saveFetched(lyric, savePath);
        } catch (Exception e) {
            BeanLog.e(TAG, "lyric of song " + songId + " not fetched: " + e);
            return false;
        }
    }

    private boolean saveFetched(String lyric, String savePath) {
        return !TextUtils.isEmpty(lyric) && saveLyricToLocal(lyric, savePath) == 1;
    }

    public void getLyricFromNetAsy(Context context, String artist, String title,
            final IMusicLyricManagerListener listener) {
        try {
            NubiaLyricManager.getInstance(context).getLyricByNameAsync(title, artist,
                    new NubiaLyricManager.ILyricListener() {
                        @Override
                        public void onGetlyric(Object obj, int state) {
                            listener.onResult(state == 1 && obj != null ? 1 : 0, obj);
                        }
                    });
        } catch (Exception e) {
            BeanLog.e(TAG, "lyric search not started: " + e);
            listener.onResult(0, null);
        }
    }

    /**
     * Null when the text has no timed line.
     */
    public MusicLyric buildLyricByString(String content) {
        MusicLyric lyric = new MusicLyric();
        if (lyric.initLyric(content) == 1) {
            return lyric;
        }
        return null;
    }

    /**
     * Writes the text as UTF-8, creating the folder. Returns 1 when saved, 0 otherwise.
     */
    public int saveLyricToLocal(String content, String path) {
        if (content == null || TextUtils.isEmpty(path)) {
            return 0;
        }
        Writer writer = null;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(content);
            writer.flush();
            return 1;
        } catch (Exception e) {
            BeanLog.e(TAG, "lyric not saved to " + path + ": " + e);
            return 0;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
