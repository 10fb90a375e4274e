/*
 * Shows one album's songs, picked by the album id in the intent extra. onCreate reads that id
 * before the base class's onCreate, which loads the list through loadData; queryCursor then asks
 * the base class's query handler for the album's rows. setTitle reads the album's name from
 * album_infos. loadImage picks the header image from the songs the adapter already holds. The
 * popup menu's first item adds every song to the playing queue.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseMoreListActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;
import java.util.List;

/**
 * The local songs of one album; a tap plays the list from that song.
 */
public class AlbumDetailActivity extends BaseMoreListActivity {
    /** Intent extra key for the album ID */
    public static final String ALBUMID = "albumid";
    /**
     * Null when the intent has no albumid extra; setTitle and queryCursor then return at once, so
     * no query is made.
     */
    private String mAlbumId;

    @Override
    public void onCreate(Bundle saved) {
        // Read before super.onCreate, which already loads the list.
        Intent intent = getIntent();
        if (intent.hasExtra(ALBUMID)) {
            mAlbumId = intent.getStringExtra(ALBUMID);
        }
        super.onCreate(saved);
        // notifyForDescendants is true, so a change to a single song row under the audios URI also
        // reaches the base class's observer.
        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.music.preset/audios"), true, mDataSetObserver);
        setTitle();
        // Turns on deleting in the selection mode and marks the list as a local detail list;
        // skipped when the base class set no manager.
        if (mActionModeManager != null) {
            mActionModeManager.setDelete(true);
            mActionModeManager.setIsLocalDetail(true);
        }
    }

    private void setTitle() {
        // Without an album id there is nothing to look up, and the title keeps whatever the base
        // class put there.
        if (TextUtils.isEmpty(mAlbumId))
            return;
        Cursor albumCursor = MusicUtils.query(this, Uri.parse("content://nubia.music.preset/album_infos"),
                new String[] { "album" }, "album_id = ?", new String[] { mAlbumId }, null);
        // The title is set only when a row was found and the title view exists; the cursor is
        // closed below in every case.
        if (albumCursor != null && albumCursor.moveToFirst() && mTitle != null) {
            String albumName = albumCursor.getString(0);
            mTitle.setText(albumName);
            // An album named "<unknown>" shows the localized unknown-album string instead; the raw
            // name is set first and then replaced.
            if ("<unknown>".equals(albumName)) {
                mTitle.setText(R.string.unknown_album_name);
            }
        }
        if (albumCursor != null) {
            albumCursor.close();
        }
    }

    @Override
    protected void configActionbar() {
        super.configActionbar();
        // Of this menu's items, mPopListener acts only on position 0.
        mPopupMenu.setItems(R.array.menu_album_detail, mPopListener);
    }

    @Override
    protected boolean needChangeImage() {
        return false;
    }

    @Override
    protected void loadData() {
        // A reload leaves the selection mode first, so no selection outlives the list it was made
        // on.
        if (mActionModeManager.isActionMode()) {
            exitActionMode();
        }
        queryCursor();
    }

    @Override
    protected void nodataOption() {
        // An empty album closes the screen, except while the delete activity is running.
        if (!mIsStartedDeleteActivity) {
            finish();
        }
    }

    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public void onClick(int item) {
            // Item 0 logs an event with this screen's id and key, then queues all songs; any other
            // position is ignored.
            switch (item) {
            case 0:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playing");
                addAllToPlaying();
                break;
            default:
                break;
            }
        }
    };

    private void queryCursor() {
        if (TextUtils.isEmpty(mAlbumId))
            return;
        // Only songs of type 0 with a non-empty title in this album, sorted by title_letter.
        mQueryHandler.doQuery(Uri.parse("content://nubia.music.preset/audios"), mCursorCols,
                "title != '' AND album_id=? AND type=0", new String[] { mAlbumId }, "title_letter", true);
    }

    /**
     * The header shows the first song's 640 image, or else its album art.
     */
    @Override
    protected void loadImage() {
        // The loop stops at the first MusicModel that has either image. For example, if song 1 has
        // only album art and song 2 has a 640 image, song 1's album art wins.
        List<MediaModel> list = new ArrayList<MediaModel>(mAdapter.mSongsList);
        String imgUrl = "";
        for (MediaModel model : list) {
            if (model instanceof MusicModel) {
                MusicModel musicModel = (MusicModel) model;
                if (musicModel.mImageUrlEntry != null
                        && !TextUtils.isEmpty(musicModel.mImageUrlEntry.mImageUrl_640_640)) {
                    imgUrl = musicModel.mImageUrlEntry.mImageUrl_640_640;
                    break;
                } else if (!TextUtils.isEmpty(musicModel.mAlbumArtImage)) {
                    imgUrl = musicModel.mAlbumArtImage;
                    break;
                }
            }
        }
        final String imageUrl = imgUrl;
        // Both the image load and hideImage run through mHandler; when no song had an image the
        // header image is hidden.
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

    @Override
    protected String getUmengEventId() {
        // The event id and the event key are the same string, the simple class name.
        return AlbumDetailActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return AlbumDetailActivity.class.getSimpleName();
    }
}
