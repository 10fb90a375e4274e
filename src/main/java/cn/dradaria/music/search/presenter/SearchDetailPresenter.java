/*
 * Drives a detail search screen. searchDetail starts an asynchronous music, album or artist search
 * through NubiaSearchManager, and a shared PresenterListener turns each returned entry list into
 * MediaModel items and passes them, or an error code, to the ISearchDetailView. itemClick opens an
 * artist's album list or a playlist screen, or queues a song after permission, download and
 * network checks. A broadcast receiver forwards network events to the view;
 * registerNetWorkReceiver and unRegisterNetWorkReceiver must be called in pairs, and clean
 * detaches the listener so that later results are dropped.
 */
package cn.dradaria.music.search.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.dradaria.music.OnlineAlbumListActivity;
import cn.dradaria.music.OnlinePlayListDetailActivity;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.adapter.IMediaModelAdapter;
import cn.dradaria.music.search.adapter.SearchDetailAdapter;
import cn.dradaria.music.search.iview.ISearchDetailView;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.ThemeColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchDetailPresenter implements ISearchDetailPresenter {
    public static final String TAG = "SearchDetailPresenter";
    /**
     * Used for resources, the receiver, activity starts and preferences. The listener callbacks
     * also check it and drop their results when it is null.
     */
    private Context mContext;
    /**
     * Created on demand by searchDetail and reused across searches for as long as its weak
     * reference still resolves.
     */
    private PresenterListener mListener;
    private ISearchDetailView mView;
    /**
     * Holds the most recent search so that the next searchDetail call can cancel it before
     * starting another.
     */
    private Task mSearchDetailTask;
    private SearchDetailAdapter mAdapter;
    private NubiaSearchManager mNubiaSearchManager;

    public SearchDetailPresenter(Context context, ISearchDetailView view){
        mContext = context;
        mView = view;
        mAdapter = new SearchDetailAdapter();
        // A failure here is only printed, which leaves mNubiaSearchManager null.
        try{
            mNubiaSearchManager = NubiaSearchManager.getInstance(mContext);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void getDefaultGridBitmap(String type) {
        // Both sizes come from dimension resources, and the int cast truncates them to whole
        // pixels.
        int width = (int) mContext.getResources().getDimension(
                R.dimen.default_album_artist_width);
        int height = (int) mContext.getResources().getDimension(
                R.dimen.default_album_artist_height);
        BitmapDrawable topRightDrawable = null;
        // Only "album" and "artist" select a drawable; any other type, null included, reaches the
        // view as a null drawable.
        if ("album".equals(type))
            topRightDrawable = ThemeColor.getGridDrawable(mContext, width,
                    height, 0.7, R.drawable.ark_common_default_album_list);
        else if ("artist".equals(type))
            topRightDrawable = ThemeColor.getGridDrawable(mContext, width,
                    height, 0.7, R.drawable.ark_common_default_artist_list);
        mView.onGetDefaultBitmap(topRightDrawable);
    }

    @Override
    public void registerNetWorkReceiver() {
        // The filter admits only these two actions, so the action that onReceive compares is
        // always one of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("preset.newwork_connected");
        filter.addAction("preset.network_disconnected");
        mContext.registerReceiver(mNetReceiver, filter);
    }

    @Override
    public void unRegisterNetWorkReceiver() {
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this once for each call to registerNetWorkReceiver, which registers this same receiver
        // instance.
        mContext.unregisterReceiver(mNetReceiver);
    }

    /**
     * Maps the connected action to onNetWorkConnected and the disconnected action to
     * onNetWorkError.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("preset.newwork_connected")) {
                mView.onNetWorkConnected();
            } else if (action.equals("preset.network_disconnected")) {
                mView.onNetWorkError();
            }
        }
    };

    @Override
    public void searchDetail(String type, String mediaCode, int from, int to) {
        if (mSearchDetailTask != null) {
            mSearchDetailTask.cancel();
        }
        // A new listener is made only when none exists or clean has cleared the old one's
        // reference; otherwise the same listener, which points at this presenter, serves the new
        // search.
        if(mListener == null || mListener.isPresenterGone()){
            mListener = new PresenterListener(this);
        }
        // Each manager call takes `to` before `from`, in that order. An unknown type starts
        // nothing and leaves the previous, already cancelled task in mSearchDetailTask.
        if ("music".equals(type)) {
            mSearchDetailTask = mNubiaSearchManager.searchMusicAsync(mediaCode,
                    to, from, mListener);
        } else if ("album".equals(type)) {
            mSearchDetailTask = mNubiaSearchManager.searchAlbumAsync(mediaCode,
                    to, from, mListener);
        } else if ("artist".equals(type)) {
            mSearchDetailTask = mNubiaSearchManager.searchArtistAsync(mediaCode,
                    to, from, mListener);
        }
    }

    // Holds the presenter weakly so a pending search does not leak it
    private static final class PresenterListener implements
            NubiaSearchManager.INubiaSearchListener {

        /**
         * Once clearPresenter clears this reference, each callback below returns without touching
         * the view.
         */
        private WeakReference<SearchDetailPresenter> presenterRef;

        public PresenterListener(SearchDetailPresenter presenter) {
            presenterRef = new WeakReference<SearchDetailPresenter>(presenter);
        }

        /**
         * Called from clean. Clearing the reference also makes isPresenterGone true, so the next
         * searchDetail builds a new listener.
         */
        public final void clearPresenter(){
            if(presenterRef != null){
                presenterRef.clear();
            }
        }

        public final boolean isPresenterGone(){
            return presenterRef == null || presenterRef.get() == null;
        }

        @Override
        public final void onSearchMusic(int errorNo,
                List<MusicEntry> musicList, int totalItems) {
        	// Results are dropped when the presenter has been cleared or garbage-collected.
        	if(presenterRef == null || presenterRef.get() == null) return;
        	SearchDetailPresenter mPresenter = presenterRef.get();
            if (mPresenter == null || mPresenter.mContext == null)
                return;
            // A null list is reported as error -800 whatever errorNo says. A non-null list with
            // errorNo 0 is converted and delivered, and any other errorNo is passed on with a null
            // message.
            if (musicList != null) {
                if (errorNo == 0) {
                    // The total is passed through unchanged. For example, 20 entries of which 2
                    // convert to empty titles reach the view as 18 models with the server's
                    // totalItems.
                    mPresenter.mView.onSearchComplete(mPresenter.parseMusicMediaModel(musicList), totalItems);
                } else {
                    mPresenter.mView.onSearchError(errorNo, null);
                }
            } else {
                mPresenter.mView.onSearchError(-800, null);
            }
        }

        @Override
        public final void onSearchArtist(int errorNo,
                List<ArtistEntry> aritstList, int totalItems) {
            // Logs before the presenter check, so the callback is recorded even when its result is
            // dropped.
            BeanLog.d(TAG, "onSearchArtist -- errorCode = " + errorNo + ", aritstList = " + aritstList + ", totalCount = " + totalItems);
        	if(presenterRef == null || presenterRef.get() == null) return;
        	SearchDetailPresenter mPresenter = presenterRef.get();
            if (mPresenter.mContext == null)
                return;
            // Handled the same way as onSearchMusic: a null list gives -800, errorNo 0 delivers
            // artist models, and any other code is passed on.
            if (aritstList != null) {
                if (errorNo == 0) {
                    mPresenter.mView.onSearchComplete(mPresenter.parseArtistMediaModel(aritstList), totalItems);
                } else {
                    mPresenter.mView.onSearchError(errorNo, null);
                }
            } else {
                mPresenter.mView.onSearchError(-800, null);
            }
        }

        @Override
        public final void onSearchAlbum(int errorNo,
                List<AlbumEntry> albumList, int totalItems) {
            BeanLog.d(TAG, "onSearchAlbum -- albumList = " + albumList + ", errorCode = " + errorNo);
        	if(presenterRef == null || presenterRef.get() == null) return;
        	SearchDetailPresenter mPresenter = presenterRef.get();
            if (mPresenter.mContext == null)
                return;
            // Mirrors the artist callback but converts the entries with parseAlbumMediaModel.
            if (albumList != null) {
                if (errorNo == 0) {
                    mPresenter.mView.onSearchComplete(mPresenter.parseAlbumMediaModel(albumList), totalItems);
                } else {
                    mPresenter.mView.onSearchError(errorNo, null);
                }
            } else {
            	mPresenter.mView.onSearchError(-800, null);
            }
        }
    }

    /**
     * Turns each entry into a new MusicModel and keeps it only if createFromPracelable succeeds
     * and the title is non-empty. Input order is kept, and an empty input gives an empty list.
     */
    private ArrayList<MediaModel> parseMusicMediaModel(List<MusicEntry> musicList) {
        ArrayList<MediaModel> tempList = new ArrayList<MediaModel>();
        for (int i = 0; i < musicList.size(); i++) {
            MusicEntry entry = musicList.get(i);
            MediaModel model = new MusicModel(mContext);
            if (model.createFromPracelable(mContext, entry)
                    && !TextUtils.isEmpty(model.mTitle)) {
                tempList.add(model);
            }
        }
        return tempList;
    }

    /**
     * Uses the same filtering with ArtistModel items. For example, five entries where one converts
     * to an empty title give a list of four.
     */
    private ArrayList<MediaModel> parseArtistMediaModel(
            List<ArtistEntry> aritstList) {
        ArrayList<MediaModel> tempList = new ArrayList<MediaModel>();
        for (int i = 0; i < aritstList.size(); i++) {
            ArtistEntry entry = aritstList.get(i);
            MediaModel model = new ArtistModel(mContext);
            if (model.createFromPracelable(mContext, entry)
                    && !TextUtils.isEmpty(model.mTitle)) {
                tempList.add(model);
            }
        }
        BeanLog.d(TAG, "parseArtistMediaModel -- tempList = " + tempList + ", tempList.size = " + tempList.size());
        return tempList;
    }

    /**
     * Uses the same filtering, producing AlbumModel items, whose artist name
     * SearchDetailAdapter.getArtistName can read.
     */
    private ArrayList<MediaModel> parseAlbumMediaModel(List<AlbumEntry> albumList) {
        ArrayList<MediaModel> tempList = new ArrayList<MediaModel>();
        for (int i = 0; i < albumList.size(); i++) {
            AlbumEntry entry = albumList.get(i);
            MediaModel model = new AlbumModel(mContext);
            if (model.createFromPracelable(mContext, entry)
                    && !TextUtils.isEmpty(model.mTitle)) {
                tempList.add(model);
            }
        }
        return tempList;
    }

    @Override
    public void itemClick(Object data) {
        // Anything that is not a MediaModel, including null, is ignored, as is any mType other
        // than 1, 3 and 5.
        if (data != null && data instanceof MediaModel) {
            MediaModel model = (MediaModel) data;
            switch (model.mType) {
            // Type 1 starts OnlineAlbumListActivity with the media id as a String, the title and
            // the album count. Reading the count casts the model to ArtistModel, so type-1 items
            // must be ArtistModel instances.
            case 1: {
                Intent artistIntent = new Intent();
                artistIntent.setClass(mContext,
                        OnlineAlbumListActivity.class);
                artistIntent.putExtra(
                        "onlinealbum_artistid",
                        String.valueOf(model.mMediaId));
                artistIntent.putExtra(
                        "onlinealbum_artistname",
                        model.mTitle);
                artistIntent.putExtra(
                        "onlinealbum_count",
                        ((ArtistModel)model).iAlbumCount);
                mContext.startActivity(artistIntent);
                break;
            }
            case 3: {
                // obj is final because the dialog's click listener below reads it after this
                // method has returned.
                final Object obj = model.getEntry();
                if (obj instanceof MusicEntry) {
                    // For audio type 1, a non-zero mAvailable shows a toast and blocks playback;
                    // the break leaves the switch, so nothing is queued.
                    if (1 == ((MusicModel) model).mAudioType) {
                        if (((MusicEntry)obj).mPermissEntry.mAvailable != 0) {
                            ToastUtil.showMessage(mContext,
                                    R.string.permission_info_toast_play,
                                    Toast.LENGTH_SHORT);
                            break;
                        }
                    }
                    // A song whose computed download file already exists is queued without any
                    // network check.
                    String strPath = MusicUtils.getDownLoadMusicPath(mContext, ((MusicEntry)obj).mArtistName,
                            ((MusicEntry)obj).mAlbumName, ((MusicEntry)obj).mSongName);
                    boolean isDownloaded = strPath != null && !TextUtils.isEmpty(strPath)
                                            && new File(strPath).exists();
                    boolean isconnect = false;
                    boolean isconnectComWifi = false;
                    // If a check throws, any flag not yet set stays false; with isconnect false, a
                    // song that is not on disk gets the network-unavailable toast.
                    try {
                        isconnect = NetworkHelper
                                .isNetworkConnected(mContext);
                        isconnectComWifi = NetworkHelper.isWifiConnected(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Queueing always pairs insertSongInfo2 with addNetToNowingPlaying for the
                    // entry's song id. For a song not on disk, a connection that is not Wi-Fi with
                    // the switch unset (default true) shows the dialog; with the switch false, or
                    // on Wi-Fi, the song is queued at once.
                    if (isDownloaded) {
                        MusicUtils.insertSongInfo2(mContext, (MusicEntry)obj);
                        MusicUtils.addNetToNowingPlaying(
                                mContext, ((MusicEntry)obj).mSongId);
                    } else {
                        if (!isconnect) {
                            ToastUtil.showMessage(mContext,
                                    R.string.network_unavailable,
                                    Toast.LENGTH_SHORT);
                            break;
                        }
                        if (!isconnectComWifi) {
	                        // The switch reads as true until it is written, so non-Wi-Fi plays ask
	                        // first until the dialog is accepted.
	                        if (MusicUtils.getBooleanPref(mContext,
	                                "only_wifi_download_switch", true)) {
	                            MusicUtils.createNetworkRemindDialog(mContext,
	                                    new DialogInterface.OnClickListener() {
	                                @Override
	                                public final void onClick(DialogInterface dialog,
	                                        int which) {
	                                    // Accepting turns the switch off before queueing, so later
	                                    // clicks on a connection that is not Wi-Fi skip the dialog
	                                    // and play directly.
	                                    MusicUtils.setBooleanPref(mContext,
	                                            "only_wifi_download_switch", false);
	                                    MusicUtils.insertSongInfo2(mContext,
	                                            (MusicEntry)obj);
	                                    MusicUtils.addNetToNowingPlaying(
	                                            mContext, ((MusicEntry)obj).mSongId);
	                                    dialog.dismiss();
	                                    ToastUtil.showMessage(
	                                            mContext.getApplicationContext(),
	                                            R.string.close_wifi_remind,
	                                            Toast.LENGTH_SHORT);
	                                }
	                            });
	                        } else {
	                            MusicUtils.insertSongInfo2(mContext, (MusicEntry)obj);
	                            MusicUtils.addNetToNowingPlaying(
	                                    mContext, ((MusicEntry)obj).mSongId);
	                        }
                        } else {
                            MusicUtils.insertSongInfo2(mContext, (MusicEntry)obj);
                            MusicUtils.addNetToNowingPlaying(
                                    mContext, ((MusicEntry)obj).mSongId);
                        }
                    }
                }
                break;
            }
            // Type 5 opens the playlist detail screen with the playlist id, title, image entry and
            // a fixed playlisttype of 3.
            case 5: {
                Intent i = new Intent();
                i.setClass(mContext, OnlinePlayListDetailActivity.class);
                i.putExtra("playlistnetid", model.mMediaId);
                i.putExtra("playlisttitle", model.mTitle);
                i.putExtra("playlistentry", model.mImageUrlEntry);
                i.putExtra("playlisttype", 3);
                mContext.startActivity(i);
                break;
            }
            default: {
                break;
            }
            }
        }
    }

    @Override
    public IMediaModelAdapter getAdapter() {
        // Returns the single adapter made in the constructor, which stays the same instance for
        // the presenter's whole life.
        return mAdapter;
    }

    @Override
    public void clean() {
        // Does not cancel mSearchDetailTask; it only makes any later callback on this listener
        // return early.
        if(mListener != null){
            mListener.clearPresenter();
        }
    }

}
