/*
 * Runs each DownloadRequest on a fixed thread pool. enqueue marks a request active and pending and
 * hands it to a worker. download connects, streams into the partial file while mStopped stays
 * false, and then renames the file or records an error. pause and delete only set mStopped and a
 * status; the worker sees the flag at its next block, and stopped() then keeps or removes the row
 * and file. mActive holds a request from enqueue until it ends, so one request never runs twice at
 * once.
 */
package com.dradaria.downmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP on up to maxThread threads. A request writes to "<dest>.tmp" and
 * renames it to its destination when complete; enqueued again after a pause or an error, it goes
 * on from the partial file with a Range request when the server allows. Each request has a row in
 * DatabaseManager's downloads table. Listeners are called on the download threads.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * These codes go into the row's status column as text through saveRow.
     */
    static final int STATUS_PENDING = 1;
    static final int STATUS_RUNNING = 2;
    static final int STATUS_PAUSED = 3;
    static final int STATUS_COMPLETE = 4;
    static final int STATUS_ERROR = 5;
    static final int STATUS_DELETED = 6;

    private static final int BUFFER_SIZE = 8192;
    private static final int TIMEOUT = 15000;

    private final ExecutorService mExecutor;

    private final Set<DownloadListener> mListeners = new CopyOnWriteArraySet<DownloadListener>();

    /** Requests queued or running. */
    private final Set<DownloadRequest> mActive = Collections.synchronizedSet(new HashSet<DownloadRequest>());

    /**
     * The database is set up before any worker can call saveRow; a maxThread below 1 makes
     * newFixedThreadPool throw IllegalArgumentException.
     */
    private DownloadManager(Builder builder) {
        DatabaseManager.initializeInstance(builder.mContext);
        mExecutor = Executors.newFixedThreadPool(builder.mMaxThread);
    }

    public static class Builder {
        private Context mContext;

        /**
         * With the default single thread, downloads run one at a time in enqueue order.
         */
        private int mMaxThread = 1;

        public Builder setContext(Context context) {
            mContext = context.getApplicationContext();
            return this;
        }

        public Builder setMaxThread(int maxThread) {
            mMaxThread = maxThread;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }

    public void addDownloadListener(DownloadListener listener) {
        mListeners.add(listener);
    }

    /** Starts the request, or goes on with it; one already queued or running is left alone. */
    public void enqueue(final DownloadRequest request) {
        // DownloadRequest keeps Object's equals, so membership is by identity; a second request
        // object with the same URLs runs separately.
        if (!mActive.add(request)) {
            return;
        }
        // Clearing the flag lets a paused or failed request run again, and the row says pending
        // before a worker picks it up.
        request.mStopped = false;
        request.mStatus = STATUS_PENDING;
        saveRow(request);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
    }

    /** Stops the request and keeps its partial file and row for a later enqueue. */
    public void pause(DownloadRequest request) {
        request.mStopped = true;
        request.mStatus = STATUS_PAUSED;
        saveRow(request);
    }

    /** Stops the request and removes its row and partial file. */
    public void delete(DownloadRequest request) {
        request.mStopped = true;
        request.mStatus = STATUS_DELETED;
        deleteRow(request);
        // The worker may still write after this point; once it sees mStopped, stopped() deletes
        // the row and the file again.
        partialFile(request).delete();
    }

    private void download(DownloadRequest request) {
        File partial = partialFile(request);
        try {
            // A request paused or deleted while it waits in the queue never connects.
            if (request.mStopped) {
                stopped(request, partial);
                return;
            }
            request.mStatus = STATUS_RUNNING;
            partial.getParentFile().mkdirs();
            // This is 0 when there is no partial file, because File.length gives 0 for a missing
            // file.
            long start = partial.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getSrcUri()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            // A 200 means the server sent the whole file and ignored Range, so start goes back to
            // 0 and the file is overwritten rather than appended to. Any code other than 200 or
            // 206 ends as an error.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + request.getSrcUri());
            }
            long length = parseLength(connection.getHeaderField("Content-Length"));
            request.mSupportContinue = code == HttpURLConnection.HTTP_PARTIAL
                    || "bytes".equals(connection.getHeaderField("Accept-Ranges"));
            request.mDownloadSize = start;
            // For a 206, Content-Length counts only the rest: with 1000 bytes on disk and a length
            // of 4000, the total is 5000. A missing length gives -1.
            request.mTotalSize = length < 0 ? -1 : start + length;
            saveRow(request);
            notifyStart(request);

            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(partial, start > 0);
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // The flag is checked before each read, so a pause takes effect within one block
                // of at most 8192 bytes; listeners get onProgress after every block.
                while (!request.mStopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    request.mDownloadSize += read;
                    notifyProgress(request);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                in.close();
                connection.disconnect();
            }
            if (request.mStopped) {
                stopped(request, partial);
                return;
            }
            // A short transfer is an error and keeps the partial file, so the next enqueue asks
            // for the rest: after 3000 of 5000 bytes it sends bytes=3000-.
            if (request.mTotalSize >= 0 && request.mDownloadSize != request.mTotalSize) {
                throw new IOException("got " + request.mDownloadSize + " of " + request.mTotalSize + " bytes");
            }
            // When the length was unknown, the bytes received become the total.
            request.mTotalSize = request.mDownloadSize;
            File dest = new File(request.getDestUri());
            // An existing file at the destination is removed first, since File.renameTo onto an
            // existing file can fail on some platforms.
            dest.delete();
            if (!partial.renameTo(dest)) {
                throw new IOException("cannot write " + dest);
            }
            request.mStatus = STATUS_COMPLETE;
            saveRow(request);
            // Leaving mActive before the listeners run lets onComplete enqueue the same request
            // again.
            mActive.remove(request);
            notifyComplete(request);
        } catch (IOException e) {
            BeanLog.e(TAG, "download failed: " + e.getMessage());
            // A request deleted during the transfer is not reported as an error; its row and file
            // are removed instead.
            if (request.mStatus == STATUS_DELETED) {
                stopped(request, partial);
                return;
            }
            // The partial file stays on disk, so enqueueing the request again resumes from it.
            request.mStatus = STATUS_ERROR;
            saveRow(request);
            mActive.remove(request);
            notifyError(request);
        }
    }

    /**
     * For a paused request, saveRow records the size reached; in both cases the request leaves
     * mActive, so enqueue accepts it again.
     */
    private void stopped(DownloadRequest request, File partial) {
        if (request.mStatus == STATUS_DELETED) {
            deleteRow(request);
            partial.delete();
        } else {
            saveRow(request);
        }
        mActive.remove(request);
    }

    private static long parseLength(String value) {
        try {
            // Spaces around the value are trimmed; null, or text that is not a number, gives -1
            // for unknown.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static File partialFile(DownloadRequest request) {
        return new File(request.getDestUri() + ".tmp");
    }

    /**
     * Every column is written as text. The row with this uuid is updated; if the update matched no
     * row, as on the first save from enqueue, a new row is inserted with the uuid.
     */
    private void saveRow(DownloadRequest request) {
        ContentValues values = new ContentValues();
        values.put("src_url", request.getSrcUri());
        values.put("dest_url", request.getDestUri());
        values.put("title", new File(request.getDestUri()).getName());
        values.put("support_continue", String.valueOf(request.mSupportContinue));
        values.put("total_size", String.valueOf(request.mTotalSize));
        values.put("download_size", String.valueOf(request.mDownloadSize));
        values.put("status", String.valueOf(request.mStatus));
        values.put("timestamp", String.valueOf(System.currentTimeMillis()));
        values.put("extra_value", request.getExtraValue());
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.openDatabase();
        try {
            String[] args = new String[] { request.mUuid };
            if (db.update(DatabaseManager.TABLE_NAME, values, "uuid = ?", args) == 0) {
                values.put("uuid", request.mUuid);
                db.insert(DatabaseManager.TABLE_NAME, null, values);
            }
        } finally {
            manager.closeDatabase();
        }
    }

    private void deleteRow(DownloadRequest request) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.openDatabase();
        try {
            db.delete(DatabaseManager.TABLE_NAME, "uuid = ?", new String[] { request.mUuid });
        } finally {
            manager.closeDatabase();
        }
    }

    private void notifyStart(DownloadRequest request) {
        for (DownloadListener listener : mListeners) {
            listener.onStart(request);
        }
        // The volatile field is read once, so a listener cleared between the check and the call
        // cannot lead to a call on null.
        DownloadListener own = request.mDownloadListener;
        if (own != null) {
            own.onStart(request);
        }
    }

    private void notifyProgress(DownloadRequest request) {
        for (DownloadListener listener : mListeners) {
            listener.onProgress(request);
        }
        DownloadListener own = request.mDownloadListener;
        if (own != null) {
            own.onProgress(request);
        }
    }

    private void notifyComplete(DownloadRequest request) {
        for (DownloadListener listener : mListeners) {
            listener.onComplete(request);
        }
        DownloadListener own = request.mDownloadListener;
        if (own != null) {
            own.onComplete(request);
        }
    }

    private void notifyError(DownloadRequest request) {
        for (DownloadListener listener : mListeners) {
            listener.onError(request);
        }
        DownloadListener own = request.mDownloadListener;
        if (own != null) {
            own.onError(request);
        }
    }
}
