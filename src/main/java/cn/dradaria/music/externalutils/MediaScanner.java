/*
 * Passes one path and its MIME type to the platform's MediaScannerConnection and forwards the
 * completion callback to the listener held at that moment. Callers set the listener with
 * setMediaScannerListener before or during the scan and then call scanFile.
 */
package cn.dradaria.music.externalutils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a file to the system's media scanner and reports when it is scanned.
 */
public class MediaScanner {

    public interface MediaScannerListener {
        void onScanCompleted(String path, Uri uri);
    }

    private final Context mContext;
    private MediaScannerListener mListener;

    public MediaScanner(Context context) {
        // Keeps the application context, so a pending scan holds no Activity.
        mContext = context.getApplicationContext();
    }

    public void setMediaScannerListener(MediaScannerListener listener) {
        mListener = listener;
    }

    public void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(mContext, new String[] { path }, new String[] { mimeType },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        // The listener is read when the scan ends, so clearing it after scanFile
                        // drops the report.
                        if (mListener != null) {
                            mListener.onScanCompleted(scannedPath, uri);
                        }
                    }
                });
    }
}
