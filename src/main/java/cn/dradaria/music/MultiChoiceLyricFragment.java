/*
 * Shows one candidate lyric in a scrolling view and keeps it in step with the playing track.
 * onCreate starts a download through a weakly held listener. When the text arrives, the listener
 * parses it into a MusicLyric and calls startLyricThread, which posts mLyricRunnable. Every 100 ms
 * that runnable reads the player position, finds the current and next sentence, and passes a
 * duration and two character offsets through sendLyric to mHandler, which sets the text and
 * smooth-scrolls. lyricMap is the slot these two share. setSongPath saves the downloaded text to a
 * local file once the host picks this page.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.lyricmanager.MusicLyricManager;
import cn.dradaria.music.model.MusicLyric;
import cn.dradaria.music.model.MusicSentence;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaLyricManager;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.view.LyricScrollView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 多歌词选择用到的歌词展示滚动界面
 */
public class MultiChoiceLyricFragment extends Fragment {

    public static final String LYRIC_CHANGE = "cn.dradaria.music.lyric";
    public static final String LYRIC_ADJUST_TIME = "cn.dradaria.music.lyric.time.adjust" ;
    public static final String LYRIC_ADJUST_SIZE = "cn.dradaria.music.lyric.size.adjust";
    /**
     * Kept across onCreate calls and replaced only when it no longer points at a live fragment;
     * onDestroy clears it.
     */
    private WeakLyricListener iLyricListener;

    private String          mCurrentPlaySongName;

    private String          mSongName;
    private String          mLyricContent;
    private String          mUrl;
    private String          mArtistName;
    
    private TextView        mNoLyricText;

    private Context         mContext;
    private LyricScrollView mLyric;

    /**
     * Non-null at first, so onCreateView goes to startLyricThread, which waits for the model to
     * report itself initialised; the download listener may later replace it with a parsed model or
     * null.
     */
    private MusicLyric      mModelMusicLyric   = new MusicLyric();

    private Handler         mLyricHandler      = new Handler();                    // 歌词线程handler

    /**
     * When true, the next runnable pass first sends the whole lyric text before any scroll step,
     * then clears it.
     */
    private boolean         mJustStartLyric    = false;                            // 歌词刚开始显示标记
    private boolean         mPlayLyricThreadRunFlag = false;                       // 歌词显示线程标记
    private MusicSentence   mSentence; // 当前歌词

    private MusicSentence   mNextSentence;                                         // 下一句歌词

    private String          mTotalLyric;                                           // 歌词内容
    /**
     * Placeholder texts that showSearchResultToast and showSearchingToast push through sendLyric
     * in place of real lyrics.
     */
    private String mNoLyric; 
    private String mFindLyric; 
    
    private static final int LYRIC_SCROLL = 1;
    private boolean mSeekable = true;
    /**
     * Holds the map from the most recent sendLyric call; mHandler reads this field, not msg.obj.
     */
    private Map<String, Object> lyricMap;

    /**
     * The arguments are read back in onCreate, so the fragment can be recreated from its Bundle.
     */
    public static MultiChoiceLyricFragment newInstance(String name, String url,
            String artist, String currentSongName) {
        MultiChoiceLyricFragment mChoiceLyricFragment = new MultiChoiceLyricFragment();
        Bundle args = new Bundle();
        args.putString("songName", name);
        args.putString("url", url);
        args.putString("artistName", artist);
        args.putString("currSong", currentSongName);
        mChoiceLyricFragment.setArguments(args);
        return mChoiceLyricFragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mContext = getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.stretch_lyric_layout, container, false);
        mLyric = (LyricScrollView) view.findViewById(R.id.lyric);
        // Scrolling is driven only by the playback runnable, not by dragging.
        mLyric.setTouchEnabled(false);
        mNoLyricText = (TextView)view.findViewById(R.id.nolyric_toast);
        // Reapplies a value that setSeekable may have stored before this view existed.
        setSeekable(mSeekable);
        mLyric.setLyricScrollViewListener(mLyricScrollViewListener);
        if (mModelMusicLyric != null) {
            startLyricThread();
        } else {
            showSearchResultToast();
        }
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if (mNoLyricText != null) {
			mNoLyricText.setOnClickListener(mNoLyricTextClickListener);
		}
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSongName = getArguments().getString("songName");
        mArtistName = getArguments().getString("artistName");
        mCurrentPlaySongName = getArguments().getString("currSong");
        mUrl = getArguments().getString("url");

