/*
 * Resolves a download entry for a song in the background. The task looks the song up by id through
 * the shared parse manager, at a quality picked from the entry's bit rate. setMusicInfo then
 * copies the song's URL, tags and lyric link into a new MusicDownloadEntry, and onPost hands the
 * outcome to the listener. The task is submitted to TaskManager before it is returned, so callers
 * get a handle to work that is already queued.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.adapter.download.MusicDownloadEntry;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.util.BeanLog;

public class XiamiDownloadManager extends NubiaDownloadAdapter {

    private static final String TAG = XiamiDownloadManager.class
            .getSimpleName();
    private XiamiParseManager mXiamiParseManager;

    public XiamiDownloadManager(Context context) {
        if (null == mXiamiParseManager) {
            mXiamiParseManager = XiamiParseManager.getInstance(context);
        }
    }

    @Override
    public Task getMusicDownLoadEntry(final BasicMusicEntry musicEntry,
            final IDownloadListener listener) {
        Task task = new Task() {
            @Override
            public final Object doInBackound() {
                // Bit rate must be a decimal integer string, or Integer.valueOf throws. A value of
                // 128 or more asks for Quality.M ("320" gives M), and anything lower asks for
                // Quality.L ("96" gives L).
                OnlineSong song = mXiamiParseManager.findSongByIdSync(
                        musicEntry.getSongId(), Integer.valueOf(musicEntry.getBitRate())
                                >= 128 ? OnlineSong.Quality.M : OnlineSong.Quality.L);
                BeanLog.d(TAG, "getMusicDownLoadEntry song=" + song);
                if (null != song) {
                    return setMusicInfo(musicEntry, song);
                }
                return null;
            }

            @Override
            public final void onPost(Object obj, int error) {
                // When error is 0 or no entry was built, the listener gets code 22467 with an
                // empty entry that carries only the multi-download number and tag, so batch
                // callers can still match the reply to its request. Otherwise it gets code 1000
                // with the built entry.
                if (error == 0 || obj == null) {
                    MusicDownloadEntry entry = new MusicDownloadEntry();
                    entry.mMultiDownloadNum = musicEntry.getMultiDownloadNum();
                    entry.mMultiDownloadTag = musicEntry.getMultiDownloadTag();
                    listener.onGetMusicDownloadEntry(22467, entry);
                } else {
                    MusicDownloadEntry result = (MusicDownloadEntry) obj;
                    listener.onGetMusicDownloadEntry(1000, result);
                }
            }
        };
        TaskManager.getInstance().submit(task);
        return task;
    }

    private MusicDownloadEntry setMusicInfo(BasicMusicEntry musicEntry,
            OnlineSong song) {
        MusicDownloadEntry musicDownloadEntry = new MusicDownloadEntry();
        musicDownloadEntry.bitrate = musicEntry.getBitRate();
        musicDownloadEntry.mMusicId = musicEntry.getSongId();
        musicDownloadEntry.mUrl = song.getListenFile();
        musicDownloadEntry.mTrackTitle = song.getSongName();
        musicDownloadEntry.mArtist = song.getArtistName();
        musicDownloadEntry.mAlbum = song.getAlbumName();
        musicDownloadEntry.mArtistAvatar = song.getAlbumLogo();
        musicDownloadEntry.mAlbum = song.getAlbumName();
        // HD means strictly above 192, so "320" is HD and "192" is not. The suffix is always mp3,
        // whatever the bit rate.
        musicDownloadEntry.mIsHD = Integer.valueOf(musicDownloadEntry.bitrate)
                > 192 ? true : false;
        musicDownloadEntry.mPostFix = "mp3";
        musicDownloadEntry.mLyricUrl = song.getLyric();
        musicDownloadEntry.mMultiDownloadNum = musicEntry.getMultiDownloadNum();
        musicDownloadEntry.mMultiDownloadTag = musicEntry.getMultiDownloadTag();
        return musicDownloadEntry;
    }

}
