package cn.dradaria.music.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.lyricmanager.MusicLyricManager;
import cn.dradaria.music.util.PathManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs lyric lookups on one static pool shared by every instance. Progress goes to the given
 * handler as LyricViewEventCode messages.
 */
public class LyricController {

    /** Pending request keys ("artist-title"). */
    private ArrayList<String> mMessages = new ArrayList<String>();

    /** The m context. */
    private Context mContext = null;

    /** The m handler. */
    private Handler mHandler = null;

    /** The m lock map. */
    private HashMap<String, LyricRequestLock> mLockMap = new HashMap<String, LyricRequestLock>();

    /**
     * The Class LyricRequestLock.
     */
    static final class LyricRequestLock {

        /**
         * Run task.
         *
         * @param task
         *            the task
         */
        public final synchronized void RunTask(LyricSearchTask task) {
            // All tasks with the same "artist-title" key share one lock object, so their lookups
            // run one at a time. Different keys run in parallel.
            task.loadLyric();
        }
    }

    /**
     * The pool keeps 2 threads. It adds threads, up to 8, only after the 50-slot queue is full,
     * and idle extra threads end after 2 seconds. A priority of 5 equals Thread.NORM_PRIORITY.
     */
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 2;
    private static final int TASK_NUM = 50;
    private static final int THREAD_PRIORITY = 5;

    /**
     * Static, so the 50-task bound covers all controllers together.
     */
    private static LinkedBlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>(TASK_NUM);

    /** The m search item. */
    private LyricSearchTask mSearchLyric;

