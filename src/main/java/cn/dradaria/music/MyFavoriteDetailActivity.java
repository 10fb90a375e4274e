/*
 * Shows the songs the user has marked as favorites in a list screen whose querying, adapter and
 * menus come from BaseMoreListActivity. On creation it registers the base class's observers on the
 * favorites and audios provider URIs and on the download table. Loading runs an asynchronous query
 * for audio rows whose ids appear in the favorites table, sorted by title_letter. Once the adapter
 * holds models, loadImage picks the first usable picture as the header image, or hides the image
 * when none is found. The more-popup offers adding every song to the now-playing queue, and
 * changeMenuItem swaps between that menu and an image variant.
 */
package cn.dradaria.music;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.music.base.BaseMoreListActivity;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyFavoriteDetailActivity extends BaseMoreListActivity {

    private static final String TAG = "favoritedetail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title view may not exist in every layout, so the text is set only when the base
        // class has created it.
        if (mTitle != null) {
            mTitle.setText(R.string.local_favorite);
        }
        // The second argument is true, so changes to any URI below favorites or audios also notify
        // mDataSetObserver, not just changes to the exact URI.
        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.music.preset/favorites"), true,
                mDataSetObserver);
        getContentResolver().registerContentObserver(
                Uri.parse("content://nubia.music.preset/audios"), true,
                mDataSetObserver);
        getContentResolver().registerContentObserver(
                MusicDBConfig.DownloadItemColumns.getContentUri(), true,
                mDownLoadDataSetObserver);
        // Delete is enabled only when the base class has built an action-mode manager.
        if (mActionModeManager != null)
            mActionModeManager.setDelete(true);
    }

    @Override
    protected void loadData() {
        queryCurcor();
    }

    @Override
    protected void loadImage() {
        // The adapter's models are copied into a new list before the search, so initImageUrl never
        // walks mAdapter.mSongsList itself while it scans.
        List<MediaModel> list = new ArrayList<MediaModel>();
        list.addAll(mAdapter.mSongsList);
        Iterator<MediaModel> it = list.iterator();
        final String imageUrl = initImageUrl(it);
        // The image view is changed only inside a Runnable posted through mHandler. An empty
        // result hides the image instead of loading it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((!TextUtils.isEmpty(imageUrl))) {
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
     * Returns the first usable image in list order, or an empty string when the list is empty or
     * no model qualifies. Models that are not MusicModel are skipped. A local model offers its
     * 640x640 URL first and then its album art. A non-local model offers its entry's 640 URL. For
     * example, if the first local song has neither and the second has album art "a.jpg", "a.jpg"
     * is returned and the scan stops.
     */
    private String initImageUrl(Iterator<MediaModel> it) {
        String imageUrl = "";
        while (it.hasNext()) {
            MediaModel model = it.next();
            if (!(model instanceof MusicModel)) {
                continue;
            }
            MusicModel mod = (MusicModel) model;
            if (mod.mIsLocal) {
                if ((mod.mImageUrlEntry.mImageUrl_640_640 != null)
                        && !TextUtils
                                .isEmpty(mod.mImageUrlEntry.mImageUrl_640_640)) {
                    imageUrl = mod.mImageUrlEntry.mImageUrl_640_640;
                    break;
                }
                if (!TextUtils.isEmpty(mod.mAlbumArtImage)) {
                    imageUrl = mod.mAlbumArtImage;
                    break;
                }
            } else {
                MusicEntry dash = (MusicEntry) model.getEntry();
                if (!TextUtils.isEmpty(dash.mImageUrlEntry.getImageUrl(640))) {
                    imageUrl = dash.mImageUrlEntry.getImageUrl(640);
                    break;
                }
            }
        }
        return imageUrl;
    }

    /**
     * After the base empty state is set up, the text becomes no_data_tip, the add-song button is
     * hidden and the more button is disabled.
     */
    @Override
    protected void setLocalNodata() {
        super.setLocalNodata();
        mEmptyView.setEmptyText(getResources().getString(
                R.string.no_data_tip));
        mEmptyView.hideAddSongBtn();
        setMoreButtonClick(false);
    }

    /**
     * The selection reads "title != '' AND _id IN ( SELECT audio_id FROM  favorites  )". Songs
     * with an empty title are therefore left out even when they are favorites.
     */
    private void queryCurcor() {
        StringBuilder where = new StringBuilder();
        where.append("title" + " != ''");
        where.append(" AND " + "_id" + " IN ( "
                + getFavUnion() + " )");
        Uri uri = Uri.parse("content://nubia.music.preset/audios");

        BeanLog.v(TAG, where.toString());

        mQueryHandler.doQuery(uri, mCursorCols, where.toString(),
                null, "title_letter", true);

    }

    /**
     * The subquery has no filter, so every favorites row counts. Because it is used inside IN, a
     * song listed twice in favorites still yields one audio row.
     */
    private String getFavUnion() {
        String favSection = "SELECT "
                + "audio_id"
                + " FROM "
                + " favorites ";
        return favSection;
    }

    @Override
    protected void configActionbar() {
        super.configActionbar();
        // Runs after the base setup, so these items and mPopListener replace whatever popup items
        // the base class set.
        mPopupMenu.setItems(R.array.menu_add_playlist, mPopListener);
    }

    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {

        @Override
        public void onClick(int itemId) {
            switch (itemId) {
                // Row 0 is the first entry of menu_add_playlist. It records an event and then
                // queues every song. Other rows do nothing.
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

    protected NubiaMorePopup.OnClickListener mPopListenerWithImg = new NubiaMorePopup.OnClickListener() {

        @Override
        public void onClick(int itemId) {

        }

    };

    /**
     * When result is true, the image variant and its listener are installed. When it is false, the
     * plain menu and mPopListener used by configActionbar come back.
     */
    @Override
    protected void changeMenuItem(boolean result) {
        if (result) {
            mPopupMenu.setItems(R.array.menu_add_playlist_img,
                    mPopListenerWithImg);
        } else {
            mPopupMenu.setItems(R.array.menu_add_playlist, mPopListener);
        }
    }

    /**
     * The event id and key are both the simple class name "MyFavoriteDetailActivity".
     */
    @Override
    protected String getUmengEventId() {
        return MyFavoriteDetailActivity.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return MyFavoriteDetailActivity.class.getSimpleName();
    }

}
