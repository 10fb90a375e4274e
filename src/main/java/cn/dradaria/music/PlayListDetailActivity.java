/*
 * Shows the songs of one local playlist and lets the user play them all, add songs, rename the
 * playlist or delete it from a popup menu. onCreate reads the playlist id, type and title from the
 * intent, then registers content observers and an album-image broadcast receiver. loadData and
 * that broadcast both run queryCurcor, which asks mQueryHandler for audio rows whose ids are
 * listed for this playlist. Three popup listeners map menu positions to actions, and the
 * base-class hooks swap between them: the default menu, an image variant, and an empty-playlist
 * variant. The rename and add-songs screens report back through onActivityResult, which refreshes
 * the title or reloads the songs.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseMoreListActivity;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;
import java.util.List;

public class PlayListDetailActivity extends BaseMoreListActivity {

    /**
     * Intent extra keys; of these, only PLAYLISTID, PLAYLISTTYPE and PLAYLISTTITLE are read in
     * this class.
     */
    public static final String PLAYLISTID = "playlistid";
    public static final String PLAYLISTNETID = "playlistnetid";
    public static final String PLAYLISTTYPE = "playlisttype";
    public static final String PLAYLISTTITLE = "playlisttitle";

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; they only need
     * to differ from each other.
     */
    private static final int ADD_SONGS = 33;
    private static final int RENAME_PLAYLIST = 27;

    /**
     * Playlist type from the PLAYLISTTYPE extra; it stays 0 when the extra is absent, and then
     * mNeedOnlineOption is left as it was.
     */
    private int mType;

    public static final String TAG = "playlistdetail";

    /**
     * Starts as the intent's title and is replaced by the stored name whenever setTitle finds the
     * playlist row; it is passed on to the add-music screen.
     */
    private String mPlaylistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // All extras are read before super.onCreate, so the base class's own onCreate already sees
        // the playlist id and mNeedOnlineOption.
        Intent intent = getIntent();
        if (intent.hasExtra(PLAYLISTID)) {
            mPlaylistId = intent.getStringExtra(PLAYLISTID);
        }

        if (intent.hasExtra(PLAYLISTTYPE)) {
            mType = intent.getIntExtra(PLAYLISTTYPE, 0);
            // A type of 1 turns the online option off; any other value, including 0, turns it on.
            if (mType == 1) {
                mNeedOnlineOption = false;
            } else {
                mNeedOnlineOption = true;
            }
        }

        if (intent.hasExtra(PLAYLISTTITLE)) {
            mPlaylistName = intent.getStringExtra(PLAYLISTTITLE);
        }

        super.onCreate(savedInstanceState);

        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.music.preset/playlistDatas"),
                true, mDataSetObserver);

        getContentResolver().registerContentObserver(
                MusicDBConfig.DownloadItemColumns.getContentUri(), true,
                mDownLoadDataSetObserver);

        setTitle();
        // The receiver registered here only reacts to the album-image download action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradaria.music.preset"
                + ".download_album_image");
        registerReceiver(mAlbumImageReceiver,
                new IntentFilter(intentFilter));
    }

    @Override
    protected void onItemCheckedStateChanged(ActionMode mode, int position,
            long id, boolean checked, long[] ids) {
    }

    @Override
    protected boolean needChangeImage() {
        return false;
    }

    /**
     * Reads playlist_name for the row of mPlaylistId and, when a first row exists, shows it in
     * mTitle (if that view exists) and stores it in mPlaylistName. With no row, both keep their
     * earlier values. The cursor is closed whenever one was returned.
     */
    private void setTitle() {

        Cursor cursor = null;
        String[] mCursorCols = new String[] {
                "playlist_name"
        };
        cursor = MusicUtils.query(this,
                Uri.parse("content://nubia.music.preset/playlists/"
                        + mPlaylistId),
                mCursorCols, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                String playlistName = cursor.getString(0);
                if (mTitle != null)
                    mTitle.setText(playlistName);
                mPlaylistName = playlistName;
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Positions follow menu_local_playlist: 0 adds all to playing, 1 adds songs, 2 renames, 3
     * deletes. Each choice logs an event before acting.
     */
    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public final void onClick(int postion) {

            switch (postion) {
                case 0:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "add_to_playing");
                    addAllToPlaying();
                    break;
                case 1:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "playlist_add_music");
                    addSongToPlaylist();
                    break;

                case 2:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "rename_playlist");
                    renamePlaylist();
                    break;

                case 3:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "delete_playlist");
                    deletePlayList();
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void configActionbar() {
        super.configActionbar();
        mPopupMenu.setItems(R.array.menu_local_playlist, mPopListener);

    }

    /**
     * mPlugin selects the image menu with five entries; otherwise the four-entry default menu and
     * its listener are restored.
     */
    @Override
    protected void changeMenuItem(boolean mPlugin) {
        if (mPlugin) {
            mPopupMenu.setItems(R.array.menu_local_playlist_img,
                    mPopListenerWithImg);
        } else {
            mPopupMenu.setItems(R.array.menu_local_playlist,
                    mPopListener);
        }
    }

    /**
     * Positions follow menu_local_playlist_img: change-album sits at 3, which moves delete to 4.
     * Unlike mPopListener, no events are logged here.
     */
    protected NubiaMorePopup.OnClickListener mPopListenerWithImg = new NubiaMorePopup.OnClickListener() {
        @Override
        public final void onClick(int postion) {
            switch (postion) {
                case 0:
                    addAllToPlaying();
                    break;
                case 1:
                    addSongToPlaylist();
                    break;
                case 2:
                    renamePlaylist();
                    break;
                case 3:
                    changeAlbum();
                    break;
                case 4:
                    deletePlayList();
                    break;

            }
        };
    };

    /**
     * Re-runs the song query when the album-image broadcast arrives, so the list is reloaded.
     */
    private BroadcastReceiver mAlbumImageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "cn.dradaria.music.preset"
                            + ".download_album_image")) {
                queryCurcor();
            }
        }
    };

    /**
     * Builds the selection as a non-empty title plus an id subquery and sorts by title_letter. For
     * id "12" the selection is: title != '' AND _id IN ( SELECT audio_id FROM  playlistdatas WHERE
     * playlist_id = 12 ).
     */
    private void queryCurcor() {

        BeanLog.i("getTrackCursor", "playlist query");

        final Uri url = Uri.parse("content://nubia.music.preset/audios");

        String select = "";

        select = " AND _id IN ( " + getPlaylistUnion(mPlaylistId) + " )";

        mQueryHandler.doQuery(url, mCursorCols, "title != ''" + select,
                null, "title_letter", true);

    }

    /**
     * Returns the subquery listing the audio ids stored for the given playlist; the id goes
     * through toPlaylistIdLiteral first.
     */
    private String getPlaylistUnion(String id) {
        String sql = "";

        sql = sql + "SELECT audio_id FROM  playlistdatas"
                + " WHERE playlist_id = " + toPlaylistIdLiteral(id);

        return sql;
    }

    /**
     * Only a parsed long reaches the SQL text, so " 7 " becomes "7". Null, non-numeric text or a
     * value outside the long range gives NULL. In SQL, "playlist_id = NULL" is never true, so the
     * query then matches no songs.
     */
    private static String toPlaylistIdLiteral(String id) {
        if (id == null) {
            return "NULL";
        }
        try {
            return String.valueOf(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }

    @Override
    protected void loadData() {
        queryCurcor();
    }

    /**
     * Picks the first usable cover from the loaded songs. For local songs it tries the 640 URL,
     * then the album art; for online songs it takes the entry's 640 image. Models that are not
     * MusicModel are skipped.
     */
    @Override
    protected void loadImage() {
        String imageUrl = "";
        // Iterates over a copy, so later changes to the adapter's list do not affect this loop.
        List<MediaModel> dataList = new ArrayList<MediaModel>();
        dataList.addAll(mAdapter.mSongsList);
        // Use the first song that has a usable cover image
        for (MediaModel model : dataList) {
            if (model instanceof MusicModel) {
                if (((MusicModel) model).mIsLocal) {
                    if (((MusicModel) model).mImageUrlEntry.mImageUrl_640_640 != null
                            && !TextUtils
                                    .isEmpty(((MusicModel) model).mImageUrlEntry.mImageUrl_640_640)) {
                        imageUrl = ((MusicModel) model).mImageUrlEntry.mImageUrl_640_640;
                        break;
                    }
                    if (!TextUtils.isEmpty(((MusicModel) model).mAlbumArtImage)) {

                        imageUrl = ((MusicModel) model).mAlbumArtImage;

                        break;
                    }
                } else {
                    // Non-local models are expected to carry a MusicEntry as their entry.
                    MusicEntry entry = (MusicEntry) model.getEntry();
                    if (!TextUtils.isEmpty(entry.mImageUrlEntry
                            .getImageUrl(640))) {
                        imageUrl = entry.mImageUrlEntry.getImageUrl(640);
                        break;
                    }
                }

            }

        }

        final String url = imageUrl;
        // The view work is posted to mHandler. An empty URL hides the image; with no
        // mImageManager, nothing is loaded.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (!TextUtils.isEmpty(url)) {
                    if (mImageManager != null) {
                        mImageManager.loadImage(url, mImageView, null);
                    }
                } else {
                    hideImage();
                }
            }
        });

    }

    /**
     * Returns with no dialog when there is no playlist id. The message is formatted for a count of
     * one playlist.
     */
    private void deletePlayList() {
        if (mPlaylistId == null) {
            return;
        }
        String msg = String.format(
                getString(R.string.delete_playlist_desc_new),
                getResources().getString(R.string.singleplaylist, 1));
        CommonControlUtil
                .BeanMusicAlertDialog(this)
                .setMyMessage(msg)
                .setMyPositiveButton(String.format(
                                getResources().getString(
                                        R.string.delete_confirm_button_text), 1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                                // Removes the playlist, reports RESULT_OK to the caller and closes
                                // this screen, because its playlist no longer exists.
                                MusicUtils.removePlaylist(
                                        PlayListDetailActivity.this,
                                        Long.valueOf(mPlaylistId));
                                setResult(RESULT_OK);
                                finish();

                                dialog.dismiss();
                            }
                        })
                .setMyNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * A rename always re-reads the title and sets RESULT_OK, whatever resultCode is. Added songs
     * trigger a reload only when the add screen returned RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BeanLog.d(TAG, "onActivityResult() requestCode=" + requestCode);
        BeanLog.d(TAG, "onActivityResult() resultCode=" + resultCode);
        switch (requestCode) {

            case RENAME_PLAYLIST:
                setTitle();
                setResult(RESULT_OK);
                break;
            case ADD_SONGS:
                if (resultCode == RESULT_OK) {

                    BeanLog.v(TAG, "add songs result");
                    loadData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the add-music screen with the playlist name and numeric id; its result returns as
     * ADD_SONGS.
     */
    @Override
    protected void addSongToPlaylist() {
        Intent intent = new Intent(PlayListDetailActivity.this,
                PlaylistAddMusicActivity.class);
        intent.putExtra("playlist_name", mPlaylistName);
        intent.putExtra("playlist_id", Long.valueOf(mPlaylistId));
        startActivityForResult(intent, ADD_SONGS);

    }

    /**
     * Passes the numeric playlist id under the "rename" extra; the result returns as
     * RENAME_PLAYLIST.
     */
    private void renamePlaylist() {
        Intent intent = new Intent();
        intent.setClass(PlayListDetailActivity.this, RenamePlaylist.class);
        intent.putExtra("rename", Long.valueOf(mPlaylistId));
        startActivityForResult(intent, RENAME_PLAYLIST);
    }

    private void changeAlbum() {

    }

    /**
     * Preference key for the cover URL; playlist id "12" gives "playlistimage12".
     */
    @Override
    protected String combinePrefStrOfImageUrl() {
        return "playlistimage" + mPlaylistId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is swallowed here.
        try{
            unregisterReceiver(mAlbumImageReceiver);
        } catch(IllegalArgumentException e){
            
        }
        
    }

    /**
     * The event id and the event key are both the simple class name, "PlayListDetailActivity".
     */
    @Override
    protected String getUmengEventId() {
        return PlayListDetailActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return PlayListDetailActivity.class.getSimpleName();
    }

    /**
     * Menu for an empty playlist, with no add-to-playing entry: 0 adds songs, 1 renames, 2
     * deletes.
     */
    protected NubiaMorePopup.OnClickListener mNodataPopListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public final void onClick(int postion) {

            switch (postion) {
                case 0:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "playlist_add_music");
                    addSongToPlaylist();
                    break;
                case 1:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "rename_playlist");
                    renamePlaylist();
                    break;
                case 2:
                    doUmengEvent(getUmengEventId(),
                            getUmengEventKey(), "delete_playlist");
                    deletePlayList();
                    break;

                default:
                    break;
            }
        };
    };
    
    /**
     * After the base class shows the empty state, the menu is switched to the variant without
     * add-to-playing.
     */
    @Override
    protected void setLocalNodata() {
        super.setLocalNodata();
        mPopupMenu.setItems(R.array.menu_local_nodata_playlist, mNodataPopListener);
    }

    /**
     * Restores the default four-entry menu and its listener.
     */
    @Override
    protected void updateMorePopupItems() {
        mPopupMenu.setItems(R.array.menu_local_playlist, mPopListener);
    }
    
}