    static ThreadFactory factory = new ThreadFactory() {

        @Override
        public final Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(THREAD_PRIORITY);
            return thread;
        }
    };

    // 使用线程池处理歌词搜索任务
    private static ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, mBlockingQueue, factory);

    /**
     * The Class LyricSearchTask.
     */
    static final class LyricSearchTask implements Runnable {

        /** The is cancelled. */
        private boolean cancelled = false;

        /** The lock. */
        private LyricRequestLock lock;

        /** The uri. */
        private Uri uri;

        /** The title. */
        private String title;

        /** The artist. */
        private String artist;

        /**
         * Used only when the uri does not start with "/". It is parsed with Long.valueOf, so a
         * non-numeric value throws NumberFormatException, and run() then reports NO_LYRIC.
         */
        private String songId;

        /** The controller ref. */
        private WeakReference<LyricController> controllerRef;

        /**
         * Instantiates a new lyric search task.
         *
         * @param lock
         *            the lock
         * @param uri
         *            the uri
         * @param artist
         *            the artist
         * @param songId
         *            the song id
         * @param title
         *            the title
         * @param controller
         *            the controller
         */
        public LyricSearchTask(LyricRequestLock lock, Uri uri, String artist, String songId, String title,
                LyricController controller) {
            this.lock = lock;
            this.uri = uri;
            this.artist = artist;
            this.title = title;
            this.songId = songId;
            // Held weakly so queued tasks do not keep the controller alive. If the controller is
            // gone, the lookup and the key cleanup are both skipped.
            this.controllerRef = new WeakReference<LyricController>(controller);
        }

        @Override
        public final void run() {
            // The lookup runs under the per-key lock. The pending key is released afterwards,
            // outside that lock.
            try {
                this.lock.RunTask(this);
            } catch (RuntimeException e) {
                LyricController failed = controllerRef.get();
                if (failed != null && !cancelled) {
                    failed.mHandler.sendEmptyMessage(LyricViewEventCode.NO_LYRIC);
                    failed.mHandler.sendEmptyMessage(LyricViewEventCode.STOP_PLAY_LYRIC_THREAD);
                }
            } finally {
                LyricController controller = controllerRef.get();
                if (controller != null) {
                    controller.cleanMessage(artist, title);
                }
            }
        }

        /**
         * Load lyric.
         */
        public final void loadLyric() {
            // Tries in order: the path stored in preferences, the cached file, a network lookup by
            // the local file's songid tag, then by artist and title, or by songId. The cancelled
            // flag is checked before each post and before each network call. A task cancelled
            // mid-download still finishes the download but posts nothing.
            LyricController controller = controllerRef.get();
            boolean getSaveFlag = false;
            if (controller != null) {
                String oldUri = uri.toString();
                String newSavePath = PathManager.getInstance(controller.mContext)
                        .getCachePath(PathManager.PathTag.LYRIC);
                String savePath = buildSavePath(newSavePath, artist, title);
                // notify the current song name
                if (!cancelled) {
                    Message basicMsg = new Message();
                    basicMsg.what = LyricViewEventCode.SET_CURRENT_SON_NAME;
                    basicMsg.obj = artist;
                    controller.mHandler.sendMessage(basicMsg);
                }
                // The preference key is the artist alone, not "artist-title".
                String oldLyricPath = MusicUtils.getStringPref(controller.mContext, artist, "");
                if (!TextUtils.isEmpty(oldLyricPath) && controller.isFileExists(oldLyricPath)) {
                    // lyric path saved in preferences exists
                    if (!cancelled) {
                        Message basicMsg = new Message();
                        basicMsg.what = LyricViewEventCode.SET_LYRIC_PATH;
                        basicMsg.obj = oldLyricPath;
                        controller.mHandler.sendMessage(basicMsg);
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.START_PLAY_LYRIC_THREAD);
                    }
                } else if (controller.isFileExists(savePath)) {
                    // cached lyric exists
                    if (!cancelled) {
                        Message basicMsg = new Message();
                        basicMsg.what = LyricViewEventCode.SET_LYRIC_PATH;
                        basicMsg.obj = savePath;
                        controller.mHandler.sendMessage(basicMsg);
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.START_PLAY_LYRIC_THREAD);
                    }
                } else if (oldUri.startsWith("/")) {

                    // try to get tag info
                    HashMap<String, String> oldTagInfo = (HashMap) MusicUtils.readTag(oldUri);
                    if (oldTagInfo != null && oldTagInfo.containsKey("songid")
                            && !TextUtils.isEmpty(oldTagInfo.get("songid"))) {

                        savePath = buildSavePath(newSavePath, artist, title);
                        if (!cancelled) {
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.FIND_LYRIC);
                            // A non-numeric songid tag throws NumberFormatException here, and
                            // run() then reports NO_LYRIC.
                            getSaveFlag = controller.getLyricFromNetByIdSync(Long.valueOf(oldTagInfo.get("songid")),
                                    savePath);
                        }
                        if (getSaveFlag && !cancelled) {
                            Message basicMsg = new Message();
                            basicMsg.what = LyricViewEventCode.SET_LYRIC_PATH;
                            basicMsg.obj = savePath;
                            controller.mHandler.sendMessage(basicMsg);
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.START_PLAY_LYRIC_THREAD);
                        }

                        // On failure NO_LYRIC is sent before STOP_PLAY_LYRIC_THREAD, and the
                        // handler sees them in that order.
                        if (!getSaveFlag && !cancelled) {
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.NO_LYRIC);
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.STOP_PLAY_LYRIC_THREAD);
                        }
                    } else {
                        // download by artist and title and save
                        savePath = buildSavePath(newSavePath, artist, title);
                        if (!cancelled) {
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.FIND_LYRIC);
                            getSaveFlag = controller.getLyricFromNetSync(artist, title, savePath);
                        }
                        if (getSaveFlag && !cancelled) {
                            Message basicMsg = new Message();
                            basicMsg.what = LyricViewEventCode.SET_LYRIC_PATH;
                            basicMsg.obj = savePath;
                            controller.mHandler.sendMessage(basicMsg);
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.START_PLAY_LYRIC_THREAD);
                        }

                        if (!getSaveFlag && !cancelled) {
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.NO_LYRIC);
                            controller.mHandler.sendEmptyMessage(LyricViewEventCode.STOP_PLAY_LYRIC_THREAD);
                        }
                    }
                } else if (songId != null) {
                    savePath = buildSavePath(newSavePath, artist, title);
                    if (!cancelled) {
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.FIND_LYRIC);
                        getSaveFlag = controller.getLyricFromNetByIdSync(Long.valueOf(songId), savePath);
                    }
                    if (getSaveFlag && !cancelled) {
                        Message basicMsg = new Message();
                        basicMsg.what = LyricViewEventCode.SET_LYRIC_PATH;
                        basicMsg.obj = savePath;
                        controller.mHandler.sendMessage(basicMsg);
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.START_PLAY_LYRIC_THREAD);
                    }

                    if (!getSaveFlag && !cancelled) {
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.NO_LYRIC);
                        controller.mHandler.sendEmptyMessage(LyricViewEventCode.STOP_PLAY_LYRIC_THREAD);
                    }
                }
            }
        }

        /**
         * Cancel.
         */
        public final void cancel() {
            // Only sets a flag and interrupts nothing. A network call already under way runs to
            // the end.
            this.cancelled = true;
        }
    }

    /**
     * Instantiates a new lyric controller.
     *
     * @param context
     *            the context
     * @param handler
     *            the handler
     */
    public LyricController(Context context, Handler handler) {
        this.mContext = context.getApplicationContext();
        this.mHandler = handler;
        // The pool is static, so each new controller replaces this handler for every controller.
        // When the queue is full and 8 threads are busy, the oldest queued task is dropped and the
        // new one runs on the calling thread, blocking it. The dropped task never runs
        // cleanMessage, so its key stays in mMessages until clearRequestMessages.
        mThreadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // drop the oldest queued task and run the rejected one on the caller thread
                if (!executor.isShutdown()) {
                    executor.getQueue().poll();
                    r.run();
                }
            }
        });
    }

    /**
     * Instantiates a new lyric controller.
     *
     * @param handler
     *            the handler
     */
    public LyricController(Handler handler) {
        // Leaves mContext null.
        this.mHandler = handler;
        mThreadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // drop the oldest queued task and run the rejected one on the caller thread
                if (!executor.isShutdown()) {
                    executor.getQueue().poll();
                    r.run();
                }
            }
        });
    }

    /**
     * Do req url.
     *
     * @param uri
     *            the uri
     * @param artist
     *            the artist
     * @param songId
     *            the song id
     * @param title
     *            the title
     */
    public void doReqUrl(Uri uri, String artist, String songId, String title) {
        // Cancels only the most recently submitted task. Earlier tasks keep running.
        if (mSearchLyric != null) {
            mSearchLyric.cancel();
        }
        getAndAddRequest(artist, title, uri, songId);
        mThreadPool.submit(mSearchLyric);
    }

    /**
     * Gets the and add request.
     *
     * @param artist
     *            the artist
     * @param title
     *            the title
     * @param uri
     *            the uri
     * @param songId
     *            the song id
     * @return the and add request
     */
    public synchronized int getAndAddRequest(String artist, String title, Uri uri, String songId) {
        // Counts entries already pending with this key, before the new one is added. With two
        // pending "A-B" entries it returns 2 and the new task reuses their lock. Keys are plain
        // joins, so artist "A-B" with title "C" and artist "A" with title "B-C" share the key
        // "A-B-C".
        int count = 0;
        for (int i = 0; i < mMessages.size(); i++) {
            count += mMessages.get(i).equals(artist + "-" + title) ? 1 : 0;
        }
        mMessages.add(artist + "-" + title);
        if (count > 0) {
            // The lock is still in the map, because cleanMessage removes it only when no entry for
            // the key is left.
            LyricRequestLock lock = mLockMap.get(artist + "-" + title);
            mSearchLyric = new LyricSearchTask(lock, uri, artist, songId, title, this);
        } else {
            LyricRequestLock lock = new LyricRequestLock();
            mLockMap.put(artist + "-" + title, lock);
            mSearchLyric = new LyricSearchTask(lock, uri, artist, songId, title, this);
        }
        return count;
    }

    /**
     * Gets the lyric from net sync.
     *
     * @param artist
     *            the artist
     * @param title
     *            the title
     * @param path
     *            the path
     * @return the lyric from net sync
     */
    public boolean getLyricFromNetSync(String artist, String title, String path) {
        return MusicLyricManager.getInstance().getAndSaveLyric(mContext, artist, title, path);
    }

    public boolean getLyricFromNetByIdSync(long songId, String path) {
        return MusicLyricManager.getInstance().getAndSaveLyric(mContext, songId, path);
    }

    /**
     * Gets the same request num.
     *
     * @param artist
     *            the artist
     * @param title
     *            the title
     * @return the same request num
     */
    public int getSameRequestNum(String artist, String title) {
        // Not synchronized itself. It is called from cleanMessage while the controller lock is
        // held.
        int count = 0;
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).equals(artist + "-" + title)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clean request messages.
     */
    public synchronized void clearRequestMessages() {
        // mLockMap is left as is. A later request for the same key then counts 0 and gets a fresh
        // lock, so it can run alongside a task still holding the old one.
        mMessages.clear();
    }

    /**
     * Checks if is file exists.
     *
     * @param path
     *            the path
     * @return true, if is file exists
     */
    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Builds the lyric cache path for the given artist and title, keeping it inside the cache folder.
     */
    private static String buildSavePath(String baseDir, String artist, String title) {
        // baseDir must end with a separator. For example, base "/cache/lyric/", artist "A" and
        // title "B" give "/cache/lyric/A-B.lrc". Artist "AC/DC" stays inside the base and gives
        // the nested "/cache/lyric/AC/DC-B.lrc". Artist "../x" resolves outside the base and is
        // flattened to "/cache/lyric/.._x-B.lrc".
        String fileName = artist + "-" + title + ".lrc";
        String path = baseDir + fileName;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A trailing separator is added so that a sibling such as "/cache/lyricx" does not
            // pass as inside "/cache/lyric".
            if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            // use the flattened file name below
        }
        // Reached when the target is outside the base or canonicalization failed. Both kinds of
        // slash become "_".
        return baseDir + fileName.replace('/', '_').replace('\\', '_');
    }

    /**
     * Clean message.
     *
     * @param artist
     *            the artist
     * @param title
     *            the title
     */
    public synchronized void cleanMessage(String artist, String title) {
        // remove(Object) drops only the first matching entry. The lock goes only when the last
        // pending entry for the key is removed.
        mMessages.remove(artist + "-" + title);
        if (getSameRequestNum(artist, title) == 0) {
            mLockMap.remove(artist + "-" + title);
        }
    }
}
