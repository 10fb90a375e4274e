/*
 * Shows the songs of one online list and plays from a tapped song, with the source picked by the
 * type passed in the intent. onCreate reads the intent extras into fields before the base class
 * sets up the list. loadData then sends one request to the matching manager, and all four managers
 * reply to one shared SongsListener. That listener hands the songs to onLoadedSongs, which turns
 * them into MediaModel rows and reports either completion or the empty case to the base class.
 * loadImage picks the header picture, and onDestroy cuts the listener off so late replies are
 * dropped.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.music.base.BaseMoreListActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaAlbumManager;
import cn.dradaria.music.sdk.api.NubiaHotSongManager;
import cn.dradaria.music.sdk.api.NubiaPlaylistManager;
import cn.dradaria.music.sdk.api.NubiaToplistManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.sdk.model.PlaylistModel;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaMorePopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The songs of one online list: a collection (type 2), an album (3), a top list (4) or the hot
 * songs (6), as PlaylistModel numbers them. A tap plays the list from that song.
 */
public class OnlinePlayListDetailActivity extends BaseMoreListActivity {

    /**
     * Log tag for the song-count line in onLoadedSongs.
     */
    public static final String TAG = "onlineplaylistdetail";

    /**
     * Extra keys read in onCreate. Callers must store the id as a long and the type as an int,
     * because getLongExtra and getIntExtra fall back to their defaults when the stored type
     * differs.
     */
    public static final String PLAYLISTNETID = "playlistnetid";
    public static final String PLAYLISTTITLE = "playlisttitle";
    public static final String PLAYLISTTYPE = "playlisttype";
    public static final String PLAYLISTENTRY = "playlistentry";
    public static final String PLAYLISTARTIST = "playlistartist";

