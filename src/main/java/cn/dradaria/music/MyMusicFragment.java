/*
 * Lists local songs, meaning audio rows with a non-empty title and type 0, in a letter-indexed
 * fragment that loads through DataBrowseLoader with the columns in dataCols. The sort order comes
 * from a stored preference read once in onCreate: either title_letter order or newest _id first. A
 * tap plays the adapter's whole id list from the tapped position, and the shuffle button shuffles
 * that list on a worker thread. The bottom action bar gets a fixed set of items. The more-popup
 * maps a clicked row index through mMap, which onCreate fills and the single and multi choose
 * callbacks edit, to an action code passed to doMorePopup.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;

public class MyMusicFragment extends BaseLetterListFragment {

    private static final String TAG = "MyMusicFragment";

    @Override
    protected Fragment_Type getFragmentType() {
        return Fragment_Type.TYPE_MUSIC;
    }

    /**
     * These action codes are Integer objects, not int. That makes mMap.remove(mUseAsRingtone)
     * remove by value rather than by index.
     */
    private Integer mDeleteItem;
    private Integer mUseAsRingtone;
    private Integer mSendToOTG;
    /**
     * SORT_TYPE is the preference key, and SORT_BY_LETTER and SORT_BY_TIME are its two stored
     * values.
     */
    public static final String SORT_TYPE = "sort_type";
    public static final String SORT_BY_LETTER = "sort_by_letter";
    public static final String SORT_BY_TIME = "sort_by_time";

    /**
     * The choose callbacks set this flag, and showActionbarMorePopup reads it to pick which popup
     * array to show.
     */
    private boolean mIsMultiSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of mMap must match the popup rows, because a clicked row index is used
        // directly as the list index. It starts as [10, 2, 27], so clicking row 1 passes 2 to
        // doMorePopup.
        mMap = new ArrayList<Integer>();
        mDeleteItem = 10;
        mUseAsRingtone = 2;
        mSendToOTG = 27;
        mMap.add(mDeleteItem);
        mMap.add(mUseAsRingtone);
        mMap.add(mSendToOTG);
        registContentObserver(Uri.parse("content://nubia.music.preset/audios"));
        // Any stored value other than sort_by_time, including the default, gives letter sorting.
        String sortType = MusicUtils.getStringPref(mContext, SORT_TYPE,
                SORT_BY_LETTER);
        if (sortType.equals(SORT_BY_TIME)) {
            mSortedType = Sorted_Type.SORTED_TIME;
        } else {
            mSortedType = Sorted_Type.SORTED_LETTER;
        }
    }

    /**
     * The column projection the loader queries from the audios provider.
     */
    private String[] dataCols = new String[] { "_id",
            "music_id", "title",
            "data", "album",
            "artist", "artist_id",
            "album_id",
            "duration", "type",
            "album_art",
            "image_url_80_80",
            "image_url_120_120",
            "image_url_220_220",
            "image_url_330_330",
            "image_url_400_400",
            "image_url_640_640",
            "image_url_720_720",
            "title_key",
            "title_letter" };

    @Override
    protected void onListItemClick(View v, int position) {
        // An empty list or a position past its end plays nothing. Otherwise the full id array is
        // handed over with the tapped index, so playback starts at that song and continues through
        // the rest.
        if ((mAdapter.mMediaModelList.size() != 0)
                && (position < mAdapter.mMediaModelList.size())) {
            MusicUtils.playAll(mContext, getSongListFromAdapter(), position);
        }
    }

    /**
     * Builds the id array on the calling thread and runs the shuffle on a new thread. A null or
     * empty array is only logged.
     */
    private View.OnClickListener shuffPlayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_all");
            // The array is captured before the thread starts, so the worker never reads the
            // adapter.
            final long[] list = getSongListFromAdapter();
            Thread thread = new Thread() {
                public void run() {
                    if ((list != null) && (list.length > 0)) {
                        MusicUtils.shufflePlayAll(mContext, list, 0);
                    } else {
                        BeanLog.v(TAG, TAG + " null list");
                    }
                }
            };
            thread.start();
        }
    };

    @Override
    protected String getSortOrder() {
        // SORTED_LETTER gives "title_letter". Any other value gives "_id DESC", so the most
        // recently inserted rows come first.
        return mSortedType.equals(Sorted_Type.SORTED_LETTER) ? "title_letter"
                : "_id" + " " + "DESC";
    }

    @Override
    protected DataBrowseLoader getDataBrowseLoader() {
        StringBuilder selsb = new StringBuilder();
        // The selection becomes "title != '' AND type=0".
        selsb.append("title" + " != ''");
        selsb.append(" AND type=" + 0);
        return new DataBrowseLoader(
                this.getActivity(),
                Uri.parse("content://nubia.music.preset/audios"), dataCols,
                selsb.toString(), getSortOrder());
    }

    /**
     * Returns null when the adapter is empty. Otherwise it returns the media ids in adapter order,
     * so index i matches list row i.
     */
    private long[] getSongListFromAdapter() {
        int len = mAdapter.mMediaModelList.size();
        if (len <= 0) {
            return null;
        }
        long[] list = new long[len];
        for (int i = 0; i < len; i++) {
            list[i] = mAdapter.mMediaModelList.get(i).mMediaId;
        }
        return list;
    }

    /**
     * Creating the fragment through this factory is what attaches shuffPlayListener. A plain
     * constructor call leaves it unset.
     */
    public static MyMusicFragment newInstance(MyCategoryActivity activity) {
        MyMusicFragment myMusicFragment = new MyMusicFragment();
        myMusicFragment.setShuffPlayListener(myMusicFragment.shuffPlayListener);
        return myMusicFragment;
    }

    /**
     * Items are added in this order: favorite, playlist, now-playing, more.
     */
    @Override
    protected void showActionbarItems(Menu menu) {
        showActionbarAddFavoriteItem(menu);
        showActionbarAddPlaylistItem(menu);
        showActionbarAddPlayingItem(menu);
        showActionbarMoreItem(menu);
    }

    @Override
    protected void showActionbarSingleChooseItem(Menu menu) {
        mResetActionMenuFlag = true;
        mIsMultiSelected = false;

        // A single selection puts the ringtone code back at index 1 if it is missing, which
        // restores the order [10, 2, 27].
        if (!mMap.contains(mUseAsRingtone)) {
            mMap.add(1, mUseAsRingtone);
        }
    }

    @Override
    protected void showActionbarMultiChooseItem(Menu menu) {
        mResetActionMenuFlag = true;
        mIsMultiSelected = true;
        // Several chosen songs remove the ringtone code, leaving [10, 27]. Popup row 1 then maps
        // to 27.
        if (mMap.contains(mUseAsRingtone)) {
            mMap.remove(mUseAsRingtone);
        }

    }

    private NubiaMorePopup.OnClickListener mMoreListener = new NubiaMorePopup.OnClickListener() {

        @Override
        public void onClick(int itemId) {
            // The clicked row index is translated through mMap into the action code that
            // doMorePopup receives.
            if (mMap != null) {
                doMorePopup(mMap.get(itemId));

            }
        }
    };

    @Override
    protected void showActionbarMorePopup() {

        // The anchor is looked up through an Activity, so no popup is shown from any other
        // context.
        if (!(mContext instanceof Activity)) {
            return;
        }
        // The popup is created once and reused. Each call only resets its items and anchor.
        if (mNubiaMorePopup == null) {
            mNubiaMorePopup = new NubiaMorePopup(
                    mContext, false);
        }

        // Several chosen songs leave the ringtone entry out of mMap; the "single" arrays are the
        // ones without that row.
        if (mIsMultiSelected) {
            // Whether an OTG device is mounted decides between the otgconnected and otgunconnected
            // arrays.
            if (MusicUtils.isOTGMounted(mContext)) {
                mNubiaMorePopup.setItems(
                        R.array.menu_localmusic_bottommore_single_otgconnected,
                        mMoreListener);
            } else {
                mNubiaMorePopup.setItems(
                        R.array.menu_localmusic_bottommore_single_otgunconnected,
                        mMoreListener);
            }
        } else {
            if (MusicUtils.isOTGMounted(mContext)) {
                mNubiaMorePopup.setItems(
                        R.array.menu_localmusic_bottommore_otgconnected,
                        mMoreListener);
            } else {
                mNubiaMorePopup.setItems(
                        R.array.menu_localmusic_bottommore_otgunconnected,
                        mMoreListener);
            }
        }

        // The anchor is the view with id 25, the same id showActionbarMoreItem gives the more
        // item.
        View anchor = ((Activity) mContext).findViewById(25);
        mNubiaMorePopup.setAnchorView(anchor);
        mNubiaMorePopup.show();

    }

    private void showActionbarAddFavoriteItem(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.add(0, 16, 0, R.string.addfavorite);
            item.setIcon(R.drawable.bottommenu_unfavorite).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    private void showActionbarAddPlaylistItem(Menu menu) {
        if (menu != null) {
            // The item is skipped when one with id 1 is already in the menu.
            if (menu.findItem(1) == null) {
                MenuItem item = menu.add(0, 1, 0, R.string.add_to_playlist);
                item.setIcon(R.drawable.bottommenu_addtoplaylist)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

        }
    }

    private void showActionbarAddPlayingItem(Menu menu) {
        if (menu != null) {
            MenuItem add = menu.add(0, 26, 0, R.string.add_to_playlist);
            add.setIcon(R.drawable.bottommenu_addtoplaying).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    private void showActionbarMoreItem(Menu menu) {
        if (menu != null) {
            // The item is skipped when one with id 25 already exists, so repeated menu builds keep
            // a single more item.
            if (menu.findItem(25) == null) {
                MenuItem add = menu.add(0, 25, 0, R.string.local_more);
                add.setIcon(R.drawable.bottommenu_more).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            }
        }
    }

    /**
     * The event id and key are both the simple class name "MyMusicFragment".
     */
    @Override
    protected String getUmengEventId() {
        return MyMusicFragment.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return MyMusicFragment.class.getSimpleName();
    }

}
