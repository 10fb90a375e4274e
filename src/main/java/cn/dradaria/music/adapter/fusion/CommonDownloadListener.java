/*
 * Turns download status changes into short toasts carrying the song's title. When a download
 * reports status 200, it reads the song's stored save path, file name, extension and tags from the
 * download database and passes them to the write-tag manager. When the tag write finishes, the
 * nested weak listener asks the media scanner to scan the file. The scan callback then copies the
 * new media store row into the preset music provider and sends the DOWNLOADCOMPLETE_BROADCAST
 * intent. The context, scanner and database helper set in init are shared by all of these steps.
 */
package cn.dradaria.music.adapter.fusion;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.externalutils.MediaScanner;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.sdk.api.NubiaWriteTagManager;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * Implements both the download listener and the scanner listener, so one object follows a song
 * from status change to provider insert.
 */
public class CommonDownloadListener implements MusicDownloadManager.DownloadProgressListener,
        MediaScanner.MediaScannerListener {

    /**
     * Action of the intent sent after a scanned download has been inserted; receivers must
     * register for this exact string.
     */
    public static final String DOWNLOADCOMPLETE_BROADCAST = "DOWNLOADCOMPLETE_BROADCAST";

    /**
     * Set from getApplicationContext in init, not the context handed to the constructor.
     */
    private Context mContext;
    private MediaScanner mScanner;
    /**
     * Created on the first status-200 callback and reused for every later tag write.
     */
    private WriteTagScanListener mWriteTagListener;
    private MusicDBHelper mDatabaseHelper;

    public CommonDownloadListener(Context context) {
        init(context);
    }

    /**
     * Binds the scanner back to this object so that onScanCompleted receives scan results, and
     * opens the download database helper with a fixed file name and version 2.
     */
    private final void init(Context context) {
        mContext = context.getApplicationContext();
        mScanner = new MediaScanner(mContext);
        mScanner.setMediaScannerListener(this);
        mDatabaseHelper = MusicDBHelper.getInstance(mContext, "nubiaMp3DB.db", 2);
    }

    /**
     * Progress is ignored; only status changes drive the toast and tag-writing flow.
     */
    @Override
    public void onDownloadProgressChanged(long music_id, long current_size, long total_size) {

    }

    @Override
    public void onDownloadStatusChanged(long music_id, int status) {
        BeanLog.d("test", "onDownloadStatusChanged musicid " + music_id + "state:" + status);

        // A missing row yields null, which becomes an empty title so the format string still gets
        // its argument.
        String musicName = queryMusicName(music_id);
        if (musicName == null) {
            musicName = "";
        }
        // commonHint maps the status to a string resource id; -1 means no toast is shown for this
        // status.
        int hintID = DownloadUtil.commonHint(status);
        if (musicName != null && hintID != -1 && mContext != null) {
            if (Looper.myLooper() == null) {
                BeanLog.d("test", "onDownloadStatusChanged init looper ");
                Looper.prepare();
                Looper.loop();
            }
            // The hint resource is a format string whose placeholder receives the title; for a
            // song titled Rain, the placeholder is filled with Rain.
            String tips = String.format(mContext.getResources().getString(hintID), musicName);
            ToastUtil.showMessage(mContext, tips, Toast.LENGTH_SHORT);
        }
        if (2001 == status) {
            if (mContext != null) {
                if (Looper.myLooper() == null) {
                    BeanLog.d("test", "onDownloadStatusChanged init looper ");
                    Looper.prepare();
                    Looper.loop();
                }
            }

        }
        // Only status 200 starts the tag-writing step; every other status ends here.
        if (status == 200) {
            queryMusicInfo(music_id);
        }
    }

    /**
     * Returns track_title from the first download row whose song_id matches, or null when there is
     * no match or the cursor is null; the cursor is closed in both cases.
     */
    private String queryMusicName(long musicId) {
        String trackTitle = null;
        // The id is concatenated into the selection text, for example song_id=42, rather than
        // bound as an argument.
        String where = "song_id" + "=" + musicId;
        Cursor cursor = null;

        cursor = mDatabaseHelper.query(MusicDBConfig.DownloadItemColumns.getContentUri(), null,
                "" + where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex("track_title");

            trackTitle = cursor.getString(titleIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return trackTitle;
    }

    /**
     * Holds the outer listener only weakly, so a pending tag write does not keep it reachable;
     * once it is gone, the callback does nothing.
     */
    private static final class WriteTagScanListener implements
            NubiaWriteTagManager.IWriteTagListener {
        private WeakReference<CommonDownloadListener> listenerRef;

        public WriteTagScanListener(CommonDownloadListener listener) {
            listenerRef = new WeakReference<CommonDownloadListener>(listener);

        }

        @Override
        public final void onScanDownloadMusic(String path, int music_id) {
            if (listenerRef.get() != null) {
                // The reference is read again into a local because it can be cleared between the
                // two get calls.
                CommonDownloadListener listener = listenerRef.get();
                if (listener != null) {
                    if (!TextUtil.isEmpty(path)) {
                        if (listener.mScanner != null) {
                            BeanLog.d("CommonDownloadListener", "onScanDownloadMusic,musicid path:" + path);
                            // Scanning with an audio MIME type makes the scanner report back
                            // through onScanCompleted with the file's media store uri.
                            listener.mScanner.scanFile(path, "audio/*");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the first download row for the song, rebuilds the file path and starts the tag write;
     * the finally block closes the cursor even when reading throws.
     */
    private void queryMusicInfo(long musicId) {

        Cursor cursor = null;
        try {
            BeanLog.v("uri", "succc");
            String where = "song_id" + "=" + musicId;

            cursor = mDatabaseHelper.query(MusicDBConfig.DownloadItemColumns.getContentUri(), null,
                    "" + where, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int savePathIndex = cursor.getColumnIndex("save_path");
                int nameIndex = cursor.getColumnIndex("file_name");
                int postfixIndex = cursor.getColumnIndex("postfix");
                int artistIndex = cursor.getColumnIndex("artist");
                int albumIndex = cursor.getColumnIndex("album");
                int trackTitleIndex = cursor
                        .getColumnIndex("track_title");
                final String root = cursor.getString(savePathIndex);
                final String name = cursor.getString(nameIndex);
                final String postfix = cursor.getString(postfixIndex);
                final String artist = cursor.getString(artistIndex);
                final String album = cursor.getString(albumIndex);
                final String trackTitle = cursor.getString(trackTitleIndex);

                StringBuilder sb = new StringBuilder();

                // The parts are joined with no separator added, so save_path must end with a
                // slash: /sdcard/Music/, Rain and mp3 give /sdcard/Music/Rain.mp3.
                String path = sb.append(root).append(name).append(".")
                        .append(postfix).toString();

                // Failures from getting the manager or from writing tags are printed and
                // swallowed, so the status callback returns normally and no scan follows.
                try {
                    NubiaWriteTagManager writeTagManager = NubiaWriteTagManager
                            .getInstance(mContext);
                    if (mWriteTagListener == null) {
                        mWriteTagListener = new WriteTagScanListener(this);

                    }
                    // The song id is passed as a string; completion comes back through the weak
                    // listener, which triggers the media scan.
                    writeTagManager.writeTagtoMusic(path, artist, album, trackTitle,
                            String.valueOf(musicId), mWriteTagListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the media store row for the scanned file and copies its id, path, title, size,
     * duration, album, artist and album art into the preset music provider. The row is stored with
     * type 0 and an empty song_id, and then the completion broadcast is sent. Nothing is inserted
     * or broadcast when the uri yields no row.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Cursor cursor = null;
        final String[] listCols = new String[] { android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.DATA,
                android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.SIZE,
                android.provider.MediaStore.Audio.Media.DURATION,
                android.provider.MediaStore.Audio.Media.ALBUM,
                android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.ALBUM_ID, };
        cursor = mContext.getContentResolver()
                .query(uri, listCols, null, null, null);
        BeanLog.v("uri", uri.toString());
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndexOrThrow fails at once if the projection above lacks a column, unlike
            // the getColumnIndex calls used on the download table.
            int idIdx = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID);
            int urlIdx = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA);
            int nameIdx = cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE);
            int sizeIdx = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.SIZE);
            int durationIdx = cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION);
            int albumIdx = cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM);
            int artistIdx = cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumIdIdx = cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID);
            ContentValues cv = new ContentValues();
            String name = cursor.getString(nameIdx);
            long music_id = cursor.getLong(idIdx);
            String album = cursor.getString(albumIdx);
            String artist = cursor.getString(artistIdx);
            String file_path = cursor.getString(urlIdx);
            long album_id = cursor.getLong(albumIdIdx);
            String album_img = "";
            // parent_path is everything before the last slash: /sdcard/Music/Rain.mp3 gives
            // /sdcard/Music.
            String parent_path = file_path.substring(0,file_path.lastIndexOf('/'));
            cv.put("music_id", music_id);
            cv.put("data", file_path);
            cv.put("title", name);
            cv.put("size", cursor.getString(sizeIdx));
            cv.put("duration", cursor.getString(durationIdx));
            cv.put("album", album);
            cv.put("artist", artist);
            cv.put("album_art", getAlbum_art(album_id));
            cv.put("album_img", album_img);
            cv.put("type", 0);
            cv.put("parent_path", parent_path);
            cv.put("song_id", "");
            BeanLog.v("uri", album + " " + artist);
            mContext.getContentResolver().insert(
                    Uri.parse("content://nubia.music.preset/musicInfos"), cv);
            // Sent only after the insert has returned, so receivers can already query the new row.
            Intent intent = new Intent(DOWNLOADCOMPLETE_BROADCAST);
            mContext.sendBroadcast(intent);

        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Returns the album_art column of the media store album with this id. It returns an empty
     * string for a negative id or when no album row matches, and null when the column itself is
     * null.
     */
    private String getAlbum_art(long album_id) {
        String mUriAlbums = "content://media/external/audio/albums";
        String[] projection = new String[] { "album_art" };
        Cursor cur = null;
        String album_art = "";
        if(album_id<0){
            return album_art;
        }
        Uri uri = Uri.parse(mUriAlbums);
        cur = mContext.getContentResolver().query(uri, projection, "_id = " + album_id, null,
                null);
        if (cur != null && cur.moveToFirst()) {
            album_art = cur.getString(0);
        }
        if (cur != null)
            cur.close();
        cur = null;
        return album_art;
    }
}
