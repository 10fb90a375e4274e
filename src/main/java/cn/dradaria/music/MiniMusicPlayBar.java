/*
 * Shows a compact now-playing bar: the current track title and artist, album art, a play/pause
 * button, a next button and a progress bar. It binds to the music playback service when attached
 * to a window and listens for play-state, metadata, album-art and screen on/off broadcasts, so
 * that each event redraws the bar from either the broadcast extras or direct service calls. A
 * Handler-driven loop moves the progress bar about once a second while playback runs. Play and
 * next taps are sent as broadcasts; their outcome returns through the same receiver. When the
 * queue is empty, the play button instead starts local songs or fetches a recommended list over
 * the network, guarded by an 8-second timeout timer.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaHotSongManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.ScrollForeverTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MiniMusicPlayBar extends RelativeLayout{

    private static final String TAG = "MusicPlayBarLayout";
    private Context mContext;
    private ImageView mAlbumView;
    private ScrollForeverTextView mLabelView, mArtistView;
    private ImageView mNextButton, mPlayButton;
    private RelativeLayout mContentLayout, mBtnUnion;
    private ProgressBar mProgress;
    /**
     * Starts at -1 and is not reassigned here, so refreshNow reads the live position from the
     * service while this stays negative.
     */
    private long mCurrentPos = -1;
    private long mDuration = -1;
    private CurrentAlbumImageManager mImageManager;
    /**
     * Projection for the audio content provider query in the play-button handler; of these columns
     * only "type" is read from the result.
     */
    String[] mCursorCols = new String[] {
            "_id", "artist", "album",
            "title", "data",
            "album_id", "artist_id", "type",
            "music_id", "song_id"
    };

    /**
     * Created in the constructor and used to post the progress Runnable, so progress ticks run on
     * the thread that built the view.
     */
    private Handler mHandler;
    /**
     * Path of the track whose album art was last requested; art is reloaded only when the service
     * reports a different path, and it is reset to null when the receiver is unregistered so art
     * is requested again after reattaching.
     */
    private String mCurrentPath = null;
    private NubiaHotSongManager mHotSongManager;
    /**
     * The pending recommended-song request, kept so that a new request or the load timeout can
     * cancel it.
     */
    private Task mGetHotSonglistTask = null;
    private HotSongListener mHotSongListener;
    private Timer mLoadTimer = null;
    /**
     * Set false when a fetch starts and true when the listener receives a non-null list, whatever
     * its status code; the timeout task reads it to decide whether to show the timeout toast.
     */
    private boolean mGetData = false;

    /**
     * Cancels any earlier timer before scheduling, so only the latest fetch can time out; the task
     * fires once after DATA_LOADING_TIMEOUT (8000 ms).
     */
    private void startLoadingTimer() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }
        mLoadTimer = new Timer();
        mLoadTimer.schedule(new LoadTimeoutTask(mLoadTimer), DATA_LOADING_TIMEOUT);
    }

    /**
     * Runs on the Timer's own thread, so it shows the toast through mUpdataUIHandler rather than
     * touching views directly; it receives its owning Timer so it can shut that timer down after
     * firing once.
     */
    private final class LoadTimeoutTask extends TimerTask {
        private final Timer mTimer;

        LoadTimeoutTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public void run() {
            if (null != mHandler) {
                // A fetch that has answered by now leaves mGetData true and gets no toast; any
                // queued toast message is removed first so a repeat timeout shows one toast, not
                // two.
                if (!mGetData) {
                    mUpdataUIHandler.removeMessages(TIMEOUT_TOAST);
                    mUpdataUIHandler.sendEmptyMessage(TIMEOUT_TOAST);
                }
            }

            // The request is cancelled even when data has arrived, so a slow second response
            // cannot start playback after the timeout.
            if (mGetHotSonglistTask != null) {
                mGetHotSonglistTask.cancel();
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }

    /**
     * Self-rescheduling progress tick: each run repaints and posts itself again after the delay
     * refreshNow returns, and the loop ends by itself once refreshNow returns -1.
     */
    private final Runnable mRefreshPos = new Runnable() {
        @Override
        public void run() {
            long nextRefresh = refreshNow();
            if (nextRefresh >= 0) {
                mHandler.postDelayed(this, nextRefresh);
            }
        }
    };

    /**
     * Returns the delay in ms before the next tick, or -1 when there is no service, no progress
     * bar or an empty queue, which stops the loop in mRefreshPos.
     */
    private long refreshNow() {
        long remaining = -1;
        if (mPlaybackService != null && mProgress != null && !isEmptyOfPlaybackService()) {
            // update the progress bar
            try {
                // While mCurrentPos is negative the position comes from the service on each tick.
                final long pos = mCurrentPos < 0 ? mPlaybackService.position() : mCurrentPos;
                mDuration = mPlaybackService.duration();
                // The buffering percentage is scaled by 10 onto the same 0-1000 range as the main
                // progress, e.g. 40 percent becomes 400.
                mProgress.setSecondaryProgress(mPlaybackService.getBufferingPrecent() * 10);
                // Aligns the next tick to the next whole second of playback, e.g. pos 12345 gives
                // 1000 - 345 = 655 ms.
                remaining = 1000 - (pos % 1000);
                // A zero or unknown duration would divide by zero, so the bar is reset to 0
                // instead; e.g. pos 60000 of 240000 gives 1000 * 60000 / 240000 = 250.
                if (pos >= 0 && mDuration > 0) {
                    mProgress.setProgress((int) (1000 * pos / mDuration));
                } else {
                    mProgress.setProgress(0);
                }
                // When playback has caught up with the buffered part (e.g. progress 250 with only
                // 200 buffered) the artist line shows the buffering text instead of the artist.
                if (mProgress.getProgress() >= mProgress.getSecondaryProgress()) {
                    mArtistView.setText(R.string.buffering);
                } else {
                    String artist = mPlaybackService.getArtistName();
                    setSongName(mPlaybackService.getTrackName());
                    BeanLog.v(TAG, "refreshnow," + artist);
                    setArtistName(artist);
                }
            } catch (RemoteException e) {
                // A failed remote call is retried after half a second instead of ending the loop.
                remaining = 500;
            }
        }
        return remaining;
    }

    /**
     * Removing pending callbacks first keeps a single tick loop alive even when this is called
     * several times in a row.
     */
    private void startUpdateProgress() {
        mHandler.removeCallbacks(mRefreshPos);
        mHandler.post(mRefreshPos);
    }

    private void stopUpdateProgress() {
        mHandler.removeCallbacks(mRefreshPos);
    }

    /**
     * Treats the service as empty, and so shows the idle layout, when it is missing, when a remote
     * call fails, when it has no current path, or when its queue is null or has no entries.
     */
    private boolean isEmptyOfPlaybackService() {
        if (mPlaybackService != null) {
            long[] queue = null;
            String path = null;
            try {
                queue = mPlaybackService.getQueue();
                path = mPlaybackService.getPath();
            } catch (RemoteException e) {
                return true;
            }
            if (path == null || queue == null || queue.length == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public MiniMusicPlayBar(Context context) {
        this(context, null);
    }

    public MiniMusicPlayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before initView, because initView looks up the child views it
     * has just added.
     */
    public MiniMusicPlayBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children direct descendants, so findViewById
        // on this view finds them.
        inflater.inflate(R.layout.music_player_bar, this, true);
        mContext = context;
        mHandler = new Handler();
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        // The image manager is fetched again on each attach because detach closes and drops it.
        mImageManager = CurrentAlbumImageManager.getInstance(mContext);
        // Binding casts the context to Activity, so the bar must be created with an Activity
        // context.
        bindServiceAndRegisteReceiver();
        registerTrackReceiverSafe();
        super.onAttachedToWindow();
    }

    /**
     * Calls the base setVisibility directly to hide the bar so it also takes no layout space.
     */
    public void forceGone() {
        super.setVisibility(View.GONE);
    }
    
    public void forceVisibility() {
        super.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tick loop is stopped first so no queued refresh runs against the view while the
        // service and caches are torn down.
        stopUpdateProgress();
        // The album image cache is flushed and closed here and the field cleared, which makes
        // later loadImage calls skip until the next attach or reconnect.
        if (mImageManager != null) {
            mImageManager.flushCache();
            mImageManager.closeCache();
            mImageManager = null;
        }
        // Unregistering also clears mCurrentPath, so album art is requested again after the next
        // attach.
        unregisterTrackReceiverSafe();
        unbindServiceAndUnRegisteReceiver();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Progress ticks only while the window is visible and the service reports playing and not
        // buffering; any other state, including a failed remote call (stack trace only), leaves or
        // stops the loop idle.
        if (visibility == View.VISIBLE) {
            try {
                if (mPlaybackService != null) {
                    int innerState = mPlaybackService.getInnerPlayerState();
                    boolean isPlaying = mPlaybackService.isPlaying();
                    // inner state 1 means the player is buffering
                    if (isPlaying && innerState != 1) {
                        startUpdateProgress();
                    } else {
                        stopUpdateProgress();
                    }
                } else {
                    stopUpdateProgress();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
          
        } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
            stopUpdateProgress();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    private void initView() {
        mProgress = (ProgressBar) findViewById(R.id.media_progress);
        mAlbumView = (ImageView) findViewById(R.id.album_view);
        mContentLayout = (RelativeLayout) findViewById(R.id.minibar_content);
        mLabelView = (ScrollForeverTextView) findViewById(R.id.label_text);
        mArtistView = (ScrollForeverTextView) findViewById(R.id.artist_text);
        mNextButton = (ImageView) findViewById(R.id.next_btn);
        mPlayButton = (ImageView) findViewById(R.id.play_btn);
        mBtnUnion = (RelativeLayout) findViewById(R.id.btn_union);
        setPlayView();
    }

    /**
     * Chooses one of three layouts: no service yet (default labels, play button does nothing),
     * service with an empty queue (play button starts local or recommended songs), or active
     * playback (play/pause and next send broadcasts). Each call replaces the click listeners, so
     * the latest state decides what a tap does.
     */
    private void setPlayView() {
        BeanLog.v(TAG, "set play view mini");
        // Before the service connects the next button is hidden and the play button's listener
        // does nothing, so taps are consumed without effect.
        if (mPlaybackService == null) {
            mNextButton.setVisibility(GONE);
            mPlayButton.setImageResource(R.drawable.mini_play_selector);
            mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
            setSongName(getResources().getString(R.string.mini_default_song));
            setArtistName(getResources().getString(R.string.mini_default_artist));
            mPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (isEmptyOfPlaybackService()) {
            // Empty queue: next is hidden, but the play icon still follows the service's playing
            // flag; a remote failure falls back to the play icon.
            mNextButton.setVisibility(GONE);
            try {
                mPlayButton
                        .setImageResource(mPlaybackService.isPlaying() ? R.drawable.mini_play_pause
                                : R.drawable.mini_play_selector);
            } catch (RemoteException e) {
                mPlayButton.setImageResource(R.drawable.mini_play_selector);
                e.printStackTrace();
            }
            mPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Songs on the device are preferred: if any local ids exist they are played
                    // from index 0 and no network is used.
                    long[] list = MusicUtils.getLocalIdlist(mContext);
                    doUmengEvent("minibar", "minibar", "open");
                    if (list != null && list.length > 0) {
                        MusicUtils.playAll(mContext, list, 0);
                    } else {
                        // A wifi check that throws is treated as not on wifi, which leads into the
                        // wifi-reminder path below when the preference is on.
                        boolean isConnected = NetworkHelper.isNetworkConnected(mContext);
                        boolean isWifiConnected = false;
                        try {
                            isWifiConnected = NetworkHelper.isWifiConnected(mContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With no local songs the order is: no network shows a toast; mobile data
                        // with the wifi-only preference on (default true) asks first; otherwise
                        // the recommended list is fetched at once.
                        if (!isConnected) {
                            ToastUtil.showMessage(getContext(), R.string.network_not_connected);
                        } else
                        if (!isWifiConnected
                                && MusicUtils.getBooleanPref(mContext,
                                        "only_wifi_download_switch", true)) {// not
                                                                                          // on
                                                                                          // wifi,
                                                                                          // check
                                                                                          // wifi
                                                                                          // remind
                                                                                          // setting
                            MusicUtils.createNetworkRemindDialog(mContext,
                                    new android.content.DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming the dialog turns the wifi-only preference
                                            // off for good, so later fetches skip the dialog.
                                            MusicUtils.setBooleanPref(mContext,
                                                    "only_wifi_download_switch", false);
                                            // The timeout is started before the request so a
                                            // request that never answers still ends with the
                                            // timeout toast after 8 seconds.
                                            startLoadingTimer();
                                            getHotSonglist();
                                            ToastUtil.showMessage(
                                                    mContext.getApplicationContext(),
                                                    R.string.close_wifi_remind,
                                                    Toast.LENGTH_SHORT);
                                            dialog.dismiss();
                                        }
                                    });
                        } else if (isWifiConnected || !MusicUtils.getBooleanPref(mContext,
                                "only_wifi_download_switch", true)) {
                            // Reached on wifi, or on mobile data once the wifi-only preference is
                            // off.
                            startLoadingTimer();
                            getHotSonglist();
                        }
                    }
                }
            });
            // With nothing queued, tapping the track area shows a toast instead of opening the
            // player screen.
            mContentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.showMessage(getContext(), R.string.playlist_is_empty);
                }
            });
            mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
            setSongName(getResources().getString(R.string.mini_default_song));
            setArtistName(getResources().getString(R.string.mini_default_artist));
            BeanLog.v(TAG, "set play view mini  2");
        } else {
            BeanLog.v(TAG, "set play view mini  2dd");
            // Active playback: both buttons are shown and wired to playback commands.
            mPlayButton.setVisibility(VISIBLE);
            mNextButton.setVisibility(VISIBLE);
            try {
                mPlayButton
                        .setImageResource(mPlaybackService.isPlaying() ? R.drawable.mini_play_pause
                                : R.drawable.mini_play_selector);
            } catch (RemoteException e) {
                mPlayButton.setImageResource(R.drawable.mini_play_selector);
                e.printStackTrace();
            }
            mPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUmengEvent("minibar", "minibar", "play_pause");
                    // These defaults stay in place when the shared service is missing or a remote
                    // call fails, and songId -1 is then used in the query below.
                    long songId = -1;
                    String artist = "";
                    String album = "";
                    String track = "";
                    if (MusicUtils.sService != null) {
                        try {
                            songId = MusicUtils.sService.getAudioId();
                            artist = MusicUtils.sService.getArtistName();
                            album = MusicUtils.sService.getAlbumName();
                            track = MusicUtils.sService.getTrackName();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean isAlreadyDownload = false;
                    Cursor playlistCursor = null;
                    // The id is queried against the app's own audio provider to find out whether
                    // the current song is local or needs a network source.
                    String songIdStr = String.valueOf(songId);
                    if (songIdStr != null && !TextUtils.isEmpty(songIdStr)) {
                        playlistCursor = mContext
                                .getContentResolver()
                                .query(Uri.parse("content://nubia.music.preset/audios"), mCursorCols,
                                        "_id=" + songIdStr, null, null);
                    }

                    // A song missing from the provider keeps isAlreadyDownload false, so it is
                    // handled like a song that needs the network.
                    if (playlistCursor != null && playlistCursor.moveToFirst()) {
                        final int internalSong = playlistCursor
                                .getInt(playlistCursor
                                        .getColumnIndexOrThrow("type"));
                        // type 0 is a local song
                        if (internalSong != 0) {
                            // A non-local song counts as available offline only when a file exists
                            // at the download path built from its artist, album and track.
                            String musicUri = MusicUtils
                                    .getDownLoadMusicPath(mContext, artist, album, track);
                            if (musicUri != null && !TextUtils.isEmpty(musicUri)) {
                                File file = new File(musicUri);
                                if (file.exists()) {
                                    isAlreadyDownload = true;
                                }
                            }
                        } else {
                            // Type 0 songs are always treated as playable offline.
                            isAlreadyDownload = true;
                        }

                    }

                    // The cursor is closed before the decision chain below, which does not read it
                    // again.
                    if (playlistCursor != null) {
                        playlistCursor.close();
                    }
                    // Pausing always goes through regardless of network. Starting playback with no
                    // network is refused only for songs not on the device; a downloaded or local
                    // song toggles anyway.
                    if (MusicUtils.isPlaying()) {
                        Intent musicIntent = new Intent("cn.dradaria.music.preset.musicservicecommand.togglepause");
                        mContext.sendBroadcast(musicIntent);
                    } else if (!isAlreadyDownload && !NetworkHelper.isNetworkConnected(mContext)) {
                        // e.g. a streamed song with no connection: nothing is sent, only this
                        // toast.
                        ToastUtil.showMessage(mContext, R.string.network_unavailable,
                                Toast.LENGTH_SHORT);
                    } else if (isAlreadyDownload && !NetworkHelper.isNetworkConnected(mContext)) {
                        // Local or already-downloaded songs start without a network.
                        Intent musicIntent = new Intent("cn.dradaria.music.preset.musicservicecommand.togglepause");
                        mContext.sendBroadcast(musicIntent);
                    } else {
                        // Only reached with a connection; a wifi check that throws counts as not
                        // on wifi.
                        boolean isWifiConnected = false;
                        try {
                            isWifiConnected = NetworkHelper.isWifiConnected(mContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A song that would stream over mobile data with the wifi-only preference
                        // on (default true) asks before playing; wifi, downloaded songs or a
                        // cleared preference toggle at once.
                        if (!MusicUtils.isPlaying()
                                && !isAlreadyDownload
                                && !isWifiConnected
                                && MusicUtils.getBooleanPref(mContext,
                                        "only_wifi_download_switch", true)) {// not
                                                                                          // on
                                                                                          // wifi,
                                                                                          // check
                                                                                          // wifi
                                                                                          // remind
                                                                                          // setting
                            MusicUtils.createNetworkRemindDialog(mContext,
                                    new android.content.DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming clears the wifi-only preference and then
                                            // sends the same toggle command the other branches
                                            // send.
                                            MusicUtils.setBooleanPref(mContext,
                                                    "only_wifi_download_switch", false);
                                            Intent musicIntent = new Intent(
                                                    "cn.dradaria.music.preset.musicservicecommand.togglepause");
                                            mContext.sendBroadcast(musicIntent);
                                            ToastUtil.showMessage(
                                                    mContext.getApplicationContext(),
                                                    R.string.close_wifi_remind,
                                                    Toast.LENGTH_SHORT);
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            Intent musicIntent = new Intent("cn.dradaria.music.preset.musicservicecommand.togglepause");
                            mContext.sendBroadcast(musicIntent);
                        }
                    }
                }
            });

            mNextButton.setImageResource(R.drawable.mini_next_play);
            mNextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUmengEvent("minibar", "minibar",
                            "next");
                    // Skipping is a broadcast as well; the bar is redrawn later when the resulting
                    // metadata broadcast arrives.
                    Intent musicIntent = new Intent("cn.dradaria.music.preset.musicservicecommand.next");
                    mContext.sendBroadcast(musicIntent);
                }
            });

            mContentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the context to Activity to report the hosting screen's class name,
                    // which again needs an Activity context.
                    doUmengEvent("minibar", "minibar_open",
                            ((Activity) mContext).getLocalClassName());
                    // CLEAR_TOP reuses an existing player screen from the back stack instead of
                    // stacking a new copy.
                    Intent intent = new Intent("cn.dradaria.music.preset.PLAYBACK_VIEWER")
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                }
            });
            // Labels come from the service here; a remote failure leaves whatever text was shown
            // before.
            try {
                String artist = mPlaybackService.getArtistName();
                String name = mPlaybackService.getTrackName();
                setArtistName(artist);
                setSongName(name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshPreBtn(int mode) {
    }

    /**
     * Redraws from a broadcast's extras: track, artist, album, innerstate and path. It returns
     * after setPlayView when the queue is empty or the intent is null, so the idle layout is kept.
     */
    private void refreshView(Intent intent) {
        // setPlayView runs first so the listeners and button states match the service before the
        // labels are overwritten from the intent.
        setPlayView();
        if (isEmptyOfPlaybackService()) {
            return;
        }
        if (mPlaybackService == null || intent == null) {
            return;
        }
        try {
            String songName = intent.getStringExtra("track");
            String artistName = intent.getStringExtra("artist");
            String album = intent.getStringExtra("album");
            int mode = intent.getIntExtra("mode", 2);

            setSongName(songName);
            setArtistName(artistName);
            // Innerstate 1 replaces the artist line set just above with the buffering text; any
            // other value keeps the artist.
            int innerState = intent.getIntExtra("innerstate", 0);
            if (innerState == 1) {
                mArtistView.setText(R.string.buffering);
            } else {
                setArtistName(artistName);
            }
            // A missing path clears the art to the default image; a new path loads art for the
            // broadcast's artist and album, while the same path leaves the current image
            // untouched.
            String path = intent.getStringExtra("path");
            if (path == null) {
                mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
                mCurrentPath = null;
            } else if (mCurrentPath == null || (mCurrentPath != null && !mCurrentPath.equals(path))) {
                // The default image is shown first so the previous track's art never lingers while
                // the new picture loads or when none is found.
                mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
                String pic120 = MusicUtils.queryMusicPic2(
                        this.getContext(),
                        artistName,
                        album,
                        getResources().getString(R.string.pic_120));
                if (!TextUtils.isEmpty(pic120) && mImageManager != null) {
                    mImageManager.loadImage(pic120, mAlbumView,
                            R.drawable.default_alubm_playbar);
                }
                // The path is recorded even when no picture URL was found, so the same track does
                // not query again on each broadcast.
                mCurrentPath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same redraw as refreshView(Intent) but with every value fetched from the service; it also
     * starts or stops the tick loop and sets the play icon, which the intent version leaves to the
     * receiver.
     */
    private void refreshView() {
        setPlayView();
        IMediaPlaybackService service = mPlaybackService;
        try {
            if (service != null) {
                String songName = mPlaybackService.getTrackName();
                String artistName = mPlaybackService.getArtistName();
                String album = mPlaybackService.getAlbumName();
                setSongName(songName);
                int innerState = mPlaybackService.getInnerPlayerState();
                if (innerState == 1) {
                    mArtistView.setText(R.string.buffering);
                } else {
                    setArtistName(artistName);
                }
                boolean isPlaying = mPlaybackService.isPlaying();
                // Ticks run only while playing and not buffering, matching
                // onWindowVisibilityChanged.
                if (isPlaying && innerState != 1) {
                    startUpdateProgress();
                } else {
                    stopUpdateProgress();
                }
                mPlayButton.setImageResource(mPlaybackService.isPlaying() ? R.drawable.mini_play_pause
                        : R.drawable.mini_play_selector);
                // Album art uses the same path-change check as refreshView(Intent), keyed on
                // mCurrentPath.
                String path = mPlaybackService.getPath();
                if (path == null) {
                    mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
                    mCurrentPath = null;
                } else if (mCurrentPath == null || (mCurrentPath != null && !mCurrentPath.equals(path))) {
                    mAlbumView.setImageResource(R.drawable.default_alubm_playbar);
                    String pic120 = MusicUtils.queryMusicPic2(
                            this.getContext(),
                            artistName,
                            album,
                            getResources().getString(R.string.pic_120));
                    if (!TextUtils.isEmpty(pic120) && mImageManager != null) {
                        mImageManager.loadImage(pic120, mAlbumView,
                                R.drawable.default_alubm_playbar);
                    }
                    mCurrentPath = path;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection callbacks drive the bar's state: until onServiceConnected runs, mPlaybackService
     * is null and setPlayView shows the disconnected layout.
     */
    private ServiceConnection mPlaybackServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Dropping the image manager stops album-art loads until the service reconnects. The
            // bar releases the old binding and rebinds at once.
            mPlaybackService = null;
            mImageManager = null;
            unbindServiceAndUnRegisteReceiver();
            bindServiceAndRegisteReceiver();
        }

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // Wraps the binder in the AIDL proxy; every later call on it can throw
            // RemoteException.
            mPlaybackService = IMediaPlaybackService.Stub.asInterface(binder);
            // The image manager is fetched again here because a disconnect cleared it.
            mImageManager = CurrentAlbumImageManager.getInstance(mContext);
            // setPlayView wires the buttons for the new state, then refreshView fills labels,
            // icon, art and the tick loop from the service.
            setPlayView();
            refreshView();
        }
    };

    /**
     * Guards register/unregister so the receiver is never registered twice or unregistered when
     * not registered, which would throw.
     */
    private boolean mRegReceiver = false;

    /**
     * Dispatches on the action: play-state and metadata changes redraw the bar, the album-change
     * action reloads art, and screen on/off starts or stops ticking.
     */
    private BroadcastReceiver mPlaybackStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("cn.dradaria.music.preset.playstatechanged")) {
                // With an empty queue the bar falls back to the idle layout and both progress
                // values go to 0.
                if (isEmptyOfPlaybackService()) {
                    setPlayView();
                    stopUpdateProgress();
                    mProgress.setProgress(0);
                    mProgress.setSecondaryProgress(0);
                } else {
                    // The play icon comes from the broadcast's playing extra (default false)
                    // rather than a remote call.
                    int mode = intent.getIntExtra("mode", 2);
                    refreshPreBtn(mode);
                    Boolean isPlaying = intent.getBooleanExtra("playing",
                            false);
                    final int stateDrawable = isPlaying ? R.drawable.mini_play_pause
                            : R.drawable.mini_play_selector;
                    mPlayButton.setImageResource(stateDrawable);
                    int innerState = intent.getIntExtra("innerstate", 0);
                    // Playing and not buffering (innerstate other than 1) starts ticking.
                    if (isPlaying && innerState != 1) {
                        startUpdateProgress();
                    } else {
                        // When paused or buffering, one refresh paints the final position before
                        // the loop stops.
                        refreshNow();
                        stopUpdateProgress();
                    }
                    if (innerState == 1) {
                        mArtistView.setText(R.string.buffering);
                    } else {
                        String artist = intent.getStringExtra("artist");
                        setArtistName(artist);
                    }
                    // refreshView(intent) then rewrites the title, artist and album art from the
                    // same extras.
                    refreshView(intent);
                }
            } else if (action.equals("cn.dradaria.music.preset.metachanged")) {
                // Metadata changes reset to the idle layout only when the queue has emptied;
                // otherwise refreshView(intent) alone updates the bar.
                if (isEmptyOfPlaybackService()) {
                    stopUpdateProgress();
                    mProgress.setProgress(0);
                    mProgress.setSecondaryProgress(0);
                    setPlayView();
                }
                // Runs in both cases; with an empty queue it returns right after setPlayView.
                refreshView(intent);
            } else if (action.equals("com.bean.music.preset.CurrentAlbumChange")) {
                // Reloads art for the service's current artist and album without checking the
                // path.
                updataCurrentAlbum();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Starts ticking whether or not music is playing; without a service or with an
                // empty queue the first tick returns -1 and the loop ends.
                startUpdateProgress();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stopUpdateProgress();
            }
        }
    };

    private IMediaPlaybackService mPlaybackService;
    private MusicUtils.ServiceToken mServiceToken;

    /**
     * Called on attach; the mRegReceiver flag makes repeat calls harmless.
     */
    private void registerTrackReceiverSafe() {
        if (mRegReceiver == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.dradaria.music.preset.playstatechanged");
            filter.addAction("cn.dradaria.music.preset.metachanged");
            filter.addAction("com.bean.music.preset.CurrentAlbumChange");
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // The filter is copied into a new IntentFilter before registering.
            getContext().registerReceiver(mPlaybackStateChangeReceiver, new IntentFilter(filter));
            mRegReceiver = true;
        }
    }

    /**
     * Called on detach; does nothing if the receiver was never registered.
     */
    private void unregisterTrackReceiverSafe() {
        if (mRegReceiver == true) {
            getContext().unregisterReceiver(mPlaybackStateChangeReceiver);
            // Clearing the path forces album art to be requested again after the next attach.
            mCurrentPath = null;
            mRegReceiver = false;
        }
    }

    /**
     * Keeps the token returned by the bind helper; unbindServiceAndUnRegisteReceiver hands the
     * same token back. Despite the names, neither method touches the broadcast receiver.
     */
    public void bindServiceAndRegisteReceiver() {
        mServiceToken = MusicUtils.bindToService((Activity) getContext(),
                mPlaybackServiceConnection);
    }

    /**
     * Passes the last stored token to the unbind helper; the token field is not cleared here.
     */
    public void unbindServiceAndUnRegisteReceiver() {
        BeanLog.d(TAG, "unbindServiceAndUnRegisteReceiver");
        MusicUtils.unbindFromService(mServiceToken);
    }

    /**
     * Applies orientation-specific right margins to the play button and the button group; an
     * undefined orientation leaves both at -1 and the margins unchanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int leftmergin = -1, rightmergin = -1;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftmergin = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ark_minibar_paddinggap_land);
            rightmergin = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ark_minibar_paddingright_land);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            leftmergin = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ark_minibar_paddinggap);
            rightmergin = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ark_minibar_paddingright);
        }
        // Both offsets are set together in each branch, so this check only skips orientations
        // other than landscape and portrait.
        if (leftmergin != -1 && rightmergin != -1) {
             RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayButton
             .getLayoutParams();
            // setMargins takes (left, top, right, bottom), so the gap value becomes the play
            // button's right margin.
            lp.setMargins(0, 0, leftmergin, 0);
            lp = (RelativeLayout.LayoutParams) mBtnUnion.getLayoutParams();
            lp.setMargins(0, 0, rightmergin, 0);
        }
    }

    /**
     * True only when the artist view exists and its current text equals the given string.
     */
    private boolean isSameArtistName(String name) {
        boolean ret = false;
        if (mArtistView != null && mArtistView.getText() != null
                && mArtistView.getText().equals(name)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Null shows the default artist; text already on screen is left alone so the scrolling label
     * is not restarted.
     */
    private void setArtistName(String name) {
        if (name == null) {
            mArtistView.setText(R.string.mini_default_artist);
        } else if (!isSameArtistName(name)) {
            // The media store's unknown marker is replaced by the localized unknown-artist text,
            // skipped when that text is already shown.
            if (MediaStore.UNKNOWN_STRING.equals(name)) {
                if (!isSameArtistName(mContext.getResources().getString(
                        R.string.unknown_artist_name))) {
                    mArtistView.setVisibility(VISIBLE);
                    mArtistView.setText(R.string.unknown_artist_name);
                }
            } else {
                mArtistView.setText(name);
                mArtistView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sets the title, or the default title for null, and skips the update when the label already
     * shows the same text.
     */
    private void setSongName(String name) {
        BeanLog.v(TAG, "set play view mini  3");
        BeanLog.v(TAG, "set play view mini  " + name);
        // Equal text is left unchanged so the scrolling title keeps its place.
        if (mLabelView != null && mLabelView.getText().equals(name)) {
            BeanLog.v(TAG, "set play view mini  4");
        } else {
            if (name != null) {
                mLabelView.setText(name);
            } else {
                mLabelView.setText(R.string.mini_default_song);
            }
        }
    }

    /**
     * Reloads album art for the service's current artist and album when the album-change broadcast
     * arrives.
     */
    private void updataCurrentAlbum() {
        String artist = null, album = null;
        if (mPlaybackService != null) {
            try {
                artist = mPlaybackService.getArtistName();
                album = mPlaybackService.getAlbumName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // An empty or unreadable artist skips the lookup, which keeps the image already shown.
            if (!TextUtils.isEmpty(artist)) {
                String pic120 = MusicUtils.queryMusicPic2(
                        this.getContext(),
                        artist,
                        album,
                        getResources().getString(R.string.pic_120));
                if (!TextUtils.isEmpty(pic120) && mImageManager != null) {
                    mImageManager.loadImage(pic120, mAlbumView,
                            R.drawable.default_alubm_playbar);
                }
            }
        }
    }

    private static final int TIMEOUT_TOAST = 1;
    /**
     * Created during field initialization on the thread that builds the view, so the timeout toast
     * posted from the Timer thread is shown on that thread.
     */
    private Handler mUpdataUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMEOUT_TOAST: {
                    ToastUtil.showMessage(mContext, R.string.timeout_toast);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Milliseconds the recommended-song fetch may take before the timeout task cancels it and
     * shows a toast.
     */
    private static final int DATA_LOADING_TIMEOUT = 8000;

    /**
     * Starts one recommended-song request: gets the manager once, reuses the listener while its
     * bar is still referenced, cancels any earlier request and clears mGetData before the new one.
     */
    private void getHotSonglist() {
        if(mHotSongManager == null){
            try {
                mHotSongManager = NubiaHotSongManager.getInstance(mContext.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A released listener no longer points at a bar, so a fresh one is made for this view.
        if (mHotSongListener == null || mHotSongListener.isReleased()) {
            mHotSongListener = new HotSongListener(this);
        }
        // Only the newest request stays live; an earlier one is cancelled before the new one
        // begins.
        if (mGetHotSonglistTask != null) {
            mGetHotSonglistTask.cancel();
        }
        // Must be cleared before the request starts so the timeout task can tell whether this
        // request answered.
        mGetData = false;
        mGetHotSonglistTask = mHotSongManager.getRecommendSongsSync(mHotSongListener);
    }

    /**
     * Holds the bar weakly so a slow response does not keep a detached bar in memory; after the
     * bar is collected, callbacks are ignored.
     */
    private static final class HotSongListener implements NubiaHotSongManager.IHotSongListener {
        private WeakReference<MiniMusicPlayBar> barRef;

        public HotSongListener(MiniMusicPlayBar bar) {
            barRef = new WeakReference<MiniMusicPlayBar>(bar);
        }

        /**
         * True once the weak reference has been cleared.
         */
        public boolean isReleased() {
            return barRef == null || barRef.get() == null;
        }

        @Override
        public void onGetMusicEntry(List<MusicEntry> list, int statusCode) {
            if (isReleased()) {
                return;
            }
            MiniMusicPlayBar bar = barRef.get();
            if (barRef != null && list != null) {
                // Any non-null list marks the fetch as answered, which suppresses the timeout
                // toast even when the status is an error.
                bar.mGetData = true;
                // Status 0 plays the list; any other status shows the data-error toast.
                if (statusCode == 0) {
                    bar.play((ArrayList<MusicEntry>) list);
                } else {
                    bar.showErrorMessage();
                }
            }
        }
    }

    /**
     * Plays the fetched entries, asking first when on mobile data with the wifi-only preference
     * on; an exception from the wifi check only prints a stack trace and nothing plays.
     */
    private void play(final ArrayList<MusicEntry> entries) {
        try {
            // The wifi-only preference defaults to true when unset, so the dialog shows unless it
            // was cleared.
            if (MusicUtils.getBooleanPref(mContext,
                    "only_wifi_download_switch", true)
                    && !NetworkHelper.isWifiConnected(mContext)) {
                    MusicUtils.createNetworkRemindDialog(getContext(),
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MusicUtils.setBooleanPref(getContext(),
                                            "only_wifi_download_switch", false);
                                    playHotSongs(entries);
                                    dialog.dismiss();
                                }
                            });
            } else {
                playHotSongs(entries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null or empty list; otherwise inserts the entries and plays them from the
     * first.
     */
    private void playHotSongs(final ArrayList<MusicEntry> entries) {
        if (entries != null && entries.size() > 0) {
            // Filled with each entry's index, e.g. 0, 1, 2 for three entries, and passed with the
            // entries to the bulk insert.
            final long[] ids = new long[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                ids[i] = i;
            }
            // The insert runs on a new background thread, and playback starts from that thread
            // once ids are returned.
            new Thread() {
                @Override
                public void run() {
                    long[] longs = MusicUtils.bulkInsertSongInfo2(mContext.getApplicationContext(),
                            entries, ids);
                    // A null or empty result from the insert starts nothing.
                    if (longs != null && longs.length > 0) {
                        MusicUtils.playAll(mContext.getApplicationContext(), longs, 0);
                    }
                }
            }.start();
        }
    }

    /**
     * Shown when the recommended-song response carries a non-zero status.
     */
    private void showErrorMessage() {
        ToastUtil.showMessage(mContext, R.string.data_exception);
    }

    /**
     * Sends a statistics event with a single key/value pair, and only when the statistics switch
     * is on.
     */
    private void doUmengEvent(final String event, final String key, final String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            final HashMap<String, String> mUmengMap = new HashMap<String, 
                    String>();
            mUmengMap.put(key, value);
            StatisticsEvent.onEvent(mContext, event, mUmengMap);
        }
    }
}
