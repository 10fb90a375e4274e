package cn.dradaria.music.externalutils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the system media scanner add a file, and tells the listener when it is in the media store.
 */
public class MediaScanner {

    public interface MediaScannerListener {
        void onScanCompleted(String path, Uri uri);
    }

    private final Context mContext;
    private MediaScannerListener mListener;

    public MediaScanner(Context context) {
        mContext = context;
    }

    public void setMediaScannerListener(MediaScannerListener listener) {
        mListener = listener;
    }

    public void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(mContext, new String[] { path }, new String[] { mimeType },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        if (mListener != null) {
                            mListener.onScanCompleted(scannedPath, uri);
                        }
                    }
                });
    }
}
