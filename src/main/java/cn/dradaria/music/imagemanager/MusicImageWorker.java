package cn.dradaria.music.imagemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cn.dradaria.music.util.BeanLog;

/**
 * Loads bitmaps into ImageViews off the UI thread. A loaded bitmap is kept in a memory cache and
 * shown at once the next time. While a load runs, the view shows an AsyncDrawable (the
 * placeholder) that ties the view to its task; a task whose view has since been given another
 * task or picture drops its result. Subclasses say how a key turns into a bitmap.
 */
public abstract class MusicImageWorker {
    private static final String TAG = "MusicImageWorker";
    private static final int THREADS = 3;

    private final Resources mResources;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final ThreadPoolExecutor mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;
    private volatile boolean mExitTasksEarly = false;

    /** The placeholder a view shows while its picture loads; it knows the load. */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<LoadTask> mTask;

        AsyncDrawable(Resources res, Bitmap placeholder, LoadTask task) {
            super(res, placeholder);
            mTask = new WeakReference<LoadTask>(task);
        }

        LoadTask getTask() {
            return mTask.get();
        }
    }

    /** memCacheBytes: the memory cache's size limit in bytes. */
    protected MusicImageWorker(Context context, int memCacheBytes) {
        mResources = context.getResources();
        // idle threads end, so a loader a closed screen leaves behind holds none
        mExecutor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, memCacheBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /** Runs on a worker thread; returns null when the key gives no picture. */
    protected abstract Bitmap processBitmap(String key);

    /**
     * Shows the picture for key in view: at once from memory, otherwise the placeholder (which may
     * be null) until the load is done. An empty key shows just the placeholder.
     */
    public void loadImage(String key, ImageView view, Bitmap placeholder) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            cancelTask(view);
            if (placeholder != null) {
                view.setImageDrawable(new BitmapDrawable(mResources, placeholder));
            }
            return;
        }
        Bitmap cached = mMemoryCache.get(key);
        if (cached != null) {
            cancelTask(view);
            view.setImageDrawable(new BitmapDrawable(mResources, cached));
            return;
        }
        LoadTask running = getTask(view);
        if (running != null && !running.mCancelled && key.equals(running.mKey)) {
            return;
        }
        cancelTask(view);
        LoadTask task = new LoadTask(key, view);
        view.setImageDrawable(new AsyncDrawable(mResources, placeholder, task));
        mExecutor.execute(task);
    }

    /** Stops the load bound to view, if any; its result will not be shown. */
    public static void cancelTask(ImageView view) {
        LoadTask task = getTask(view);
        if (task != null) {
            task.mCancelled = true;
        }
    }

    /** While true (a list is flung), loads wait before they start their work. */
    public void setPauseWork(boolean pause) {
        synchronized (mPauseLock) {
            mPauseWork = pause;
            if (!pause) {
                mPauseLock.notifyAll();
            }
        }
    }

    /** While true (the screen is closing), waiting and new loads end without a picture. */
    public void setExitTasksEarly(boolean exit) {
        mExitTasksEarly = exit;
        setPauseWork(false);
    }

    protected void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    private static LoadTask getTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    class LoadTask implements Runnable {
        final String mKey;
        private final WeakReference<ImageView> mView;
        volatile boolean mCancelled = false;

        LoadTask(String key, ImageView view) {
            mKey = key;
            mView = new WeakReference<ImageView>(view);
        }

        @Override
        public void run() {
            synchronized (mPauseLock) {
                while (mPauseWork && !mCancelled && !mExitTasksEarly) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (mCancelled || mExitTasksEarly || mView.get() == null) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = processBitmap(mKey);
            } catch (OutOfMemoryError e) {
                BeanLog.e(TAG, "no memory for " + mKey);
            }
            if (bitmap == null) {
                return;
            }
            mMemoryCache.put(mKey, bitmap);
            final Bitmap result = bitmap;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView view = mView.get();
                    // only the task the view still shows the placeholder of may set its picture
                    if (view != null && !mCancelled && !mExitTasksEarly
                            && getTask(view) == LoadTask.this) {
                        view.setImageDrawable(new BitmapDrawable(mResources, result));
                    }
                }
            });
        }
    }
}
