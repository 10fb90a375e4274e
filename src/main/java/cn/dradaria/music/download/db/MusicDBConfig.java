package cn.dradaria.music.download.db;

import android.net.Uri;

/**
 * The download database's URIs. MusicDBHelper serves them itself; no ContentProvider does.
 */
public class MusicDBConfig {

    public static class DownloadItemColumns {
        private static final Uri CONTENT_URI = Uri.parse("content://nubiaMp3/download");

        public static Uri getContentUri() {
            return CONTENT_URI;
        }
    }
}
