/*
 * Shows an online artist's albums as a paged list, with a header row that plays the artist's hot
 * songs. onCreate reads the artist id, name and album count from the intent before the inherited
 * setup runs. loadNeedRefreshData gets the artist manager and requests pages of 20 albums;
 * AlbumListListener sends each page to onLoadedData, which converts it and passes it to
 * onComplete. loadData uses that same manager to fetch artist info, and ArtistInfoListener loads
 * the header image from it. A header tap fetches up to 50 songs once, caches them in mMusicList,
 * and playHotSongs inserts and plays them on a background thread.
 */
package cn.dradaria.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseMoreListActivity;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaArtistManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;

import com.dradaria.widget.NubiaMorePopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OnlineAlbumListActivity extends BaseMoreListActivity {

    public static final String TAG = "onlinealbumdetail";

    /**
     * Intent extra keys read in onCreate; the count extra is an int, and the other two are
     * strings.
     */
    public static final String ONLINEALBUM_ARTISTID = "onlinealbum_artistid";
    public static final String ONLINEALBUM_COUNT = "onlinealbum_count";
    public static final String ONLINEALBUM_ARTISTNAME = "onlinealbum_artistname";
    private String mArtistId;
    private String mArtistName;
    /**
     * Written by ArtistInfoListener when artist info arrives, then read inside the runnable it
     * posts to mHandler.
     */
    private ImageUrlEntry mImageEntry;
    private AlbumListListener mListener;
    private ArtistInfoListener mArtistInfoListener;
    private NubiaArtistManager mManager;
    /**
     * Cache of hot songs, filled at most once by onGetArtistMusicList; it also serves as the lock
     * for itself and for mIsPlayingHotSongs.
     */
    private ArrayList<MusicEntry> mMusicList = new ArrayList<MusicEntry>();
    /**
     * Set under the mMusicList lock when a play thread starts, and cleared when it ends, so a
     * second tap during a running insert does nothing.
     */
    private volatile boolean mIsPlayingHotSongs = false;

    @Override
    public void onCreate(Bundle aSavedState) {
        // These values are assigned before super.onCreate, so any inherited setup that runs inside
        // it already sees them.
        mIsOnline = true;
        Intent i = getIntent();
        if (i.hasExtra(ONLINEALBUM_ARTISTID)) {
            mArtistId = i.getStringExtra(ONLINEALBUM_ARTISTID);
        }
        if (i.hasExtra(ONLINEALBUM_ARTISTNAME)) {
            mArtistName = i.getStringExtra(ONLINEALBUM_ARTISTNAME);
        }
        if (i.hasExtra(ONLINEALBUM_COUNT)) {
            // If the extra is absent, the count stays at its inherited value; a present extra with
            // no valid int gives 0.
            mAlbumCount = i.getIntExtra(ONLINEALBUM_COUNT, 0);
            BeanLog.d(TAG, "onCreate,mAlbumCount:" + mAlbumCount);
        }
        mNeedListViewRefresh = true;
        super.onCreate(aSavedState);
        // mTitle may still be null after super.onCreate; in that case the artist name is simply
        // not shown.
        if (mTitle != null) {
            mTitle.setText(mArtistName);
        }
    }

    @Override
    protected void configActionbar() {
        super.configActionbar();
        // Items of R.array.menu_online_album reach mPopListener by their index.
        mPopupMenu.setItems(R.array.menu_online_album, mPopListener);
    }

    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {

        @Override
        public final void onClick(int which) {
            // Only index 0, share, is handled; any other index is ignored.
            switch (which) {
                case 0:
                    shareAlbum();
                    break;
            }
        }

    };

    private void shareAlbum() {
        // The event is logged before the id check, so it is recorded even when nothing is shared.
        doUmengEvent(getUmengEventId(), getUmengEventKey(), "share_artist");
        if (!TextUtils.isEmpty(mArtistId)) {
            Intent share = new Intent();
            share.setClass(OnlineAlbumListActivity.this, ShareActivity.class);
            // Type 3 shares by artist id, and the artist name fills both title and artist.
            share.putExtra("type", 3);
            share.putExtra("id", mArtistId);
            share.putExtra("title", mArtistName);
            share.putExtra("artist", mArtistName);
            startActivity(share);
        }

    }

    @Override
    protected boolean needChangeImage() {
        return false;
    }

    @Override
    protected boolean allowMultiChoice() {
        return false;
    }

    @Override
    protected View getHeaderView() {
        return mPlayallView;
    }

    @Override
    protected void initHeaer() {
        // The shuffle row exists twice, once in the activity layout and once inside the list
        // header mHeaderView; both copies get the same listener and text, so either one starts the
        // same action.
        mPlayallView = (LinearLayout)this.findViewById(R.id.scroll_view_head);
        mPlayallView.setOnClickListener(mClickListener);

        TextView mPlayall = (TextView)this.findViewById(R.id.playall);
        mPlayall.setText(R.string.shuffle_hot);

        mPlayAllViewInListView = mHeaderView.findViewById(R.id.scroll_view_head);
        mPlayAllViewInListView.setOnClickListener(mClickListener);
        mPlayall = (TextView)mHeaderView.findViewById(R.id.playall);
        mPlayall.setText(R.string.shuffle_hot);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Checks run in order: network present, manager obtained, then the Wi-Fi-only
            // preference.
            boolean isNetConnect = NetworkHelper.isNetworkConnected(getApplicationContext());
            if (!isNetConnect) {
                ToastUtil.showMessage(getApplicationContext(), R.string.network_unavailable, 0);
                return;
            }
            if (mManager == null) {
                return;
            }
            try {
                // The Wi-Fi-only preference counts as on when unset. Off Wi-Fi, a dialog asks
                // first; confirming turns the preference off for good, then continues exactly like
                // the direct branch.
                if (MusicUtils.getBooleanPref(getApplicationContext(),
                        "only_wifi_download_switch", true)
                        && !NetworkHelper.isWifiConnected(getApplicationContext())) {
                    MusicUtils.createNetworkRemindDialog(OnlineAlbumListActivity.this,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            MusicUtils.setBooleanPref(getApplicationContext(),
                                    "only_wifi_download_switch", false);
                            ToastUtil.showMessage(getApplicationContext(), R.string.close_wifi_remind, 0);
                            if (mMusicList.size() > 0) {
                                playHotSongs();
                            } else {
                                // The listener is rebuilt if its weak reference has been cleared,
                                // because a cleared listener drops every reply.
                                if (mListener == null || mListener.isActivityGone()) {
                                    mListener = new AlbumListListener(OnlineAlbumListActivity.this);
                                }
                                // Requests songs from offset 0, at most 50; the reply fills
                                // mMusicList and calls playHotSongs.
                                mManager.getArtistMusicListAsync(OnlineAlbumListActivity.this, mArtistId, 0, 50,
                                        mListener);
                            }
                            dialog.dismiss();
                        }
                    });
                    return;
                } else {
                    if (mMusicList.size() > 0) {
                        playHotSongs();
                    } else {
                        if (mListener == null || mListener.isActivityGone()) {
                            mListener = new AlbumListListener(OnlineAlbumListActivity.this);
                        }
                        mManager.getArtistMusicListAsync(OnlineAlbumListActivity.this, mArtistId, 0, 50, mListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected void playHotSongs() {
        doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_hot_songs");
        // The list is copied under the lock, so the background thread works on a fixed snapshot
        // even if the cache changes.
        if (mMusicList != null && mMusicList.size() > 0) {
            final ArrayList<MusicEntry> songs;
            synchronized (mMusicList) {
                songs = new ArrayList<MusicEntry>(mMusicList);
            }
            // Positions are simply 0 to n-1; for 3 songs positionS is {0, 1, 2}.
            final long[] positionS = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                positionS[i] = i;
            }
            Thread playThread = new Thread() {
                public final void run() {
                    synchronized (mMusicList) {
                        if (mIsPlayingHotSongs) {
                            BeanLog.v(TAG, "is playing hot songs");
                            return;
                        } else {
                            BeanLog.v(TAG, "not is playing hot songs");
                        }
                        BeanLog.v(TAG, "start playing hot songs");
                        mIsPlayingHotSongs = true;
                    }
                    // The songs are inserted in bulk to get their ids; a null or empty result
                    // clears the flag and stops without playing.
                    long[] ids = MusicUtils.bulkInsertSongInfo2(OnlineAlbumListActivity.this, songs, positionS);
                    if (ids == null || ids.length <= 0) {
                        mIsPlayingHotSongs = false;
                        return;
                    }
                    if (ids != null && ids.length > 0) {
                        // Plays the whole id list, starting at its first entry.
                        MusicUtils.playAll(OnlineAlbumListActivity.this, ids, 0);
                    }
                    mIsPlayingHotSongs = false;
                    BeanLog.v(TAG, "end playing hot songs");

                }
            };
            playThread.start();
        }
    }

    @Override
    public void onListItemClick(ListView listview, View view, int position, long id) {
        // List positions include header rows; with one header, position 1 is album 0. A negative
        // result means a header was tapped, and header taps are handled by mClickListener.
        int realPosition = position - mToneList.getHeaderViewsCount();
        if (realPosition < 0) {
            return;
        } else {
            Intent detail = new Intent();
            detail.setClass(OnlineAlbumListActivity.this, OnlinePlayListDetailActivity.class);
            detail.putExtra("playlistnetid",
                    mAdapter.mSongsList.get(realPosition).mMediaId);
            detail.putExtra("playlisttitle",
                    mAdapter.mSongsList.get(realPosition).mTitle);
            // Opens the album as a playlist of type 3, using the album's media id and title.
            detail.putExtra("playlisttype", 3);
            detail.putExtra("playlistartist", mArtistName);
            startActivity(detail);
        }
    }

    @Override
    protected void setListItemImage(MediaModel bMedia, BaseMoreListActivity.MusicAdapter.ViewHolder holderView) {
        holderView.index.setVisibility(View.GONE);
        holderView.image.setVisibility(View.VISIBLE);
        // Album rows show an image in place of the index number and have no download view.
        holderView.downloadView = null;
        // Any task still bound to this image view is cancelled before the new load starts, since
        // rows can be reused for other albums.
        MusicImageManager2.cancelTask(holderView.image);
        // Requests the 80-size image URL, with the default list bitmap as the placeholder.
        mImageManager.loadImage(bMedia.mImageUrlEntry.getImageUrl(80), holderView.image,
                mBmpDefaultListDrawable.getBitmap());
    }

    private void onLoadedData(List<AlbumEntry> datas, int total) {
        // A null page counts as empty; entries that createFromPracelable rejects are dropped.
        List<MediaModel> mediaModels = new ArrayList<MediaModel>();
        if (datas != null) {
            for (AlbumEntry entry : datas) {
                AlbumModel mediaModel = new AlbumModel(OnlineAlbumListActivity.this);
                if (mediaModel.createFromPracelable(OnlineAlbumListActivity.this, entry)) {
                    mediaModels.add(mediaModel);
                }
            }
        }

        if (mediaModels.size() == 0) {
            if (mNeedListViewRefresh) {
                // With refresh on, an empty page keeps the count at the albums already listed and
                // passes no new models.
                mAlbumCount = mAdapter.mSongsList.size();
                onComplete(null, mAlbumCount);
            } else {
                mAlbumCount = 0;
                onComplete(null, 0);
            }
        } else {
            if (mNeedListViewRefresh) {
                // With refresh on, the count adds the new page to what is listed, and onComplete
                // gets the server total; for example, 20 listed plus 20 new gives 40.
                mAlbumCount = mAdapter.mSongsList.size() + mediaModels.size();
                onComplete(mediaModels, total);
            } else {
                // With refresh off, the count and the total both equal this page's size alone.
                mAlbumCount = mediaModels.size();
                onComplete(mediaModels, mediaModels.size());
            }
        }
    }

    /**
     * Left empty; the header image comes instead from ArtistInfoListener.
     */
    @Override
    protected void loadImage() {
    }

    @Override
    protected void loadData() {
        try {
            // A null or non-numeric artist id throws here; the catch skips the info request, and
            // the header image is never loaded.
            int artistId = Integer.valueOf(mArtistId);
            if (mArtistInfoListener == null) {
                mArtistInfoListener = new ArtistInfoListener(this);
            }
            // mManager is only assigned in loadNeedRefreshData, so this call depends on that
            // method having run first; otherwise it throws and is caught.
            mManager.getArtistInfotAsync(OnlineAlbumListActivity.this, artistId, mArtistInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadNeedRefreshData() {
        try {
            // If the manager cannot be obtained, no album request is made.
            mManager = NubiaArtistManager.getInstance(this);
        } catch (Exception e) {
            return;
        }
        // Created once and reused for every page; unlike the tap handler, this path does not
        // rebuild a cleared listener.
        if (mListener == null) {
            mListener = new AlbumListListener(this);
        }
        // mPageNumber selects the page; each page holds 20 albums.
        mManager.getArtistAlbumListAsync(this, mArtistId, mPageNumber, 20, mListener);
    }

    /**
     * A static class holding only a weak reference, so pending requests do not keep the activity
     * alive; only the song-list and album-list callbacks act.
     */
    private static final class AlbumListListener implements NubiaArtistManager.INubiaArtistListener {

        public AlbumListListener(OnlineAlbumListActivity activity) {
            activityRef = new WeakReference<OnlineAlbumListActivity>(activity);
        }

        /**
         * Called from onDestroy; after that, every callback finds no activity and returns.
         */
        public final void clearActivity() {
            if (activityRef != null) {
                activityRef.clear();
            }
        }

        public boolean isActivityGone() {
            if (activityRef == null || activityRef.get() == null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onGetHostArtistList(int requestId, List<ArtistEntry> artistEntryList) {
        }

        @Override
        public void onGetArtistListInArea(int requestId, String typeId, List<ArtistEntry> artistEntryList, int total) {
        }

        @Override
        public void onGetArtistAreaType(int requestId, LinkedHashMap<String, ArrayList<ArtistAreaType>> areaTypeList) {
        }

        @Override
        public void onGetArtistMusicList(int requestId, List<MusicEntry> musicList, int total) {
            // A cleared or collected activity means the reply arrived too late and is dropped.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            final OnlineAlbumListActivity activity = activityRef.get();
            if (activity != null) {
                // A null list means the songs could not be fetched, and a toast is shown. A
                // non-null list, even an empty one, is stored and handed to playHotSongs, unless
                // songs are already held from an earlier reply.
                if (musicList != null) {
                    synchronized (activity.mMusicList) {
                        if (activity.mMusicList.size() > 0) {
                            return;
                        }
                        activity.mMusicList.addAll(musicList);
                    }
                    activity.playHotSongs();
                } else {
                    ToastUtil.showMessage(activity.getApplicationContext(), R.string.permission_info_toast_play, 0);
                }
            }
        }

        @Override
        public void onGetArtistAlbumList(int requestId, List<AlbumEntry> albumList, int total) {
            // A late reply after destruction is dropped here.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            final OnlineAlbumListActivity activity = activityRef.get();
            if (activity != null) {
                // Passes the page and the server total on to onLoadedData.
                activity.onLoadedData(albumList, total);
            }
        }

        @Override
        public void onGetArtistInfo(int requestId, ArtistEntry artistEntry) {
        }

        private WeakReference<OnlineAlbumListActivity> activityRef;
    }

    /**
     * Same weak-reference pattern as AlbumListListener; only onGetArtistInfo acts.
     */
    private static final class ArtistInfoListener implements NubiaArtistManager.INubiaArtistListener {

        public ArtistInfoListener(OnlineAlbumListActivity activity) {
            activityRef = new WeakReference<OnlineAlbumListActivity>(activity);
        }

        public final void clearActivity() {
            if (activityRef != null) {
                activityRef.clear();
            }
        }

        @Override
        public void onGetHostArtistList(int requestId, List<ArtistEntry> artistEntryList) {
        }

        @Override
        public void onGetArtistListInArea(int requestId, String typeId, List<ArtistEntry> artistEntryList, int total) {
        }

        @Override
        public void onGetArtistAreaType(int requestId, LinkedHashMap<String, ArrayList<ArtistAreaType>> areaTypeList) {
        }

        @Override
        public void onGetArtistMusicList(int requestId, List<MusicEntry> musicList, int total) {
        }

        @Override
        public void onGetArtistAlbumList(int requestId, List<AlbumEntry> albumList, int total) {
        }

        @Override
        public void onGetArtistInfo(int requestId, ArtistEntry artistEntry) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            final OnlineAlbumListActivity activity = activityRef.get();
            // A null artist entry leaves the header as it is.
            if (activity == null || artistEntry == null) {
                return;
            }
            // Without an image URL entry, nothing is posted, so the header is neither loaded nor
            // hidden.
            if (artistEntry.mImageUrlEntry != null) {
                activity.mImageEntry = artistEntry.mImageUrlEntry;
                final OnlineAlbumListActivity finalActivity = activity;
                // The view work is posted through the activity's mHandler rather than done in the
                // callback.
                activity.mHandler.post(new Runnable() {
                    public final void run() {
                        String urlString = null;
                        if (finalActivity.mImageEntry != null)
                            urlString = finalActivity.mImageEntry.getImageUrl(640);
                        if (!TextUtils.isEmpty(urlString)) {
                            if (finalActivity.mImageManager != null) {
                                finalActivity.mImageManager.loadImage(urlString, finalActivity.mImageView, null);
                                finalActivity.mImageManager.loadImage(urlString, finalActivity.mAlbumImg, null);
                            }
                        } else {
                            // An empty URL hides the header image.
                            finalActivity.hideImage();
                        }
                    }
                });
            }
        }

        private WeakReference<OnlineAlbumListActivity> activityRef;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the weak references turns any reply still in flight into a no-op.
        if (mListener != null) {
            mListener.clearActivity();
        }
        if (mArtistInfoListener != null) {
            mArtistInfoListener.clearActivity();
        }
    }

    @Override
    protected String getUmengEventId() {
        // The event id and the event key are both the class's simple name; doUmengEvent separates
        // events by labels such as share_artist and play_hot_songs.
        return OnlineAlbumListActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return OnlineAlbumListActivity.class.getSimpleName();
    }
}