    /**
     * Defaults to TYPE_NET_PLAYLIST when the extra is absent, which sends loadData to its default
     * branch.
     */
    private int mType;
    /**
     * Sent to the managers and to the share screen as a decimal string, so 12345 becomes "12345".
     */
    private long mNetId;
    private String mPlaylistName;
    private String mArtistName;
    /**
     * May be null from the intent; onGetAlbum can fill it later from the album reply.
     */
    private ImageUrlEntry mImageEntry;
    /**
     * Made once in loadData and reused on reloads, so onDestroy has a single instance to clear.
     */
    private SongsListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which already sets the list up for an online source.
        mIsOnline = true;
        Intent intent = getIntent();
        mType = intent.getIntExtra(PLAYLISTTYPE, PlaylistModel.TYPE_NET_PLAYLIST);
        // The hot-song tile sends a String here; the hot songs need no id, so 0 is kept then.
        mNetId = intent.getLongExtra(PLAYLISTNETID, 0);
        mPlaylistName = intent.getStringExtra(PLAYLISTTITLE);
        mArtistName = intent.getStringExtra(PLAYLISTARTIST);
        mImageEntry = intent.getParcelableExtra(PLAYLISTENTRY);
        super.onCreate(savedInstanceState);
        // mTitle comes from the base class and may be absent, hence the check.
        if (mTitle != null) {
            mTitle.setText(mPlaylistName);
        }
    }

    @Override
    protected void configActionbar() {
        super.configActionbar();
        // The menu chosen here must match the row shift in mPopListener; changing one without the
        // other makes rows run the wrong action.
        if (mType == PlaylistModel.TYPE_NET_HOTSONG) {
            mPopupMenu.setItems(R.array.menu_online_playlist_noshare, mPopListener);
        } else {
            mPopupMenu.setItems(R.array.menu_online_playlist, mPopListener);
        }
    }

    /**
     * Rows of menu_online_playlist: share, add to now playing, download all. The hot songs have
     * nothing to share, so their menu starts at the second row.
     */
    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public void onClick(int which) {
            // Worked example for the hot songs: tapping row 0 makes which 1 and adds all songs to
            // now playing, and tapping row 1 makes it 2 and downloads all.
            if (mType == PlaylistModel.TYPE_NET_HOTSONG) {
                which++;
            }
            switch (which) {
                case 0:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "share");
                    share();
                    break;
                case 1:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playing");
                    addAllToPlaying();
                    break;
                case 2:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "download_all");
                    downloadAll();
                    break;
                default:
                    break;
            }
        }
    };

    private void share() {
        Intent share = new Intent();
        share.setClass(this, ShareActivity.class);
        // Albums and top lists get their own share kinds, and everything else is shared as a
        // collection. The hot songs never reach this point because their menu has no share row.
        if (mType == PlaylistModel.TYPE_NET_ALBUM) {
            share.putExtra("type", ShareActivity.ALBUM_NET);
        } else if (mType == PlaylistModel.TYPE_NET_TOPLIST) {
            share.putExtra("type", ShareActivity.TOPLIST_NET);
        } else {
            share.putExtra("type", ShareActivity.PLAYLIST_NET);
        }
        share.putExtra("id", String.valueOf(mNetId));
        share.putExtra("title", mPlaylistName);
        share.putExtra("artist", mArtistName);
        if (mImageEntry != null) {
            // The share screen gets the 220 size, while the header in loadImage uses 640.
            share.putExtra("image", mImageEntry.getImageUrl(220));
        }
        startActivity(share);
    }

    @Override
    protected void loadData() {
        if (mListener == null) {
            mListener = new SongsListener(this);
        }
        try {
            // The default branch covers TYPE_NET_PLAYLIST and any type not listed above.
            switch (mType) {
                case PlaylistModel.TYPE_NET_ALBUM:
                    NubiaAlbumManager.getInstance(this).getAlbumSync(this,
                            String.valueOf(mNetId), mListener);
                    break;
                case PlaylistModel.TYPE_NET_TOPLIST:
                    NubiaToplistManager.getInstance(this).getTopListAsycn(
                            String.valueOf(mNetId), mPlaylistName, 1, 1, mListener);
                    break;
                case PlaylistModel.TYPE_NET_HOTSONG:
                    NubiaHotSongManager.getInstance(this).getRecommendSongsSync(mListener);
                    break;
                default:
                    NubiaPlaylistManager.getInstance(this).getPlaylistSongs(this,
                            String.valueOf(mNetId), mListener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Posted, so that it comes after firstLoading sets the LOADING state.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the same code as onLoadedSongs when no songs are left, so a failed
                    // start and an empty list look the same.
                    onError(1);
                }
            });
        }
    }

    /**
     * Songs that MusicModel cannot build from are dropped; no song at all shows the empty view.
     */
    private void onLoadedSongs(List<MusicEntry> songs) {
        // A null list is treated as empty and ends in onError.
        List<MediaModel> models = new ArrayList<MediaModel>();
        if (songs != null) {
            for (MusicEntry entry : songs) {
                MusicModel model = new MusicModel(this);
                // An entry is kept only when createFromPracelable returns true; for example, 10
                // entries with 2 failing give 8 rows.
                if (model.createFromPracelable(this, entry)) {
                    models.add(model);
                }
            }
        }
        BeanLog.d(TAG, "onLoadedSongs type " + mType + " count " + models.size());
        if (models.size() == 0) {
            onError(1);
        } else {
            // The row count is passed as the second argument as well, so it equals the size of the
            // list just built.
            onComplete(models, models.size());
        }
    }

    /**
     * The header shows the list's own picture when it has one, else the first song's.
     */
    @Override
    protected void loadImage() {
        // Order of choice: the list's own 640 picture, then the first song whose 640 URL is
        // non-empty, otherwise the image is hidden.
        String url = null;
        if (mImageEntry != null) {
            url = mImageEntry.getImageUrl(640);
        }
        if (TextUtils.isEmpty(url)) {
            // Loops over a copy, so changes to the adapter's list during the loop do not reach it.
            for (MediaModel model : new ArrayList<MediaModel>(mAdapter.mSongsList)) {
                if (model.mImageUrlEntry != null
                        && !TextUtils.isEmpty(model.mImageUrlEntry.getImageUrl(640))) {
                    url = model.mImageUrlEntry.getImageUrl(640);
                    break;
                }
            }
        }
        final String imageUrl = url;
        // The result is applied through mHandler. mImageManager is checked there because it may be
        // unset.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(imageUrl)) {
                    if (mImageManager != null) {
                        mImageManager.loadImage(imageUrl, mImageView, null);
                    }
                } else {
                    hideImage();
                }
            }
        });
    }

    /**
     * One listener for the four sources. It holds the activity weakly, so a request still pending
     * does not keep a closed screen alive; onDestroy clears it.
     */
    private static final class SongsListener implements NubiaPlaylistManager.INubiaPlaylistListener,
            NubiaAlbumManager.INubiaAlbumListener, NubiaToplistManager.ITopListListener,
            NubiaHotSongManager.IHotSongListener {

        /**
         * Weak, so the activity can be collected while a request is still pending.
         */
        private WeakReference<OnlinePlayListDetailActivity> activityRef;

        public SongsListener(OnlinePlayListDetailActivity activity) {
            activityRef = new WeakReference<OnlinePlayListDetailActivity>(activity);
        }

        public void clearActivity() {
            activityRef.clear();
        }

        private void onSongs(List<MusicEntry> songs) {
            // After clearActivity or collection this is null, and the reply is dropped without
            // touching the screen.
            OnlinePlayListDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onLoadedSongs(songs);
            }
        }

        @Override
        public void onGetPlaylistInfo(int taskId, List<MusicEntry> musicEntrys) {
            onSongs(musicEntrys);
        }

        @Override
        public void onGetAlbum(int taskId, AlbumEntry album, int status) {
            OnlinePlayListDetailActivity activity = activityRef.get();
            // An album picture fills the header only when the intent gave none. It is stored
            // before onSongs hands the songs on.
            if (activity != null && album != null && activity.mImageEntry == null) {
                activity.mImageEntry = album.mImageUrlEntry;
            }
            // A null album passes null on, which ends in the empty view.
            onSongs(album == null ? null : album.mMusicList);
        }

        @Override
        public void onGetMusicEntry(List<MusicEntry> musicEntrylist, String topType, int itemCount) {
            onSongs(musicEntrylist);
        }

        @Override
        public void onGetMusicEntry(List<MusicEntry> list, int taskId) {
            onSongs(list);
        }

        /**
         * These three callbacks carry no songs for this screen, so they do nothing.
         */
        @Override
        public void onGetPlaylistRecommend(int taskId, List<PlaylistEntry> playlistEntrys) {
        }

        @Override
        public void onGetPlaylistList(int taskId, List<PlaylistEntry> playlistEntrys) {
        }

        @Override
        public void onGetPlaylistTagList(int taskId, List<String> list) {
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the reference here means replies that arrive later find no activity.
        super.onDestroy();
        if (mListener != null) {
            mListener.clearActivity();
        }
    }

    @Override
    protected String getUmengEventId() {
        // The event id and the event key are the same class simple name,
        // "OnlinePlayListDetailActivity".
        return OnlinePlayListDetailActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return OnlinePlayListDetailActivity.class.getSimpleName();
    }
}
