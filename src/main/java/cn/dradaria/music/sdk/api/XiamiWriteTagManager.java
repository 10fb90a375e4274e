/*
 * Rewrites the ID3v2 tag of an MP3 on a Task submitted to TaskManager and reports the outcome to
 * an IWriteTagListener. writeTagtoMusic builds the task, submits it and returns it to the caller.
 * The task's background step runs writeTag, and onPost turns the status it receives into one
 * listener callback.
 */
package cn.dradaria.music.sdk.api;

import cn.dradaria.music.util.BeanLog;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

public class XiamiWriteTagManager extends NubiaWriteTagManager {
    private static final String TAG = "XiamiWriteTagManager";

    public XiamiWriteTagManager() {
        BeanLog.d(TAG,"XiamiWriteTagManager constructor");
    }

    @Override
    public Task writeTagtoMusic(final String filePath, final String artist, final String album, final String title,
                                final String songId, final IWriteTagListener listener) {
        // The background step always returns null, so onPost can tell success from failure only
        // through the status argument.
        Task task = new Task() {
            @Override
            public Object doInBackound() {
                writeTag(filePath, artist, album, title, songId);
                return null;
            }

            @Override
            public void onPost(Object result, int status) {
                // A status of 0 reports a null path with code 1. Any other status reports the file
                // path with code 0. writeTag catches its own exceptions, so a failed tag write
                // does not reach here through the result.
                if(status ==0){
                    BeanLog.d(TAG,"onPost, error");
                    listener.onScanDownloadMusic(null,1);
                }else{
                    BeanLog.d(TAG,"onPost, OK");
                    listener.onScanDownloadMusic(filePath,0);
                }
            }

        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    private void writeTag(String filePath, String artist, String album, String title, String songId) {
        try {
            // Any existing ID3v2 tag is dropped and replaced by a new ID3v2.4 tag. It holds album,
            // title, artist and a comment of "nubia_" plus the song id, for example "nubia_12345".
            Mp3File mp3file = new Mp3File(filePath);
            if (mp3file.hasId3v2Tag()) {
                mp3file.removeId3v2Tag();
            }
            ID3v2 id3v2Tag = new ID3v24Tag();
            id3v2Tag.setAlbum(album);
            id3v2Tag.setTitle(title);
            id3v2Tag.setArtist(artist);
            id3v2Tag.setComment("nubia_" + songId);
            mp3file.setId3v2Tag(id3v2Tag);
            // Save to a temporary file, then replace the original with it
            mp3file.save(filePath + "test");
            File file = new File(filePath + "test");
            if (file.exists()) {
                file.renameTo(new File(filePath.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
