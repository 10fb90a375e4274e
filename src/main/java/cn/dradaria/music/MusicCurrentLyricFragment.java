/*
 * A Fragment that shows the current song's lyric text and scrolls it in time with playback. A
 * broadcast receiver reacts to track, play-state, screen and lyric-adjust events, and a
 * LyricController reports back through LyricViewHandler, which sets the lyric path and starts or
 * stops the lyric loop. startLyricThread parses the lyric file off the main thread and then posts
 * LyricUpdateRunnable, which repeats every 100 ms while playing. Each tick finds the sentence for
 * the playback position plus a per-song offset and passes its text positions and duration to
 * mHandler through sendLyric. Dragging the lyric view in adjust mode stores a new offset for the
 * song.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.LyricController;
import cn.dradaria.music.fusion.ILyricListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.model.MusicLyric;
import cn.dradaria.music.model.MusicSentence;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.LyricScrollView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MusicCurrentLyricFragment extends Fragment {
    private Context mContext = null;
    private TextView mNoLyricText;
    private LyricScrollView mLyric;
    private LyricController mController;

    /**
     * Codes 2 to 6 are handled by LyricViewHandler; LYRIC_SCROLL is the only code handled by
     * mHandler.
     */
    private static final int LYRIC_SCROLL = 1;
    private static final int SEND_REQUEST_PATH_RET = 2;
    private static final int START_LYRIC_THREAD = 3;
    private static final int STOP_PLAY_LYRIC_THREAD = 4;
    private static final int SET_FIND_LYRIC = 5;
    private static final int SET_NO_LYRIC = 6;

    private LyricViewHandler mViewHandler;
    private String mLyricPath;
    /**
     * Shared by the background parse in startLyricThread, the drag listener and the update loop;
     * it is cleared when a new track's lyric is requested.
     */
    private MusicLyric mModelMusicLyric = new MusicLyric();

    private Handler mLyricHandler = new Handler();

    private MusicSentence mSentence;
    private MusicSentence mNextSentence;
    private LyricUpdateRunnable mLyricRunnable;
    /**
     * Set when a lyric has just been loaded, so the first tick sends the whole text once before it
     * starts tracking sentences.
     */
    private boolean mJustStartLyric = false;
    /**
     * True while the update loop should keep tracking sentences; resumePlayLyricThread will not
     * post a second loop while it is true.
     */
    private boolean mPlayLyricThreadRunFlag = false;
    private String mTotalLyric;

    /**
     * Milliseconds added to the playback position before the sentence lookup, read from the "<song
     * name>-lyric-offset" preference.
     */
    private int mAdjustLyricTime = 0;
    private String mCurrentSongName = null;

    private boolean mSeekable = true;

    private String mNoLyric;
    private String mFindLyric;

    private static final String TAG = "lyric";

    /**
     * Last map built by sendLyric; mHandler reads this field, not msg.obj.
     */
    private Map<String, Object> lyricMap;

    private boolean isPlaying;

    private AsyncTask mStartLyricTask;

    public static final String LYRIC_ADJUST_SIZE = "cn.dradaria.music.lyric.size.adjust";
    public static final String LYRIC_ADJUST_TIME = "cn.dradaria.music.lyric.time.adjust";
    public static final String LYRIC_CHANGE = "cn.dradaria.music.lyric";

    /**
     * Runs on the main thread and applies one scroll request: it swaps the text only when it
     * differs, then scrolls by the offset that the view computes for the given character range.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case LYRIC_SCROLL: {
                    if (mLyric != null) {
                        String lyric = (String) lyricMap.get("lyric");
                        // Replacing the text resets the scroll to the top first, so the offset
                        // from setCurrentOffset is measured against the new text.
                        if (lyric != null
                                && !lyric.equals(mLyric.getText().toString())) {
                            mLyric.scrollTo(0, 0);
                            mLyric.setText(lyric);
                        }

                        int offset = 0;
                        // sendLyric stores these values as Long; reading them through toString and
                        // parseInt requires them to fit in an int.
                        int address = Integer.parseInt(lyricMap.get("address")
                                .toString());
                        int nextAddress = Integer.parseInt(lyricMap.get(
                                "nextaddress").toString());
                        long time = Long.parseLong(lyricMap.get("time")
                                .toString());
                        // Placeholder messages use address 0 and nextAddress 0, so they still
                        // reach setCurrentOffset; a negative result is clamped so the view never
                        // scrolls back.
                        if (address >= 0) {
                            offset = mLyric.setCurrentOffset(address,
                                    nextAddress);
                            if (offset < 0) {
                                offset = 0;
                            }
                            // time is the sentence's duration in ms, so the scroll lasts as long
                            // as the line is sung, for example 4000 ms for a line from 10000 to
                            // 14000.
                            mLyric.smoothScrollBy(offset, time);
                        }
                    }
                    break;
                }
            }
        }
    };

    View mLyricLineView = null;
    View mLyricDirectView = null;

    /**
     * Arguments go in a Bundle so onCreate can read them back after the Fragment is recreated;
     * onCreate needs this Bundle to be present.
     */
    public static MusicCurrentLyricFragment newInstance(boolean seekable,
            String songName) {
        MusicCurrentLyricFragment fragment = new MusicCurrentLyricFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("seekable", seekable);
        bundle.putString("songName", songName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Updates only the fields; the view's seekability is pushed only by setSeekable, which
     * onCreateView calls.
     */
    public void setData(boolean seekable, String source, String songName,
            String breakpoint, String songId) {
        mSeekable = seekable;
        mCurrentSongName = songName;
    }

    private int type = 0;
    /**
     * Clicking the lyric asks the host activity to replace this Fragment; the host must be a
     * MediaPlaybackActivityJoygorNew or the cast throws.
     */
    private View.OnClickListener mChangeAlbumListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                if (type == 0) {
                    ((MediaPlaybackActivityJoygorNew) getActivity())
                            .ReplaceFragmentMethod(0);
                }
                if (type == 1) {
                    ((MediaPlaybackActivityJoygorNew) getActivity())
                            .ReplaceFragmentMethod(1);
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        StatisticsEvent.onPageStart(this.getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsEvent.onPageEnd(this.getClass().toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
        mViewHandler = new LyricViewHandler(this);
        mController = new LyricController(mContext, mViewHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        BeanLog.v(TAG, "MusicCurrentLyric onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.stretch_lyric_layout, container,
                false);

        mLyricLineView = view.findViewById(R.id.lyric_adjust);
        mLyricDirectView = (ImageView) view.findViewById(R.id.lyric_adjust_direct);

        mLyric = (LyricScrollView) view.findViewById(R.id.lyric);
        mNoLyricText = (TextView) view.findViewById(R.id.nolyric_toast);

        // The saved "lyric_size" preference wins; the dimension is used only when none is stored.
        int lyricSize = MusicUtils.getIntPref(mContext, "lyric_size", mContext
                .getResources().getDimensionPixelSize(
                        R.dimen.ark_textsize_big));
        mLyric.setTextSize(lyricSize);
        setSeekable(mSeekable);
        // Dragging pauses the automatic scroll so it doesn't fight the finger; scrolling resumes
        // when the drag ends, whether or not an offset was saved.
        mLyric.setLyricListener(new ILyricListener() {
            @Override
            public void onLyricDragStart() {
                if (mLyric != null) {
                    mLyric.pauseScroll();
                }// 暂停歌词滚动
            }

            @Override
            public void onLyricDragEnd(int offset) {
                // offset is a character position in the text; -1 means the drag did not settle on
                // a position.
                if (offset != -1 && mModelMusicLyric != null) {
                    MusicSentence sentence = mModelMusicLyric
                            .getSentenceByPos(offset);
                    if (MusicUtils.sService != null) {
                        if (sentence != null) {

                            try {
                                // Only in adjust mode does a drag save a new timing offset.
                                if (mAdjustStatus) {
                                    int position = (int) MusicUtils.sService
                                            .position();
                                    // r is the gap in seconds between the chosen sentence and the
                                    // playback position. Example: sentence at 65000 ms, position
                                    // 63500 ms gives r = 1.5, stored as 1500, so the update loop
                                    // looks up position + 1500 and shows that sentence now.
                                    float r = (float) sentence.getFromTime()
                                            / 1000 - (float) position / 1000;

                                    MusicUtils.setIntPref(mContext,
                                            mCurrentSongName + "-lyric-offset",
                                            (int) (r * 1000));
                                    // The ".0" pattern keeps one decimal, so 1.5 shows as "1.5"
                                    // and -1.5 as "-1.5".
                                    String time = new DecimalFormat(".0")
                                            .format(r);
                                    mAdjustLyricTime = (int) (r * 1000);
                                    if (mAdjustLyricTime > 0) {
                                        ToastUtil.showMessage(mContext,
                                                getResources().getString(
                                                        R.string.lyric_adv)
                                                        + time + "秒");
                                    } else {
                                        // A zero offset shows no message.
                                        if (mAdjustLyricTime < 0) {
                                            ToastUtil.showMessage(mContext,
                                                    getResources().getString(
                                                            R.string.lyric_prv)
                                                            + time + "秒");
                                        }
                                    }

                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (mLyric != null) {
                    mLyric.resumeScroll();
                }// 恢复歌词滚动
            }
        });
        mLyric.setLyricScrollViewListener(mLyricScrollViewListener);
        // The runnable holds the Fragment weakly; onDestroyView clears it, so queued ticks then do
        // nothing.
        mLyricRunnable = new LyricUpdateRunnable(this);

        // Registered against the view's lifetime and unregistered in onDestroyView, so each
        // onCreateView needs a matching onDestroyView.
        registerReceiver();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != mLyric) {
            mLyric.setOnClickListener(mChangeAlbumListener);
        }
        if (null != mNoLyricText) {
            mNoLyricText.setOnClickListener(mNoLyricTextClickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // getArguments is only set by newInstance; a Fragment created another way would have a
        // null Bundle here.
        mSeekable = bundle.getBoolean("seekable");
        mCurrentSongName = bundle.getString("songName");
        mContext = getActivity();

        // Placeholder texts that sendLyric shows while a lyric is being searched for or is
        // missing.
        mNoLyric = mContext.getResources().getString(R.string.no_lyrics);
        mFindLyric = mContext.getResources().getString(R.string.find_lyrics);

    }

    public void setSeekable(boolean seekable) {
        mSeekable = seekable;
        if (mLyric != null) {
            mLyric.setSeekable(mSeekable);
        }
    }

    /**
     * Track changes, play state, screen on or off, and lyric change and adjust events all arrive
     * through this one receiver.
     */
    private void registerReceiver() {
        IntentFilter iF = new IntentFilter();
        iF.addAction("cn.dradaria.music.preset.metachanged");
        iF.addAction("cn.dradaria.music.preset.playstatechanged");
        iF.addAction(Intent.ACTION_SCREEN_OFF);
        iF.addAction(Intent.ACTION_SCREEN_ON);
        iF.addAction("cn.dradaria.music.lyric");
        iF.addAction(LYRIC_ADJUST_TIME);
        iF.addAction(LYRIC_ADJUST_SIZE);
        mContext.registerReceiver(mReceiver, iF);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Fades the lyric out while the view is being torn down.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(540);
        mLyric.startAnimation(animation);
        BeanLog.v(TAG, "MusicCurrentLyric onDestroyViewdf");
        mContext.unregisterReceiver(mReceiver);

        if (mLyricRunnable != null) {
            mLyricRunnable.clearFragment();
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending ticks and scroll messages, then clears the path and flag so no new loop
        // can start.
        mLyricHandler.removeCallbacks(mLyricRunnable);
        mHandler.removeCallbacksAndMessages(null);
        stopPlayLyricThread();

        if (mViewHandler != null) {
            BeanLog.v(TAG, "clear mRef suc onDestroy");
            // After this, late controller messages find no Fragment and are dropped.
            mViewHandler.clearFragment();
        }

        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // The slide distance is half the album container height, taken from the landscape
        // dimension in landscape.
        float height = getResources().getDimension(
                R.dimen.ark_playpage_default_album_container_hight)
                * (0.5f);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = getResources().getDimension(
                    R.dimen.ark_playpage_default_album_container_hight_land)
                    * (0.5f);
        }

        // With type 0 the view enters from below and leaves downward; any other type reverses the
        // direction.
        if (enter) {
            if (type == 0) {
                animation = new TranslateAnimation(0.0f, 0.0f, +height, 0.0f);
            } else {
                animation = new TranslateAnimation(0.0f, 0.0f, -height, 0.0f);
            }
            animation.setDuration(540);
        } else {
            if (type == 0) {
                animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, +height);
            } else {
                animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -height);
            }
            animation.setDuration(540);
        }
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.v("test", "action:" + action);
            // A new track or a lyric change drops the old path; it is set again only through
            // SEND_REQUEST_PATH_RET, so the loop cannot resume on the old file.
            if (action.equals("cn.dradaria.music.preset.metachanged")
                    || action.equals(LYRIC_CHANGE)) {
                String lyricPath = intent.getStringExtra("path");
                String name = intent.getStringExtra("track");
                String netSongId = intent.getStringExtra("netsongid");
                String artist = intent.getStringExtra("artist");

                mLyricPath = null;
                if (lyricPath != null) {
                    if (mModelMusicLyric != null) {
                        mModelMusicLyric.clear();
                    }
                    mController.doReqUrl(Uri.parse(lyricPath), name, netSongId,
                            artist);
                    // Shows the "finding lyrics" text until the controller's reply loads a lyric
                    // or switches to the "no lyric" text.
                    sendLyric(1000, mFindLyric, 0, 0);
                }
            } else if (action.equals("cn.dradaria.music.preset.playstatechanged")) {
                isPlaying = intent.getBooleanExtra("playing", false);
                if (isPlaying) {
                    resumePlayLyricThread();
                } else {
                    pausePlayLyricThread();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (isPlaying) {
                    resumePlayLyricThread();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                pausePlayLyricThread();
            } else if (action.equals(LYRIC_ADJUST_TIME)) {
                String track = intent.getStringExtra("track");
                String netsongId = intent.getStringExtra("netsongid");
                String path = intent.getStringExtra("path");
                String adjustType = intent.getStringExtra("time");
                // The offset is read for the track named in the intent, not for mCurrentSongName.
                mAdjustLyricTime = MusicUtils.getIntPref(mContext, track
                        + "-lyric-offset", 0);

                String time;
                // Formats the saved offset in seconds: 1500 gives "+ 1.5", -2000 gives "- 2.0",
                // and 0 gives the recover text.
                if (mAdjustLyricTime > 0) {
                    time = "+ "
                            + String.valueOf(Math
                                    .abs((float) mAdjustLyricTime) / 1000.0);
                } else if (mAdjustLyricTime == 0) {
                    time = String.valueOf(getString(R.string.lyric_recover));
                } else {
                    time = "- "
                            + String.valueOf(Math
                                    .abs((float) mAdjustLyricTime) / 1000.0);
                }

                // Requests the lyric again for the current path, so the lyric is reloaded after
                // the change; nothing is done while no path is set.
                if (mLyricPath != null) {
                    mController.doReqUrl(Uri.parse(mLyricPath), track,
                            netsongId, intent.getStringExtra("artist"));
                    if (adjustType != null) {
                        if ("delay".equals(adjustType)) {
                            ToastUtil.showMessage(mContext, time);
                        } else if ("ahead".equals(adjustType)) {
                            ToastUtil.showMessage(mContext, time);
                        } else if ("recover".equals(adjustType)) {
                            ToastUtil.showMessage(mContext,
                                    getString(R.string.lyric_recover));
                        }
                    }
                }
            }
        }
    };

    private MusicCurrentLyricListener mMusicCurrentLyricListener = null;

    private View.OnClickListener mNoLyricTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                MusicCurrentLyricListener listener = mMusicCurrentLyricListener;
            }
        }
    };

    /**
     * The scroll view calls these to show or hide the "no lyric" text over itself.
     */
    private LyricScrollView.LyricScrollViewListener mLyricScrollViewListener = new LyricScrollView.LyricScrollViewListener() {
        @Override
        public void showNoLyricText() {
            if (mNoLyricText != null) {
                mNoLyricText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideNoLyricText() {
            if (mNoLyricText != null) {
                mNoLyricText.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Unlike a pause, this also clears mLyricPath, so resumePlayLyricThread does nothing until a
     * new path arrives.
     */
    public void stopPlayLyricThread() {
        mPlayLyricThreadRunFlag = false;
        mLyricPath = null;
        mLyricHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removing all callbacks ends the 100 ms loop; the flag lets a later resume post it again.
     */
    public void pausePlayLyricThread() {
        mPlayLyricThreadRunFlag = false;
        mLyricHandler.removeCallbacksAndMessages(null);
        if (mLyric != null) {
            mLyric.pauseScroll();
        }
    }

    /**
     * Removing before posting keeps only one copy of the runnable in the queue.
     */
    public void resumePlayLyricThread() {
        if (!mPlayLyricThreadRunFlag && mLyricPath != null) {
            mPlayLyricThreadRunFlag = true;
            mLyricHandler.removeCallbacks(mLyricRunnable);
            mLyricHandler.post(mLyricRunnable);
            if (mLyric != null) {
                mLyric.resumeScroll();
            }
        }
    }

    /**
     * Every scroll request goes through here: time is the scroll duration in ms, address and
     * nextAddress are character positions in the text, and the map is handed to mHandler on the
     * main thread.
     */
    private void sendLyric(long time, String lyric, long address, long nextAddress) {
        lyricMap = new HashMap<String, Object>();
        lyricMap.put("time", time);
        lyricMap.put("lyric", lyric);
        lyricMap.put("address", address);
        lyricMap.put("nextaddress", nextAddress);

        Message msg = mHandler.obtainMessage();
        msg.obj = this.lyricMap;
        msg.what = LYRIC_SCROLL;
        mHandler.sendMessage(msg);
    }

    /**
     * The loop that keeps the lyric in step with playback: each run reads the player position,
     * picks the sentence and schedules the next run 100 ms later.
     */
    private static final class LyricUpdateRunnable implements Runnable {
        WeakReference<MusicCurrentLyricFragment> fragmentRef;

        public LyricUpdateRunnable(MusicCurrentLyricFragment fragment) {
            fragmentRef = new WeakReference<MusicCurrentLyricFragment>(fragment);
        }

        public final void clearFragment() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final void run() {
            BeanLog.v(TAG, "current fragement run");
            if (fragmentRef == null) {
                return;
            }
            MusicCurrentLyricFragment currentFragment = fragmentRef.get();

            if (currentFragment == null) {
                return;
            }

            int index;
            long pos, address, nextPos, nextAddress;
            // With no current sentence, the loop stops once playback is within 3000 ms of the end;
            // before that it keeps polling.
            if (currentFragment.mSentence == null) {
                try {
                    if (MusicUtils.sService != null
                            && ((MusicUtils.sService.position() + 3000) >= MusicUtils.sService
                                    .duration())) {
                        currentFragment.mPlayLyricThreadRunFlag = false;
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // On the first tick the whole text is set and scrolled up to the first sentence's
                // position over 100 ms.
                if (currentFragment.mJustStartLyric) {
                    int time = 100;
                    currentFragment.sendLyric(time, currentFragment.mTotalLyric,
                            0, currentFragment.mSentence.getPos());
                    currentFragment.mJustStartLyric = false;
                }
                if (currentFragment.mSentence != null
                        && currentFragment.mPlayLyricThreadRunFlag
                        && MusicUtils.sService != null) {
                    int position = 0;
                    try {
                        // The saved offset shifts the lookup time; with an offset of 1500,
                        // position 63500 looks up the sentence at 65000.
                        position = (int) MusicUtils.sService.position()
                                + currentFragment.mAdjustLyricTime;
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    currentFragment.mSentence = currentFragment.mModelMusicLyric
                            .getSentenceByTime(position);

                    if (currentFragment.mSentence != null) {
                        pos = currentFragment.mSentence.getFromTime();
                        address = currentFragment.mSentence.getPos();
                        index = currentFragment.mModelMusicLyric
                                .getIndexBySentence(currentFragment.mSentence);
                        // The last sentence has no next line, so it falls to the case below.
                        if (index < currentFragment.mModelMusicLyric.size() - 1) {
                            currentFragment.mNextSentence = currentFragment.mModelMusicLyric
                                    .getSentenceAtLine(index + 1);
                        } else {
                            currentFragment.mNextSentence = null;
                        }
                        nextPos = -1;
                        nextAddress = -1;
                        if (currentFragment.mNextSentence != null) {
                            nextPos = currentFragment.mNextSentence
                                    .getFromTime();
                            nextAddress = currentFragment.mNextSentence.getPos();
                        }
                        // For the last sentence the scroll runs until the song's duration and up
                        // to the end of the text. Example: last line from 200000 ms in a 215000 ms
                        // song scrolls over 15000 ms.
                        if (nextPos < 0) {
                            try {
                                nextPos = MusicUtils.sService.duration();
                                nextAddress = currentFragment.mTotalLyric
                                        .length();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        currentFragment.sendLyric(
                                (int) (nextPos - pos),
                                currentFragment.mTotalLyric,
                                address,
                                nextAddress);
                    }
                }
            }
            // Reposting only while the Fragment is added stops the loop once it is detached;
            // removeCallbacks first keeps a single copy queued.
            if (currentFragment.isAdded()) {
                currentFragment.mLyricHandler.removeCallbacks(this);
                currentFragment.mLyricHandler.postDelayed(this, 100);
            }
        }
    }

    public void setMusicCurrentLyricListener(
            MusicCurrentLyricListener musicCurrentLyricListener) {
        mMusicCurrentLyricListener = musicCurrentLyricListener;
    }

    public interface MusicCurrentLyricListener {
        void showSearchLyricDialog();
    }

    /**
     * Both methods reuse the scroll path with a 1000 ms duration and address 0 to show a
     * placeholder text.
     */
    public void showSearchingToast() {
        sendLyric(1000, mFindLyric, 0, 0);
    }

    public void showSearchResultToast() {
        sendLyric(1000, mNoLyric, 0, 0);
    }

    /**
     * Cancels any earlier load so an older file cannot finish after a newer one; each task keeps
     * its own initialized flag.
     */
    public void startLyricThread() {
        if (mStartLyricTask != null) {
            mStartLyricTask.cancel(true);
        }
        mStartLyricTask = new AsyncTask<Object, Object, Object>() {
            private boolean initialized = false;

            @Override
            protected final Object doInBackground(Object... params) {

                // Runs on a background thread: reads the song's saved offset, then parses the file
                // at mLyricPath into mModelMusicLyric.
                mAdjustLyricTime = MusicUtils.getIntPref(mContext,
                        mCurrentSongName + "-lyric-offset", 0);
                if (mLyricPath != null) {
                    File file = null;
                    try {
                        file = new File(mLyricPath);
                    } catch (Exception e) {
                        return null;
                    }
                    if (mModelMusicLyric != null) {
                        initialized = mModelMusicLyric.initLyric(file);
                    }
                }
                return null;
            }

            // Back on the main thread. Without a player service the first sentence is set but the
            // loop is not started.
            @Override
            protected final void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (initialized) {
                    mSentence = mModelMusicLyric.getSentenceAtLine(0);
                    if (MusicUtils.sService == null) {
                        return;
                    }
                    mJustStartLyric = true;
                    mPlayLyricThreadRunFlag = true;
                    // mTotalLyric is the text that every scroll message shows and the end position
                    // for the last sentence.
                    mTotalLyric = mModelMusicLyric.getAllLyricContent();
                    mLyricHandler.removeCallbacks(mLyricRunnable);
                    mLyricHandler.post(mLyricRunnable);
                } else {
                    sendLyric(1000, mNoLyric, 0, 0);
                }

            }

        };
        mStartLyricTask.execute();
    }

    MusicLyric.ILyricHanleListener mLyricHanleListener = new MusicLyric.ILyricHanleListener() {

        // resultCode 0 means the lyric was loaded; it then starts the loop the same way
        // startLyricThread does, and any other result shows the "no lyric" text.
        @Override
        public void result(int resultCode, MusicLyric model) {
            if (resultCode == 0) {
                mSentence = mModelMusicLyric.getSentenceAtLine(0);
                if (MusicUtils.sService == null) {
                    return;
                }
            }
            if (mModelMusicLyric.getIsInit()
                    && (resultCode == 0)) {
                mJustStartLyric = true;
                mPlayLyricThreadRunFlag = true;
                mTotalLyric = mModelMusicLyric.getAllLyricContent();
                mLyricHandler.removeCallbacks(mLyricRunnable);
                mLyricHandler.post(mLyricRunnable);
            } else {
                sendLyric(1000, mNoLyric, 0, 0);
            }
        }
    };

    /**
     * Holds the Fragment weakly, so a queued message does not keep it reachable; once
     * clearFragment has run, every message is dropped.
     */
    private static final class LyricViewHandler extends Handler {
        WeakReference<MusicCurrentLyricFragment> fragmentRef;

        public LyricViewHandler(MusicCurrentLyricFragment fragment) {
            fragmentRef = new WeakReference<MusicCurrentLyricFragment>(fragment);
        }

        public final void clearFragment() {
            if (fragmentRef != null) {
                BeanLog.v(TAG, "clear mRef in lyricfragment start");
                fragmentRef.clear();
                if (fragmentRef.get() == null) {
                    BeanLog.v(TAG, "clear mRef in lyricfragment suc");
                } else {
                    BeanLog.v(TAG, "clear mRef in lyricfragment err");
                }
            } else {
                BeanLog.v(TAG, "clear mRef in lyricfragment not start");
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            MusicCurrentLyricFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case SEND_REQUEST_PATH_RET: {
                        // The only place a non-null lyric path is set; the loop can resume only
                        // after this message.
                        fragment.mLyricPath = (String) msg.obj;
                        break;
                    }
                    case START_LYRIC_THREAD: {
                        fragment.startLyricThread();
                        break;
                    }

                    case STOP_PLAY_LYRIC_THREAD: {
                        fragment.stopPlayLyricThread();
                        break;
                    }
                    case SET_FIND_LYRIC: {
                        fragment.sendLyric(1000, fragment.mFindLyric, 0, 0);
                        break;
                    }
                    case SET_NO_LYRIC: {
                        fragment.sendLyric(1000, fragment.mNoLyric, 0, 0);
                        break;
                    }

                    // Code 1 here sets the song name that the drag listener and startLyricThread
                    // use as the preference key.
                    case 1:
                        fragment.mCurrentSongName = (String) msg.obj;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean mAdjustStatus = false;

    /**
     * Does nothing until onCreateView has found the adjust views; while on, a lyric drag saves a
     * timing offset and the adjust line and arrow are shown.
     */
    public void setAdjustStatus(boolean status) {
        if (mLyricLineView == null || mLyricDirectView == null) {
            return;
        }
        mAdjustStatus = status;

        if (mLyric != null) {
            mLyric.setStausAdjust(status);
        }

        if (status) {
            mLyricLineView.setVisibility(View.VISIBLE);
            mLyricDirectView.setVisibility(View.VISIBLE);
        } else {
            mLyricLineView.setVisibility(View.GONE);
            mLyricDirectView.setVisibility(View.GONE);
        }

    }

}
