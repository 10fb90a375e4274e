/*
 * Process-wide download front end built as an enum with one constant. init must be called first,
 * because it creates the manager, the request map and the listener set that every other method
 * uses. download, pause and delete find the request for a url and path pair through a combined
 * key. One manager-wide listener passes each event to the registered OnDownloadListeners, while a
 * per-request KeyedDownloadListener keeps the map in step.
 */
package cn.dradaria.upgrade.utils;

import android.content.Context;
import android.util.Log;

import com.dradaria.downmanager.DownloadListener;
import com.dradaria.downmanager.DownloadManager;
import com.dradaria.downmanager.DownloadRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum Downloader {
    INSTANCE;

    /**
     * Separator placed between url and path when request keys are built.
     */
    private final String NEO_SHARE = "+neoShare+";
    public static final String DOWNLOAD_START = "start";
    public static final String DOWNLOAD_ERROR = "error";

    private final int MAX_THREAD = 3;
    private Set<OnDownloadListener> mOnDownloadListeners;
    private DownloadManager mDownloadManager;
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public final void onComplete(DownloadRequest request) {
            notifyComplete(request);
        }

        @Override
        public final void onError(DownloadRequest request) {
            notifyError(request);
        }

        @Override
        public final void onProgress(DownloadRequest request) {
            notifyProgress(request);
        }

        @Override
        public final void onStart(DownloadRequest request) {
            notifyStart(request);
        }
    };
    /**
     * Keyed by generateKey. An entry lives from download until completion, and errored, paused or
     * deleted requests keep theirs.
     */
    private Map<String, DownloadRequest> mRequestMap;

    /**
     * Calling it again drops the old map and listener set and registers with a fresh manager.
     */
    public final void init(Context context) {
        mDownloadManager = new DownloadManager.Builder().setContext(context).setMaxThread(MAX_THREAD).build();
        mDownloadManager.addDownloadListener(mDownloadListener);
        mRequestMap = new HashMap<String, DownloadRequest>();
        mOnDownloadListeners = new HashSet<OnDownloadListener>();
    }

    /**
     * An existing request for the pair is reused, and its extra value is reset to start, so
     * isDownloading turns true again after an error.
     */
    public final void download(String url, String path) {
        String requestKey = this.generateKey(url, path);
        DownloadRequest request = this.getRequest(requestKey);
        if (request == null) {
            request = new DownloadRequest(url, path);
            mRequestMap.put(requestKey, request);
        }
        request.setExtraValue(DOWNLOAD_START);
        request.setDownloadListener(new KeyedDownloadListener(requestKey));
        mDownloadManager.enqueue(request);
    }

    public final void pause(String url, String path) {
        String requestKey = this.generateKey(url, path);
        DownloadRequest request = this.getRequest(requestKey);
        if (request != null) {
            // The keyed listener is detached first, so completion bookkeeping is skipped for this
            // request until download attaches a new one.
            request.setDownloadListener(null);
            mDownloadManager.pause(request);
        }
    }

    public final void delete(String url, String path) {
        String requestKey = this.generateKey(url, path);
        DownloadRequest request = this.getRequest(requestKey);
        // The map entry is kept, so isDownloading still reports true for this pair and a later
        // download reuses the same request.
        if (request != null) {
            request.setDownloadListener(null);
            mDownloadManager.delete(request);
        }
    }

    /**
     * String.valueOf turns a null url into "null". For url "u" and path "p" the key is
     * "u+neoShare+p".
     */
    private String generateKey(String url, String path) {
        StringBuilder sb = new StringBuilder(String.valueOf(url));
        sb.append(NEO_SHARE);
        sb.append(path);
        return sb.toString();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it only once.
     */
    public final void addOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListeners.add(listener);
    }

    public final void removeOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListeners.remove(listener);
    }

    private DownloadRequest getRequest(String url) {
        return mRequestMap.get(url);
    }

    public final boolean isDownloading(String url, String filepath) {
        String key = generateKey(url, filepath);
        Log.e("DownloadDebug", "------------->url: " + url);
        DownloadRequest request = getRequest(key);
        // The reference comparison works because onError stores this same constant. Paused
        // requests count as downloading; completed ones do not, since their entry has been
        // removed.
        return request != null && request.getExtraValue() != Downloader.DOWNLOAD_ERROR;
    }

    private void notifyStart(DownloadRequest request) {
        for (OnDownloadListener listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onStart(request.getSrcUri(), request.getDestUri());
            }
        }
    }

    private void notifyProgress(DownloadRequest request) {
        for (OnDownloadListener listener : mOnDownloadListeners) {
            if (listener != null) {
                // Gives a fraction from 0 to 1, so 512 of 2048 bytes gives 0.25. A total of 0
                // yields NaN or Infinity instead of throwing.
                float progress = (float) (request.getDownloadSize() / (double) request.getTotalSize());
                listener.onProgress(request.getSrcUri(), request.getDestUri(), progress);
            }
        }
    }

    private void notifyComplete(DownloadRequest request) {
        for (OnDownloadListener listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onComplete(request.getSrcUri(), request.getDestUri());
            }
        }
    }

    private void notifyError(DownloadRequest request) {
        for (OnDownloadListener listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onError(request.getSrcUri(), request.getDestUri());
            }
        }
    }

    final class KeyedDownloadListener implements DownloadListener {

        private String requestKey;

        public KeyedDownloadListener(String requestKey) {
            this.requestKey = requestKey;
        }

        @Override
        public final void onComplete(DownloadRequest request) {
            // Removing the entry makes the next download of this pair build a fresh request.
            mRequestMap.remove(requestKey);
        }

        @Override
        public final void onError(DownloadRequest request) {
            // Looks the request up by key instead of using the argument, and marks it so
            // isDownloading returns false.
            DownloadRequest notifyRequest = getRequest(requestKey);
            notifyRequest.setExtraValue(DOWNLOAD_ERROR);
        }

        @Override
        public final void onProgress(DownloadRequest request) {
        }

        @Override
        public final void onStart(DownloadRequest request) {
        }

    }

    public interface OnDownloadListener {

        void onStart(String url, String path);

        void onProgress(String url, String path, float progress);

        void onComplete(String url, String path);

        void onError(String url, String path);

    }
}
