/*
 * Lists the songs of one artist whose id comes from the "artistid" extra. It shows the artist's
 * name in the title and a header image taken from the first song that has one. Songs are queried
 * asynchronously from the preset audios provider. A content observer on that provider lets the
 * base list activity react to changes. The more-menu offers adding every listed song to the
 * playing queue.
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
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArtistDetailActivity extends BaseMoreListActivity {
    /** Intent extra key for the artist ID */
    public static final String ARTISTID = "artistid";
    private String mArtistId;
    @Override
    public void onCreate(Bundle saved) {
        Intent intent = getIntent();
        // Read before super.onCreate so the id is already set during the base class's setup.
        // Without the extra it stays null, and setTitle and queryCurcor then do nothing.
        if (intent.hasExtra(ARTISTID)) {
            mArtistId = intent.getStringExtra(ARTISTID);
        }
        super.onCreate(saved);
        // The true flag also reports changes to URIs below /audios to mDataSetObserver.
        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.music.preset/audios"), true, mDataSetObserver);
        setTitle();
        if (mActionModeManager != null) {
            mActionModeManager.setDelete(true);
            mActionModeManager.setIsLocalDetail(true);
        }
    }

    private void setTitle() {
        // With no artist id, the title is left as the base class set it.
        if (TextUtils.isEmpty(mArtistId))
            return;
        final String[] ccols = new String[] {
            "artist"
        };
        String where = "artist_id = ?";
        Cursor artistCursor = MusicUtils.query(
                this, Uri.parse("content://nubia.music.preset/artist_infos"),
                ccols, where, new String[] { mArtistId }, null);
        if (artistCursor != null 
                && artistCursor.moveToFirst()
                && artistCursor.getCount() != 0) {
            String artist_name = "";
            artistCursor.moveToFirst();
            artist_name = artistCursor.getString(0);
            if (mTitle != null) {
                mTitle.setText(artist_name);
                // The provider's "<unknown>" placeholder is swapped for the localized
                // unknown-artist string. If no row matches the id, the title stays unchanged.
                if ("<unknown>".equals(artist_name)) {
                    mTitle.setText(R.string.unknown_artist_name);
                }
            }
        }
        // The cursor is closed whenever the query returned one, whether or not a row was found.
        if (artistCursor != null) {
            artistCursor.close();
        }
    }

    @Override
    protected void configActionbar() {
        super.configActionbar();
        mPopupMenu.setItems(R.array.menu_artist_detail, mPopListener);
    }

    @Override
    protected boolean needChangeImage() {
        return false;
    }
    @Override
    protected void loadData() {
        // Any selection mode is ended before the list is re-queried.
        if (mActionModeManager.isActionMode()) {
            exitActionMode();
        }
        queryCurcor();
    }

    @Override
    protected void nodataOption() {
        // An empty result closes the screen, unless a delete activity has been started from here.
        if (!mIsStartedDeleteActivity) {
            finish();
        }
    }
    
    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {
        @Override
        public void onClick(int item) {
            switch (item) {
            case 0:
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "add_to_playing");
                addAllToPlaying();
                break;
            default:
                break;
            }
        }
    };
    
    private void queryCurcor() {
        if (TextUtils.isEmpty(mArtistId))
            return;
        // The full filter becomes "title != '' AND artist_id=? AND type=0", with the artist id
        // bound to the placeholder, and rows are sorted by title_letter.
        String whereArtist = " AND artist_id=?";
        
        Uri uri = Uri.parse("content://nubia.music.preset/audios"); 
        mQueryHandler.doQuery(
                uri, mCursorCols,
                "title != ''"
                        + whereArtist + " AND type=0", new String[] { mArtistId },
                "title_letter", true);
    }
    
    @Override
    protected void loadImage() {
        // Scans a copy of the song list in order and stops at the first usable URL. For a local
        // song it tries the activity-wide 640 px artist image first, then the song's own 640 px
        // image, then its album-art path. Items that are not MusicModel are skipped.
        List<MediaModel> list = new ArrayList<MediaModel>();
        list.addAll(mAdapter.mSongsList);
        Iterator<MediaModel> iterator = list.iterator();
        String imgUrl = "";
        while (iterator.hasNext()) {
            MediaModel model = iterator.next();
            if (model instanceof MusicModel) {
                MusicModel musicModel = (MusicModel)model;
                if (musicModel.mIsLocal) {
                    if (mArtImageUrlEntry != null 
                            && !TextUtils.isEmpty(mArtImageUrlEntry.mImageUrl_640_640)) {
                        imgUrl = mArtImageUrlEntry.mImageUrl_640_640;
                        break;
                    } else  if (musicModel.mImageUrlEntry != null
                            && !TextUtils.isEmpty(musicModel.mImageUrlEntry.mImageUrl_640_640)) {
                        imgUrl = musicModel.mImageUrlEntry.mImageUrl_640_640;
                        break;
                    } else if (musicModel.mAlbumArtImage != null
                            && !TextUtils.isEmpty(musicModel.mAlbumArtImage)) {
                        imgUrl = musicModel.mAlbumArtImage;
                        break;
                    }
                } else {
                    // A non-local song contributes its entry's 640 px URL; an empty one moves the
                    // scan on to the next song.
                    MusicEntry musicEntry = (MusicEntry) model.getEntry();
                    if (TextUtils.isEmpty(musicEntry.mImageUrlEntry.getImageUrl(640))) {
                        continue;
                    } else {
                        imgUrl = musicEntry.mImageUrlEntry.getImageUrl(640);
                        break;
                    }
                }
            }
        }
        final String imageUrl = imgUrl;
        // The result is applied through mHandler. A non-empty URL loads into mImageView if an
        // image manager exists; an empty one hides the header image.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BeanLog.w("testAlbum", "run--" + imageUrl);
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
        return ArtistDetailActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return ArtistDetailActivity.class.getSimpleName();
    } 
}
