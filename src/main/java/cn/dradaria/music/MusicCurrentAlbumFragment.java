/*
 * Shows the now-playing album picture, a circular playback animation and a small lyric view that
 * scrolls in step with playback. A broadcast receiver reacts to track, play-state, screen and
 * lyric-offset changes. Lyric requests go to a LyricController, which reports back through
 * LyricMessageHandler; that handler sets mLyricPath and triggers startLyricThread. The load task
 * parses the file and posts LyricSyncRunnable, which polls the service position every 100 ms and
 * calls sendLyric; the scroll handler then moves the LyricScrollView. onAttach must run before
 * onCreate, because mContext is set there, and the receiver lives from onCreateView to
 * onDestroyView.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.LyricController;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.model.MusicLyric;
import cn.dradaria.music.model.MusicSentence;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.CircleMusicView;
import cn.dradaria.music.view.GestureLayout;
import cn.dradaria.music.view.LyricScrollView;
import cn.dradaria.music.view.RoundImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MusicCurrentAlbumFragment extends Fragment {

	/**
	 * Holds the last "playing" extra and decides whether the circle view restarts when the screen
	 * turns on; isPlaying plays the same role for lyric polling.
	 */
	private boolean mState = false;
	Context mContext;
	private String mCurrentPath = null;
	private String mCurrentArtist = null;
	private String mCurrentAlbum = null;
	private boolean portaitFlag = true;
	private String mCurrentSongName = null;
	private RoundImageView mAlbumFrame;
	private CircleMusicView mCircleSurfaceView;
	private static final String TAG = "MusicCurrentAlbumFragment";
	private CurrentAlbumImageManager mImageManager;
	private String mNoLyric;
	private String mFindLyric;
	private MusicSentence mSentence;
	private String mTotalLyric;
	private String mLyricPath;
	private boolean isPlaying;
	private MusicSentence mNextSentence;
	private LyricController mController;
	private Map<String, Object> lyricMap;
	private static final int LYRIC_SCROLL = 1;
	private GestureLayout mAlbumLayout;
	public static final String LYRIC_CHANGE = "cn.dradaria.music.lyric"; 

	/**
	 * The first argument is stored under "songName", which onCreate reads into mCurrentSongName;
	 * the artist is stored under "artist".
	 */
	public static MusicCurrentAlbumFragment newInstance(String albumName, String artistName) {
		MusicCurrentAlbumFragment f = new MusicCurrentAlbumFragment();
		Bundle args = new Bundle();
		args.putString("songName", albumName);
		args.putString("artist", artistName);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Only the song name and artist are kept; the orientation flag and album name are not stored.
	 */
	public void setData(boolean isPortrait, String songName, String albumName, String artistName){
		mCurrentSongName = songName;
		mCurrentArtist = artistName;
		
	}

	/**
	 * With no artist nothing changes; an empty picture URL hides the frame, and a non-empty one
	 * shows the frame and loads the picture into it.
	 */
	private void updataCurrentAlbum() {

		if (!TextUtils.isEmpty(mCurrentArtist)) {
			String urlartist = MusicUtils.queryMusicPic2(getActivity(), mCurrentArtist, mCurrentAlbum, getString(R.string.pic_400));
			if (!TextUtils.isEmpty(urlartist)) {
				if (mImageManager != null) {
					mAlbumFrame.setVisibility(View.VISIBLE);
					mImageManager.loadImage(urlartist, mAlbumFrame, 0);
				}
			} else {
				mAlbumFrame.setVisibility(View.INVISIBLE);
			}
		}

	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BeanLog.v(TAG, "action:" + action);
			// On a track change or lyric change, the parsed lyric is cleared, the controller is
			// asked for new lyrics and the searching text is shown. mLyricPath stays null until
			// the handler receives message 2.
			if (action.equals("cn.dradaria.music.preset.metachanged") || action.equals(LYRIC_CHANGE) ) {

				String lyricpath = intent.getStringExtra("path");
				String trackName = intent.getStringExtra("track");
				String netsongid = intent.getStringExtra("netsongid");
				String artistName = intent.getStringExtra("artist");
				mLyricPath = null;
				if (lyricpath != null) {
					if (mModelMusicLyric != null)
						mModelMusicLyric.clear();
					mController.doReqUrl(Uri.parse(lyricpath), trackName, netsongid, artistName);
					sendLyric(1000, mFindLyric, 0, 0);
				}
				onInfoChanged(intent);
			} else if (action.equals("com.bean.music.preset.CurrentAlbumChange")) {
				updataCurrentAlbum();
			} else if (action.equals("cn.dradaria.music.preset.playstatechanged")) {
				// The lyric loop follows isPlaying; the circle view follows mState, which takes
				// the same extra only while the view exists.
				isPlaying = intent.getBooleanExtra("playing", false);
				if (isPlaying) {
					resumePlayLyricThread();
				} else {
					pausePlayLyricThread();
				}
				if (mCircleSurfaceView != null) {
					mState = intent.getBooleanExtra("playing", false);
					if (mState) {
						mCircleSurfaceView.startCircleSurfaceView();
					} else {
						mCircleSurfaceView.pauseCircleSurfaceView();
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on restarts lyric polling and the circle animation only if each was
				// running; screen off pauses both.
				if (isPlaying) {
					resumePlayLyricThread();
				}
				if (mState) {
					mCircleSurfaceView.startCircleSurfaceView();
				}

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				pausePlayLyricThread();
				mCircleSurfaceView.pauseCircleSurfaceView();
			}else if (action.equals(LYRIC_ADJUST_TIME)) {
				String name = intent.getStringExtra("track");
				String netsongid = intent.getStringExtra("netsongid");
				String lyricpath = intent.getStringExtra("path");
				String lrctime = intent.getStringExtra("time");
				// The offset is in milliseconds and keyed by track name plus "-lyric-offset". For
				// 1500 the tip is "+ 1.5", for -500 it is "- 0.5", and for 0 it is the recover
				// string.
				mAdjustLyricTime = MusicUtils.getIntPref(mContext, name + "-lyric-offset", 0);

				String time_tip = "";
				if(mAdjustLyricTime > 0){
					time_tip = "+ " + String.valueOf(Math.abs((float)mAdjustLyricTime)/1000.0);
				} else if (mAdjustLyricTime == 0) {
					time_tip = getString(R.string.lyric_recover);
				} else {
					time_tip = "- " + String.valueOf(Math.abs((float)mAdjustLyricTime)/1000.0);
				}

				// Lyrics are reloaded from the already known mLyricPath, not from the intent's
				// path, so the new offset takes effect; with no lyric loaded nothing is reloaded
				// and no toast appears.
				if (mLyricPath != null) {
					mController.doReqUrl(Uri.parse(mLyricPath), name, netsongid, mCurrentArtist);
					if (lrctime != null) {
					     
						if("delay".equals(lrctime)){
							 ToastUtil.showMessage(mContext, time_tip);
						}else if ("ahead".equals(lrctime)) {
							 ToastUtil.showMessage(mContext, time_tip);
				        }else if ("recover".equals(lrctime)) {				        	
				        	 ToastUtil.showMessage(mContext, getString(R.string.lyric_recover));
				        } 
					}
					
				}
			}
		}
	};

	/**
	 * When the no-lyric view is hidden, meaning lyrics are shown, the host is asked to switch to
	 * fragment 1; otherwise the search dialog opens. The host must be a
	 * MediaPlaybackActivityJoygorNew for the cast.
	 */
	private View.OnClickListener mChangeLyricListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (getActivity() != null) {
				if (mNoLyricView.getVisibility() == View.INVISIBLE)
					((MediaPlaybackActivityJoygorNew) getActivity()).ReplaceFragmentMethod(1);
				else
					((MediaPlaybackActivityJoygorNew) getActivity()).createSearchLyricDialog();
			}
		}
	};
	/**
	 * The fragment is held weakly, so a run still queued after onDestroyView finds nothing and
	 * stops reposting.
	 */
	private static final class LyricSyncRunnable implements Runnable {

		WeakReference<MusicCurrentAlbumFragment> fragmentRef;
		
		public LyricSyncRunnable(MusicCurrentAlbumFragment fragment) {
			fragmentRef = new WeakReference<MusicCurrentAlbumFragment>(fragment);
		}
		public final void clearFragmentRef(){
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
		@Override
		public final void run() {
			BeanLog.v(TAG, "current fragement run");
			if (fragmentRef != null) {
				MusicCurrentAlbumFragment fragment = fragmentRef.get();
				if (fragment != null) {
					if (fragment.mSentence != null) {
						// The first run after loading sends the whole text, with the first
						// sentence's position as the target, before per-sentence scrolling starts.
						if (fragment.mJustStartLyric) {
							fragment.sendLyric(100, fragment.mTotalLyric, 0, fragment.mSentence.getPos());
							fragment.mJustStartLyric = false;
						}
						if (fragment.mSentence == null || !fragment.mPlayLyricThreadRunFlag || MusicUtils.sService == null) {
							
							
						} else {

							int adjustTime = 0;
							try {
								// Worked example: playback at 10000 ms with an offset of 500 looks
								// up the sentence at 10500 ms, so a positive offset shows lyrics
								// earlier. If the position call fails, only the offset is used.
								adjustTime = fragment.mAdjustLyricTime + (int) MusicUtils.sService.position();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							int mPosition = adjustTime;

							fragment.mSentence = fragment.mModelMusicLyric.getSentenceByTime(mPosition);

							if (fragment.mSentence != null) {
								long from = fragment.mSentence.getFromTime();
								long pos = fragment.mSentence.getPos();
								long to = -1;
								
								long nextaddress = -1;
								int index = fragment.mModelMusicLyric.getIndexBySentence(fragment.mSentence);

								// The next sentence marks where the scroll ends. If the current
								// sentence starts at 10000 and the next at 13000, the view scrolls
								// from pos to the next pos over 3000 ms.
								if ((index) < fragment.mModelMusicLyric.size() - 1) {
									fragment.mNextSentence = fragment.mModelMusicLyric.getSentenceAtLine(index + 1);
								} else {
									fragment.mNextSentence = null;
								}
								if (fragment.mNextSentence != null) {
									to = fragment.mNextSentence.getFromTime();
									nextaddress = fragment.mNextSentence.getPos();
								}

								// The last sentence has no successor, so its scroll lasts until
								// the track duration and ends at the end of the full text.
								if (to < 0) {
									try {
										to = MusicUtils.sService.duration();
										if(null!=fragment.mTotalLyric){
											nextaddress =  fragment.mTotalLyric.length();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
								fragment.sendLyric((int) (to - from), fragment.mTotalLyric, pos, nextaddress);

								MusicSentence nextSentence = fragment.mNextSentence;
							
							}
						}
					} else {
						try {
							// Without a current sentence, polling stops near the end of the track.
							// At position 178000 and duration 180000, 178000 + 3000 = 181000 >=
							// 180000, so the flag clears and the runnable returns without
							// reposting.
							if (MusicUtils.sService != null) {
								long position = MusicUtils.sService.position();
								long duration = MusicUtils.sService.duration();
								// stop polling within the last 3 seconds of the track
								if ((position + 3 * 1000L) >= duration) {
									fragment.mPlayLyricThreadRunFlag = false;
									return;
								}
							}

						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// The runnable reposts only while the fragment is attached, and
					// removeCallbacks first keeps a single pending copy.
					if (fragment.isAdded()) {
						fragment.mLyricHandler.removeCallbacks(this);
						fragment.mLyricHandler.postDelayed(this, 100);
					}
				}
			}
		}

	}

	/**
	 * Runs on the main thread and reads the lyricMap field rather than msg.obj, so each message
	 * applies the newest values. New text resets the scroll to the top before it is set.
	 */
	private Handler mScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LYRIC_SCROLL:

				if (mLyric != null) {
					String lyric = (String) lyricMap.get("lyric");
					if (lyric != null && !lyric.equals(mLyric.getText().toString())) {
						mLyric.scrollTo(0, 0);
						mLyric.setText(lyric);
					}
					int address = Integer.parseInt(lyricMap.get("address").toString());
					int nextAddress = Integer.parseInt(lyricMap.get("nextaddress").toString());
					long time = Long.parseLong(lyricMap.get("time").toString());
					if (address >= 0) {
						// setCurrentOffset turns the character range into a vertical distance. A
						// negative result is clamped to 0, so this never scrolls backward, and the
						// scroll lasts "time" ms.
						int current_y = mLyric.setCurrentOffset(address, nextAddress);
						if (current_y < 0) {
							current_y = 0;
						}
						mLyric.smoothScrollBy(current_y, time);
					}
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Lyric text scroll view
	 */
	private LyricScrollView mLyric;
	/**
	 * The "time" extra of this action ("delay", "ahead" or "recover") chooses the toast shown
	 * after a reload.
	 */
	public static final String LYRIC_ADJUST_TIME = "cn.dradaria.music.lyric.time.adjust";
	private Handler mViewHandler;
	private AsyncTask mStartLyricTask;
	private final Handler mLyricHandler = new Handler();

	/**
	 * Set by each successful load so the next run shows the full text once.
	 */
	private boolean mJustStartLyric = false;
	private LyricSyncRunnable mLyricRunnable;
	/**
	 * Gates updates inside the runnable and stops resumePlayLyricThread from starting a second
	 * loop.
	 */
	private boolean mPlayLyricThreadRunFlag = false;
	/**
	 * Shared by the load task, the polling runnable and the receiver, which clears it on a track
	 * change.
	 */
	private MusicLyric mModelMusicLyric = new MusicLyric();
	/**
	 * Offset in milliseconds added to the service position before the sentence lookup.
	 */
	private int mAdjustLyricTime = 0;

	private View mNoLyricView = null;

	private final View.OnClickListener mNoLyricViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			((MediaPlaybackActivityJoygorNew) getActivity()).createSearchLyricDialog();
		}
	};

	/**
	 * The scroll view calls these to show or hide the search prompt, and the click listeners read
	 * that visibility to choose between switching fragments and searching.
	 */
	private LyricScrollView.LyricScrollViewListener mLyricScrollViewListener = new LyricScrollView.LyricScrollViewListener() {
		@Override
		public void showNoLyricText() {
			if (mNoLyricView != null) {
				mNoLyricView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void hideNoLyricText() {
			if (mNoLyricView != null) {
				mNoLyricView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private final View.OnClickListener mLyricListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mNoLyricView.getVisibility() == View.INVISIBLE)
				((MediaPlaybackActivityJoygorNew) getActivity()).ReplaceFragmentMethod(1);
			else
				((MediaPlaybackActivityJoygorNew) getActivity()).createSearchLyricDialog();

		}
	};

	/**
	 * Receives messages through the handler given to LyricController in onAttach, and maps each
	 * code to an action. The codes are 1 song name, 2 lyric file path, 3 load and start, 4 stop, 5
	 * searching text and 6 no-lyric text. Once the reference is cleared, late messages do nothing.
	 */
	private static final class LyricMessageHandler extends Handler {
		WeakReference<MusicCurrentAlbumFragment> fragmentRef;

		public LyricMessageHandler(MusicCurrentAlbumFragment fragment) {
			fragmentRef = new WeakReference<MusicCurrentAlbumFragment>(fragment);
		}

		public final void clearFragmentRef() {
			if (fragmentRef != null) {
				BeanLog.v(TAG, "clear mRef in lyricfragment start");
				fragmentRef.clear();
				if(fragmentRef.get() == null){
					BeanLog.v(TAG, "clear mRef in lyricfragment suc");
				}else{
					BeanLog.v(TAG, "clear mRef in lyricfragment err");
				}
			} else {
				BeanLog.v(TAG, "clear mRef in lyricfragment not start");
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			MusicCurrentAlbumFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;

			switch (msg.what) {
			case 1:
				fragment.mCurrentSongName = (String) msg.obj;
				break;
			case 2:
				fragment.mLyricPath = (String) msg.obj;
				break;
			case 3:
				fragment.startLyricThread();
				break;
			case 4:
				fragment.stopPlayLyricThread();
				break;
			case 5:
				fragment.showSearchingToast();
				break;
			case 6:
				fragment.showSearchResultToast();
				break;
			default:
				break;
			}
		};

	}

	public void showSearchingToast() {
		sendLyric(1000, mFindLyric, 0, 0);

	}

	public void showSearchResultToast() {
		sendLyric(1000, mNoLyric, 0, 0);
	}

	public void startLyricThread() {
		if (mStartLyricTask != null) {
			mStartLyricTask.cancel(true);
		}

		mStartLyricTask = new AsyncTask<Object, Object, Object>() {

			private boolean lyricLoaded = false;

			@Override
			protected Object doInBackground(Object... params) {
				// load the lyric file in background thread
				mAdjustLyricTime = MusicUtils.getIntPref(mContext, mCurrentSongName + "-lyric-offset", 0);
				if (mLyricPath != null) {
					File lyricFile = null;
					try {
						lyricFile = new File(mLyricPath);
					} catch (Exception e) {
						return null;
					}
					lyricLoaded = mModelMusicLyric != null ? mModelMusicLyric.initLyric(lyricFile) : false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (lyricLoaded) {
					mSentence = mModelMusicLyric.getSentenceAtLine(0);
					// Polling starts only when the playback service is available, since the
					// runnable reads its position and duration.
					if (MusicUtils.sService != null) {
						mJustStartLyric = true;
						mPlayLyricThreadRunFlag = true;
						mTotalLyric = mModelMusicLyric.getAllLyricContent();
						mLyricHandler.removeCallbacks(mLyricRunnable);
						mLyricHandler.post(mLyricRunnable);
					}
				} else {
					sendLyric(1000, mNoLyric, 0, 0);
				}
			}

		};

		mStartLyricTask.execute();
	}

	/**
	 * Unlike a pause, a stop clears mLyricPath, so resume does nothing until a new path arrives.
	 * Passing null drops every pending runnable and message on mLyricHandler.
	 */
	public void stopPlayLyricThread() {
		mPlayLyricThreadRunFlag = false;
		mLyricPath = null;
		mLyricHandler.removeCallbacksAndMessages(null);

	}

	public void pausePlayLyricThread() {
		mPlayLyricThreadRunFlag = false;
		mLyricHandler.removeCallbacksAndMessages(null);
		if (mLyric != null) {
			mLyric.pauseScroll();
		}
	}

	/**
	 * Restarts only if polling isn't already running and a lyric path is known.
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
	 * Each call stores a new map in lyricMap. time is the scroll duration in ms, and address and
	 * nextaddress bound the text range to bring into view; passing 0 and 0 with a message text
	 * simply shows that text.
	 */
	private void sendLyric(long time, String lyric, long address, long nextaddress) {
		lyricMap = new HashMap<String, Object>();
		lyricMap.put("time", time);
		lyricMap.put("lyric", lyric);
		lyricMap.put("address", address);
		lyricMap.put("nextaddress", nextaddress);
		Message msg = mScrollHandler.obtainMessage();
		msg.obj = lyricMap;
		msg.what = LYRIC_SCROLL;
		mScrollHandler.sendMessage(msg);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mImageManager != null) {
			// Cancels any pending picture load into the album frame when the fragment stops.
			MusicImageManager2.cancelTask(mAlbumFrame);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mCurrentSongName = getArguments().getString("songName");
		this.mCurrentArtist = getArguments().getString("artist");
		// mContext comes from onAttach, which runs before onCreate.
		mNoLyric = mContext.getResources().getString(R.string.no_lyrics);
		mFindLyric = mContext.getResources().getString(R.string.find_lyrics);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mImageManager = CurrentAlbumImageManager.getInstance(getActivity());
		mContext = getActivity();
		// The lyric controller reports to this weak handler, so the fragment can be collected even
		// while requests are pending.
		mViewHandler = new LyricMessageHandler(MusicCurrentAlbumFragment.this);
		mController = new LyricController(mContext, mViewHandler);

	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsEvent.onPageStart(this.getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsEvent.onPageEnd(this.getClass().toString());
		if (mImageManager != null) {
			// The picture cache is flushed on each pause and closed on detach.
			mImageManager.flushCache();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		if (mImageManager != null) {
			
			mImageManager.closeCache();
		}
		mCircleSurfaceView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.music_album_layout, container, false);
		portaitFlag = true;
		mAlbumFrame = (RoundImageView) view.findViewById(R.id.albumframe);
		mAlbumLayout = (GestureLayout) view.findViewById(R.id.album_relativelayout);
		mCircleSurfaceView = (CircleMusicView) view.findViewById(R.id.surface);
		mLyric = (LyricScrollView) view.findViewById(R.id.shrink_lyric);
		// The lyric view ignores touch here; taps reach mLyricListener instead.
		mLyric.setTouchEnabled(false);
		mLyric.setStatus(1);
		mLyric.setLyricScrollViewListener(mLyricScrollViewListener);
		mNoLyricView = (View) view.findViewById(R.id.nolyric_search);
		mNoLyricView.setOnClickListener(mNoLyricViewListener);
		mLyric.setOnClickListener(mLyricListener);
		mLyricRunnable = new LyricSyncRunnable(this);
		// A 0-to-0 alpha keeps the lyric view invisible for its first 540 ms; without fill-after
		// it draws normally afterwards.
		AlphaAnimation alphaA = new AlphaAnimation(0.0f, 0.0f);
		alphaA.setDuration(540);
		mLyric.startAnimation(alphaA);
		// Registered here and unregistered in onDestroyView, so each created view has exactly one
		// registration.
		registerReceiverSafe();
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The album area's click listener is set only after the view exists.
		mAlbumLayout.setOnClickListener(mChangeLyricListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// remove lyric thread
		mLyricHandler.removeCallbacks(mLyricRunnable);
		// Teardown order matters: pending callbacks and scroll messages are dropped first, then
		// both weak references are cleared so anything still queued does nothing, and only then is
		// the receiver unregistered.
		mScrollHandler.removeCallbacksAndMessages(null);
		stopPlayLyricThread();
		
		if (mViewHandler != null) {
			BeanLog.v(TAG, "clear mRef suc onDestroy");
			((LyricMessageHandler)mViewHandler).clearFragmentRef();
		}

		if (mLyricRunnable != null) {
			mLyricRunnable.clearFragmentRef();
		}
		unRegisterReceiverSafe();
	}

	private void registerReceiverSafe() {
		IntentFilter status = new IntentFilter();

		status.addAction("cn.dradaria.music.preset.playstatechanged");
		status.addAction("cn.dradaria.music.preset.metachanged");
		status.addAction("com.bean.music.preset.CurrentAlbumChange");
		status.addAction(Intent.ACTION_SCREEN_OFF);
		status.addAction(Intent.ACTION_SCREEN_ON);
		status.addAction(LYRIC_CHANGE);
		status.addAction(LYRIC_ADJUST_TIME);
		
		IntentFilter filter = new IntentFilter(status);
		// The receiver is registered on the host activity, so this needs an attached fragment.
		getActivity().registerReceiver(mStatusListener, filter);
	}

	private void unRegisterReceiverSafe() {
		getActivity().unregisterReceiver(mStatusListener);
	}

	private void onInfoChanged(Intent intent) {
		if (intent == null)
			return;
		String curPath = intent.getStringExtra("path");
		String artist = intent.getStringExtra("artist");
		String album = intent.getStringExtra("album");
		if (getActivity() != null) {
			// Only a first or different path refreshes the stored artist, album and picture; a
			// repeat of the same path changes nothing.
			if ((mCurrentPath == null) || (mCurrentPath != null && !mCurrentPath.equals(curPath))) {
				mCurrentPath = curPath;
				mCurrentArtist = artist;
				mCurrentAlbum = album;

				String urlartist = MusicUtils.queryMusicPic2(getActivity(), artist, album, getString(R.string.pic_400));
				BeanLog.d(TAG, "++++ urlartist:" + urlartist);
				if (!TextUtils.isEmpty(urlartist)) {
					if (mImageManager != null) {
						mAlbumFrame.setVisibility(View.VISIBLE);
						mImageManager.loadImage(urlartist, mAlbumFrame, 0);
					}
				} else {
					mAlbumFrame.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		float dx = MusicCurrentAlbumFragment.this.getResources().getDimension(R.dimen.ark_playpage_default_album_container_width) * 0.5f;
		float dy = MusicCurrentAlbumFragment.this.getResources().getDimension(R.dimen.ark_playpage_default_album_container_hight) * 0.5f;

		if (portaitFlag == false) {
			dx = MusicCurrentAlbumFragment.this.getResources().getDimension(R.dimen.ark_playpage_default_album_container_width_land) * 0.5f;
			dy = MusicCurrentAlbumFragment.this.getResources().getDimension(R.dimen.ark_playpage_default_album_container_hight_land) * 0.5f;
		}
		
		BeanLog.v("MediaPlaybackActivity", "album,centerX,centerY:"+ dx + ","+ dy);
		Animation alpha = null;
		if (enter) {

			// Entering fades from 0.2 to 1.0 over 240 ms; leaving fades back to 0.2 and hides the
			// circle view. Fill-after holds the final alpha.
			alpha = new AlphaAnimation(0.2f, 1.0f);
			alpha.setDuration(240L);
		} else {

			alpha = new AlphaAnimation(1.0f, 0.2f);
			alpha.setDuration(240L);
			mCircleSurfaceView.setVisibility(View.GONE);
		}

		alpha.setFillAfter(true);
		alpha.setInterpolator(new AccelerateInterpolator());
		return alpha;
	}

}
