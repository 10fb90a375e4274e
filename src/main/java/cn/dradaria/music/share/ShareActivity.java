/*
 * Lets the user share a song, album, artist, playlist or chart to Weibo or WeChat from a list
 * shown in a dialog. initInfo reads the intent extras, picks the Weibo and WeChat text templates
 * by content type and fills the list. A click starts a chain that fetches song or artist data if
 * needed, loads a cover image if there is a URL, and then calls share(). The chain is run by
 * asynchronous manager callbacks, two Timers whose tasks post to mHandler, and flags shared across
 * those threads. Each path ends by dismissing the dialog and finishing the activity.
 */
package cn.dradaria.music.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseActivity;
import cn.dradaria.music.fusion.ICurrentAlbumCallback;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaArtistManager;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.CurrentAlbumImageView;

import com.dradaria.widget.NubiaAlertDialog;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShareActivity extends BaseActivity implements DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "ShareActivity";
	
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    /**
     * Lowest WeChat API level, as returned by getWXAppSupportAPI, at which sharing to the timeline
     * (circle of friends) is accepted.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    
    //加载数据超时，除了加载图片的时间
    private static final int DATA_LOADING_TIMEOUT = 5000;
    // 加载图片超时时间
    private static final int IMAGE_LOADING_TIMEOUT = 8000;
    
    private Context mContext;
    private View mView;
    private NubiaAlertDialog mDialog;
    
    private IWXAPI mWXApi;
    
    /** 微博微博分享接口实例 */
	private IWeiboShareAPI  mWeiboShareAPI = null;
	
	//从传进来的intent，type字段的定义
	public static final int MUSIC_LOCAL = 0;
	/**
	 * The type code chooses the data-loading path in onItemClick, the text templates in initInfo,
	 * the link in getShareUrl and the message kind in WeixinShareTask.
	 */
	public static final int MUSIC_NET = 1;
	public final static int ALBUM_NET = 2;
	public final static int ARTIST_NET = 3;
	public final static int PLAYLIST_NET = 4;
	public static final int TOPLIST_NET = 5;
	
	private NubiaSearchManager mNubiaSearchManager;
    private NubiaArtistManager mArtistManager;
	/**
	 * Holds whichever song lookup, by name or by id, is in flight, so it can be cancelled before a
	 * new one starts or when a timeout fires.
	 */
	private Task mGetSongByNameTask = null;
	
	/**
	 * Each timer runs a single one-shot task on its own background thread; it is cancelled and
	 * replaced whenever a new load starts.
	 */
	private Timer mLoadTimer = null;
	private Timer mLoadImageTimer = null;

	
	/**
	 * Meaning depends on mShareType: a song id, an album, artist or playlist id, and for local
	 * music it is replaced by the id of the song found by name.
	 */
	private String mId;
    private String mTitle;
    private String mAlbum;
    private String mArtist;
    private String mImageUrl;
    private String mShareUrl;
    private int mShareType = MUSIC_NET; //默认1代表单曲
    
    
    private static final String WEIBO_APP_KEY      = "YOUR_WEIBO_APP_KEY";      // 应用的APP_KEY
    
    
    
    private ShareListAdapter mShareListAdapter;
    private ListView mShareList;
    private String mShareText;
    
    /**
     * Values of ShareItem.type, read by share() and by the text and scene choices to tell the four
     * targets apart.
     */
    private static final int SHARE_WEIBO_TAG = 1;
    private static final int SHARE_WEIXIN_TAG = 2;
    private static final int SHARE_WEIXIN_FRIENDS_TAG = 3;
    private static final int SHARE_TO_OTHER_PLATFORM = 4;
    
    private static final String MUSICAPP_DOWNLOAD_URL = "http://app.example/welcome/get_detail_mobile/12";
    
    private CurrentAlbumImageView mCurrentImage;
    
    
    private SsoHandler mSsoHandler;

    /**
     * Cleared before each data request and set when a reply arrives, so DataTimeoutTask toasts
     * only when no reply came in time.
     */
    private boolean mIsGetData = false;
    /**
     * Set by the image callback; ImageTimeoutTask posts a share only while it is still false.
     */
    private boolean mIsLoadImageComplete = false;
    
    private String mShareWeixinText;
    private ShareItem mShareItem;
    
    // 支持微信朋友圈
    private boolean mIsWeixinSupportFriends = false;
    /**
     * Starts empty so getSong treats a missing file link as a failed load; it becomes the playable
     * link sent to WeChat as musicDataUrl.
     */
    private String mListenFileUrl = "";
    
    private MusicImageManager2 mImageManager;
	/**
	 * Cover thumbnail scaled to 100 by 100; when null, both platforms get the scaled launcher icon
	 * from getDefaultBitmap instead.
	 */
	private Bitmap mBitmapTarget = null;
	
    //记录是否在分享过程中
    private boolean mIsShareing = false;

    private SongSearchListener mListener;
    private ArtistInfoListener mArtistInfoListener;
    private Task mArtistTask;
    
    /**
     * Message codes for mHandler; the timer tasks and callbacks post them so toasts and dialog
     * handling run on the thread that created the handler.
     */
    private static final int LOADDATA_TIMEOUT = 0;
    private static final int LOADING_IMAGE_TIMEOUT = 1;
    private static final int LOAD_MUSIC_FAILED = 2;
    /** 微博 Token 信息 */
    private Oauth2AccessToken mAccessToken;
    
    /**
     * Created during construction on the main thread, so it handles messages there. Whatever the
     * code, it then dismisses the dialog and finishes. An image timeout therefore shares without a
     * cover first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch(message.what) {
            case LOADDATA_TIMEOUT:
            	ToastUtil.showMessage(mContext, R.string.timeout_toast);
                break;
            case LOADING_IMAGE_TIMEOUT:
                share();
                break;
            case LOAD_MUSIC_FAILED:
                ToastUtil.showMessage(mContext, R.string.share_failed_net_res_unexist);
                break;
            }
            
            // Runs after every message, so each message, including the image-timeout share, ends
            // the activity.
            if (mDialog != null){
                mDialog.dismiss();
                finish();
            }
        }
    };

	/**
	 * 
	 * 获取歌曲信息
	 */
	private static final class SongSearchListener implements NubiaSearchManager.INubiaGetsongListener{

		/**
		 * The activity is held weakly, so a pending search does not keep a finished activity
		 * reachable; once it is cleared, the result is dropped.
		 */
		private WeakReference<ShareActivity> activityRef;
		
		public SongSearchListener(ShareActivity activity) {
			activityRef = new WeakReference<ShareActivity>(activity);
		}

		@Override
		public void onGetSong(int code, MusicEntry entry) {
			if(activityRef != null){
				ShareActivity activity = activityRef.get();
				if(activity != null)
					activity.getSong(entry);
			}
		}

		@Override
		public void onGetSongList(int code, List<MusicEntry> list) {
			if(activityRef != null){
				ShareActivity activity = activityRef.get();
				if(activity != null)
					activity.getSongList(list);
			}
		}
	}

	/**
	 * 
	 * 获取艺人信息
	 */
	private static final class ArtistInfoListener implements NubiaArtistManager.INubiaArtistListener{

		private WeakReference<ShareActivity> activityRef;
		
		public ArtistInfoListener(ShareActivity activity) {
			activityRef = new WeakReference<ShareActivity>(activity);
		}

		@Override
		public void onGetHostArtistList(int code, List<ArtistEntry> list) {
			
		}

		@Override
		public void onGetArtistMusicList(int code, List<MusicEntry> list, int total) {
			
		}

		@Override
		public void onGetArtistListInArea(int code, String area, List<ArtistEntry> list, int total) {
			
		}

		@Override
		public void onGetArtistInfo(int code, ArtistEntry entry) {
			// Only artist info is used. The data timer is stopped first so its task cannot report
			// a timeout after a reply has come.
			if(activityRef != null && activityRef.get() != null){
				ShareActivity activity = activityRef.get();
				if(activity != null){
					if(activity.mLoadTimer != null){
						activity.mLoadTimer.cancel();
					}
					
					// Without image data the artist share is treated as failed. With it, an empty
					// avatar URL shares at once, and otherwise the share waits for the image load.
					if(entry != null && entry.mImageUrlEntry != null){
						activity.mIsGetData = true;
						String url = entry.mImageUrlEntry.mImageUrl_120_120; //加载艺人界面头像
					
						if(TextUtils.isEmpty(url)){
							activity.share();
						}else{
							activity.loadImage(url);
						}
					}else{
						// Removing queued copies first means only one failure toast and one finish
						// come from repeated replies.
						activity.mHandler.removeMessages(LOAD_MUSIC_FAILED);
						activity.mHandler.sendMessage(activity.mHandler.obtainMessage(LOAD_MUSIC_FAILED));
					}
				}
			}
		}

		@Override
		public void onGetArtistAlbumList(int code, List<AlbumEntry> list, int total) {
			
		}

		@Override
		public void onGetArtistAreaType(int code, LinkedHashMap<String, ArrayList<ArtistAreaType>> areaTypes) {
			
		}
		
	}
	
    /**
     * Called when the image manager delivers the cover, with null when no bitmap came. The image
     * timer is stopped so it cannot trigger a second share.
     */
    private final ICurrentAlbumCallback mImageCallback = new ICurrentAlbumCallback() {
		@Override
		public void onCurrentAlbumUpdata(Bitmap bmp) {
			mIsLoadImageComplete = true;
			if(mLoadImageTimer != null){
				mLoadImageTimer.cancel();
			}
			if(bmp != null){
				// Scaled to 100 by 100 to match the default icon, and the scaled copy is what both
				// platforms get as the thumbnail.
				mBitmapTarget = Bitmap.createScaledBitmap(bmp, 100, 100, true);
			}
			
			share();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try{
			// Failures getting the managers are only printed; if they stay null, later lookups
			// through them throw.
			mNubiaSearchManager = NubiaSearchManager.getInstance(getApplicationContext());
			mArtistManager = NubiaArtistManager.getInstance(getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		mImageManager = MusicImageManager2.newInstance(this,
                PathManager.getInstance(this).getCachePath(PathManager.PathTag.IMAGE), 2);

		try {
            mContext = getApplicationContext();
            
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
      
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed to the dialog as its content.
        mView = layoutInflater.inflate(R.layout.share_activity, null, false);
        mShareList = (ListView) mView.findViewById(R.id.share_list);
        // Cancelable dialog holding the share list; the cancel button dismisses it and ends the
        // activity.
        mDialog = CommonControlUtil.BeanMusicAlertDialog(this)
        		.setMyView(mView).setMyCancelable(true)
        		.setMyNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //取消按钮
        			@Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        mDialog.dismiss(); //cancel
                        finish();
                    }
        		}).mycreate();
        // Any dismissal, including back or the explicit dismiss calls in the share paths, also
        // finishes the activity.
        mDialog.setOnDismissListener(this);
        mDialog.show();

        // Must run after mView and mShareList exist, because it attaches the adapter to the list.
        initInfo();
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		finish();
	}
	private void finishActivity(){
		finish();
	}
	
	/**
	 * Creates and registers the WeChat API client with the app id; called before each WeChat
	 * share, so mWXApi is set before isSupportFriend and WeixinShareTask use it.
	 */
	private void registerToWeixin(){
		mWXApi = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
        mWXApi.registerApp(WEIXIN_APP_ID);
	}
	
	/**
	 * 注册微博
	 */
	private void registerToWeibo(){
		// 创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_APP_KEY);
		// 注册第三方应用到微博客户端中
		mWeiboShareAPI.registerApp();
	}
	
	/**
	 * A toast is shown when WeChat is missing or too old. mIsWeixinSupportFriends and the return
	 * value become true only when it is installed and its API level is at least
	 * TIMELINE_SUPPORTED_VERSION.
	 */
	private boolean isSupportFriend(){
		boolean isSupportFriend = false;
    	
    	int wxSdkVersion = mWXApi.getWXAppSupportAPI();
    	if(!mWXApi.isWXAppInstalled()) {
            ToastUtil.showMessage(this, R.string.weixin_not_installed);
        }else if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION){
        	ToastUtil.showMessage(this, R.string.weixin_not_support_friends);
        }else{
        	mIsWeixinSupportFriends = true;
        	isSupportFriend = true;
        }
    	return isSupportFriend;
	}
    
    /**
     * 分享给新浪微博
     */
	private void shareWeibo(){
		
		
		// Registers on each share, so mWeiboShareAPI is always set before the install check below.
		registerToWeibo();
		
        // 未安装微博客户端时提示用户
    	if (!mWeiboShareAPI.isWeiboAppInstalled()) {
    		// With no Weibo client, the stored Weibo token is cleared as well as the user being
    		// told.
    		AccessTokenKeeper.clear(this);
    		ToastUtil.showMessage(this, R.string.sina_weibo_not_installed);
        }else{
        	shareBySinaWeibo();
        }
		
    	// The dialog closes whether or not the request was sent; sendRequest hands control to the
    	// Weibo client.
    	mDialog.dismiss();
		finish();
	}
    

    /**
     * 分享给微信
     */
	private void shareWeixin() {
		//注册微信
		registerToWeixin();
    	// Called for its toasts and for setting mIsWeixinSupportFriends; the chat share below goes
    	// ahead whatever it returns.
    	isSupportFriend();
    	//分享音乐到微信会话
        new WeixinShareTask().execute(mShareType, mShareItem.type, mTitle, getShareUrl());
        // The WeChat request is built and sent on the AsyncTask thread while the dialog closes and
        // the activity finishes here.
        mDialog.dismiss();
		finish();
    }
    
	/**
	 * 分享给微信朋友
	 */
    private void shareWeixinFriend(){
    	//注册微信
    	registerToWeixin();
    	isSupportFriend();
        //分享音乐到微信朋友圈
        if(mIsWeixinSupportFriends){
        	// Parameter order must match what WeixinShareTask casts: content type, target tag,
        	// title, then link.
        	new WeixinShareTask().execute(mShareType, mShareItem.type, mTitle, getShareUrl());
        }
        mDialog.dismiss();
		finish();
    }
    
    /**
     * 分享到其他平台
     */
    private void shareOtherPlatform(){
    	// Passes the id to MusicUtils, which does the sharing to other apps.
    	MusicUtils.shareAduioFile(mContext, mId);
    	mDialog.dismiss();
		finish();
    }
    
    /**
     * Last step of every load chain. mShareItem must already be set by onItemClick. An unknown tag
     * does nothing and leaves the dialog open.
     */
    private void share(){
    	if(mShareItem.type == SHARE_WEIBO_TAG){ //分享微博
        	shareWeibo();
        }else if(mShareItem.type == SHARE_WEIXIN_TAG){ //分享微信
        	shareWeixin();
        }else if(mShareItem.type == SHARE_WEIXIN_FRIENDS_TAG){ //分享微信朋友圈
        	shareWeixinFriend();
        }else if(SHARE_TO_OTHER_PLATFORM == mShareItem.type){ //分享到其他平台
        	shareOtherPlatform();
        }
    }
    
    /**
     * 
     * 启动加载时间计数器
     */
    private void startLoadingTimer(int time){
    	// Only one data timer may run; an earlier one is cancelled so its task cannot fire against
    	// the new request.
    	if(mLoadTimer != null){
    		mLoadTimer.cancel();
    		mLoadTimer = null;
    	}
    	mLoadTimer = new Timer();
    	// The task runs on the Timer thread, which is why it reports through mHandler.
    	mLoadTimer.schedule(new DataTimeoutTask(), time);
    }

    private void startLoadingImageTimer(int time){
    	if(mLoadImageTimer != null){
    		mLoadImageTimer.cancel();
    		mLoadImageTimer = null;
    	}
    	// Reset before scheduling so a completion flag left by an earlier image load cannot
    	// suppress this timeout.
    	mIsLoadImageComplete = false;
    	mLoadImageTimer = new Timer();
    	mLoadImageTimer.schedule(new ImageTimeoutTask(), time);
    }
    
    /**
     * 
     * 图片加载超时处理
     */
	private final class ImageTimeoutTask extends TimerTask {
		
		@Override
		public final void run() {
			// Asks the image manager to drop the load for mCurrentImage, so the share goes ahead
			// without a cover.
			MusicImageManager2.cancelTask(mCurrentImage);

			// Only an unfinished load triggers the fallback share; if the callback already ran, it
			// has shared already.
			if (!mIsLoadImageComplete) {
				if (mHandler != null) { 
					mIsLoadImageComplete = false;
					mHandler.removeMessages(LOADING_IMAGE_TIMEOUT);
					mHandler.sendMessage(mHandler
							.obtainMessage(LOADING_IMAGE_TIMEOUT));
				}
			}
			if (mLoadImageTimer != null) {
				mLoadImageTimer.cancel();
			}
		}
	}
	
	/**
	 * 数据加载超时处理
	 */
	private final class DataTimeoutTask extends TimerTask {
		
		@Override
		public final void run() {
			// A data timeout also stops any image timer so no late share follows the timeout
			// toast.
			if(mLoadImageTimer != null){
				mLoadImageTimer.cancel();
			}
			
			// The toast and close are posted only when no reply has arrived; pending song lookups
			// are cancelled either way.
			if (mHandler != null && !mIsGetData) {
				mHandler.removeMessages(LOADDATA_TIMEOUT);
				mHandler.sendEmptyMessage(LOADDATA_TIMEOUT);
			}
			if(mGetSongByNameTask != null){
				mGetSongByNameTask.cancel();
			}
			if (mLoadTimer != null) {
				mLoadTimer.cancel();
			}

		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every target except other platforms needs a network connection. mIsShareing lets only
		// one chain start, and later clicks only toast.
		if (mShareListAdapter != null) {
			if(mShareListAdapter.items != null){
				if(mShareListAdapter.items.size() > position){
					boolean hasNetwork = NetworkHelper.isNetworkConnected(this);
                    mShareItem = mShareListAdapter.items.get(position);
                    // Other platforms share the local file by id, so they skip the network check.
                    if(!hasNetwork && SHARE_TO_OTHER_PLATFORM != mShareItem.type)
            		{
            			ToastUtil.showMessage(this, R.string.share_failed_network_unavailable);
            		}	
					else{
						if(mIsShareing){
							ToastUtil.showMessage(mContext, R.string.shareing);
							return ;
						}
						
						mIsShareing = true;
						// Local songs are first searched by title, artist and album; network songs
						// by id; artists through artist info. Albums, charts and playlists already
						// carry their image URL from the intent.
						if(mShareType == MUSIC_LOCAL){
							findSongByName();	
						}else if(MUSIC_NET == mShareType){
							findSongById();
						}else if(ARTIST_NET == mShareType){
							shareAlbums();
						}else if(ALBUM_NET == mShareType 
								|| TOPLIST_NET == mShareType 
								|| PLAYLIST_NET == mShareType){ //专辑、排行榜、歌单
							if(!TextUtils.isEmpty(mImageUrl)){
								loadImage(mImageUrl);
							}else{
								share();
							}
						}
					}		
				}
			}
		}
	}
	
	/**
	 * 
	 * 歌曲ID查询
	 */
	private void findSongById() {
		// Cancels any earlier song lookup, clears mIsGetData and starts the 5000 ms data timer
		// before asking for the song by mId; the reply comes back through
		// SongSearchListener.onGetSong.
		if(mGetSongByNameTask != null){
			mGetSongByNameTask.cancel();
		}
		mIsGetData = false;
		// Started before the request so a reply that never arrives still ends in the timeout toast
		// and finish.
		startLoadingTimer(DATA_LOADING_TIMEOUT);
		if(mListener == null){
			mListener = new SongSearchListener(this);
		}
		mGetSongByNameTask = mNubiaSearchManager.getSongByIdAsync(mId, mListener);
	}
	
	/**
	 * 歌曲信息查询
	 */
	private void findSongByName() {
		if(mGetSongByNameTask != null){
			mGetSongByNameTask.cancel();
		}
		mIsGetData = false;
		startLoadingTimer(DATA_LOADING_TIMEOUT);
		if(mListener == null){
			mListener = new SongSearchListener(this);
		}
		// The reply arrives in getSongList, which continues with an id lookup when a usable match
		// is found.
		mGetSongByNameTask = mNubiaSearchManager.getSongByNameAsync(mTitle, mArtist, mAlbum, mListener);
	}
	
	private void shareAlbums() {
		if(mArtistTask != null){
			mArtistTask.cancel();
		}
		mIsGetData = false;
		startLoadingTimer(DATA_LOADING_TIMEOUT);
		mArtistInfoListener = new ArtistInfoListener(this);
		// mId must be a decimal integer string here; Integer.valueOf throws NumberFormatException
		// otherwise.
		int artistId = Integer.valueOf(mId);
		mArtistManager.getArtistInfotAsync(this, artistId, mArtistInfoListener);
	}
	
	/**
	 * Handles the id lookup reply: it stops the timer and task, then fails when the entry has no
	 * file link. Otherwise it shares at once when there is no 120 by 120 cover URL, or loads that
	 * cover first.
	 */
	private void getSong(MusicEntry entry){
		if(mLoadTimer != null){
			mLoadTimer.cancel();
		}
		
		if(mGetSongByNameTask != null){
			mGetSongByNameTask.cancel();
		}
		
		mIsGetData = true;
		
		String url = null;
		if(entry != null){
			mListenFileUrl = entry.mFileLink;
			if(entry.mImageUrlEntry != null){
				url = entry.mImageUrlEntry.mImageUrl_120_120;
			}
		}
		// A missing file link counts as failure even with a cover, since WeChat music shares use
		// it as the data link.
		if(TextUtils.isEmpty(mListenFileUrl)){
			//移除发送之前的信息
			mHandler.removeMessages(LOAD_MUSIC_FAILED);
			mHandler.sendMessage(mHandler.obtainMessage(LOAD_MUSIC_FAILED));
		}else{
			if(TextUtils.isEmpty(url)){
				share();
			}else{
				loadImage(url);
			}
		}
	}
    
    /**
     * Handles the name search: only the first result is used, and it must have both a song id and
     * a name.
     */
    private void getSongList(List<MusicEntry> list){
    	if(mLoadTimer != null){
			mLoadTimer.cancel();
		}
		
		if(mGetSongByNameTask != null){
			mGetSongByNameTask.cancel();
		}
		mIsGetData = true;
		
		if(list != null && list.size() > 0){
			MusicEntry entry = list.get(0);
			if(entry != null && !TextUtils.isEmpty(entry.mSongId) && !TextUtils.isEmpty(entry.mSongName)){
				mListenFileUrl = entry.mFileLink;
				// Replacing mId makes the next lookup and the share link use the found song rather
				// than the intent id.
				mId = entry.mSongId;
				
				// The second step of the local path; it restarts the data timer, so this step gets
				// its own 5000 ms.
				findSongById();
			}else{
				//移除发送之前的信息
				mHandler.removeMessages(LOAD_MUSIC_FAILED);
				mHandler.sendMessage(mHandler.obtainMessage(LOAD_MUSIC_FAILED));
			}
		}else{
			//移除发送之前的信息
			mHandler.removeMessages(LOAD_MUSIC_FAILED);
			mHandler.sendMessage(mHandler.obtainMessage(LOAD_MUSIC_FAILED));
		}
    }
    
	private void loadImage(String url) {
		// The image timer starts before the load so the 8000 ms limit covers the whole download.
		startLoadingImageTimer(IMAGE_LOADING_TIMEOUT);
		// A fresh view is made per load; it is never shown and is used only to receive the bitmap
		// through mImageCallback.
		mCurrentImage = new CurrentAlbumImageView(this);
        mCurrentImage.setCurrentAlbumCallback(mImageCallback);
        mImageManager.loadImage(url, mCurrentImage,
                R.drawable.ark_ic_launcher);
	}
	
	private String getShareTextFormat(int shareType){
		String shareText = "";
		// Picks the arguments by content type and target. For example, with a Weibo template
		// holding two %s, artist A and title T give A then T in that order; charts and playlists
		// supply only the title.
		switch(shareType){ //if music, format为 ***歌手的 ***歌曲
		case MUSIC_LOCAL:
		case MUSIC_NET:{
			if(SHARE_WEIBO_TAG == mShareItem.type){
				shareText = String.format(mShareText, mArtist, mTitle);
			}else{
				// Music shares to WeChat use the bare artist name as the description instead of a
				// template.
				shareText = mArtist;
			}
			break;
		}	
		case ALBUM_NET:{
			if(SHARE_WEIBO_TAG == mShareItem.type){
				shareText = String.format(mShareText, mArtist, mTitle);
			}else{
				shareText = String.format(mShareWeixinText, mArtist, mTitle);
			}
			break;
		}
		default:{
			if(SHARE_WEIBO_TAG == mShareItem.type){
				shareText = String.format(mShareText, mTitle);
			}else{
				shareText = String.format(mShareWeixinText, mTitle);
			}
			break;
		}
	}
		return shareText;
	}
	
	private String getShareUrl(){
		// Builds the public link from the content type and mId. For example, ALBUM_NET with mId 42
		// gives the album path ending in 42 plus the partner query parameter.
		String shareUrl = null;
		switch(mShareType){
		case MUSIC_LOCAL:
		case MUSIC_NET:{
			shareUrl = "http://m.selvanix.com/song/" + mId + "?f=partner"; 
			break;
		}	
		case ALBUM_NET:{
			shareUrl = "http://m.selvanix.com/album/" + mId + "?f=partner";
			break;
		}
		case ARTIST_NET:{
			shareUrl = "http://m.selvanix.com/artist/" + mId + "?f=partner";
			break;
		}
		case PLAYLIST_NET:{
			shareUrl = "http://m.selvanix.com/collect/" + mId + "?f=partner";
			break;
		}
		case TOPLIST_NET:{
			// The chart link takes no id.
			shareUrl = "http://m.selvanix.com/chart";
			break;
		}
		default:{
			break;
		}
	}
		// Null for an unknown type; callers fall back to the app download link when this is empty.
		return shareUrl;
	}
	
	private void initInfo(){
		Resources r = getResources();
		// Default Weibo template, kept when the type matches none of the cases below.
		mShareText = r.getString(R.string.share_nubia_text);
		Intent i = getIntent();
		// Each extra is read only when present, so missing ones leave the defaults: type MUSIC_NET
		// and null strings.
		if(i.hasExtra("type")) {
			mShareType = i.getIntExtra("type", MUSIC_NET);
		}
        if(i.hasExtra("id")) {
            mId = i.getStringExtra("id");
        }
        if(i.hasExtra("title")) {
            mTitle = i.getStringExtra("title");
        }
        if(i.hasExtra("album")) {
            mAlbum = i.getStringExtra("album");
        }
        if(i.hasExtra("artist")) {
            mArtist = i.getStringExtra("artist");
        }
        if(i.hasExtra("image")) {
            mImageUrl = i.getStringExtra("image");
        }
        // The templates chosen here must take the argument counts getShareTextFormat passes for
        // the same type.
        switch(mShareType){
        	case MUSIC_LOCAL:
        	case MUSIC_NET:{
        		mShareText = r.getString(R.string.share_nubia_text);
        		mShareWeixinText = r.getString(R.string.share_nubia_weixin_text);
        		break;
        	}
        	case ALBUM_NET:{
        		mShareText = r.getString(R.string.share_nubia_text_album);
        		mShareWeixinText = r.getString(R.string.share_nubia_weixin_text_album);
        		break;
        	}
        	case ARTIST_NET:{
        		mShareText = r.getString(R.string.share_nubia_text_artist);
        		mShareWeixinText = r.getString(R.string.share_nubia_weixin_text_artist);
        		break;
        	}
        	case PLAYLIST_NET:{
        		mShareText = r.getString(R.string.share_nubia_text_playlist);
        		mShareWeixinText = r.getString(R.string.share_nubia_weixin_text_playlist);
        		break;
        	}
        	case TOPLIST_NET:{
        		mShareText = r.getString(R.string.share_nubia_text_toplist);
        		mShareWeixinText = r.getString(R.string.share_nubia_weixin_text_toplist);
        		break;
        	}
        	default:{
        		break;
        	}
        }
        // Items are added in display order, and that order sets the positions onItemClick uses.
        mShareListAdapter = new ShareListAdapter();
        mShareListAdapter.items.clear();
        ShareItem weibo = new ShareItem();
        weibo.type = SHARE_WEIBO_TAG;
        weibo.iconResId = R.drawable.share_weibo_selector;
        weibo.label = r.getString(R.string.share_to_weibo);
        mShareListAdapter.items.add(weibo);
        
        ShareItem weixinfriend = new ShareItem();
        weixinfriend.type = SHARE_WEIXIN_TAG;
        weixinfriend.iconResId = R.drawable.share_weixin_selector;
        weixinfriend.label = r.getString(R.string.share_to_weixin);
        mShareListAdapter.items.add(weixinfriend);
        
        ShareItem weixincircle = new ShareItem();
        weixincircle.type = SHARE_WEIXIN_FRIENDS_TAG;
        weixincircle.iconResId = R.drawable.share_circleoffriends_selector;
        weixincircle.label = r.getString(R.string.share_to_weixin_friends);
        mShareListAdapter.items.add(weixincircle);
        
        ShareItem others = new ShareItem();
        others.type = SHARE_TO_OTHER_PLATFORM;
        others.iconResId = R.drawable.share_other_platform_selector;
        others.label = r.getString(R.string.share_to_other_platform);
        
        // Attached here, after the items are filled, so the first layout sees the full list.
        mShareList.setAdapter(mShareListAdapter);
        mShareList.setOnItemClickListener(this);
		
	}
	
	/**
	 * Inner class so getView can use the activity's inflater; items holds the rows in position
	 * order.
	 */
	private final class ShareListAdapter extends BaseAdapter {
        public ArrayList<ShareItem> items = new ArrayList<ShareItem>(); 

    	private final class ViewHolder {
    		ImageView iconView;
        	TextView titleView;
    	}
    	
        @Override
        public final int getCount() {
            return items != null ? items.size() : 0;
        }
    
        @Override
        public final Object getItem(int position) {
        	return items == null ? null : items.get(position);
        }
    
        @Override
        public final long getItemId(int position) {
            return position;
        }
    
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
        	final ViewHolder vh;
            // Recycled rows reuse the holder stored in the view tag and skip both inflation and
            // the view lookups.
            if (convertView == null) {
            	vh = new ViewHolder();
            	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            	convertView = layoutInflater.inflate(
                        R.layout.share_list_item, null, false);
                
            	vh.iconView = (ImageView) convertView.findViewById(R.id.share_item_image);
            	vh.titleView = (TextView) convertView.findViewById(R.id.share_item_name);
            	convertView.setTag(vh);
            } else {
            	vh = (ViewHolder) convertView.getTag();
            }
            
            vh.iconView.setImageResource(items.get(position).iconResId);
            vh.titleView.setText(items.get(position).label);
            return convertView;
        }
    }
	
	private final class ShareItem {
        int type;
        int iconResId;
        String label;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive after destroy are ignored; otherwise they go to the Weibo SSO
		// handler when one exists.
		if(isDestroyed()){
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
	}
	
	 /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     */
    private void shareBySinaWeibo() {
    	// WeiboShareException from the environment check or the send is shown to the user as a
    	// toast with its message.
    	try {
	    	// 检查微博客户端环境是否正常
	    	if (mWeiboShareAPI.checkEnvironment(true)) {
	    		// The request is sent only when the environment check passes and the installed
	    		// client supports this API.
	    		if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
	    			MusicObject musicObject = getWeiboMusicObj();
	    			// 初始化微博的分享消息
	    			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	    			weiboMessage.textObject = getTextObj(musicObject);
	    			weiboMessage.mediaObject = musicObject;
	    			// 初始化从第三方到微博的消息请求
	    			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
	    			// 用transaction唯一标识一个请求
	    			request.transaction = String.valueOf(System.currentTimeMillis());
	    			// The transaction is the current time in milliseconds, which tells separate
	    			// requests apart.
	    			request.multiMessage = weiboMessage;
	    			// 第三方应用发送请求消息到微博，唤起微博分享界面
	    			mWeiboShareAPI.sendRequest(request);
	    		} else { // 微博客户端不支持，提示用户
	    			ToastUtil.showMessage(mContext, R.string.sina_weibo_share_not_support);
	    		}
	    	}
    	} catch (WeiboShareException e) {
    		e.printStackTrace();
            ToastUtil.showMessage(mContext, e.getMessage());
        }
    }
    
    private Bitmap getDefaultBitmap(){
        // 设置默认图标
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),  
                R.drawable.ark_ic_launcher);   
        // createScaledBitmap may return the same object when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        Bitmap srcBitmap = Bitmap.createScaledBitmap(bitmap,100, 100, false);
        if(bitmap != null && bitmap != srcBitmap){
        	bitmap.recycle();
        }
        return srcBitmap;
    }
    
    private MusicObject getWeiboMusicObj() {
    	
    	// Text is chosen for mShareItem.type, so the Weibo template is used here because the Weibo
    	// item was clicked.
    	String shareText = getShareTextFormat(mShareType);
        
        // 创建媒体消息
        MusicObject musicObject = new MusicObject();
        musicObject.identify = Utility.generateGUID();
        musicObject.title = mTitle;
        musicObject.description = shareText;
        
        // 设置缩略图
        musicObject.setThumbImage(mBitmapTarget == null ? getDefaultBitmap() : mBitmapTarget);
        // An empty link, for an unknown type, falls back to the app download link as the action
        // URL.
        mShareUrl = getShareUrl();
        if(!TextUtils.isEmpty(mShareUrl)){
        	musicObject.actionUrl = mShareUrl;   // 设置媒体数据 URL
        }else{
        	musicObject.actionUrl = MUSICAPP_DOWNLOAD_URL; // 设置媒体数据 URL  
        }
        
        // The data URLs carry the raw id instead of a link, and the duration is a fixed 10.
        musicObject.dataUrl = mId;
        musicObject.dataHdUrl = mId;
        musicObject.duration = 10;
        musicObject.defaultText = shareText;
        return musicObject;
    }
	
    private String buildTransaction(final String type) {
		// A null prefix gives just the time in milliseconds; for example "music" and 1000 give
		// "music1000".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
    
	private TextObject getTextObj(final MusicObject musicObject) {
		TextObject textObject = new TextObject();
		// The Weibo text part repeats the music object's description.
		textObject.text = musicObject.description;
		return textObject;
	}
    
    @Override
	protected void onDestroy() {
    	// Clears the stored Weibo token and stops timers, lookups and the image load, so no
    	// callback acts on a dead activity.
    	AccessTokenKeeper.clear(this);
    	mIsShareing = false;
    	if(mLoadTimer != null){
    		mLoadTimer.cancel();
		}
    	
		if(mLoadImageTimer != null){
			mLoadImageTimer.cancel();
		}
		
    	if(mGetSongByNameTask != null){
			mGetSongByNameTask.cancel();
		}
    	
    	MusicImageManager2.cancelTask(mCurrentImage);
    	
		// Dropping every queued message stops a late toast, share or finish from running after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
		
        //对话框仍在显示时关闭
        if(mDialog != null && mDialog.isShowing()){
            // A dialog still showing at destroy would leak its window, so it is closed first.
            mDialog.dismiss();
        }
		super.onDestroy();
		
		// The cache is closed after super.onDestroy, once nothing else will load images here.
		mImageManager.closeCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Flushing on pause writes cached images out before the activity may be killed.
		mImageManager.flushCache();
	}

	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations finishes without a transition.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 异步分享到微信
	 */
	private class WeixinShareTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			return sendWeixinMessage(params);
		}
		
		/**
		 * Parameters arrive as content type, target tag, title and link. Any exception, including
		 * a bad cast, is logged and no request is sent.
		 */
		private Void sendWeixinMessage(Object... params) {
			try {
				Integer shareType = (Integer)params[0];
				Integer shareTag =  (Integer)params[1];
				String title = (String)params[2];
				String urlParam = (String)params[3];
				WXMediaMessage msg = new WXMediaMessage();
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// Java matches case labels regardless of order, so the two music types reach the
				// music branch even though default is written first.
				switch(shareType){
				default:{
					WXWebpageObject webpageObj = new WXWebpageObject();
						webpageObj.webpageUrl = urlParam;
						msg.mediaObject = webpageObj;
						msg.title = title;
						msg.description = getShareTextFormat(shareType);
						// Thumbnail bytes come from the cover or, if none loaded, the default
						// icon.
						msg.thumbData = Utils.bmpToByteArray(mBitmapTarget == null ? getDefaultBitmap() : mBitmapTarget, true);
			            req.transaction = buildTransaction("");
			            req.message = msg;
			            // The circle-of-friends tag posts to the timeline; every other tag goes to
			            // a chat session.
			            if(SHARE_WEIXIN_FRIENDS_TAG == shareTag){ 			//分享到朋友圈
				    		req.scene = SendMessageToWX.Req.WXSceneTimeline;
				    	}else{
				    		req.scene = SendMessageToWX.Req.WXSceneSession;  //微信好友
				    	}
			            mWXApi.sendReq(req);
					break;
				}
				case MUSIC_LOCAL:
				case MUSIC_NET:{ // 音乐单曲
					WXMusicObject music = new WXMusicObject();
					// With a link, the page is the song link and mListenFileUrl is the playable
					// data; with none, only the app download link is sent.
					if(!TextUtils.isEmpty(urlParam)){
						music.musicUrl = urlParam;
						music.musicDataUrl = mListenFileUrl;
					}else{
						music.musicUrl = MUSICAPP_DOWNLOAD_URL;
					}
					msg.mediaObject = music;
					msg.title = title;
					msg.description = getShareTextFormat(shareType);
					msg.thumbData = Utils.bmpToByteArray(mBitmapTarget == null ? getDefaultBitmap() : mBitmapTarget, true);
		            req.transaction = buildTransaction("music");
		            req.message = msg;
		            if(SHARE_WEIXIN_FRIENDS_TAG == shareTag){ 			//分享到朋友圈
			    		req.scene = SendMessageToWX.Req.WXSceneTimeline;
			    	}else{
			    		req.scene = SendMessageToWX.Req.WXSceneSession;  //微信好友
			    	}
		            mWXApi.sendReq(req);
					break;
				}
				}
				
			} catch (Exception e) {
				// Failures only reach the log, because the activity has already finished by the
				// time this runs.
				e.printStackTrace();
				BeanLog.e(TAG, "-------------->message: "
						+ e.getMessage());
			}

			return null;
		}

	};
	
}
