/*
 * Drives the full-screen now-playing screen. It binds to the playback service, shows the service's
 * track, position, play state and mode in the views, and sends user actions back either as service
 * calls or as command broadcasts. Status broadcasts and a REFRESH message that reschedules itself
 * on mHandler keep the seek circle current, and both stop while the activity is stopped or the
 * screen is off. Favorite toggling runs on a query HandlerThread and background blurring runs on a
 * blur HandlerThread, and each hands its view updates back to the main thread through mHandler. A
 * more-menu popup is built from a provider query and maps row indexes to commands through MAP,
 * while a PopupTimeThread shows the sleep-timer countdown in its first row.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.IProgressLister;
import cn.dradaria.music.fusion.MusicWallpaperProxy;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.lyricmanager.MusicLyricManager;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaLyricManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.NewDrmProxy;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.BlurImageView;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ScrollForeverTextView;
import cn.dradaria.music.view.SeekCircleView;

import com.dradaria.blureffect.BlurEffect;
import com.dradaria.widget.NubiaAlertDialog;
import com.dradaria.widget.NubiaMorePopup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaPlaybackActivityJoygorNew extends BaseFragmentActivity
        implements View.OnClickListener, BlurImageView.IOnGetFinished {
    private static final String TAG = "MediaPlaybackActivity";
    /**
     * Request code for the system audio-effect panel; when it returns, onActivityResult calls
     * setSoundEffect so the icon shows whatever the user changed there.
     */
    private static final int REQUST_EFFECT = 11;
    /**
     * Request code that LyricSearchListener uses to start MultiLyricChoiceActivity. A result code
     * of 1 carries the chosen lyric under "path", and onActivityResult broadcasts it.
     */
    public static final int SEARCH_LYRIC_DIALOG = 10;
    
    private static final String AudioEffect_SRS = "srs";
    private static final String AudioEffect_DS = "dolby";
    /**
     * Parameter key that isDtsOn both queries from AudioManager and looks for among the returned
     * key=value pairs.
     */
    private static final String TRUMEDIA_ENABLE= "srs_cfg:trumedia_enable";

    /**
     * Compared with the provider's "type" column, which setXiamiLogo reads into mCurrentIdType; 0
     * marks a local file and 1 a network song.
     */
    private static final int AUDIO_TYPE_LOCAL = 0;
    private static final int AUDIO_TYPE_NET = 1;
    
    /**
     * Null until the service is bound or copied from MusicUtils.sService, and reset to null in
     * onStop and on disconnect, so every use checks it first.
     */
    private IMediaPlaybackService mService = null;
    /**
     * Seek target in milliseconds; -1 tells refreshNow to ask the service for the live position
     * instead.
     */
    private long mCurrentPos = -1;
    private NubiaAlertDialog mQuitBuilder;
    private NubiaMorePopup mNubiaMorePopup;
    /**
     * Countdown thread for the sleep-timer row of the more popup; it is replaced whenever the
     * popup opens and stopped when the popup is dismissed.
     */
    private PopupTimeThread mTimeThread;
    /**
     * Lines for the music-info dialog: creatMenu sizes it to 3 entries for network songs and 7 for
     * local ones. Indexes 0 to 2 are filled in creatMenu and 3 to 6 in getMusicInfo.
     */
    private String[] musicInfo = null;
    /**
     * Audio id taken from the service in updateTrackInfo. The menu, download, delete, ringtone and
     * add-to-playlist actions all key off it, and a negative value blocks the menu.
     */
    private long mCurrentId = -1;
    private String mCurrentNetId = null;
    /**
     * -1 until setXiamiLogo finds the current row in the provider, then AUDIO_TYPE_LOCAL or
     * AUDIO_TYPE_NET. It decides menu contents, download and ringtone refusals, and how sharing
     * finds an id.
     */
    private int mCurrentIdType = -1;
    private CurrentAlbumImageManager mImageManager;
    private float mBufferProgress = 0.0f;
    /**
     * While true, updateTrackInfo skips the default blur once when there is no artwork URL. The
     * metachanged broadcast and a configuration change set it back to true.
     */
    private boolean isFirstLoadAlbum = true;
    private HandlerThread mQueryThread;
    private FavHandler mAsyncHandler;
    private static final int ASYNC_FAV = 0x01;
    /**
     * Serialises doBlur, because mixBitmap draws into shared cached bitmaps and lazily decoded
     * overlays.
     */
    private Object mBlurLock = new Object();
    private BlurHandler mBlurHandler;
    private HandlerThread mBlurThread;
    /**
     * ALBUM_FRAGMENT or LYRIC_FRAGMENT, set by ReplaceFragmentMethod; with mUiStatus it picks the
     * bottom-button layout in setBottomChangeView.
     */
    private int mPlayAlbumOrLyric = 0;
    public static final int ALBUM_FRAGMENT = 0;
    public static final int LYRIC_FRAGMENT = 1;
    /**
     * Whether the lyric fragment is in offset-adjust mode. The play-mode button toggles it while
     * the lyric page shows, and it picks that button's background.
     */
    private boolean mIsLyricAdjust = false;
    private MusicCurrentLyricFragment mLyricFragment;
    private String[] mLyricArray;
    /**
     * 0 when the service reports mode 2 and 1 when it reports mode 1; updateRadioDisplay sets it
     * and setBottomChangeView switches on it.
     */
    private int mUiStatus = 0;
    private Context mContext = null;
    private String mMusicPath = null;
    /**
     * False only in mode 1; it is passed to the seek circle and the lyric fragment so neither
     * accepts seeks there.
     */
    private boolean mSeekable = true;
    private NubiaAlertDialog mInfoBuilder;
    private NubiaAlertDialog mDoubleSimBuilder;
    /**
     * Search-lyric dialog, built once by createSearchLyricDialog, then hidden and re-shown rather
     * than rebuilt; onDestroy dismisses it.
     */
    private NubiaAlertDialog builder;
    private NubiaAlertDialog mNotSamebuilder;
    private Task mSearchLyricTask = null;
    private MusicWallpaperProxy wallpaperMgr;

    String mCursorCols[] = new String[] {
            "_id", "artist", "album", "title", "data", "album_id", "artist_id", "type",
             "music_id", "song_id"
    };

    // binders
    private MusicUtils.ServiceToken mToken;

    // ui components
    private ImageView mPrev_Btn;
    private ImageView mPlay_Btn;
    private ImageView mNext_Btn;
    private ImageView mPlayModeBtn;
    private ImageView mFav;
    // display
    private ScrollForeverTextView mSongNameTextView;
    private ScrollForeverTextView mArtistName;
    private SeekCircleView mSeekCircleView;
    private String mSongName;

    private RelativeLayout mBackNameLayout;
    /**
     * Service play mode from getPlayMode or the "mode" broadcast extra; 2 is the normal layout and
     * 1 the layout where the previous button toggles favorite.
     */
    private int mMode;
    /**
     * When true, queueNextRefresh posts nothing; onStop and screen-off set it, while onStart's
     * bind, the onResume message and screen-on clear it.
     */
    private boolean mPaused;
    /**
     * True while mStatusListener is unregistered because the screen went off, so that screen-on
     * registers it again exactly once and onStop skips a second unregister.
     */
    private boolean mIntentDeRegistered = false;

    /**
     * What values for mHandler: REFRESH drives the position loop, QUIT shows the bind-failure
     * dialog and BLUR_RESULT delivers a mixed background bitmap.
     */
    private static final int REFRESH = 1;
    private static final int QUIT = 2;
    private static final int BLUR_RESULT = 4;
    private static final int REQUEST_MULTI_LYRIC = 10;
    
    /**
     * Local play-mode codes; getPlayMode derives them from the service's repeat and shuffle
     * values, and it never produces MODE_SORT.
     */
    private static final int MODE_SORT = 0;
    private static final int MODE_SHUFFLE = 1;
    private static final int MODE_SINGLE_REPEAT = 2;
    private static final int MODE_ALL_REPEAT = 3;
    private int mPlayMode = MODE_ALL_REPEAT;
    /**
     * What values for BlurHandler: blur with no source bitmap, or blur the bitmap carried in
     * msg.obj.
     */
    private static final int DO_BLUR_NULL = 0x001;
    private static final int DO_BLUR_NOT_NULL = 0x002;
    /**
     * Sent to mHandler when no usable blurred bitmap exists, so the root view blurs with no mix
     * bitmap.
     */
    private static final int DO_DEFAULT_BLUR = 10;
    private ImageView mBackMenu;
    private ImageView mMoreMenu;
    /**
     * Command ids stored in MAP. They are not list positions: the popup click index selects an
     * entry of MAP, and that entry selects the case in doMorePopup.
     */
    private static final int MENU_COMMOND_SET_TONE = 2;
    private static final int MENU_COMMOND_DOWNLOAD = 1;
    private static final int MENU_COMMOND_DELETE_ITEM = 3;
    private static final int MENU_COMMOND_MUSIC_INFO = 5;
    private static final int MENU_COMMOND_PLAYMANAGER = 7;
    private static final int MENU_COMMOND_ENDTIME_CLOSE_PLAYER = 8;
    private static final int MENU_COMMOND_ADD_TO_PLAYLIST = 9;
    /**
     * Only TIMER_END_CLOSE_FIFTEEN is used here, as the PendingIntent request code for the
     * close-music alarm, so cancel and set address the same alarm.
     */
    private static final int TIMER_END_CLOSE_FIFTEEN = 1;
    private static final int TIMER_END_CLOSE_FIFTEEN2 = 2;
    private static final int TIMER_END_CLOSE_FIFTEEN3 = 3;
    private static final int TIMER_END_CLOSE_FIFTEEN4 = 4;
    private static final int TIMER_END_CLOSE_FIFTEEN6 = 5;
    private static final int CANCLE_TIMER_END_CLOSE = 0;

    private static final long FIFTEEN_MINUTES = 15 * 60 * 1000L;
    private PlayMoreAdapter mPopAdapter;
    private Handler mTimeHandler = new Handler();
    
    //sound efffect button
    private ImageView mSoundEffectView = null;
    private String mEffectName = null;
    
    private long mDuration;
    /**
     * Command id for each row of the more popup, rebuilt by creatMenu. Its order must match the
     * string array shown, because mNubiaMorePopupListener reads MAP[which].
     */
    private int[] MAP;
    
    /**
     * Main-thread handler for delayed lifecycle work: onStart posts what 0 after 100 ms to
     * register receivers and bind, and onResume posts what 1 after 100 ms.
     */
    private final Handler sHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                // Clears the paused flag only while the status receiver is unregistered by
                // screen-off; the refresh loop itself restarts when the screen comes back on.
                case 1:
                    if (mIntentDeRegistered) {
                        mPaused = false;
                    }
                    break;
                // Registers the track and play-state listener and the screen on/off listener, then
                // binds to the service and starts the refresh loop. onStop undoes the
                // registrations and the binding.
                case 0:
                    IntentFilter f = new IntentFilter();
                    f.addAction("cn.dradaria.music.preset.playstatechanged");
                    f.addAction("cn.dradaria.music.preset.metachanged");
                    f.addAction("com.bean.music.preset.CurrentAlbumChange");
                    f.addAction("cn.dradaria.music.preset.update.link");
                    registerReceiver(mStatusListener,
                            new IntentFilter(f));
                    IntentFilter f1 = new IntentFilter();
                    f1.addAction(Intent.ACTION_SCREEN_ON);
                    f1.addAction(Intent.ACTION_SCREEN_OFF);
                    registerReceiver(mScreenTimeoutListener,
                            new IntentFilter(f1));
                    mIntentDeRegistered = false;
                    mPaused = false;
                    mToken = MusicUtils.bindToService(MediaPlaybackActivityJoygorNew.this,
                            serviceConnection);
                    // A null token means binding failed, so mHandler shows the QUIT dialog, which
                    // only finishes the activity.
                    if (mToken == null) {
                        mHandler.sendEmptyMessage(QUIT);
                    }
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Main-thread handler for the refresh loop, the bind-failure dialog and blur results posted
     * from the blur thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                // Each REFRESH redraws the position and queues the next one after the delay
                // refreshNow returns, so only one message is ever pending; queueNextRefresh ends
                // the loop when playback stops.
                case REFRESH:
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;

                case QUIT:
                    // Skipped once finishing, since showing a dialog on a finishing activity is
                    // pointless; the dialog cannot be cancelled, so the user must confirm to
                    // finish.
                    if (!isFinishing()) {
                        mQuitBuilder = CommonControlUtil.BeanMusicAlertDialog(MediaPlaybackActivityJoygorNew.this);
                        mQuitBuilder.setMyMessage(R.string.service_start_error_msg)
                                .setMyPositiveButton(R.string.service_start_error_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int which) {
                                                finish();
                                            }
                                        }).setMyCancelable(false).show();
                    }
                    break;
                // Runs on the main thread with the bitmap mixed by doBlur on the blur thread; the
                // root view takes it as its mix layer and blurs.
                case BLUR_RESULT:
                    Bitmap bmp = (Bitmap) msg.obj;
                    mRootView.setMixBitmap(bmp);
                    mRootView.startBlur();
                    break;
                case DO_DEFAULT_BLUR:
                    mRootView.setMixBitmap(null);
                    mRootView.startBlur();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listens for service status broadcasts. Metachanged means a new track, so it reloads all
     * track info; playstatechanged only updates mode and play state; the album-change action only
     * reloads track info.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context,
                final Intent intent) {
            String action = intent.getAction();
            BeanLog.v(TAG, "MediaPlaybackActivityJoygorNew action:" + action);
            if (action.equals("cn.dradaria.music.preset.metachanged")) {
                // update service changed in the activity
                mMode = intent.getIntExtra("mode", 2);
                // A new track resets this so a missing artwork URL does not trigger a default blur
                // on the first pass.
                isFirstLoadAlbum = true;
                updateRadioDisplay(mMode);
                updateTrackInfo();
                onPlayStateChange();
                // Paused: stop the loop and draw one frame so the position is correct. Playing:
                // queue a refresh after 1 ms, which replaces any pending one.
                try {
                    if (mService != null && !mService.isPlaying()) {
                        mHandler.removeMessages(REFRESH);
                        refreshNow();
                    } else if (mService != null && mService.isPlaying()) {
                        queueNextRefresh(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("cn.dradaria.music.preset.playstatechanged")) {
                mMode = intent.getIntExtra("mode", 2);
                updateRadioDisplay(mMode);
                onPlayStateChange();
                try {
                    if (mService != null && !mService.isPlaying()) {
                        mHandler.removeMessages(REFRESH);
                    } else if (mService != null && mService.isPlaying()) {
                        queueNextRefresh(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.bean.music.preset.CurrentAlbumChange")) {
                updateTrackInfo();
            }
        }
    };

    /**
     * Called when the user drags the seek circle; it seeks only inside the buffered part of the
     * stream.
     */
    private IProgressLister mProgressListener = new IProgressLister() {

        @Override
        public void onProgressChange(final float percentage) {
            if (mService != null) {
                mHandler.removeMessages(REFRESH);
                try {
                    int bufferProgress = mService.getBufferingPrecent();
                    // The service reports buffering as 0 to 100. With 60 buffered and a drag to
                    // 0.8, 0.6 is less than 0.8, so it shows a toast and does not seek.
                    if (((float) bufferProgress / 100.0f) < percentage) {
                        queueNextRefresh(100);
                        ToastUtil.showMessage(mContext, R.string.can_not_seek_outbuffer);
                    } else {
                        mSeekCircleView.setProgress(percentage);
                        // Example: a duration of 200000 ms and percentage 0.5 give a seek to
                        // 100000. mCurrentPos holds that target while queueNextRefresh runs, so a
                        // paused refresh shows it before it is reset to -1.
                        mCurrentPos = (long) (mDuration * percentage);
                        mService.seek(mCurrentPos);
                        queueNextRefresh(100);
                        mCurrentPos = -1;
                    }
                } catch (RemoteException e) {
                    // needn't handle it
                    e.printStackTrace();
                }
            }

        }

    };

    @Override
    protected void onCreate(final Bundle icicle) {

        super.onCreate(icicle);
        mContext = this;
        BeanLog.v(TAG, "ontest:++++++___");
        // Makes the hardware volume keys adjust music volume while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.audio_player_joygor_new);
        // The query thread and FavHandler exist before initView, because favorite clicks are
        // posted to mAsyncHandler.
        mQueryThread = new HandlerThread("MediaPlaybackActivityAsyncThread");
        mQueryThread.start();
        mAsyncHandler = new FavHandler(mQueryThread.getLooper(), this);
        initView();
        // Reuses an existing binding when one is already up, so the mode and radio layout show
        // before onServiceConnected arrives.
        if (MusicUtils.sService != null) {
            mService = MusicUtils.sService;
            try {
                mMode = mService.getPlayMode();
                updateRadioDisplay(mMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cache budget in bytes: maxMemory / 8 / 32, for example 256 MB gives 1 MB. sizeOf returns
        // byte counts, so a 400x400 ARGB_8888 bitmap (640000 bytes) fits one at a time.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        mDefaultBlurBackgroundList = new LruCache<String, Bitmap>(
                cacheSize / 32) {
            @Override
            protected int sizeOf(final String key, final Bitmap mapBitmap) {
            	BeanLog.v(TAG, "themecolor size mMapBitmap " + mapBitmap.getByteCount() / 1024);
                return mapBitmap.getByteCount();
            }
        };
    }

    /**
     * Finds and wires every view in the current layout. It runs again after a layout reload in
     * onConfigurationChanged, so it must not rely on state from an earlier inflation.
     */
    private void initView() {

        mBackNameLayout = (RelativeLayout) findViewById(R.id.play_song_art);
        mBackNameLayout.setOnClickListener(this);

        mArtistName = (ScrollForeverTextView) findViewById(R.id.artist);

        mSeekCircleView = (SeekCircleView) findViewById(R.id.seekbar);
        mSeekCircleView.setOnProgressLister(mProgressListener);

        mPlayModeBtn = (ImageView) findViewById(R.id.playmod_txt);
        mFav = (ImageView) findViewById(R.id.fav_txt);
        mPlayModeBtn.setOnClickListener(this);
        mFav.setOnClickListener(this);

        mPrev_Btn = (ImageView) findViewById(R.id.prev_btn);
        mPlay_Btn = (ImageView) findViewById(R.id.play_btn);
        mNext_Btn = (ImageView) findViewById(R.id.next_btn);
        mPrev_Btn.setOnClickListener(this);
        mPlay_Btn.setOnClickListener(this);
        mNext_Btn.setOnClickListener(this);
        mRootView = (NubiaColorView) findViewById(R.id.rootColor);
        mRootView.setEffectType(3);
        mRootView.lTickEntry = System.currentTimeMillis();
        mMoreMenu = (ImageView) findViewById(R.id.ark_more_menu);
        // Opens the popup only after creatMenu has built items. Any old countdown thread is asked
        // to stop before a new one starts, so two never write the timer row.
        mMoreMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mNubiaMorePopup != null && creatMenu()) {
                    mNubiaMorePopup.setAnchorView(v);                    
                    mNubiaMorePopup.show(MediaPlaybackActivityJoygorNew.this);
                    if (mTimeThread != null) {
                        mTimeThread.requestStop();
                    }
                    mTimeThread = new PopupTimeThread();
                    mTimeThread.start();
                }
            }
        });
        
        mShareMusic = (ImageView) findViewById(R.id.share_music);
        mShareMusic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareMusic();
            }
        });

        mSoundEffectView = (ImageView) findViewById(R.id.player_sound_adjust);
        // The effect button is only wired when MusicUtils reports effect control. setSoundEffect
        // then shows or hides it by effect type.
        if (MusicUtils.isHaveEffect_control(mContext)) {
            setSoundEffect();
            mSoundEffectView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    try {
                        doUmengEvent(getUmengEventId(), getUmengEventKey(), "audio_effect");
                        // Uses the platform audio-effect panel with the current audio session and
                        // music content type, for the result REQUST_EFFECT; any failure, such as
                        // no panel installed, is ignored.
                        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicUtils.getAudioSessionId());
                        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                        startActivityForResult(intent, REQUST_EFFECT);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
        }
        
        // After a configuration change the field is set to null first, so this lookup binds the
        // text view of the new layout.
        if (mSongNameTextView == null) {
            mSongNameTextView = (ScrollForeverTextView) findViewById(R.id.song_name);
        }
        
        if (!mSongNameTextView.getText().equals(mSongName)) {
            mSongNameTextView.setText(mSongName);
        }
        
        mBackMenu = (ImageView) findViewById(R.id.back_indictor);
        mBackMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
     
        // Shows the artist, title and play icon at once from an already-bound service, before the
        // new binding connects.
        if (MusicUtils.sService != null) {
            String artistName = "";
            String trackName = "";
            try {
                artistName = MusicUtils.sService.getArtistName();
                trackName = MusicUtils.sService.getTrackName();
                if (MusicUtils.sService.isPlaying()) {
                    mPlay_Btn.setImageResource(R.drawable.ark_playpage_pause_normal);
                } else {
                    mPlay_Btn.setImageResource(R.drawable.ark_playpage_play_normal);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mArtistName.setText(artistName);
            if (!mSongNameTextView.getText().equals(trackName)) {
                mSongNameTextView.setText(trackName);
            }
        }
        // mService is usually null here, so initPlayMode reads the preferences instead.
        initPlayMode();
        // The album fragment always shows first, so mPlayAlbumOrLyric starts as ALBUM_FRAGMENT.
        ReplaceFragmentMethod(ALBUM_FRAGMENT);
        setBottomChangeView();
        mNubiaMorePopup = new NubiaMorePopup(mContext);
        mNubiaMorePopup.setOnDismissListener(mDismissListener);
        // The popup's ListView is kept for PopupTimeThread, which finds the timer text in its
        // first child.
        mPopListView = mNubiaMorePopup.getListView();
        
        mXiamiMusic = (ScrollForeverTextView) findViewById(R.id.xiami_music);
        mXiamiLogo = (ImageView) findViewById(R.id.xiami_logo);
    }

    /**
     * Sets the bottom fav and play-mode buttons for each mix of mUiStatus and the shown fragment.
     * On the lyric page the fav button becomes a lyric search, and the play-mode button shows
     * adjust state.
     */
    private void setBottomChangeView() {
        switch (mUiStatus) {
            // Mode 1 on the album page hides both buttons, because the previous button carries the
            // favorite there.
            case 1:
                if (mPlayAlbumOrLyric == ALBUM_FRAGMENT) {
                    mFav.setVisibility(View.INVISIBLE);
                    mFav.setOnClickListener(null);
                    mPlayModeBtn.setVisibility(View.INVISIBLE);
                } else if (mPlayAlbumOrLyric == LYRIC_FRAGMENT) {
                    mFav.setVisibility(View.VISIBLE);
                    mFav.setOnClickListener(null);
                    mFav.setBackgroundResource(R.drawable.search);
                    mFav.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            createSearchLyricDialog();
                        }
                    });
                }
                break;
            case 0:
                if (mPlayAlbumOrLyric == ALBUM_FRAGMENT) {
                    mFav.setVisibility(View.VISIBLE);
                    mFav.setOnClickListener(null);
                    setFavView();
                    mPlayModeBtn.setVisibility(View.VISIBLE);
                    // The listener is detached while the image changes and then attached again,
                    // which also undoes the adjust-lyric listener ReplaceFragmentMethod sets.
                    mPlayModeBtn.setOnClickListener(null);
                    setPlayModeButtonImage();
                    mPlayModeBtn.setOnClickListener(this);
                    mPrev_Btn.setOnClickListener(this);
                } else if (mPlayAlbumOrLyric == LYRIC_FRAGMENT) {
                    mFav.setVisibility(View.VISIBLE);
                    mFav.setOnClickListener(null);
                    mFav.setBackgroundResource(R.drawable.search);
                    mFav.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            createSearchLyricDialog();
                        }
                    });
                    if (mIsLyricAdjust) {
                        mPlayModeBtn.setVisibility(View.VISIBLE);
                        mPlayModeBtn.setBackgroundResource(R.drawable.lyric_image_adjusting);
                    } else {
                        mPlayModeBtn.setVisibility(View.VISIBLE);
                        mPlayModeBtn.setBackgroundResource(R.drawable.lyric_image_adjust);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows the favorite state of the current audio id; a negative id disables the button rather
     * than querying the favorites list.
     */
    private void setFavView() {
        if (mService == null) {
            return;
        } else {
            long audioId = -1;
            try {
                audioId = mService.getAudioId();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            if (audioId < 0) {
                mFav.setEnabled(false);
            } else {
                mFav.setEnabled(true);
                if (MusicUtils.isListInFavoList(mContext, new long[] {audioId})) {
                    mFav.setBackgroundResource(R.drawable.has_favorite);
                } else {
                    mFav.setBackgroundResource(R.drawable.no_favorite);
                }
            }
            mFav.setOnClickListener(this);
        }
    }

    /**
     * Play and next go to the service as command broadcasts, not direct calls, so they work even
     * before the binding is up.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_pause");
                Intent mIntent = new Intent("cn.dradaria.music.preset.musicservicecommand.togglepause");
                mContext.sendBroadcast(mIntent);
                break;
            case R.id.fav_txt:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "fav_music");
                // The favorite toggle queries and writes the favorites list, so it runs on the
                // query thread through FavHandler.
                if (mAsyncHandler != null) {
                    mAsyncHandler.sendEmptyMessage(ASYNC_FAV);
                }
                break;
            case R.id.next_btn:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "next");
                Intent mIntentNext = new Intent("cn.dradaria.music.preset.musicservicecommand.next");
                mContext.sendBroadcast(mIntentNext);
                break;
            case R.id.play_song_art:
                finish();
                break;
            case R.id.prev_btn:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "pre");
                // The previous button has two jobs: in mode 2 it skips back, and in mode 1 it
                // toggles favorite, matching the icon updateRadioDisplay gives it.
                if (2 == mMode) {
                    Intent mIntentPrev = new Intent("cn.dradaria.music.preset.musicservicecommand.previous");
                    mContext.sendBroadcast(mIntentPrev);
                } else if (1 == mMode) {
                    if (mAsyncHandler != null) {
                        mAsyncHandler.sendEmptyMessage(ASYNC_FAV);
                    }
                }

                break;
            case R.id.playmod_txt:
                cyclePlayMode();
                break;
            default:
                break;
        }
    }

    /**
     * Runs favorite toggling on the query looper. The weak reference lets a queued message outlive
     * the activity without keeping it, and the message is dropped once the activity is gone.
     */
    private final static class FavHandler extends Handler {

        WeakReference<MediaPlaybackActivityJoygorNew> activityRef;

        public FavHandler(Looper looper, MediaPlaybackActivityJoygorNew activity) {
            super(looper);
            activityRef = new WeakReference<MediaPlaybackActivityJoygorNew>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case ASYNC_FAV:
                    if(activityRef != null && activityRef.get() != null) {
                        activityRef.get().setFavSong();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The "cn.dradaria.music.lyric" action saves path as the lyric for this song name and sends it as
     * "path". Any other action sends the string as a time adjustment under "time". Both carry
     * track, network id and artist.
     */
    private void sendLyricBroadcast(final Context context, final String action, final String path) {
        Intent intent = new Intent();
        if (action.equals("cn.dradaria.music.lyric")) {
            // Stores the chosen path in a string preference keyed by the song name, so the lyric
            // choice is kept per title.
            MusicUtils.setStringPref(mContext, mSongName, path);
            intent = new Intent("cn.dradaria.music.lyric");
            intent.putExtra("path", path);
        } else {
            intent.setAction("cn.dradaria.music.lyric.time.adjust");
            intent.putExtra("time", path);
        }
        intent.putExtra("track", mSongName);
        intent.putExtra("netsongid", mCurrentNetId);
        intent.putExtra("artist", mArtistName.getText());
        context.sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SEARCH_LYRIC_DIALOG:
                if (resultCode == 1) {
                    String path = data.getExtras().getString("path");
                    Intent intent = new Intent();
                    intent.setAction("cn.dradaria.music.lyric");
                    intent.putExtra("path", path);
                    intent.putExtra("track", mSongName);
                    intent.putExtra("netsongid", mCurrentNetId);
                    intent.putExtra("artist", mArtistName.getText());
                    // A newly picked lyric starts with no timing offset: the "<song>-lyric-offset"
                    // preference is reset to 0 before the broadcast.
                    MusicUtils.setIntPref(mContext, (mSongName + "-lyric-offset"), 0);
                    mContext.sendBroadcast(intent);
                }
                break;
            case REQUST_EFFECT:
                setSoundEffect();
                break;
            default:
                break;
        }
    }
    
    /**
     * Fetches lyric text from the network and saves it to a .lrc file. If the file name matches
     * the playing song it broadcasts it at once; otherwise it asks the user first.
     */
    public void getLyricFileAsync(final String artist, final String title, final String path) {
        MusicLyricManager.IMusicLyricManagerListener musicLyricManagerListener = new MusicLyricManager.IMusicLyricManagerListener() {
            @Override
            public void onResult(final int taskcode, final Object taskObj) {
                if (taskcode == 1) {
                    String content = (String) taskObj;
                    // Example: path "/sdcard/lyric/", artist "A", title "B" give
                    // "/sdcard/lyric/A-B.lrc".
                    final String lyricPath = path + artist + '-' + title + ".lrc";

                    int savefile = MusicLyricManager.getInstance().saveLyricToLocal(
                            content, lyricPath);
                    if (savefile == 1) {
                        // The file name must contain both the current song name and the displayed
                        // artist. Otherwise the lyric may belong to another track, so the user
                        // confirms before it is applied.
                        if(lyricPath.contains(mSongName) 
                                && lyricPath.contains(mArtistName.getText())) {                        
                            sendLyricBroadcast(mContext, "cn.dradaria.music.lyric", lyricPath);
                        } else {
                            mNotSamebuilder = CommonControlUtil
                                    .BeanMusicAlertDialog(mContext);
                            mNotSamebuilder.setMyMessage(R.string.lyric_mismatch);
                            mNotSamebuilder.setMyNegativeButton(R.string.cancel, null);
                            mNotSamebuilder.setMyPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendLyricBroadcast(mContext, "cn.dradaria.music.lyric",
                                                    lyricPath);
                                        }
                                    });
                            mNotSamebuilder.show();
                        }
                    } else {
                        // Both a failed save and a result code other than 1 end the same way: the
                        // fragment is told and a no-lyric toast shows.
                        mLyricFragment.showSearchResultToast();
                        ToastUtil.showMessage(mContext, R.string.lyric_none);
                    }
                } else {
                    mLyricFragment.showSearchResultToast();
                    ToastUtil.showMessage(mContext, R.string.lyric_none);
                }
            }
        };

        MusicLyricManager.getInstance().getLyricFromNetAsy(mContext,
                artist, title, musicLyricManagerListener);
    }

    /**
     * Runs on the query thread. It flips the favorite state of the current audio id and then asks
     * for the icon refresh that matches the mode.
     */
    private void setFavSong() {
        if (mService == null) {
            return;
        } else {
            long audioId = -1;
            try {
                audioId = mService.getAudioId();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            boolean isHasFavorite = MusicUtils.isListInFavoList(mContext,
                    new long[] {audioId});
            if (isHasFavorite) {
                MusicUtils.removeFavoList(mContext, audioId);
            } else {
                MusicUtils.addToPlayFavorite(mContext, new long[] {audioId});
            }
            // The icon updates post to mHandler, so they touch views on the main thread even
            // though this method runs on the query thread.
            if (2 == mMode) {
                setFavorButtonImage();
            } else if (1 == mMode) {
                setRadioFavorButtonImage();
            }

        }
    }

    /**
     * Sets the play or pause icon from isPlaying; a remote failure leaves the icon as it was.
     */
    private void onPlayStateChange() {
        // here to adjust view for playing or paused
        if (mService == null) {
            return;
        } else {
            try {
                if (mService.isPlaying()) {
                    mPlay_Btn.setImageResource(R.drawable.ark_playpage_pause_normal);
                } else {
                    mPlay_Btn.setImageResource(R.drawable.ark_playpage_play_normal);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode-1 version of the favorite refresh: the favorite state shows on the previous button. It
     * runs on mHandler after 20 ms, so callers on any thread end up on the main thread.
     */
    private void setRadioFavorButtonImage() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mService == null) {
                        return;
                    } else {
                        long audioId = -1;
                        try {
                            audioId = mService.getAudioId();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (audioId < 0) {
                            mPrev_Btn.setEnabled(false);
                        } else {
                            mPrev_Btn.setEnabled(true);
                            if (MusicUtils.isListInFavoList(mContext, new long[] {audioId})) {
                                mPrev_Btn.setImageResource(R.drawable.has_favorite);
                            } else {
                                mPrev_Btn.setImageResource(R.drawable.no_favorite);
                            }
                            setBottomChangeView();
                        }
                    }
                }
              }, 20);
        }
    }

    /**
     * Mode-2 favorite refresh for mFav, posted to mHandler with a 20 ms delay so view updates
     * happen on the main thread whoever calls it.
     */
    private void setFavorButtonImage() {
       if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mService == null) {
                        return;
                    } else {
                        
                        long audioId = -1;
                        try {
                            audioId = mService.getAudioId();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (audioId < 0) {
                            mFav.setEnabled(false);
                        } else {
                            mFav.setEnabled(true);
                            if (MusicUtils.isListInFavoList(mContext, new long[] {audioId})) {
                                mFav.setBackgroundResource(R.drawable.has_favorite);
                            } else {
                                mFav.setBackgroundResource(R.drawable.no_favorite);
                            }
                            setBottomChangeView();
                        }
                    }
                }
              }, 20);
        }
    }

    /**
     * Runs on the blur thread. It blurs the artwork, mixes it with the overlays and posts
     * BLUR_RESULT to mHandler. A null source, a failed blur or a failed mix all post
     * DO_DEFAULT_BLUR instead.
     */
    private void doBlur(final Bitmap bmp) {
        synchronized (mBlurLock) {
            if (bmp != null) {
            	BeanLog.v(TAG, "do blur not null");
                Bitmap copyBmp = BlurEffect.doBitmapGaussianBlurByDefault(bmp,
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
                if (copyBmp == null) {
                    mHandler.sendEmptyMessage(DO_DEFAULT_BLUR);
                } else {
                    Bitmap mixBmp = mixBitmap(copyBmp);
                    if (mixBmp == null) {
                        mHandler.sendEmptyMessage(DO_DEFAULT_BLUR);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = BLUR_RESULT;
                        msg.obj = mixBmp;
                        mHandler.sendMessage(msg);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(DO_DEFAULT_BLUR);
            }
        }
    }

    /**
     * Switches the layout between mode 1 and mode 2: button visibility, the previous-button icon,
     * seekability of the circle and lyric fragment, and mUiStatus. Other mode values change
     * nothing.
     */
    private void updateRadioDisplay(final int mode) {
        // Mode 1 hides fav and play mode and turns off seeking. A remote failure while reading the
        // audio id returns before mUiStatus and seekability are set.
        if (mode == 1) {
            mSeekable = false;
            mFav.setVisibility(View.GONE);
            mPlayModeBtn.setVisibility(View.GONE);
            mPrev_Btn.setImageResource(R.drawable.no_favorite);

            long audioId = -1;
            try {
                if (mService != null) {
                    audioId = mService.getAudioId();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            if (audioId < 0) {
                mPrev_Btn.setEnabled(false);
            } else {
                mPrev_Btn.setEnabled(true);
                if (MusicUtils.isListInFavoList(mContext, new long[] {audioId})) {
                    mPrev_Btn.setImageResource(R.drawable.has_favorite);
                } else {
                    mPrev_Btn.setImageResource(R.drawable.no_favorite);
                }
                setBottomChangeView();
            }
            if (mLyricFragment != null) {
                this.mLyricFragment.setSeekable(this.mSeekable);
            }
            this.mSeekCircleView.setSeekable(mSeekable);
            mUiStatus = 1;
            setBottomChangeView();
        } else if (mode == 2) {
            mSeekable = true;
            mFav.setVisibility(View.VISIBLE);
            mPlayModeBtn.setVisibility(View.VISIBLE);
            mPrev_Btn.setImageResource(R.drawable.ark_playpage_prev_normal);
            if (mLyricFragment != null) {
                this.mLyricFragment.setSeekable(this.mSeekable);
            }
            this.mSeekCircleView.setSeekable(mSeekable);
            mUiStatus = 0;
            setBottomChangeView();
        }
    }

    private String urlartist = "";
    private String lastUrlArtist = "";
    /**
     * update the current track's information
     */
    private void updateTrackInfo() {
        // update display if needed
        if (mService != null) {
            try {
                // A null path means nothing is loaded, so there is nothing to show and the screen
                // closes.
                if (mService.getPath() == null) {
                    finish();
                    BeanLog.d("test", "finish 2");
                    return;
                }
                mCurrentId = mService.getAudioId();
                mCurrentNetId = mService.getCurrentNetSongId();
                mMusicPath = mService.getAbsolutePath();
                mSongName = mService.getTrackName().trim();
                if (!mSongNameTextView.getText().equals(mSongName)) {
                    mSongNameTextView.setText(mSongName);
                }
                String artistName = mService.getArtistName().trim();
                String albumName = mService.getAlbumName().trim();
                // Looks up an artwork URL sized by the pic_400 resource; an empty result selects
                // the default-blur branch below.
                urlartist = MusicUtils.queryMusicPic2(
                        mContext, artistName, albumName,
                        getResources().getString(R.string.pic_400));
                
                // The literal "<unknown>" artist is swapped for the localized unknown-artist text
                // before display.
                if ("<unknown>".equals(artistName)) {
                    artistName = getString(R.string.unknown_artist_name);
                }
                mArtistName.setText(artistName);
                setFavorButtonImage();
                setBottomChangeView();
                
                // The image manager loads into blurImageView, whose callback onGetFinished passes
                // the bitmap to the blur thread.
                if (!TextUtils.isEmpty(urlartist)) {
                    if (mImageManager == null) {
                        mImageManager = CurrentAlbumImageManager.getInstance(mContext);
                    }
                    if (blurImageView == null) {
                        blurImageView = new BlurImageView(mContext);
                        blurImageView.setBitmapGet(this);
                    }
                    if (isFirstLoadAlbum) {
                        isFirstLoadAlbum = false;
                    }
                    // Loads only when the URL differs from the last one, so repeated metachanged
                    // broadcasts for the same artwork do not blur again.
                    if (!lastUrlArtist.equals(urlartist)) {
                        BeanLog.d(TAG, "loadImage urlartist=" + urlartist);
                        mImageManager.loadImage(urlartist, blurImageView, 0);
                        BeanLog.d("test", "MediaPlaybackActivityJoygorNew -- updateTrackInfo -- loadImage");
                        lastUrlArtist = urlartist;
                    }
                } else {
                    lastUrlArtist = "";
                    BeanLog.v(TAG, "artist,urlartist is null,doBlur:null," + artistName);
                    if (mBlurThread == null) {
                        mBlurThread = new HandlerThread("BlurThread");
                        mBlurThread.start();
                        mBlurHandler = new BlurHandler(mBlurThread.getLooper());
                    }
                    // On the first pass after a new track or configuration change the default blur
                    // is skipped once and the flag cleared; later passes with no artwork post
                    // DO_BLUR_NULL.
                    if (!isFirstLoadAlbum) {
                        mBlurHandler.sendEmptyMessage(DO_BLUR_NULL);
                    } else {
                        isFirstLoadAlbum = false;
                    }
                }
                // get the relative information of mService
                mDuration = mService.duration();

                // A duration of zero or less means unknown, shown as "00:00".
                if (mDuration <= 0) {
                    mSeekCircleView.setEndTime("00:00");
                } else {
                    mSeekCircleView.setEndTime(MusicUtils.makeTimeString(this, mDuration / 1000));
                }
                
                // Also sets mCurrentIdType from the provider, which the menu, download, ringtone
                // and sharing code read.
                setXiamiLogo(mCurrentId);
            } catch (RemoteException ex) {
                finish();
                BeanLog.d("test", "finish 1");
            }
        }
    }

    /**
     * Draws the current time, end time, progress and buffer level on the seek circle and returns
     * the delay before the next refresh. The delay is 1000 ms when there is no service or the call
     * fails.
     */
    private long refreshNow() {
        if (mService == null) {
            return 1000;
        }
        try {
            // A pending seek target in mCurrentPos wins over the service position, so the circle
            // shows where the user dropped it.
            long pos = mCurrentPos < 0 ? mService.position() : mCurrentPos;
            // The delay falls between 400 and 499 ms: position 12345 gives 400 + 45 = 445.
            long nextTime = 400 + pos % 100;
            mDuration = mService.duration();

            // set the mService relative information
            if (pos >= 0 && mDuration > 0) {
                // Update the text time
                if (pos < mDuration) {
                    mSeekCircleView.setCurrentTime(MusicUtils.makeTimeString(this, pos / 1000));
                } else {
                    mSeekCircleView.setCurrentTime(MusicUtils.makeTimeString(this,
                            mDuration / 1000));
                }

                mSeekCircleView.setEndTime(MusicUtils.makeTimeString(this, mDuration / 1000));
                // Progress is a fraction of duration: 90000 of 180000 ms gives 0.5. When the
                // position passes the duration the time text is capped at the duration.
                mSeekCircleView.setProgress((float) pos / mDuration);
            } else {
                mSeekCircleView.setCurrentTime("00:00");
                if (mDuration <= 0) {
                    mSeekCircleView.setEndTime("00:00");
                } else {
                    mSeekCircleView.setEndTime(MusicUtils.makeTimeString(this, mDuration / 1000));
                }

                mSeekCircleView.setProgress(0);
            }
            // The service reports buffering as 0 to 100; 0.01 scales it to the circle's 0 to 1
            // range, so 75 becomes 0.75.
            mBufferProgress = mService.getBufferingPrecent() * 0.01f;
            mSeekCircleView.setBufferProgress(mBufferProgress);
            return nextTime;
        } catch (RemoteException ex) {
            // needn't handle it
        }

        return 1000;
    }

    /**
     * Keeps at most one REFRESH pending. A stopped player gets one final refresh and no loop; a
     * playing one gets a new REFRESH after delay unless the screen is paused.
     */
    private void queueNextRefresh(final long delay) {
        try {
            if (mService != null) {
                // A failure asking isPlaying is only logged, and scheduling goes on as if playing.
                if (!mService.isPlaying()) {
                    refreshNow();
                    mHandler.removeMessages(REFRESH);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The pending REFRESH is removed before the new one is sent, so calls from broadcasts and
        // the loop never stack.
        if (!mPaused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    /**
     * Shuffle 1 or 2 always gives MODE_SHUFFLE. Otherwise repeat 1 gives single repeat, and any
     * other repeat value, such as 0 or 2, gives all repeat.
     */
    private void getPlayMode(int rpMode, int shuffleMode) {
        if (shuffleMode == 1 || shuffleMode == 2) {
            mPlayMode = MODE_SHUFFLE;
        } else {
            if (rpMode == 1) {
                mPlayMode = MODE_SINGLE_REPEAT;
            } else {
                mPlayMode = MODE_ALL_REPEAT;
            }
        }
    }

    /**
     * Without a service it reads the saved "repeatmode" and "shufflemode" preferences, forcing
     * unknown values to 0. With one, it reads the service modes and writes back the pair for the
     * derived mode.
     */
    private void initPlayMode() {
        if (mService == null) {
            SharedPreferences sp = getSharedPreferences("Music", Context.MODE_PRIVATE);
            int repeatmode = sp.getInt("repeatmode", 0);
            if (repeatmode != 2 && repeatmode != 1) {
                repeatmode = 0;
            }
            int shufflemode = sp.getInt("shufflemode", 0);
            if (shufflemode != 1 && shufflemode != 2) {
                shufflemode = 0;
            }
            getPlayMode(repeatmode, shufflemode);

        } else {
            try {
                getPlayMode(mService.getRepeatMode(), mService.getShuffleMode());
                // Writing back normalises the service. For example repeat 0 and shuffle 0 map to
                // MODE_ALL_REPEAT, so the service is set to repeat 2 and shuffle 0.
                switch (mPlayMode) {
                    case MODE_SHUFFLE:
                        mService.setShuffleMode(1);
                        mService.setRepeatMode(2);
                        break;
                    case MODE_SINGLE_REPEAT:
                        mService.setRepeatMode(1);
                        mService.setShuffleMode(0);
                        break;
                    case MODE_ALL_REPEAT:
                        mService.setRepeatMode(2);
                        mService.setShuffleMode(0);
                        break;

                    default:
                        break;
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Plays the file or URI this activity was started with, then refreshes the track and position.
     * Without intent data it only refreshes.
     */
    private void startPlayback() {
        if (mService == null) {
            return;
        }
        Uri uri = getIntent().getData();
        if (uri != null && uri.toString().length() > 0) {
        	BeanLog.v(TAG, "uri not null");

            String mFilename;
            // A file: URI is opened by its path, and any other scheme by the full URI string.
            if ("file".equals(uri.getScheme())) {
                mFilename = uri.getPath();
            } else {
                mFilename = uri.toString();
            }
            try {
                mService.stop();
                mService.openFile(mFilename);
                mService.play();
                // Replacing the intent keeps a later reconnect, such as after onStop and onStart,
                // from opening and restarting the same URI.
                setIntent(new Intent());
            } catch (Exception ex) {
                // do nothing
            }
        }
        updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);
    }

    /**
     * Cycles shuffle, then single repeat, then all repeat, then shuffle again, setting the
     * matching service pair. MODE_SORT falls to default and stays unchanged.
     */
    private void cyclePlayMode() {
        if (mService != null) {
            try {
                switch (mPlayMode) {
                    case MODE_SHUFFLE:
                        doUmengEvent(getUmengEventId(), getUmengEventKey(), "single_repeat");
                        mPlayMode = MODE_SINGLE_REPEAT;
                        mService.setRepeatMode(1);
                        mService.setShuffleMode(0);
                        break;
                    case MODE_SINGLE_REPEAT:
                        doUmengEvent(getUmengEventId(), getUmengEventKey(), "all_repeat");
                        mPlayMode = MODE_ALL_REPEAT;
                        mService.setRepeatMode(2);
                        mService.setShuffleMode(0);
                        break;
                    case MODE_ALL_REPEAT:
                        doUmengEvent(getUmengEventId(), getUmengEventKey(), "shuffle");
                        mPlayMode = MODE_SHUFFLE;
                        mService.setShuffleMode(1);
                        mService.setRepeatMode(2);
                        break;

                    default:
                        break;
                }
                setPlayModeButtonImage();
                setBottomChangeView();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * MODE_SORT has no icon, so the button keeps its last background in that mode.
     */
    private void setPlayModeButtonImage() {
        switch (mPlayMode) {
            case MODE_SORT:
                break;
            case MODE_SHUFFLE:
                mPlayModeBtn.setBackgroundResource(R.drawable.new_ic_shuffle);
                break;
            case MODE_SINGLE_REPEAT:
                mPlayModeBtn.setBackgroundResource(R.drawable.new_ic_singlecycle);
                break;
            case MODE_ALL_REPEAT:
                mPlayModeBtn.setBackgroundResource(R.drawable.new_ic_sort);
                break;
            default:
                break;
        }

    }

    /**
     * Registration and binding wait 100 ms on sHandler (what 0) instead of running here.
     */
    @Override
    public void onStart() {
        super.onStart();
        BeanLog.v(TAG, "onStart");
        Message msg = sHandler.obtainMessage(0);
        sHandler.sendMessageDelayed(msg, 100);

    }

    /**
     * Stops the refresh loop, unregisters both receivers and unbinds; mService becomes null, so
     * later callbacks see no service until onStart binds again.
     */
    @Override
    public void onStop() {
        mPaused = true;
        // When screen-off already unregistered mStatusListener, the second unregister is skipped;
        // the try also absorbs the error from an unregister that was never matched.
        if (!mIntentDeRegistered) {
            mHandler.removeMessages(REFRESH);
            try {
                unregisterReceiver(mStatusListener);
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            unregisterReceiver(mScreenTimeoutListener);
        } catch (Exception e) {
            // ignore
        }

        MusicUtils.unbindFromService(mToken);
        mService = null;
        super.onStop();
    }

    /**
     * Stops the countdown thread, clears the lyric listener's reference, quits both HandlerThreads
     * after dropping their queued messages, releases image and wallpaper memory, and dismisses
     * every dialog.
     */
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeThread != null) {
            mTimeThread.requestStop();
            mTimeThread = null;
        }
        
        if(searchLyricListener != null) {
            searchLyricListener.clearRef();
        }
        
        if (mQuitBuilder != null) {
            mQuitBuilder.dismiss();
        }

        if (mQueryThread != null) {
            // Queued messages are removed before the looper quits, so a pending favorite toggle
            // does not run during teardown.
            mAsyncHandler.removeCallbacksAndMessages(null);
            mAsyncHandler = null;
            mQueryThread.quit();
            mQueryThread = null;
        }

        if (builder != null) {
            builder.dismiss();
            builder = null;
            BeanLog.v(TAG, "dismiss builder");
        }

        if (wallpaperMgr != null) {
            wallpaperMgr.clearMusicWallpaperMem();
        }

        if (mBlurThread != null) {
            mBlurHandler.removeCallbacksAndMessages(null);
            mBlurHandler = null;
            mBlurThread.quit();
            mBlurThread = null;
        }

        if (mImageManager != null) {
            mImageManager.closeCache();
        }
        
        if (mInfoBuilder != null) {
            mInfoBuilder.dismiss();
        }
        
        if (mDoubleSimBuilder != null) {
            mDoubleSimBuilder.dismiss();
        }
        
        if (mNotSamebuilder != null) {
            mNotSamebuilder.dismiss();
        }

        if (mNubiaMorePopup != null) {
            mNubiaMorePopup.dismiss();
            mNubiaMorePopup = null;
        }
    }

    /**
     * Only pauses the countdown thread, which leaves its loops; onResume then starts a new thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mTimeThread != null && !mTimeThread.isStopped()) {
            mTimeThread.requestPause();
        }
    }
    
    /**
     * Sends sHandler what 1 after 100 ms and restarts a paused countdown. It takes the shared
     * service if set and redraws the position at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Message msg = sHandler.obtainMessage(1);
        sHandler.sendMessageDelayed(msg, 100);

        if (mTimeThread != null && mTimeThread.isPaused()) {
            mTimeThread = new PopupTimeThread();
            mTimeThread.start();
        }
        
        if (mService == null) {
            mService = MusicUtils.sService;
        }
        refreshNow();
       
    }

    /**
     * On connect it syncs play mode, favorite icon, bottom buttons and play icon, runs
     * startPlayback, then applies the service mode. With no audio id, not playing and no path, it
     * finishes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName classname,
                final IBinder obj) {
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            initPlayMode();
            setFavorButtonImage();
            setBottomChangeView();
            onPlayStateChange();
            startPlayback();
            try {
                mMode = mService.getPlayMode();
                updateRadioDisplay(mMode);
                // Any one of a valid audio id, active playback or a loaded path is enough to stay
                // open.
                if ((mService.getAudioId() >= 0 || mService.isPlaying())
                        || mService.getPath() != null) {
                    if (mMode == 2) {
                        mPlayModeBtn.setVisibility(View.VISIBLE);
                    }
                    setPlayModeButtonImage();
                    setBottomChangeView();
                } else {
                    finish();
                }
            } catch (RemoteException ex) {
                finish();
            }
        }

        // Losing the service closes the screen, since every control depends on it.
        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            mService = null;
            finish();
        }
    };

    /**
     * Builds the more popup for the current track and reports whether it has rows to show. A
     * missing service, a negative audio id or no provider row gives false.
     */
    private boolean creatMenu() {
        String[] items = null;
        // A negative mCurrentId means no track info is loaded yet, so no menu is built.
        if (mService == null || mCurrentId < 0) {
            BeanLog.v(TAG, "getid:" + mCurrentId);
            return false;
        } else {
            BeanLog.v(TAG, "getid:" + mCurrentId);
            Uri uri = Uri.parse("content://nubia.music.preset/audios");
            String selection = "_id = " + mCurrentId;
            String[] cols = new String[] {
                    "data", "size",
                    "duration",
                    "album", "artist",
                    "parent_path"
            };
            Cursor cursor = getContentResolver().query(uri, cols, selection,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Network songs get 3 info lines and no delete entry; mode 1 also drops the
                // play-manager entry. Every MAP variant starts with the sleep-timer command, which
                // PopupTimeThread relies on for its first row.
                if (mCurrentIdType == AUDIO_TYPE_NET) {
                    musicInfo = new String[3];
                    if (mMode == 1) {
                        MAP = new int[] {
                                MENU_COMMOND_ENDTIME_CLOSE_PLAYER, MENU_COMMOND_ADD_TO_PLAYLIST,
                                MENU_COMMOND_SET_TONE,
                                MENU_COMMOND_DOWNLOAD, MENU_COMMOND_MUSIC_INFO
                        };
                        items = getResources().getStringArray(R.array.ark_playpage_more_radio);
                    } else {
                        MAP = new int[] {
                                MENU_COMMOND_ENDTIME_CLOSE_PLAYER, MENU_COMMOND_ADD_TO_PLAYLIST,
                                MENU_COMMOND_SET_TONE,
                                MENU_COMMOND_DOWNLOAD, MENU_COMMOND_MUSIC_INFO, MENU_COMMOND_PLAYMANAGER
                        };
                        items = getResources().getStringArray(R.array.ark_playpage_more_online);
                    }
                } else {
                    // Local files get the delete entry and the full 7-line info, with path, file
                    // name, duration and size from getMusicInfo.
                    MAP = new int[] {
                            MENU_COMMOND_ENDTIME_CLOSE_PLAYER, MENU_COMMOND_ADD_TO_PLAYLIST,
                            MENU_COMMOND_SET_TONE, MENU_COMMOND_MUSIC_INFO, MENU_COMMOND_PLAYMANAGER,
                            MENU_COMMOND_DELETE_ITEM
                    };
                    
                    items = getResources().getStringArray(R.array.ark_playpage_more);
                    musicInfo = new String[7];
                    getMusicInfo(cursor);
                }
               
                // The first three info lines come from the displayed title and artist and the
                // provider's album, with an empty album shown as unknown.
                musicInfo[0] = getString(R.string.music_info_title) + mSongName;
                musicInfo[1] = getString(R.string.music_info_artist) + mArtistName.getText();
                String albumString = cursor.getString(cursor.getColumnIndex("album"));
                if (TextUtils.isEmpty(albumString)) {
                    albumString = getString(R.string.music_info_unknown);
                }
                musicInfo[2] = getString(R.string.music_info_album) + albumString;
                
                mPopAdapter = new PlayMoreAdapter(mContext, items);
                mNubiaMorePopup.setAdapter(mPopAdapter, mNubiaMorePopupListener, items);
            } else {
                ToastUtil.showMessage(mContext, R.string.no_music_info_found);
                items = null;
            }
            if (cursor != null) {
                cursor.close();
            }
            // True only when a string array was loaded and is not empty; callers show the popup
            // only then.
            return items != null && items.length > 0 ? true : false;
        }
    }
    
    /**
     * Dismissing the popup stops and drops the countdown thread so it no longer posts to a hidden
     * row.
     */
    private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
        
        @Override
        public void onDismiss() {
            if (mTimeThread != null) {
                mTimeThread.requestStop();
                mTimeThread = null;
            }
        }
    };     

    private ListView mPopListView;


    /**
     * Updates the sleep-timer countdown in the first popup row about once a second. It reads
     * MusicApp.sTimerBegin and sTimerInterVal and posts text changes to the main thread through
     * mTimeHandler.
     */
    private final class PopupTimeThread extends Thread {
        private TextView timeView;
        private volatile boolean stopped = false;
        private volatile boolean paused = false;

        @Override
        public void run() {
            super.run();
            // Without the list view or adapter there is no row to update, so the thread exits at
            // once.
            if (mPopListView == null || mPopAdapter == null) {
                BeanLog.e(TAG, "PopupWindow ListView  mPopAdapter null");
                return;
            }
            
            // Spins until the list has laid out its first child, which holds the timer text view,
            // or until stop or pause is requested.
            while (!stopped && !paused) {
                View itemView = mPopListView.getChildAt(0);
                if (itemView != null) {
                    timeView = (TextView) itemView.findViewById(R.id.play_more_popup_time);
                    break;
                }
            }
               
            // A begin time of 0 means no timer is set, so the loop ends; onMenuOpened and the menu
            // click then start a new thread next time.
            while (!stopped && !paused) {
                if (MusicApp.sTimerBegin == 0) { 
                    break;
                }
                // Remaining time is the chosen interval minus the elapsedRealtime since the start.
                // At zero or below both shared timer fields are cleared and the row is hidden.
                long deltaTime = SystemClock.elapsedRealtime() - MusicApp.sTimerBegin;
                long remainTime = MusicApp.sTimerInterVal - deltaTime;
                if (remainTime <= 0) {
                    MusicApp.sTimerBegin = 0;
                    MusicApp.sTimerInterVal = 0;
                    if (timeView != null) {
                        mTimeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                timeView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    break;
                } else {
                    // Example: 125000 ms left gives 2 minutes and (125000 - 120000) / 1000 = 5
                    // seconds, shown as "02:05"; 45500 ms gives "00:45".
                    long relMinute = remainTime / 60000;
                    long relSecond = 0;
                    if (relMinute >= 1) {
                        relSecond = (remainTime - 60000 * relMinute) / 1000;
                    } else {
                        relSecond = (remainTime) / 1000;
                    }

                    final String timeString = (relMinute < 10 ? "0" + String.valueOf(relMinute)
                            : String.valueOf(relMinute)) + ":" + (relSecond < 10
                            ? "0" + String.valueOf(relSecond) : String.valueOf(relSecond));
                    // The text is also stored in the adapter and applied on the main thread, since
                    // this thread may not touch views.
                    if (timeView != null) {
                        mTimeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPopAdapter.setTime(timeString);
                                timeView.setVisibility(View.VISIBLE);
                                timeView.setText(timeString);
                            }
                        });
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // Any exit with the timer cleared, whether by expiry or by cancelling it, hides the
            // row.
            if (MusicApp.sTimerBegin == 0 && timeView != null) {
                mTimeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        /**
         * Only sets a volatile flag; the loops check it at their next pass, so the thread may run
         * up to one more second.
         */
        public void requestStop() {
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void requestPause() {
            paused = true;
        }

        public boolean isPaused() {
            return paused;
        }

    }

    /**
     * Adapter for the more popup: one title per row, white text. The time view of each row is left
     * to PopupTimeThread.
     */
    private final class PlayMoreAdapter extends BaseAdapter {

        LayoutInflater inflater;
        private CharSequence timeText;

        public PlayMoreAdapter(final Context context, final CharSequence[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setTime(final CharSequence timeText) {
            this.timeText = timeText;
        }

        private CharSequence[] items;

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(final int position) {
            return items[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        private final class ViewHolder {
            public TextView timeView;
            public TextView titleView;
        }

        /**
         * Recycles convertView through a ViewHolder tag, so the view lookups run once per inflated
         * row.
         */
        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.playmore_pop_listitem, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view
                        .findViewById(R.id.play_more_popup_text);
                holder.timeView = (TextView) view
                        .findViewById(R.id.play_more_popup_time);
                holder.titleView.setTextColor(0xFFFFFFFF);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.titleView.setText(items[position]);
            return view;
        }

    }

    /**
     * Translates the clicked row index into a command through MAP, which creatMenu built in the
     * same order as the items.
     */
    private NubiaMorePopup.OnClickListener mNubiaMorePopupListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public void onClick(final int which) {
            doMorePopup(MAP[which]);
        }
    };

    /**
     * Runs the command chosen in the more popup. Download and ringtone refuse the wrong audio type
     * with a toast, and the other commands open dialogs or activities for mCurrentId.
     */
    private void doMorePopup(final int mapState) {
        switch (mapState) {
            case MENU_COMMOND_DOWNLOAD:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "download_music");
                // Local files are already on the device, so the download is refused.
                if (mCurrentIdType == AUDIO_TYPE_LOCAL) {
                    ToastUtil.showMessage(mContext, R.string.music_no_need_download);
                    return;
                }

                if (!NetworkHelper.isNetworkConnected(mContext)) {
                    ToastUtil.showMessage(mContext, R.string.network_is_not_connected);
                    return;
                }

                // The "only_wifi_download_switch" preference defaults to true. On a non-Wi-Fi
                // network a dialog must be confirmed first, and confirming clears the preference
                // before downloading.
                try {
                    if (MusicUtils.getBooleanPref(getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper.isWifiConnected(getApplicationContext())) {
                        MusicUtils.createNetworkRemindDialog(
                                MediaPlaybackActivityJoygorNew.this, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        MusicUtils.setBooleanPref(mContext,
                                                "only_wifi_download_switch", false);
                                        downloadSong(mCurrentId);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        downloadSong(mCurrentId);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case MENU_COMMOND_MUSIC_INFO:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "musicInfo");
                // Shows musicInfo as a plain item list with no cancel button; creatMenu must
                // already have filled it.
                mInfoBuilder = getBuilder(musicInfo, false, null, false);
                break;
                
            case MENU_COMMOND_SET_TONE:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "set_ringtone");
                if (mCurrentIdType == AUDIO_TYPE_NET) {
                    ToastUtil.showMessage(mContext, R.string.set_tone_not_support);
                    return;
                }
                // Two SIMs prompt for a card, and setRingListener turns list index 0 or 1 into
                // slot 1 or 2.
                if (MusicUtils.isDoubleSim(this)) {

                    String[] simArray = new String[] {
                            getString(R.string.card_one), getString(R.string.card_two)
                    };
                    mDoubleSimBuilder = MusicUtils.createDialogForRingtone(
                            mContext, simArray, true, getString(R.string.ringtone_menu_short), setRingListener);
                } else {
                    // With one SIM, slot 2 is used unless getCard2State reports false, then slot
                    // 1.
                    int slotId = 2;
                    if (!MusicUtils.getCard2State()) {
                        slotId = 1;
                    }
                    setRingtoneForCard(slotId);
                }
                break;
            case MENU_COMMOND_DELETE_ITEM:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "delete_music");
                // DeleteItems receives the single id under "items" and a one-song description;
                // deleting is left to that activity.
                Bundle b = new Bundle();
                long[] mDeleteIds = new long[] {
                        mCurrentId
                };
                b.putString(
                        "description",
                        String.format(getString(R.string.delete_songs_desc_new),
                                mContext.getResources().getString(R.string.singlesong, 1)));
                b.putLongArray("items", mDeleteIds);
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setClass(mContext, DeleteItems.class);
                startActivity(intent);
                break;
            case MENU_COMMOND_PLAYMANAGER:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_manager");
                Intent PlayMusicIntent = new Intent();
                PlayMusicIntent.setClass(mContext, PlayManagerActivity.class);
                startActivity(PlayMusicIntent);
                break;
            // The dialog's checked row mirrors the running timer, and mTimeChooseListener acts on
            // the choice.
            case MENU_COMMOND_ENDTIME_CLOSE_PLAYER:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "timer_close");
                String[] mTimeItem = getResources().getStringArray(R.array.content_str_array);
                getTimeEndDialog(mTimeItem, mTimeChooseListener);
                break;
            case MENU_COMMOND_ADD_TO_PLAYLIST:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playlist");
                long[] listIds = new long[] {
                        mCurrentId
                };
                Intent addPlayList = new Intent();
                addPlayList.setClass(mContext, AddToPlaylistActivity.class);
                addPlayList.putExtra("audioslist", listIds);
                mContext.startActivity(addPlayList);
                break;
            default:
                break;
        }
    }
    
    private ShareSongTask mShareSongTask;
    /**
     * Works out in the background how to share the current track, then starts ShareActivity with a
     * local-style or song-id share. The activity is held only weakly.
     */
    private static final class ShareSongTask extends AsyncTask<Object, Object, Object> {
        private WeakReference<MediaPlaybackActivityJoygorNew> activityRef;
        
        public ShareSongTask(MediaPlaybackActivityJoygorNew activity) {
            activityRef = new WeakReference<MediaPlaybackActivityJoygorNew>(activity);
        }
        
        @Override
        protected Object doInBackground(final Object... params) {
            String id = null;
            HashMap<String, String> map = new HashMap<String, String>();
            final MediaPlaybackActivityJoygorNew activity = activityRef != null ? activityRef.get() : null;
            final IMediaPlaybackService service = activity != null ? activity.mService : null;
            if(service == null) {
                map.put("result", "ServiceError");
                return map;
            }
            
            String musicPath = null;
            String musicAlbum = null;
            try {
                musicPath = service.getAbsolutePath();
                musicAlbum = service.getAlbumName();
            } catch (RemoteException e1) {
                e1.printStackTrace();
                map.put("result", "ServiceError");
                return map;
            }

            // A local file counts as shareable by id only if its path lies inside the songs cache
            // directory and its tag holds "songid"; any other local file is shared as plain local
            // music.
            if (activity.mCurrentIdType == AUDIO_TYPE_LOCAL) {
                if (musicPath == null || !musicPath.contains(PathManager.getInstance(activity.mContext)
                        .getCachePath(PathManager.PathTag.SONGS))) {
                    map.put("result", "LocalMusic");
                    return map;
                }
                File file = new File(musicPath);
                if (!file.exists()) {
                    map.put("result", "FileError");
                    return map;
                }
                Map<String, String> musicInfoMap = MusicUtils.readTag(musicPath);
                if (musicInfoMap != null && musicInfoMap.containsKey("songid")) {
                    id = musicInfoMap.get("songid");
                }
            } else {
                id = activity.mCurrentNetId;
            }

            // Any non-empty id, from the file tag or mCurrentNetId, selects the song-id share; the
            // id is trimmed first.
            if (id != null && !TextUtils.isEmpty(id)) {
                map.put("result", "Xiami");
                BeanLog.d(TAG, "songid:" + id.trim());
                map.put("songid", id.trim());
                map.put("album", musicAlbum);
            } else {
                map.put("result", "LocalMusic");
            }
            return map;
        }

        @Override
        protected void onPostExecute(Object params) {
            super.onPostExecute(params);
            if(activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                Intent wxIntent = null;
                HashMap<String, String> map = (HashMap<String, String>) params;
                if (((String) map.get("result")).equals("FileError")) {
                    ToastUtil.showMessage(activityRef.get().mContext, R.string.share_failed_file_unexist);
                    return;
                } else if (((String) map.get("result")).equals("LocalMusic")) {
                    wxIntent = new Intent();
                    wxIntent.setClass(activityRef.get().mContext, ShareActivity.class);
                    wxIntent.putExtra("type", 0);
                    wxIntent.putExtra("title", activityRef.get().mSongName);
                    wxIntent.putExtra("album", (String) map.get("album"));
                    wxIntent.putExtra("artist", (CharSequence) activityRef.get().mArtistName.getText());
                } else if (((String) map.get("result")).equals("Xiami")) {
                    wxIntent = new Intent();
                    wxIntent.setClass(activityRef.get().mContext, ShareActivity.class);
                    wxIntent.putExtra("type", 1);
                    wxIntent.putExtra("id", (String) map.get("songid"));
                    wxIntent.putExtra("title", activityRef.get().mSongName);
                    wxIntent.putExtra("album", (String) map.get("album"));
                    if (!TextUtils.isEmpty(activityRef.get().mArtistName.getText())) {
                        wxIntent.putExtra("artist", (CharSequence) activityRef.get().mArtistName.getText());
                    }
                } else {
                    return;
                }
                activityRef.get().startActivity(wxIntent);
            }
        }
        
    }
    
    /**
     * Cancels a running share task before starting a new one, so only the latest task is meant to
     * deliver a share.
     */
    private void shareSong() {
        if (mShareSongTask != null) {
            mShareSongTask.cancel(true);
        }
        mShareSongTask = new ShareSongTask(this);
        mShareSongTask.execute();
    }

    private DialogInterface.OnClickListener setRingListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            setRingtoneForCard(which + 1);
        }
    };

    /**
     * Shows an item-list dialog and returns it, or returns null without showing once finishing;
     * isNeedCheck adds a cancel button.
     */
    private NubiaAlertDialog getBuilder(final String[] infos, 
            final boolean isOnclick, final DialogInterface.OnClickListener l, final boolean isNeedCheck) {
        if (isFinishing()) {
            return null;
        }
        final NubiaAlertDialog builder = CommonControlUtil.BeanMusicAlertDialog(mContext);
        builder.setMyItems(infos, l);
        builder.setDismissItemClick(isOnclick);
        if (isNeedCheck) {
            builder.setMyNegativeButton(R.string.cancel, null);
        }
        builder.show();
        return builder;
    }

    /**
     * Single-choice dialog for the sleep timer, pre-checking the row that matches the running
     * interval. No timer, or an unknown interval, checks row 0.
     */
    private NubiaAlertDialog getTimeEndDialog(final String[] infos, final DialogInterface.OnClickListener l) {
        if (isFinishing()) {
            return null;
        }
        final NubiaAlertDialog builder = CommonControlUtil.BeanMusicAlertDialog(mContext);
        int checkItem = 0;
        // The interval is compared with hour fractions: 0.25 * 3600000 = 900000 ms checks row 1,
        // up to 1.5 * 3600000 = 5400000 ms for row 5, the same values mTimeChooseListener sets.
        if (MusicApp.sTimerInterVal != 0) {
            if (MusicApp.sTimerInterVal == 0.25 * 3600000) {
                checkItem = 1;
            } else if (MusicApp.sTimerInterVal == 0.5 * 3600000) {
                checkItem = 2;
            } else if (MusicApp.sTimerInterVal == 0.75 * 3600000) {
                checkItem = 3;
            } else if (MusicApp.sTimerInterVal == 3600000) {
                checkItem = 4;
            } else if (MusicApp.sTimerInterVal == 1.5 * 3600000) {
                checkItem = 5;
            } 
        }
        builder.setMySingleChoiceItems(infos, checkItem, l);
        builder.setDismissItemClick(true);
        builder.setMyNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });
        builder.show();
        return builder;
    }

    private ImageView mShareMusic;
    private ImageView mXiamiLogo;
    private ScrollForeverTextView mXiamiMusic;

    /**
     * Row 0 cancels the close-music alarm and clears the shared timer. Rows 1 to 5 start a 15, 30,
     * 45, 60 or 90 minute timer and set an exact alarm that wakes the device.
     */
    private DialogInterface.OnClickListener mTimeChooseListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
            Intent intent2 = new Intent("cn.dradaria.music.timer.closemusic");
            // The same action, request code and FLAG_UPDATE_CURRENT give the same PendingIntent
            // each time, so cancel removes the alarm an earlier choice set.
            PendingIntent pi2 = PendingIntent.getBroadcast(mContext,
                    TIMER_END_CLOSE_FIFTEEN, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

            switch (which) {
                case 0:
                    mAlarmManager.cancel(pi2);
                    MusicApp.sTimerBegin = 0;
                    MusicApp.sTimerInterVal = 0;
                    if (mTimeThread != null) {
                        mTimeThread.requestStop();
                    }
                    break;
                // Example: a start of 1000000 ms elapsed and 900000 ms chosen set the alarm for
                // 1900000 ms elapsed realtime; PopupTimeThread counts down from the same fields.
                case 1:
                    MusicApp.sTimerBegin = SystemClock.elapsedRealtime();
                    MusicApp.sTimerInterVal = 900000L;
                    mAlarmManager.cancel(pi2);
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            MusicApp.sTimerBegin
                                    + MusicApp.sTimerInterVal, pi2);
                    break;
                case 2:
                    MusicApp.sTimerBegin = SystemClock.elapsedRealtime();
                    MusicApp.sTimerInterVal = 1800000L;
                    mAlarmManager.cancel(pi2);
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            MusicApp.sTimerBegin
                                    + MusicApp.sTimerInterVal, pi2);
                    break;
                case 3:
                    MusicApp.sTimerBegin = SystemClock.elapsedRealtime();
                    MusicApp.sTimerInterVal = 2700000L;
                    mAlarmManager.cancel(pi2);
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            MusicApp.sTimerBegin
                                    + MusicApp.sTimerInterVal, pi2);
                    break;
                case 4:
                    MusicApp.sTimerBegin = SystemClock.elapsedRealtime();
                    MusicApp.sTimerInterVal = 3600000L;
                    mAlarmManager.cancel(pi2);
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            MusicApp.sTimerBegin
                                    + MusicApp.sTimerInterVal, pi2);
                    break;
                case 5:
                    MusicApp.sTimerBegin = SystemClock.elapsedRealtime();
                    MusicApp.sTimerInterVal = 5400000L;
                    mAlarmManager.cancel(pi2);
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            MusicApp.sTimerBegin
                                    + MusicApp.sTimerInterVal, pi2);
                    break;
                default:
                    break;
            }
        }
    };

    private void getMusicInfo(final Cursor cursor) {
        // set path
        String pathName = cursor.getString(cursor.getColumnIndex("parent_path"));
        if (TextUtils.isEmpty(pathName)) {
            pathName = getString(R.string.music_info_unknown);
        }
        musicInfo[4] = getString(R.string.music_info_path) + pathName;

        // set file name
        String fileName = cursor.getString(cursor.getColumnIndex("data"));
        if (TextUtils.isEmpty(fileName)) {
            fileName = pathName;
        } else {
            // The file name is the data path with the parent path and any slashes removed:
            // "/sdcard/Music/a.mp3" minus "/sdcard/Music" gives "a.mp3".
            fileName = fileName.replace(pathName, "").replace("/", "");
        }
        musicInfo[3] = getString(R.string.music_info_file) + fileName;

        // set duration
        String durtaion = MusicUtils.makeTimeString(mContext, mDuration / 1000);
        musicInfo[5] = getString(R.string.music_info_duration) + durtaion;

        // set file size
        String size = cursor.getString(cursor.getColumnIndex("size"));
        if (TextUtils.isEmpty(size)) {
            size = getString(R.string.music_info_unknown);
        } else {
            // Bytes to megabytes rounded to two places: 3500000 gives 3.3378, times 100 rounds to
            // 334, shown as "3.34 MB".
            float fileSize = Float.parseFloat(size) / 1024 / 1024;
            int i = Math.round(fileSize * 100);
            fileSize = (float) i / 100;
            size = fileSize + " MB";
        }
        musicInfo[6] = getString(R.string.music_info_size) + size;
    }

    /**
     * Reads the row's "data" column, parses it as a long id and starts a download through
     * MusicDownloadManager with the configured quality and a common listener.
     */
    private void downloadSong(final long mDownLoadId) {
        Uri uri = Uri.parse("content://nubia.music.preset/audios");
        String selection = "_id = " + mDownLoadId;
        String[] cols = new String[] {
                "data"
        };
        Cursor cursor = getContentResolver().query(uri, cols, selection, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            String SongID = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            MusicDownloadManager mMusicDownloadManager = MusicDownloadManager.getInstance(mContext.getApplicationContext());
            BeanLog.v(TAG, "debug,downloadSong,MediaPlaybackActivity");
            long id = Long.valueOf(SongID);
            String songQuality = DownloadUtil.getDownloadQuality(mContext);
            CommonDownloadListener mCommonDownloadListener = new CommonDownloadListener(mContext);
            mMusicDownloadManager.startDownload(new BasicMusicEntry(id, songQuality, mCommonDownloadListener));
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    
    /**
     * Gets the path again from the service, then sets the ringtone for card slot which (1 or 2). A
     * DRM file without ringtone rights is refused with a toast.
     */
    private void setRingtoneForCard(final int which) {
        try {
            mMusicPath = mService.getAbsolutePath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        if (isDRMFile(mMusicPath) && !isHasVerifyRights(mMusicPath)) {
            showMessage(R.string.fail_to_set_ringtone);
        } else {
            MusicUtils.setCallRingtone(mContext, mCurrentId, which);
        }
    }

    private boolean isDRMFile(final String data) {
        if (data != null) {
            return NewDrmProxy.isDrmFile(this, data);
        }
        return false;
    }
    
    /**
     * True only for a DRM file whose rights do not allow transfer; a null path or a non-DRM file
     * can be shared.
     */
    private boolean isCanNotShare(final String data) {
        boolean rst = false;
        if (data != null) {
            if (NewDrmProxy.isDrmFile(this, data)) { 
                rst = !NewDrmProxy.canTransfer(this, data);
            }
        }
        return rst;
    }

    /**
     * A null path gives false; otherwise NewDrmProxy decides whether the file may become a
     * ringtone.
     */
    private boolean isHasVerifyRights(final String data) {
        boolean rst = false;
        BeanLog.d("isHasVerifyRights path = " + data);
        if (data != null) {
            rst = NewDrmProxy.bSetAsRingtone(this, data);
        }
        BeanLog.d("isHasVerifyRights  = " + rst);
        return rst;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR) {
            return false;
        }
        if (mMoreMenu != null && mNubiaMorePopup != null && creatMenu()) {
            mNubiaMorePopup.setAnchorView(mMoreMenu);                 
            mNubiaMorePopup.show(MediaPlaybackActivityJoygorNew.this);
            if (mTimeThread != null) {
                mTimeThread.requestStop();
            }
            mTimeThread = new PopupTimeThread();
            mTimeThread.start();
        }
        return false;
    }

    private void showMessage(final int msgId) {
        ToastUtil.showMessage(mContext, msgId);
    }

    /**
     * Target for artwork loads; it is created on first use and set to null on configuration
     * change, so the next load makes a new one.
     */
    private BlurImageView blurImageView;
    /**
     * The two overlay bitmaps are decoded on first mixBitmap call and reused after that.
     */
    private Bitmap foreground;
    private Bitmap playBackmix;
    
    /**
     * Runs doBlur on the blur thread for the two blur messages, keeping blurring off the main
     * thread.
     */
    private class BlurHandler extends Handler {
        public BlurHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case DO_BLUR_NULL:
                    doBlur(null);
                    break;
                case DO_BLUR_NOT_NULL:
                    Bitmap bmp = (Bitmap) msg.obj;
                    doBlur(bmp);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGetFinished(final Bitmap bitmap) {
        if(!isFinishing()) {
            if (mBlurThread == null) {
                mBlurThread = new HandlerThread("BlurThread");
                mBlurThread.start();
                mBlurHandler = new BlurHandler(mBlurThread.getLooper());
            }
            if (bitmap != null) {
                Message msg = mBlurHandler.obtainMessage();
                msg.what = DO_BLUR_NOT_NULL;
                try {
                    msg.obj = bitmap;
                    mBlurHandler.sendMessage(msg);
                } catch (OutOfMemoryError e) {
                    mBlurHandler.sendEmptyMessage(DO_BLUR_NULL);
                    BeanLog.e(TAG, e.getMessage() + " copy bitmap fail onGetFinished");
                }
           }
        }
    }
    
    NubiaColorView mRootView;
    
    
    /**
     * ALBUM_FRAGMENT shows the album page and any other index shows the lyric page, in the
     * image_info container. The lyric page also turns the play-mode button into an adjust toggle.
     */
    public void ReplaceFragmentMethod( int index) {
        
        if (isFinishing()) {
            return;
        }
        doUmeng(index);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        switch (index) {
            case ALBUM_FRAGMENT:
                mPlayAlbumOrLyric = 0;
                MusicCurrentAlbumFragment mCurrentAlbumFragment = MusicCurrentAlbumFragment
                        .newInstance(mSongName, mArtistName.getText().toString());
                mFragmentTransaction.replace(R.id.image_info, mCurrentAlbumFragment);
                setBottomChangeView();
                // commitAllowingStateLoss lets the swap happen even after state is saved, at the
                // cost that it may not survive a restore.
                mFragmentTransaction.commitAllowingStateLoss();
                break;
            default:
                mPlayAlbumOrLyric = 1;
                mLyricFragment = MusicCurrentLyricFragment
                        .newInstance(this.mSeekable, mSongName);
                mFragmentTransaction.replace(R.id.image_info, mLyricFragment);
                mIsLyricAdjust = false;
                mFragmentTransaction.commitAllowingStateLoss();
                // Each tap flips the fragment's adjust mode and mIsLyricAdjust together and
                // redraws the button. A later setBottomChangeView in mode 2 on the album page puts
                // the play-mode listener back.
                mPlayModeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doUmengEvent(getUmengEventId(), getUmengEventKey(), "adjust_lyric");
                        if (!mIsLyricAdjust) {
                            mLyricFragment.setAdjustStatus(true);
                            mIsLyricAdjust = true;
                        } else {
                            mLyricFragment.setAdjustStatus(false);
                            mIsLyricAdjust = false;
                        }
                        setBottomChangeView();
                    }
                });
                setBottomChangeView();
                break;
        }
    }    

    /**
     * Receives lyric search results for createSearchLyricDialog through a weak reference, so a
     * search that outlives the activity does nothing.
     */
    private static final class LyricSearchListener implements NubiaLyricManager.ILyricListener {
    	private WeakReference<MediaPlaybackActivityJoygorNew> activityRef;

    	public LyricSearchListener(MediaPlaybackActivityJoygorNew activity) {
    		activityRef = new WeakReference<MediaPlaybackActivityJoygorNew>(activity);
    	}

    	/**
    	 * Called from onDestroy. Once cleared, isRefCleared is true, results are dropped, and the
    	 * dialog creates a new listener next time.
    	 */
    	protected void clearRef() {
    		if (activityRef != null) {
    			activityRef.clear();
    		}
    	}
    	
    	protected boolean isRefCleared() {
    		if (activityRef == null || activityRef.get() == null) {
    			return true;
    		}
    		return false;
    	}
    	
        @SuppressWarnings("unchecked")
        @Override
		public void onGetlyric(final Object obj, final int count) {
        	if (isRefCleared()) {
        		return;
        	}
        	
        	MediaPlaybackActivityJoygorNew activity = activityRef.get();
        	if (activity != null) {
        		// A count of 0 or a null object both count as no lyrics, so the list is never cast
        		// in that case.
        		if (count == 0 || obj == null) {
					if (activity.mLyricFragment != null) {
						activity.mLyricFragment.showSearchResultToast();
					}
					ToastUtil.showMessage(activity.mContext,
							R.string.lyric_none);
				} else {
					ArrayList<String> resultList = (ArrayList<String>) obj;

					int lyricArraryLen = resultList.size();
					activity.mLyricArray = new String[lyricArraryLen];
					for (int i = 0; i < lyricArraryLen; i++) {
						activity.mLyricArray[i] = resultList.get(i);
					}

					if (activity.mLyricArray != null
							&& activity.mLyricArray.length > 0) {
						Intent intent = new Intent(activity.mContext,
								MultiLyricChoiceActivity.class);
						intent.putExtra("currentSong", activity.mSongName);
						intent.putStringArrayListExtra("urls",
								(ArrayList<String>) obj);
						((Activity) activity.mContext).startActivityForResult(
								intent, SEARCH_LYRIC_DIALOG);
					} else {
						if (activity.mLyricFragment != null) {
							activity.mLyricFragment.showSearchResultToast();
						}
						ToastUtil.showMessage(activity.mContext,
								R.string.lyric_none);
					}
				}
 			}
		}
    	
    }
    
    private LyricSearchListener searchLyricListener;
    
	/**
	 * Shows the lyric search dialog with the title and artist filled in. It is built once and then
	 * re-shown, and it does nothing when MusicUtils reports a monkey run.
	 */
	public void createSearchLyricDialog() {
		if (!MusicUtils.isRunMonkey()) {
			BeanLog.v(TAG, "media playback onCreateDialog suc");
			doUmengEvent(getUmengEventId(), getUmengEventKey(), "search_lyric");
			// On the first call the dialog is built with its buttons and back-key handling; the
			// back key and cancel hide it rather than dismiss it, so it can be re-shown.
			if (builder == null) {
				builder = CommonControlUtil.BeanMusicAlertDialog(mContext);
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View dialogView = inflater.inflate(R.layout.lyric_search, null);
				final EditText songNameEdit = (EditText) dialogView
						.findViewById(R.id.input_song_name);
				songNameEdit.setText(mSongName);
				final EditText artistNameEdit = (EditText) dialogView
						.findViewById(R.id.input_artist_name);
				artistNameEdit.setText(mArtistName.getText());
				builder.setMyView(dialogView);
				builder.setMyNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								builder.hide();
							}
						});

				builder.setHideOnTouchOutside(true);

				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog,
							final int keyCode, final KeyEvent event) {
						boolean rst = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							rst = true;
							builder.hide();
						} else {
							BeanLog.v(TAG,
									"media playback onCreateDialog suc onKey "
											+ keyCode);
						}
						return rst;
					}
				});

				builder.setMyPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Without a network connection the search is not started and the
								// dialog hides with a toast.
								if (!NetworkHelper
										.isNetworkConnected(mContext)) {
									ToastUtil
											.showMessage(
													mContext,
													R.string.network_is_not_connected);
									builder.hide();
									return;
								}
								try {
									NubiaLyricManager lyricSearch = NubiaLyricManager
											.getInstance(mContext
													.getApplicationContext());		
									// The listener is reused unless its activity reference was
									// cleared, then a new one bound to this activity is made.
									if(searchLyricListener == null || searchLyricListener.isRefCleared()) {
										searchLyricListener = new LyricSearchListener(MediaPlaybackActivityJoygorNew.this);
									}
									
									// A running search task is cancelled before a new one starts,
									// so only the latest query delivers results.
									if(mSearchLyricTask != null) {
										mSearchLyricTask.cancel();
									}
									
									mSearchLyricTask = lyricSearch.getLyricListAsync(
											songNameEdit.getText().toString(),
											artistNameEdit.getText().toString(),
											searchLyricListener);
									builder.hide();
								} catch (Exception e1) {
									e1.printStackTrace();
									builder.hide();
								}
							}
						});
				// The buttons hide the dialog themselves, so automatic dismissal on a button press
				// is turned off.
				builder.setDismissOnBtn(false);
				builder.show();
			} else {
				// Re-show path: if the decor view is already visible the dialog is on screen, so
				// it returns without touching it.
				Window window = builder.getWindow();
				if (window != null) {
					View v = window.getDecorView();
					if (v != null) {
						int visibility = v.getVisibility();
						if (visibility == View.VISIBLE) {
							BeanLog.v(TAG, "dialog decorView visible");
							return;
						}
					}
				}
				// The edit fields of the kept dialog are refreshed to the current track before it
				// shows again.
				final EditText songNameEdit = (EditText) builder
						.findViewById(R.id.input_song_name);
				songNameEdit.setText(mSongName);
				final EditText artistNameEdit = (EditText) builder
						.findViewById(R.id.input_artist_name);
				artistNameEdit.setText(mArtistName.getText());
				builder.myShow();
			}
		}
	}

    /**
     * Records which page was shown as a statistics event; only indexes 0 and 1 are recorded.
     */
    private void doUmeng(final int index) {
        switch (index) {
            case ALBUM_FRAGMENT:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "album_tab");
                break;
            case LYRIC_FRAGMENT:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "lyric_tab");
                break;
            default:
                break;
        }
    }
    
    private String getUmengEventId() {
        return MediaPlaybackActivityJoygorNew.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return MediaPlaybackActivityJoygorNew.class.getSimpleName();
    }

    /**
     * Sends one key-value statistics event, only when StatisticsEvent.UMENG_OPEN is set.
     */
    protected void doUmengEvent(final String id, final String key, final String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> alarmMap = new HashMap<String, String>();
            alarmMap.put(key, value);
            StatisticsEvent.onEvent(this, id, alarmMap);
        }
    }
    
    /**
     * DRM files without transfer rights are refused; all others go to the background share task.
     */
    private void shareMusic() {
        if (isCanNotShare(mMusicPath)) {
            showMessage(R.string.fail_to_share);
        } else {
            shareSong();
        }
    }

    /**
     * Pauses status updates while the screen is off and resumes them with a full track refresh
     * when it comes back on. It stays registered until onStop.
     */
    private BroadcastReceiver mScreenTimeoutListener = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Screen on: registers mStatusListener again if screen-off removed it, then reloads
            // track info and restarts the refresh loop, since broadcasts may have been missed.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (mIntentDeRegistered) {
                    IntentFilter f = new IntentFilter();
                    f.addAction("cn.dradaria.music.preset.playstatechanged");
                    f.addAction("cn.dradaria.music.preset.metachanged");
                    f.addAction("com.bean.music.preset.CurrentAlbumChange");
                    f.addAction("cn.dradaria.music.preset.update.link");
                    registerReceiver(mStatusListener,
                            new IntentFilter(f));
                    mIntentDeRegistered = false;
                }
                updateTrackInfo();
                mPaused = false;
                long next = refreshNow();
                queueNextRefresh(next);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mPaused = true;
                if (!mIntentDeRegistered) {
                    mHandler.removeMessages(REFRESH);
                    try {
                        unregisterReceiver(mStatusListener);
                    } catch (Exception e) {
                        // ignore
                    }
                    mIntentDeRegistered = true;
                }
            }
        }

    };
    
    /**
     * Reads the row's "type" into mCurrentIdType and shows the network-song logo and label for
     * AUDIO_TYPE_NET. With no row, the type and views keep their last values.
     */
    private void setXiamiLogo(Long id) {
        Uri uri = Uri.parse("content://nubia.music.preset/audios");
        String selection = "_id = " + id;
        String[] cols = new String[] {
                "type"
        };
        Cursor cursor = getContentResolver().query(uri, cols, selection, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            mCurrentIdType = cursor.getInt(cursor.getColumnIndex("type"));
            if (mCurrentIdType == AUDIO_TYPE_NET) {
                mXiamiLogo.setVisibility(View.VISIBLE);
                mXiamiMusic.setVisibility(View.VISIBLE);
            } else {
                mXiamiLogo.setVisibility(View.GONE);
                mXiamiMusic.setVisibility(View.GONE);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    

    /**
     * Draws the blurred source and then two full-size overlays into a cached ARGB_8888 bitmap of
     * the same size. It returns that cached bitmap, so a later mix of the same size draws into it
     * again.
     */
    private Bitmap mixBitmap(final Bitmap src) {
        int w, h;
        w = src.getWidth();
        h = src.getHeight();
        if (foreground == null) {
            foreground = BitmapFactory.decodeResource(getResources(), 
                    R.drawable.ark_background);
        }
        if (playBackmix == null) {
            playBackmix = BitmapFactory.decodeResource(getResources(), 
                    R.drawable.head_background);
        }
        BeanLog.v(TAG, "error bitmap " + w + " " + h);
        // The cache key is the size, for example "400_400", so each size keeps one reusable target
        // bitmap.
        Bitmap bmp = mDefaultBlurBackgroundList.get(w + "_" + h);
        if (bmp == null) {
            BeanLog.v(TAG, "error bitmap null");
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mDefaultBlurBackgroundList.put(w + "_" + h, bmp);
        } else if (bmp.isRecycled()) {
            mDefaultBlurBackgroundList.remove(w + "_" + h);
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mDefaultBlurBackgroundList.put(w + "_" + h, bmp);
            BeanLog.v(TAG, "error bitmap not null isRecycled");
        }
        Canvas canvas= new Canvas(bmp);
        // Clearing first gives a fully transparent canvas, so no pixels from the last mix show
        // through.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(src, 0, 0, null);
        Rect rect = new Rect(0, 0, w, h);
        canvas.drawBitmap(foreground, null, rect, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(playBackmix, null, rect, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmp;
    }

    /**
     * Size-keyed reusable target bitmaps for mixBitmap, bounded by the byte budget set in
     * onCreate.
     */
    private LruCache<String, Bitmap> mDefaultBlurBackgroundList;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BeanLog.v(TAG, getResources().getConfiguration().orientation + " onConfigurationChanged");
        if (mNubiaMorePopup != null) {
            mNubiaMorePopup.dismiss();
        }
        // Cleared so initView looks up the title view in the new layout instead of keeping the old
        // one.
        mSongNameTextView = null;
        setContentView(R.layout.audio_player_joygor_new);
        initView();
        updateRadioDisplay(mMode);
        isFirstLoadAlbum = true;
        // The old image view is dropped so updateTrackInfo creates a new one for the next load.
        if (blurImageView != null) {
            blurImageView = null;
        }
        updateTrackInfo();
        setPlayModeButtonImage();
        onPlayStateChange();
        if (mNubiaMorePopup != null) {
            mNubiaMorePopup.dismiss();
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_close_enter_playback, R.anim.anim_close_exit_playback);  
    }
    
    /**
     * Shows the effect button with the on or off icon of whichever effect getSoundEffectName
     * reports, or hides it when the effect type is neither.
     */
    private void setSoundEffect() {
        mSoundEffectView.setVisibility(View.VISIBLE);
        if(isDolbyEffect()) {
            if (isDolbyOn()) {
                mSoundEffectView.setImageResource(R.drawable.dolby_effect_on);
            } else {
                mSoundEffectView.setImageResource(R.drawable.dolby_effect_off);
            }
        }else if(isDtsEffect()) {
            if (isDtsOn()) {
                mSoundEffectView.setImageResource(R.drawable.dts_effect_on);
            } else {
                mSoundEffectView.setImageResource(R.drawable.dts_effect_off);
            }
        }else {
            mSoundEffectView.setVisibility(View.GONE);
        }
    }
    
    private boolean isDolbyEffect() {
        return AudioEffect_DS.equalsIgnoreCase(getSoundEffectName());
    }

    private boolean isDtsEffect() {
        return AudioEffect_SRS.equalsIgnoreCase(getSoundEffectName());
    }
    
    /**
     * Asks MusicUtils for the effect name once and caches it in mEffectName; an empty result is
     * asked for again next time.
     */
    private String getSoundEffectName() {
        return TextUtils.isEmpty(mEffectName) ? mEffectName = MusicUtils.getSoundEffectName() : mEffectName;
    }
    
    /**
     * Only the exact string "on" counts as on; empty or any other value is off.
     */
    private boolean isDolbyOn() {
        String dolbyState = MusicUtils.getDolbyState();
        return !TextUtils.isEmpty(dolbyState) ? "on".equals(dolbyState)
                : false;
    }
    
    /**
     * Reads the enable flag from the audio parameters, formatted as key=value pairs split by ";".
     * For example "srs_cfg:trumedia_enable=1" gives true, and "=0" gives false.
     */
    private boolean isDtsOn() {
        AudioManager mAudioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
        String keyValuePairs = mAudioManager.getParameters(TRUMEDIA_ENABLE);
        String[] pairs = keyValuePairs.split(";");
        boolean DtsOn = false;
        if (pairs != null) {
            for (int j = 0; j < pairs.length; j++) {
                String[] kv = pairs[j].split("=");
                if (kv.length >= 2) {
                    String key = kv[0];
                    String value = kv[1];
                    if (key.equals(TRUMEDIA_ENABLE)) {
                        // Any value not starting with "0" counts as on, and a missing key leaves
                        // the result false.
                        DtsOn = !value.startsWith("0");
                    }
                }
            }
        }
        return DtsOn;
    }
}
