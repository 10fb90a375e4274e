/*
 * Runs the playback queue: audio ids in mPlayList, the current index in mPlayPos, and a history of
 * earlier positions for stepping back in shuffle. Binder calls and broadcast commands change the
 * queue. openCurrent then loads the song at mPlayPos into the compat player's local or stream
 * player and records a play-history row. play starts the song once it is prepared, which for
 * streams happens later, in the onPrepared callback. Player callbacks post to the main-thread
 * handler, and most queue and state methods are synchronized on the service. Changes are saved to
 * preferences and nowplayings and announced by notifyChange broadcasts, which the widget also
 * receives.
 */
package cn.dradaria.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaCompatMediaPlayer;
import cn.dradaria.music.sdk.api.NubiaLocalPlayer;
import cn.dradaria.music.sdk.api.NubiaStreamPlayer;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.widget.MusicWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * Plays the queue of songs (audios._id of content://nubia.music.preset): local files through the
 * local player, online songs through the stream player. It keeps the queue, the position and the
 * play modes across restarts, writes a play-history row per song and tells the screens, the
 * widget and the notification what plays.
 */
public class MediaPlaybackService extends Service {
    private static final String TAG = "MediaPlaybackService";

    public static final String PREFIX = "cn.dradaria.music.preset.";
    public static final String SERVICECMD = "cn.dradaria.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String TOGGLEPAUSE_ACTION = PREFIX + "musicservicecommand.togglepause";
    public static final String NEXT_ACTION = PREFIX + "musicservicecommand.next";
    public static final String PREVIOUS_ACTION = PREFIX + "musicservicecommand.previous";
    public static final String NOTIFICATION_TOGGLEPAUSE_ACTION = PREFIX + "notification_togglepause";
    public static final String CLOSE_MUSIC_ACTION = "cn.dradaria.music.timer.closemusic";
    public static final String META_CHANGED = PREFIX + "metachanged";
    public static final String PLAYSTATE_CHANGED = PREFIX + "playstatechanged";
    public static final String QUEUE_CHANGED = PREFIX + "queuechanged";
    public static final String ALBUM_CHANGED = "com.bean.music.preset.CurrentAlbumChange";
    public static final String EXIT_ACTION = PREFIX + "service.exit";
    public static final String DIALOG_SHOW = PREFIX + "dialogshow";
    public static final String DIALOG_PLAY_ACTION = PREFIX + "dialog.playaction";
    public static final String PLAYBACK_VIEWER = PREFIX + "PLAYBACK_VIEWER";

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    public static final int MODE_RADIO = 1;
    public static final int MODE_NORMAL = 2;

    // fusion.MediaPlayerState's values
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_STARTED = 3;
    private static final int STATE_PAUSED = 5;

    private static final Uri AUDIOS_URI = Uri.parse("content://nubia.music.preset/audios");
    private static final Uri NOWPLAYINGS_URI = Uri.parse("content://nubia.music.preset/nowplayings");
    private static final Uri PLAYHISTORY_URI = Uri.parse("content://nubia.music.preset/playhistory");
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds a stream may stay in preparing before mStreamTimeout reports an error, that is
     * 30 seconds.
     */
    private static final long STREAM_TIMEOUT = 30000;

    /**
     * Bound to the main looper, so callbacks and the timeout run there; onDestroy clears
     * everything still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private SharedPreferences mPreferences;
    private NubiaCompatMediaPlayer mPlayer;

    /**
     * Audio ids in play order; the same id may appear more than once.
     */
    private long[] mPlayList = new long[0];
    /**
     * -1 means no current song; otherwise it is an index into mPlayList.
     */
    private int mPlayPos = -1;
    /**
     * Positions left by shuffle steps, newest last, which prev pops. Cleared whenever the queue or
     * the shuffle mode changes, because old positions could point to other songs.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<Integer>();
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    private int mPlayMode = MODE_NORMAL;

    private long mAudioId = -1;
    private String mTrackName;
    private String mArtistName;
    private String mAlbumName;
    private String mData;
    private String mSongId;
    private boolean mIsOnline;

    /**
     * What the user asked for; it can be true while a stream is still preparing and nothing sounds
     * yet.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * The player's state as this service tracks it, set by its own calls and callbacks rather than
     * read from the player.
     */
    private int mInnerState = STATE_IDLE;
    /** Counts the songs opened, so that a late prepare of an earlier stream is told apart. */
    private volatile int mOpenCount;
    private int mBufferPercent = 0;
    private int mServiceStartId = -1;

    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent, false);
        }
    };

    /**
     * Reports an error only if the song is still preparing; a prepare, or opening another song,
     * moves the state on or removes this callback.
     */
    private final Runnable mStreamTimeout = new Runnable() {
        @Override
        public void run() {
            if (mInnerState == STATE_PREPARING) {
                playError("online song " + mSongId + " did not start");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = getSharedPreferences("Music", Context.MODE_PRIVATE);
        mPlayer = new NubiaCompatMediaPlayer(this);
        // The callbacks are registered once, before reloadQueue opens the saved song.
        registerCallbacks();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICECMD);
        filter.addAction(TOGGLEPAUSE_ACTION);
        filter.addAction(NEXT_ACTION);
        filter.addAction(PREVIOUS_ACTION);
        filter.addAction(NOTIFICATION_TOGGLEPAUSE_ACTION);
        filter.addAction(CLOSE_MUSIC_ACTION);
        registerReceiver(mCommandReceiver, filter);
        // Restores the queue and loads the saved current song without playing it.
        reloadQueue();
    }

    @Override
    public void onDestroy() {
        // Drops pending callbacks, the stream timeout among them, before the player is released.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mCommandReceiver);
        // Saved before the player goes away, so the next start can reload the queue.
        saveQueue();
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        if (intent != null && intent.getAction() != null) {
            handleCommand(intent, false);
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void registerCallbacks() {
        // getPlayer switches the compat player's mode to reach each player, then restores the mode
        // of the current song.
        Object local = getPlayer(false);
        if (local instanceof NubiaLocalPlayer) {
            ((NubiaLocalPlayer) local).registerCallback(new NubiaLocalPlayer.INubiaLocalPlayerCallback() {
                @Override
                public void onPrepared() {
                }

                @Override
                public boolean onError(int what, int extra) {
                    return onPlayError("local player error " + what + "/" + extra);
                }

                @Override
                public void onCompletion() {
                    onTrackCompleted();
                }
            });
        }
        Object stream = getPlayer(true);
        if (stream instanceof NubiaStreamPlayer) {
            ((NubiaStreamPlayer) stream).registerCallback(new NubiaStreamPlayer.INubiaStreamPlayerCallback() {
                @Override
                public void onPrepared() {
                    // Captures the open count when the callback fires and compares it when the
                    // post runs. For example, if A's prepare is captured at 5 and the user skips
                    // to B before the post runs, mOpenCount is 6 and A's prepare is dropped.
                    final int openCount = mOpenCount;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (MediaPlaybackService.this) {
                                if (mInnerState != STATE_PREPARING || openCount != mOpenCount) {
                                    return;
                                }
                                mHandler.removeCallbacks(mStreamTimeout);
                                mInnerState = STATE_PREPARED;
                                // Starts only if play was asked for while preparing; otherwise the
                                // song waits in the prepared state.
                                if (mIsSupposedToBePlaying) {
                                    startPlayer();
                                }
                                notifyChange(PLAYSTATE_CHANGED);
                            }
                        }
                    });
                }

                @Override
                public boolean onError(int msg) {
                    return onPlayError("stream player error " + msg);
                }

                @Override
                public void onCompletion() {
                    onTrackCompleted();
                }

                @Override
                public void onBufferingUpdate(int percent) {
                    mBufferPercent = percent;
                }

                @Override
                public void onBufferingEnd() {
                    mBufferPercent = 100;
                }

                @Override
                public void onBlocked() {
                }

                @Override
                public void onSave(int status, String path) {
                }

                @Override
                public void onIsShowLink(boolean isShowLink) {
                }

                @Override
                public void onGetShowLink(String link) {
                }
            });
        }
    }

    /** The local or the stream player; the compat player hands out the one of its mode. */
    private Object getPlayer(boolean stream) {
        // Mode 1 selects the stream player and mode 0 the local one, matching how openCurrent
        // picks by mIsOnline.
        mPlayer.setMode(stream ? 1 : 0);
        Object player = mPlayer.getCurrentPlayer();
        mPlayer.setMode(mIsOnline ? 1 : 0);
        return player;
    }

    /**
     * Reports the error to the player as handled at once, and leaves the work to playError on the
     * main thread.
     */
    private boolean onPlayError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                playError(message);
            }
        });
        return true;
    }

    private synchronized void playError(String message) {
        BeanLog.e(TAG, message);
        // Going idle makes the next play reopen the song, since play calls openCurrent when the
        // state is idle.
        mInnerState = STATE_IDLE;
        if (mIsSupposedToBePlaying) {
            mIsSupposedToBePlaying = false;
            leaveForeground();
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    /** The service leaves the foreground, and its notification shows the song paused. */
    private void leaveForeground() {
        // false keeps the notification; the repost shows the play icon because every caller has
        // already cleared mIsSupposedToBePlaying.
        stopForeground(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                buildNotification());
    }

    private void onTrackCompleted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Repeat-one reopens the same position; otherwise next(false) follows the repeat
                // and shuffle rules for an automatic advance.
                if (mRepeatMode == REPEAT_CURRENT) {
                    openCurrentAndPlay();
                } else {
                    next(false);
                }
            }
        });
    }

    // ---------------------------------------------------------------- commands

    private void handleCommand(Intent intent, boolean confirmed) {
        String action = intent.getAction();
        // The widget's update command rebroadcasts the song and the play state without changing
        // either.
        if (SERVICECMD.equals(action)) {
            if (MusicWidget.CMDAPPWIDGETUPDATE.equals(intent.getStringExtra(CMDNAME))) {
                notifyChange(META_CHANGED);
                notifyChange(PLAYSTATE_CHANGED);
            }
        } else if (CLOSE_MUSIC_ACTION.equals(action)) {
            // The close-music action only pauses; the service keeps running.
            pause();
        } else if (TOGGLEPAUSE_ACTION.equals(action) || NOTIFICATION_TOGGLEPAUSE_ACTION.equals(action)) {
            if (mIsSupposedToBePlaying) {
                pause();
            } else if (confirmed || mayUseNetwork(action, mPlayPos)) {
                play();
            }
        } else if (NEXT_ACTION.equals(action)) {
            // In shuffle with more than one song, peekNext returns -1, which mayUseNetwork allows
            // because the random pick is not known yet.
            if (confirmed || mayUseNetwork(action, peekNext())) {
                next(true);
            }
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (confirmed || mayUseNetwork(action, peekPrevious())) {
                prev();
            }
        }
    }

    /**
     * An online song over mobile data while the user allows only Wi-Fi: asks through the app's
     * dialog, whose confirmation comes back through sendSyncHandler.
     */
    private boolean mayUseNetwork(String action, int pos) {
        // Out-of-range positions, such as -1 from peekNext, and local songs need no check.
        if (pos < 0 || pos >= mPlayList.length || !isOnline(mPlayList[pos])) {
            return true;
        }
        boolean wifi;
        try {
            wifi = NetworkHelper.isWifiConnected(this);
        } catch (Exception e) {
            // A failing Wi-Fi check counts as mobile data.
            wifi = false;
        }
        // The preference defaults to true, so while it is unset a song over mobile data asks
        // first.
        if (wifi || !MusicUtils.getBooleanPref(this, "only_wifi_download_switch", true)) {
            return true;
        }
        Intent dialog = new Intent(DIALOG_SHOW);
        dialog.putExtra(DIALOG_PLAY_ACTION, action);
        sendBroadcast(dialog);
        // The command is dropped here and runs again only if the dialog answers through
        // sendSyncHandler.
        return false;
    }

    private boolean isOnline(long audioId) {
        Cursor c = MusicUtils.query(this, AUDIOS_URI, new String[] { "type" }, "_id = ?",
                new String[] { String.valueOf(audioId) }, null);
        if (c == null) {
            return false;
        }
        try {
            // Type 1 marks an online song, the same test openCurrent uses; a missing row counts as
            // local.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- the queue

    private synchronized void open(long[] list, int position) {
        // The caller's array is cloned, so later changes to it don't reach the queue.
        mPlayList = list.clone();
        mHistory.clear();
        mPlayMode = MODE_NORMAL;
        // An out-of-range position picks a random song in shuffle, else the first. For example,
        // open(five ids, -1) with shuffle on plays one of positions 0 to 4.
        mPlayPos = position >= 0 && position < list.length ? position
                : (mShuffleMode == SHUFFLE_NORMAL ? mRandom.nextInt(list.length) : 0);
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        openCurrentAndPlay();
    }

    private synchronized void enqueue(long[] list, int action) {
        // With no current song (mPlayPos -1), any action appends the songs and starts the first
        // one in the queue.
        if (action == IMediaPlaybackService.LAST || mPlayPos < 0) {
            addToPlayList(list, mPlayList.length);
            if (mPlayPos < 0) {
                mPlayPos = 0;
                openCurrentAndPlay();
            }
        } else {
            // NEXT, NOW and any other action value insert right after the current song, and NOW
            // then moves onto the first inserted song. For example, queue [a, b, c] at position 0
            // with NOW [x, y] gives [a, x, y, b, c] and plays x.
            addToPlayList(list, mPlayPos + 1);
            if (action == IMediaPlaybackService.NOW) {
                mPlayPos++;
                openCurrentAndPlay();
            }
        }
        notifyChange(QUEUE_CHANGED);
    }

    private void addToPlayList(long[] list, int at) {
        long[] queue = new long[mPlayList.length + list.length];
        // Copies the head, then the new songs, then the tail; at must lie between 0 and the queue
        // length.
        System.arraycopy(mPlayList, 0, queue, 0, at);
        System.arraycopy(list, 0, queue, at, list.length);
        System.arraycopy(mPlayList, at, queue, at + list.length, mPlayList.length - at);
        mPlayList = queue;
        saveQueue();
    }

    /** Removes the positions first..last; returns how many were removed. */
    private synchronized int removeTracksInternal(int first, int last) {
        // The bounds are clamped after this check. For example, removeTracks(-3, 1) on five songs
        // removes positions 0 and 1 and returns 2.
        if (last < first || first >= mPlayList.length) {
            return 0;
        }
        first = Math.max(first, 0);
        last = Math.min(last, mPlayList.length - 1);
        boolean currentRemoved = mPlayPos >= first && mPlayPos <= last;
        long[] queue = new long[mPlayList.length - (last - first + 1)];
        System.arraycopy(mPlayList, 0, queue, 0, first);
        System.arraycopy(mPlayList, last + 1, queue, first, mPlayList.length - last - 1);
        mPlayList = queue;
        mHistory.clear();
        // A current song after the range shifts down by the removed count: position 6 with 2 to 3
        // removed becomes 4. A current song before the range keeps its position.
        if (mPlayPos > last) {
            mPlayPos -= last - first + 1;
        } else if (currentRemoved) {
            if (mPlayList.length == 0) {
                stopPlayback();
                mPlayPos = -1;
                clearTrackInfo();
            } else {
                // The song that followed the range now sits at first; if the range was the tail,
                // the position wraps to 0.
                mPlayPos = first < mPlayList.length ? first : 0;
                // openCurrent stops the player and clears the playing flag, so the flag is read
                // first in order to resume afterwards.
                boolean playing = mIsSupposedToBePlaying;
                openCurrent();
                if (playing) {
                    play();
                }
            }
            notifyChange(META_CHANGED);
        }
        saveQueue();
        notifyChange(QUEUE_CHANGED);
        return last - first + 1;
    }

    /** Removes the queue rows at these positions, the rows checked in the play manager. */
    private synchronized int removeListTracksInternal(long[] positions) {
        // Removed from the highest position down, so each removal leaves the lower positions still
        // valid: [3, 1] becomes [1, 3], and 3 is removed before 1.
        long[] rows = positions.clone();
        Arrays.sort(rows);
        int removed = 0;
        for (int i = rows.length - 1; i >= 0; i--) {
            removed += removeTracksInternal((int) rows[i], (int) rows[i]);
        }
        return removed;
    }

    private int peekNext() {
        if (mPlayList.length == 0) {
            return -1;
        }
        // In shuffle the next position is random, so -1 stands for unknown.
        if (mShuffleMode == SHUFFLE_NORMAL && mPlayList.length > 1) {
            return -1;
        }
        if (mPlayPos + 1 < mPlayList.length) {
            return mPlayPos + 1;
        }
        // Past the last song the peek wraps to 0, where next also lands, whether it then plays or
        // stops.
        return 0;
    }

    private int peekPrevious() {
        if (mShuffleMode == SHUFFLE_NORMAL && !mHistory.isEmpty()) {
            return mHistory.get(mHistory.size() - 1);
        }
        // Before the first song, going back wraps to the last.
        return mPlayPos > 0 ? mPlayPos - 1 : mPlayList.length - 1;
    }

    /** userAction: the user skipped, so the end of the queue wraps around whatever the repeat mode. */
    private synchronized void next(boolean userAction) {
        if (mPlayList.length == 0) {
            return;
        }
        // The current position is pushed to the history first. The pick is drawn again until it
        // differs from the current position, so with two songs shuffle alternates between them.
        if (mShuffleMode == SHUFFLE_NORMAL && mPlayList.length > 1) {
            mHistory.add(mPlayPos);
            int pos;
            do {
                pos = mRandom.nextInt(mPlayList.length);
            } while (pos == mPlayPos);
            mPlayPos = pos;
        } else if (mPlayPos + 1 < mPlayList.length) {
            mPlayPos++;
        } else if (userAction || mRepeatMode == REPEAT_ALL || mPlayMode == MODE_RADIO) {
            mPlayPos = 0;
        } else {
            // the end of the queue: stop on its first song
            mPlayPos = 0;
            // The first song is loaded so that play resumes from it, and the play-state broadcast
            // reports the stop.
            openCurrent();
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            return;
        }
        openCurrentAndPlay();
    }

    /** Radio channels only go forward. */
    private synchronized void prev() {
        if (mPlayList.length == 0 || mPlayMode == MODE_RADIO) {
            return;
        }
        // In shuffle, prev returns to the last position next left; with an empty history it steps
        // back by index as in normal mode.
        if (mShuffleMode == SHUFFLE_NORMAL && !mHistory.isEmpty()) {
            mPlayPos = mHistory.remove(mHistory.size() - 1);
        } else {
            mPlayPos = mPlayPos > 0 ? mPlayPos - 1 : mPlayList.length - 1;
        }
        openCurrentAndPlay();
    }

    /** The queue, into nowplayings and the "queue" preference, and the state beside it. */
    private void saveQueue() {
        StringBuilder queue = new StringBuilder();
        ContentValues[] rows = new ContentValues[mPlayList.length];
        for (int i = 0; i < mPlayList.length; i++) {
            // The preference holds the ids joined by ";": [12, 7, 12] becomes "12;7;12".
            // reloadQueue reads nowplayings, not this string.
            queue.append(i > 0 ? ";" : "").append(mPlayList[i]);
            rows[i] = new ContentValues();
            rows[i].put("audio_id", mPlayList[i]);
        }
        mPreferences.edit().putString("queue", queue.toString()).apply();
        saveState();
        try {
            // The table is emptied and refilled in queue order; reloadQueue reads it back ordered
            // by _id.
            getContentResolver().delete(NOWPLAYINGS_URI, null, null);
            getContentResolver().bulkInsert(NOWPLAYINGS_URI, rows);
        } catch (Exception e) {
            BeanLog.e(TAG, "saveQueue: " + e);
        }
    }

    /** The position and the play modes; the queue itself is unchanged. */
    private void saveState() {
        mPreferences.edit().putInt("curpos", mPlayPos).putInt("repeatmode", mRepeatMode)
                .putInt("shufflemode", mShuffleMode).apply();
    }

    /** The queue saved last time, read from nowplayings; songs deleted since are dropped. */
    private void reloadQueue() {
        mRepeatMode = mPreferences.getInt("repeatmode", REPEAT_NONE);
        mShuffleMode = mPreferences.getInt("shufflemode", SHUFFLE_NONE);
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = MusicUtils.query(this, NOWPLAYINGS_URI, new String[] { "audio_id" },
                "audio_id IN (SELECT _id FROM musicInfos)", null, "_id");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        mPlayList = new long[ids.size()];
        for (int i = 0; i < mPlayList.length; i++) {
            mPlayList[i] = ids.get(i);
        }
        int pos = mPreferences.getInt("curpos", 0);
        // A saved position outside the reloaded queue falls back to 0: curpos 9 with only four
        // surviving songs gives 0. An empty queue gives -1.
        mPlayPos = mPlayList.length == 0 ? -1 : (pos >= 0 && pos < mPlayList.length ? pos : 0);
        if (mPlayPos >= 0) {
            // The song is loaded but not played, and openCurrent still writes a history row for
            // it.
            openCurrent();
        }
    }

    // ---------------------------------------------------------------- playing

    private void clearTrackInfo() {
        mAudioId = -1;
        mTrackName = mArtistName = mAlbumName = mData = mSongId = null;
        mIsOnline = false;
    }

    /** Loads the song at mPlayPos into its player; returns false when it can't be opened. */
    private synchronized boolean openCurrent() {
        // Raised before anything else, so a pending stream prepare for the previous song no longer
        // matches.
        mOpenCount++;
        // Read before stopPlayback clears it; it is used only to leave the foreground when a local
        // file fails to open.
        boolean wasPlaying = mIsSupposedToBePlaying;
        stopPlayback();
        clearTrackInfo();
        if (mPlayPos < 0 || mPlayPos >= mPlayList.length) {
            return false;
        }
        Cursor c = MusicUtils.query(this, AUDIOS_URI,
                new String[] { "_id", "title", "artist", "album", "data", "type", "song_id" }, "_id = ?",
                new String[] { String.valueOf(mPlayList[mPlayPos]) }, null);
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            mAudioId = c.getLong(0);
            // Null name columns become "", so broadcasts and the notification carry no null names;
            // data and song_id may stay null.
            mTrackName = c.getString(1) == null ? "" : c.getString(1);
            mArtistName = c.getString(2) == null ? "" : c.getString(2);
            mAlbumName = c.getString(3) == null ? "" : c.getString(3);
            mData = c.getString(4);
            mIsOnline = c.getInt(5) == 1;
            mSongId = c.getString(6);
        } finally {
            c.close();
        }
        mPlayer.setMode(mIsOnline ? 1 : 0);
        if (mIsOnline) {
            // A stream only starts preparing here; onPrepared or the timeout moves it on, and play
            // waits for that.
            mInnerState = STATE_PREPARING;
            mBufferPercent = 0;
            ((NubiaStreamPlayer) mPlayer.getCurrentPlayer()).setDataSource(this, mSongId);
            mHandler.removeCallbacks(mStreamTimeout);
            mHandler.postDelayed(mStreamTimeout, STREAM_TIMEOUT);
        } else {
            boolean ok = ((NubiaLocalPlayer) mPlayer.getCurrentPlayer()).setDataSource(this, mData);
            // A local file counts as prepared as soon as setDataSource succeeds.
            mInnerState = ok ? STATE_PREPARED : STATE_IDLE;
            mBufferPercent = ok ? 100 : 0;
            // A failed local open still broadcasts, so the screens show the cleared song, and it
            // returns before any history row is written.
            if (!ok) {
                BeanLog.e(TAG, "can't open " + mData);
                if (wasPlaying) {
                    leaveForeground();
                }
                saveState();
                notifyChange(META_CHANGED);
                notifyChange(ALBUM_CHANGED);
                notifyChange(PLAYSTATE_CHANGED);
                return false;
            }
        }
        // Every successful open, including reloads and repeat-one replays, adds a history row with
        // the current time.
        ContentValues history = new ContentValues();
        history.put("history_audio_id", mAudioId);
        history.put("palytime", System.currentTimeMillis());
        getContentResolver().insert(PLAYHISTORY_URI, history);
        saveState();
        notifyChange(META_CHANGED);
        notifyChange(ALBUM_CHANGED);
        return true;
    }

    private void openCurrentAndPlay() {
        if (openCurrent()) {
            play();
        }
    }

    private synchronized void play() {
        // With a queue but no current position, playback starts at the first song.
        if (mPlayPos < 0 && mPlayList.length > 0) {
            mPlayPos = 0;
            openCurrent();
        }
        // mAudioId stays -1 when openCurrent failed, and then play does nothing.
        if (mAudioId < 0) {
            return;
        }
        // An idle player, after an error or a stop, is reopened; a preparing stream keeps its
        // state and starts when it is prepared.
        if (mInnerState == STATE_IDLE && !openCurrent()) {
            return;
        }
        mIsSupposedToBePlaying = true;
        // While a stream is preparing only the flag is set; onPrepared then calls startPlayer.
        if (mInnerState == STATE_PREPARED || mInnerState == STATE_PAUSED) {
            startPlayer();
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    private void startPlayer() {
        mPlayer.start();
        mInnerState = STATE_STARTED;
        // The service enters the foreground only once the player runs; the notification is built
        // after the flag is true, so it shows the pause icon.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private synchronized void pause() {
        if (mIsSupposedToBePlaying) {
            // A stream still preparing is not paused in the player, but clearing the flag keeps
            // onPrepared from starting it.
            if (mInnerState == STATE_STARTED) {
                mPlayer.pause();
                mInnerState = STATE_PAUSED;
            }
            mIsSupposedToBePlaying = false;
            leaveForeground();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private void stopPlayback() {
        mHandler.removeCallbacks(mStreamTimeout);
        // reset is skipped when already idle; clearing the flag means a stopped song must be
        // played again explicitly.
        if (mInnerState != STATE_IDLE) {
            mPlayer.reset();
        }
        mInnerState = STATE_IDLE;
        mIsSupposedToBePlaying = false;
    }

    private long position() {
        // Returns 0 while idle or preparing, when the player has no position yet.
        return mInnerState == STATE_STARTED || mInnerState == STATE_PAUSED || mInnerState == STATE_PREPARED
                ? mPlayer.getCurrentPosition() : 0;
    }

    private long duration() {
        // -1 marks an unknown duration.
        return mInnerState == STATE_IDLE || mInnerState == STATE_PREPARING ? -1 : mPlayer.getDuration();
    }

    private Notification buildNotification() {
        // The content intent opens the viewer within this package and clears any activities above
        // an existing instance of it.
        Intent viewer = new Intent(PLAYBACK_VIEWER).setPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);
        views.setTextViewText(R.id.notification_song, mTrackName);
        views.setTextViewText(R.id.notification_artist, mArtistName);
        views.setImageViewResource(R.id.notification_play_btn, mIsSupposedToBePlaying
                ? R.drawable.ark_widget_pause_normal : R.drawable.ark_widget_play_normal);
        views.setOnClickPendingIntent(R.id.notification_play_btn, commandIntent(NOTIFICATION_TOGGLEPAUSE_ACTION));
        views.setOnClickPendingIntent(R.id.notification_next_btn, commandIntent(NEXT_ACTION));
        views.setOnClickPendingIntent(R.id.notification_stop_btn, commandIntent(EXIT_ACTION));
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ark_ic_launcher)
                .setContent(views)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, viewer, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private PendingIntent commandIntent(String action) {
        // Every action uses request code 0; the intents differ by action, so each button keeps its
        // own PendingIntent.
        return PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private void notifyChange(String what) {
        Intent i = new Intent(what);
        i.putExtra("track", mTrackName);
        i.putExtra("artist", mArtistName);
        i.putExtra("album", mAlbumName);
        // path is the song id for an online song and the file path for a local one; netsongid is
        // set only for online songs.
        i.putExtra("path", mIsOnline ? mSongId : mData);
        i.putExtra("netsongid", mIsOnline ? mSongId : null);
        i.putExtra("mode", mPlayMode);
        i.putExtra("innerstate", mInnerState);
        i.putExtra("playing", mIsSupposedToBePlaying);
        if (META_CHANGED.equals(what)) {
            // a page opened later (the player's album and lyric pages) learns the song on registering
            sendStickyBroadcast(i);
        } else {
            sendBroadcast(i);
        }
        if (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what)) {
            // a widget's manifest receiver gets no implicit broadcast on newer platforms
            sendBroadcast(new Intent(i).setClass(this, MusicWidget.class));
        }
    }

    // ---------------------------------------------------------------- the binder

    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        @Override
        public void open(long[] list, int position) {
            // Null or empty lists are ignored, here and in openRadio and enqueue.
            if (list != null && list.length > 0) {
                MediaPlaybackService.this.open(list, position);
            }
        }

        @Override
        public void openRadio(long[] list, int channelType, String channelId, String channelName) {
            if (list != null && list.length > 0) {
                MediaPlaybackService.this.open(list, 0);
                // Radio mode is set after open, which resets the mode to normal, and a second
                // META_CHANGED carries the new mode.
                mPlayMode = MODE_RADIO;
                notifyChange(META_CHANGED);
            }
        }

        @Override
        public void enqueue(long[] list, int action) {
            if (list != null && list.length > 0) {
                MediaPlaybackService.this.enqueue(list, action);
            }
        }

        @Override
        public void openFile(String path) {
            String where = "data = ?";
            String arg = path;
            // A content URI of an audios row is looked up by its id; any other string is matched
            // against the data column as a file path.
            if (path != null && path.startsWith("content://nubia.music.preset/audios/")) {
                where = "_id = ?";
                arg = Uri.parse(path).getLastPathSegment();
            }
            Cursor c = MusicUtils.query(MediaPlaybackService.this, AUDIOS_URI, new String[] { "_id" }, where,
                    new String[] { String.valueOf(arg) }, null);
            long id = -1;
            if (c != null) {
                try {
                    id = c.moveToFirst() ? c.getLong(0) : -1;
                } finally {
                    c.close();
                }
            }
            // A path that is not in the library but is an existing file is inserted into
            // musicInfos, with the file name as title when the tags have none. The new row's id is
            // taken from the returned URI.
            if (id < 0 && path != null && new File(path).isFile()) {
                // a file handed in by another app joins the library as a local song
                Map<String, String> tags = MusicUtils.readTag(path);
                String title = tags.get("title");
                ContentValues values = new ContentValues();
                values.put("type", 0);
                values.put("data", path);
                values.put("title", TextUtils.isEmpty(title) ? new File(path).getName() : title);
                values.put("artist", tags.get("artist"));
                values.put("album", tags.get("album"));
                values.put("parent_path", new File(path).getParent());
                Uri uri = getContentResolver().insert(Uri.parse("content://nubia.music.preset/musicInfos"), values);
                id = uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
            }
            // Replaces the queue with that one song and plays it.
            if (id >= 0) {
                MediaPlaybackService.this.open(new long[] { id }, 0);
            }
        }

        @Override
        public long[] getQueue() {
            synchronized (MediaPlaybackService.this) {
                return mPlayList.clone();
            }
        }

        @Override
        public int getQueuePosition() {
            // Read without the lock, and it may be -1.
            return mPlayPos;
        }

        @Override
        public void setQueuePosition(int index) {
            synchronized (MediaPlaybackService.this) {
                // An out-of-range index is ignored.
                if (index >= 0 && index < mPlayList.length) {
                    mPlayPos = index;
                    openCurrentAndPlay();
                }
            }
        }

        @Override
        public int removeTracks(int first, int last) {
            return removeTracksInternal(first, last);
        }

        @Override
        public int removeListTracks(long[] positions) {
            return positions == null ? 0 : removeListTracksInternal(positions);
        }

        @Override
        public boolean isPlaying() {
            return mIsSupposedToBePlaying;
        }

        @Override
        public void stop() {
            stopPlayback();
            notifyChange(PLAYSTATE_CHANGED);
        }

        @Override
        public void play() {
            MediaPlaybackService.this.play();
        }

        @Override
        public long duration() {
            return MediaPlaybackService.this.duration();
        }

        @Override
        public long position() {
            return MediaPlaybackService.this.position();
        }

        @Override
        public long seek(long pos) {
            // Seeking needs a prepared player; -1 reports that the seek was refused.
            if (mInnerState == STATE_IDLE || mInnerState == STATE_PREPARING) {
                return -1;
            }
            long duration = mPlayer.getDuration();
            // Clamped to the range 0 to duration: seek(-500) goes to 0, and a seek past the end
            // goes to the duration.
            long to = Math.max(0, Math.min(pos, duration));
            mPlayer.seekTo((int) to);
            return to;
        }

        @Override
        public int getBufferingPrecent() {
            return mBufferPercent;
        }

        @Override
        public int getInnerPlayerState() {
            return mInnerState;
        }

        @Override
        public int getPlayMode() {
            return mPlayMode;
        }

        @Override
        public int getRepeatMode() {
            return mRepeatMode;
        }

        @Override
        public void setRepeatMode(int repeatMode) {
            // Stored as given, without a range check.
            mRepeatMode = repeatMode;
            saveState();
        }

        @Override
        public int getShuffleMode() {
            return mShuffleMode;
        }

        @Override
        public void setShuffleMode(int shuffleMode) {
            // Any value other than SHUFFLE_NONE turns shuffle on; the history is cleared because
            // its positions came from the old mode's steps.
            mShuffleMode = shuffleMode == SHUFFLE_NONE ? SHUFFLE_NONE : SHUFFLE_NORMAL;
            mHistory.clear();
            saveState();
        }

        @Override
        public long getAudioId() {
            return mAudioId;
        }

        @Override
        public String getCurrentNetSongId() {
            return mIsOnline ? mSongId : null;
        }

        @Override
        public String getTrackName() {
            return mTrackName;
        }

        @Override
        public String getArtistName() {
            return mArtistName;
        }

        @Override
        public String getAlbumName() {
            return mAlbumName;
        }

        @Override
        public String getPath() {
            // Null when no song is loaded.
            return mAudioId < 0 ? null : (mIsOnline ? mSongId : mData);
        }

        @Override
        public String getAbsolutePath() {
            return mAudioId < 0 || mIsOnline ? null : mData;
        }

        @Override
        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }

        @Override
        public void sendSyncHandler(final String action) {
            // Runs the command on the main thread as confirmed, which skips the network dialog.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleCommand(new Intent(action), true);
                }
            });
        }
    };
}