        try {
            // Reuses the existing listener unless its fragment reference has been cleared or
            // collected.
            if (iLyricListener == null || iLyricListener.isFragmentGone()) {
                iLyricListener = new WeakLyricListener(this);
            }
            NubiaLyricManager.getInstance(mContext)
                    .downLoadLyric(mUrl, iLyricListener);
        } catch (Exception e) {
            
            // A failed download request is only logged; the page keeps whatever text it already
            // shows.
            e.printStackTrace();
        }
        // Set again here because the resource lookup on the next lines needs a non-null context.
        mContext = getActivity();
        mNoLyric = "歌词有误";
        mFindLyric = mContext.getResources().getString(R.string.find_lyrics);
    }
    /**
     * Stores the flag and forwards it to the view only if the view exists; onCreateView applies
     * the stored value later.
     */
    public void setSeekable(boolean seekable){
    	mSeekable = seekable;
        if (mLyric != null) {
            mLyric.setSeekable(mSeekable);
        }
    }
    
    /**
     * Holds the fragment weakly, so a pending download callback does not keep a destroyed fragment
     * alive.
     */
    private static final class WeakLyricListener implements NubiaLyricManager.ILyricListener {
        private WeakReference<MultiChoiceLyricFragment> fragmentRef;
        public WeakLyricListener(MultiChoiceLyricFragment fragment) {
            this.fragmentRef = new WeakReference<MultiChoiceLyricFragment>(fragment);
        }

        public void clear() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        public boolean isFragmentGone() {
            return fragmentRef == null || (fragmentRef.get() == null);
        }

        @Override
        public void onGetlyric(Object object, int state) {
            if (!isFragmentGone()) {
                MultiChoiceLyricFragment fragment = fragmentRef.get();
                // Only state 1 with a non-null payload counts as a result; any other state is
                // ignored and leaves the screen unchanged.
                if (fragment != null && state == 1 && object != null) {
                    fragment.mModelMusicLyric = MusicLyricManager.getInstance().buildLyricByString((String)object);
                    if (fragment.mModelMusicLyric != null) {
                        // Raw text is kept so setSongPath can write exactly what was downloaded.
                        fragment.mLyricContent = (String) object;
                        fragment.startLyricThread();
                    } else {
                        fragment.showSearchResultToast();
                    }
                }
            }
        }
    }
   
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the listener is cleared, so no queued scroll or late
        // download result touches a destroyed fragment.
        mLyricHandler.removeCallbacks(mLyricRunnable);
        mHandler.removeCallbacksAndMessages(null);
        stopPlayLyricThread();
        if (iLyricListener != null) {
            iLyricListener.clear();
        }
        super.onDestroy();

    }

    public void stopPlayLyricThread() {
        mPlayLyricThreadRunFlag = false;
        mLyricHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Same as stopPlayLyricThread, but also freezes the view's own scroll.
     */
    public void pausePlayLyricThread() {
        // stop lyric terminate thread
        mPlayLyricThreadRunFlag = false;
        mLyricHandler.removeCallbacksAndMessages(null);
        if (mLyric != null) {
            mLyric.pauseScroll();
        }
    }

    public void resumePlayLyricThread() {
        // pause lyric resume thread
        if (!mPlayLyricThreadRunFlag) {
            mPlayLyricThreadRunFlag = true;
            mLyricHandler.removeCallbacks(mLyricRunnable);
            mLyricHandler.post(mLyricRunnable);
            if (mLyric != null) {
                mLyric.resumeScroll();
            }
        }
    }
    
    /**
     * time is in milliseconds; address and nextaddress are character offsets of the current and
     * next sentence in the full text.
     */
    private void sendLyric(long time, String lyric, long address, long nextaddress){           
        lyricMap = new HashMap<String, Object>();
        lyricMap.put("time", time);
        lyricMap.put("lyric", lyric);
        lyricMap.put("address", address);
        lyricMap.put("nextaddress", nextaddress);
        Message m = mHandler.obtainMessage();
        m.obj = lyricMap;
        m.what = LYRIC_SCROLL;
        mHandler.sendMessage(m);
    }

    public void setMusicCurrentLyricListener(
            MusicCurrentLyricListener musicCurrentLyricListener) {
        mMusicCurrentLyricListener = musicCurrentLyricListener;
    }
    
    private MusicCurrentLyricListener mMusicCurrentLyricListener = null;
    public static interface MusicCurrentLyricListener {
        public void showSearchLyricDialog();
    }
  
    /** 正在寻找歌词提示 */
    public void showSearchingToast() {
        // With time 1000 the handler scrolls for 1000 - 500 = 500 ms, to offsets 0 and 0.
        sendLyric(1000, mFindLyric, 0, 0);
    }

    /** 未找到相关歌词提示 */
    public void showSearchResultToast() {
        sendLyric(1000, mNoLyric, 0, 0);
    }

    /** 启动歌词线程 */
    public void startLyricThread() {
        // Needs both an initialised model and a bound playback service; with no service it
        // silently does nothing.
        if (mModelMusicLyric != null && mModelMusicLyric.getIsInit()) {
            try {
                if (MusicUtils.sService != null) {
                    int currentpos = (int) MusicUtils.sService.position();
                    mSentence = mModelMusicLyric.getSentenceByTime(currentpos);
                    mJustStartLyric = true;
                    mPlayLyricThreadRunFlag = true;
                    mTotalLyric = mModelMusicLyric.getAllLyricContent();
                    // Removing before posting keeps only one copy of the runnable queued.
                    mLyricHandler.removeCallbacks(mLyricRunnable);
                    mLyricHandler.post(mLyricRunnable); 
                }
            } catch (RemoteException e) {
                
                e.printStackTrace();
            }
        } else {
            BeanLog.w("xiami", "model not init---");
        }
    }

     /**
      * Runs on the thread that created the fragment and applies the latest lyricMap to the view.
      */
     private Handler mHandler = new Handler() {
         @Override
         public final void handleMessage(Message msg) {
             switch (msg.what) {
             case (LYRIC_SCROLL):
                  if(mLyric != null){  
                      String lyric = (String)lyricMap.get("lyric");
                      if(lyric != null){
                     // The view is reset to the top only when the text changes, so repeated ticks
                     // carrying the same full text do not jump back.
                     if(!lyric.equals(mLyric.getText().toString())) {
                         mLyric.scrollTo(0, 0);
                         mLyric.setText(lyric);
                     }
                      }
                     int address = Integer.parseInt(lyricMap.get("address").toString());
                     int nextaddress = Integer.parseInt(lyricMap.get("nextaddress").toString());
                     long time = Long.parseLong(lyricMap.get("time").toString());
                     if (address >= 0) {
                         int scrop = mLyric.setCurrentOffset(address, nextaddress);
                         if (scrop < 0) {
                             scrop = 0;
                         }
                         // Scroll length is capped at 1500 ms, otherwise it is 500 ms less than
                         // the gap: a 3500 ms gap gives 1500, a 1200 ms gap gives 700.
                         mLyric.smoothScrollBy(scrop, time > 1500 ? 1500 : (time - 500));
                     }
                   } 
                 break;
             }
         }
         
     };

     /**
      * Polls every 100 ms while the fragment is added, turning the player position into scroll
      * steps.
      */
     private Runnable mLyricRunnable = new Runnable() {
         @Override
         public final void run() {
             int currentpos = 0;
             if (mSentence == null) {
                 try {
                     // Within 3 seconds of the track's end it clears the run flag and returns
                     // before rescheduling, so polling stops.
                     if (MusicUtils.sService != null
                             && (MusicUtils.sService.position() + 3000) >= MusicUtils.sService
                                     .duration()) {
                         mPlayLyricThreadRunFlag = false;
                         // 待命模式或者用户欲暂停
                         return;
                     }
                     if (MusicUtils.sService != null && mModelMusicLyric != null) {
                         mSentence = mModelMusicLyric.getSentenceByTime(
                                 (int) MusicUtils.sService.position());
                     }

                 } catch (RemoteException e) {
                     
                     e.printStackTrace();
                 }
             } else {
                 // The first pass after startLyricThread sends the whole text, with offsets from 0
                 // to the current sentence.
                 if (mJustStartLyric) {
                     sendLyric((int) mSentence.getFromTime(), mTotalLyric, 0,
                             mSentence.getPos());
                     mJustStartLyric = false;
                 }

                 if (mSentence != null && mPlayLyricThreadRunFlag) {
                     if (MusicUtils.sService != null) {
                         try {
                             currentpos = (int) MusicUtils.sService.position();
                         } catch (RemoteException e) {
                             
                             e.printStackTrace();
                         }
                         mSentence = mModelMusicLyric
                                 .getSentenceByTime(currentpos);
                         if (mSentence != null) {
                             long sentenceTime = mSentence.getFromTime();
                             long address = mSentence.getPos();
                             int pos = mModelMusicLyric
                                     .getIndexBySentence(mSentence);
                             // The last line has no successor, so mNextSentence becomes null and
                             // the song's end is used below.
                             if (pos < (mModelMusicLyric.size() - 1)) {
                                 mNextSentence = mModelMusicLyric
                                         .getSentenceAtLine(pos + 1);
                             } else {
                                 mNextSentence = null;
                             }
                             long nextSentenceTime = -1;
                             long nextAddress = -1;
                             if (mNextSentence != null) {
                                 nextSentenceTime = mNextSentence.getFromTime();
                                 nextAddress = mNextSentence.getPos();
                             }
                             // For the last sentence the gap runs to the track duration and the
                             // end offset to the text length.
                             if (nextSentenceTime < 0) {
                                 try {
                                     nextSentenceTime = MusicUtils.sService
                                             .duration();
                                     nextAddress = mTotalLyric.length();
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // Example: a sentence at 12000 ms at offset 40, next at 15500 ms at
                             // offset 72, sends (3500, text, 40, 72).
                             sendLyric((int) (nextSentenceTime - sentenceTime),
                                     mTotalLyric, address, nextAddress);
                             // Advancing here keeps mSentence non-null; the next pass looks it up
                             // again from the position anyway.
                             if(mNextSentence!=null){
                                 mSentence = mNextSentence;
                             }
                         }
                     }
                   
                 }

             }
             // Rescheduling only while added lets the loop end by itself once the fragment is
             // removed.
             if (MultiChoiceLyricFragment.this.isAdded()) {
                 BeanLog.v("choice", "choice is added");
                 mLyricHandler.removeCallbacks(this);
                 mLyricHandler.postDelayed(this, 100);
             }else{
                 BeanLog.v("choice", "choice not is added");
             }

         }
     };
     
     private View.OnClickListener mNoLyricTextClickListener = new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            if (getActivity() != null) {
                if (mMusicCurrentLyricListener != null) {
                }
            }
         }
     };
     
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
      * Writes the downloaded text to "<lyric cache>" + song + "-" + artist + ".lrc" and returns
      * that path, or null if nothing was downloaded or the save did not return 1.
      */
     public String setSongPath() {
    	String mUserPath = null;
		String showName = PathManager
				.getInstance(mContext).getCachePath(PathManager.PathTag.LYRIC)
				+ mSongName + "-" + mArtistName + ".lrc";
		if(mLyricContent!= null && !mLyricContent.equals("")) {
			if(MusicLyricManager.getInstance().saveLyricToLocal(mLyricContent, showName) == 1) {
				mUserPath = showName;
			} 
		}
	    // The path is stored under the currently playing song's name as the key, not the
	    // candidate's own song name.
	    if(mUserPath != null) {
	    	MusicUtils.setStringPref(mContext, mCurrentPlaySongName,
	    			mUserPath);
		}
	    return mUserPath;	
     }
}
