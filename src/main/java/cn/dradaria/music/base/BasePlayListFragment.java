/*
 * Shows a list of MusicModel songs in a ListView and adds a multi-select action mode, driven by
 * MusicListActionModManager, on top of a ListFragment. Subclasses fill the inner adapter through
 * setData and supply playback, click handling, the play indicator and statistics ids. Selection
 * lives in the adapter as two sets kept in step: the checked models and the checked positions.
 * Long-click, click, select-all and select-none change both sets; ending action mode or replacing
 * the data clears them. onAttach must set mContext before onCreate registers the download
 * observer, and onCreateView must build mAdapter before any selection or lookup method runs.
 */
package cn.dradaria.music.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.MusicListActionModManager;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.MusicNonehintView;
import cn.dradaria.music.view.MusicPlayingIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the long-click listener and as both action-mode callbacks of MusicListActionModManager,
 * so the manager asks this fragment for checked counts, positions and models.
 */
public abstract class BasePlayListFragment extends ListFragment implements
        AdapterView.OnItemLongClickListener, MusicListActionModManager.ActionModeListener,
        MusicListActionModManager.ActionOnlineModeListener {
    public static final String TAG = "basepalylist";

    /**
     * Built in onCreateView; getMusicModel, the selection helpers and existDownload all
     * dereference it, so none of them may run before the view exists.
     */
    protected PlayManagerTrackAdpter mAdapter = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; it only runs the delayed
     * play bar restore in onDestroyActionMode.
     */
    protected Handler mHandler = new Handler();

    /**
     * Set in onAttach from getActivity(), so it is the activity itself; that is why it can be cast
     * to IPlaybarForceGoneListener when the flag below is true.
     */
    protected Context mContext;

    protected MusicListActionModManager mActionModManager;

    /**
     * Projection for getCursorForId; each name must be a column of the audios provider table or
     * the query fails.
     */
    protected String[] mCursorCols = new String[] { "_id", "artist", "album",
            "title", "data", "album_id", "artist_id", "type", "music_id",
            "song_id", "image_url_120_120", "image_url_220_220",
            "image_url_330_330", "image_url_400_400", "image_url_640_640",
            "image_url_720_720", "image_url_80_80", "image_url", "album_art",
            "data" };

    protected DownloadEventHandler mDowloadEventHandler;

    /**
     * Registered in onCreate on the download items URI, including descendant URIs, and
     * unregistered in onDestroy.
     */
    protected ContentObserver mDownLoadDataSetObserver;

    protected MusicNonehintView mEmptyView;

    protected ListView mTrackList;

    /**
     * True only when the attaching activity implements IPlaybarForceGoneListener; every cast of
     * mContext to that interface is guarded by it.
     */
    private boolean mIsHasPlaybarForceGoneListener = false;

    /**
     * Read once in onCreateView, so a subclass has to set it before the view is created for the
     * manager to get the flag and the online callback.
     */
    protected boolean mHaslocalDownload = false;

    /**
     * Songs cache directory; bindViewData shows the success icon for a song without a song id only
     * when its file path contains this string.
     */
    protected String mCachePath;
    /**
     * Set by showLoadingData and cleared each time setData replaces the list.
     */
    protected boolean mIsLoading = false;

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume; the two calls must stay paired because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        StatisticsEvent.onPageEnd(getClass().toString());
        mContext.unregisterReceiver(mNetReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The page name is getClass().toString(), i.e. "class " followed by the subclass's full
        // name, so each subclass is counted as its own page.
        StatisticsEvent.onPageStart(getClass().toString());

        // add network changed receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(NEWWORK_CONNECTED);
        filter.addAction(NETWORK_DISCONNECTED);
        mContext.registerReceiver(mNetReceiver, filter);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
        // isAssignableFrom on the runtime class gives the same answer as an instanceof test on the
        // activity.
        if (IPlaybarForceGoneListener.class
                .isAssignableFrom(activity.getClass())) {
            mIsHasPlaybarForceGoneListener = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on mContext, which onAttach has set because attach always comes before create.
        mCachePath = PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.SONGS);

        mDowloadEventHandler = new DownloadEventHandler();
        mDownLoadDataSetObserver = new DownloadDataSetObserver(
                mDowloadEventHandler);
        // Observer callbacks are delivered through mDowloadEventHandler's looper, and the true
        // flag makes changes on child URIs of the download table trigger onChange too.
        ContentResolver mContentResolver = getActivity()
                .getContentResolver();
        mContentResolver.registerContentObserver(
                MusicDBConfig.DownloadItemColumns.getContentUri(), true,
                mDownLoadDataSetObserver);

    }

    /**
     * {@inheritDoc}
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain a ListView with android.R.id.list; R.id.empty is optional and
        // has to be a MusicNonehintView.
        View v = inflater.inflate(R.layout.media_picker_activity, container,
                false);
        mAdapter = new PlayManagerTrackAdpter(getActivity());
        // listview style and initialize
        setListAdapter(mAdapter);

        mTrackList = (ListView) v.findViewById(android.R.id.list);

        // emtpyview style
        mEmptyView = (MusicNonehintView) v.findViewById(R.id.empty);

        if (mEmptyView != null) {
            mEmptyView.setEmptyViewClickable(false);
        }

        // If the layout has no R.id.empty, mEmptyView is null and the list simply has no empty
        // view.
        mTrackList.setEmptyView(mEmptyView);
        // A zero (transparent) cache color hint keeps scrolling from painting a solid colour
        // behind the rows.
        mTrackList.setCacheColorHint(0);

        // listen for long clicks
        registerForContextMenu(mTrackList);
        // The manager calls back into this fragment for selection data; deletion is switched off
        // for every list built on this class.
        mActionModManager = new MusicListActionModManager(mContext, this);
        mActionModManager.setDelete(false);
        mActionModManager.setHasLocalDownload(mHaslocalDownload);
        mTrackList.setOnItemLongClickListener(this);

        if (mHaslocalDownload) {
            mActionModManager.setOnlineCallback(this);
        }

        return v;
    }

    /**
     * Returns the ListView found in this fragment's own layout, the same one that carries the
     * long-click listener.
     */
    public ListView getListView() {
        return mTrackList;
    }

    @Override
    public void startActivityForresult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
            Intent data) {
        // Only request code 4 is handled, and only by logging; all other codes are ignored.
        switch (requestCode) {

        case 4:

            BeanLog.v(TAG, "activity result new playlist");
            break;
        default:
            break;
        }

    }

    /**
     * play the song
     * 
     * @param position
     */
    protected abstract void startPlay(int position);

    /**
     * load adapter data, also called when the download database changes
     */
    protected abstract void loadAdapterData();

    /**
     * get the music model at the given position
     * 
     * @param id
     *            list position
     */
    @Override
    public MusicModel getMusicModel(long id) {
        // The id is used as a list position; getItem returns null outside 0..size-1, so the result
        // is null then or when the item is not a MusicModel.
        Object obj = mAdapter.getItem((int) id);
        if (obj instanceof MusicModel) {
            return (MusicModel) obj;
        }
        return null;
    }

    /**
     * get the media ids of the selected items, inserting unknown songs first
     * 
     * @return
     */
    @Override
    public long[] getAudioIdlist(long[] seleteditemid) {
        // Maps selected list positions to media ids. A media id of -1 marks a song with no media
        // row; those positions are inserted in bulk and the returned ids are written back at the
        // same indices. Example: positions {3,5,8} with ids {12,-1,-1} give invalidId {5,8} and
        // invalidIndex {1,2}; the two returned ids fill allitem[1] and allitem[2]. The insert must
        // return one id per position, in order.
        long[] allitem = new long[seleteditemid.length];
        List<Long> invalidId = new ArrayList<Long>();
        List<Integer> invalidIndex = new ArrayList<Integer>();
        for (int i = 0; i < seleteditemid.length; i++) {
            // Every value must be a valid position, since getItem returns null otherwise and
            // reading mMediaId then throws.
            MusicModel media = (MusicModel) mAdapter.getItem((int) seleteditemid[i]);
            allitem[i] = media.mMediaId;
            if (allitem[i] == -1) {
                BeanLog.v(TAG, "invalid id 222  "
                        + ((MusicModel) mAdapter.getItem((int) seleteditemid[i])).mTitle
                        + seleteditemid[i] + " " + i);
                invalidId.add(seleteditemid[i]);
                invalidIndex.add(i);

            }

        }
        if (invalidId.size() > 0) {
            long[] id = new long[invalidId.size()];

            for (int i = 0; i < invalidId.size(); i++) {
                id[i] = invalidId.get(i);
            }
            BeanLog.v(TAG, "invalid id 333  " + id[0]);
            // id holds list positions, not media ids, and is passed together with the full entry
            // list built in adapter order.
            long[] mediaId = MusicUtils.bulkInsertSongInfo2(mContext,
                    getMusicEntryFromList(), id);
            for (int i = 0; i < invalidIndex.size(); i++) {
                allitem[invalidIndex.get(i)] = mediaId[i];
            }

        }
        return allitem;

    }

    /**
     * Builds the entries in the adapter's order so a list position indexes the matching
     * MusicEntry; each getEntry result is cast to MusicEntry.
     */
    private ArrayList<MusicEntry> getMusicEntryFromList() {
        ArrayList<MusicEntry> arrayList = new ArrayList<MusicEntry>();
        Iterator<MusicModel> it = mAdapter.mData.iterator();
        while (it.hasNext()) {
            MusicModel mediaModel = (MusicModel) it.next();
            arrayList.add((MusicEntry) mediaModel.getEntry());
        }

        return arrayList;
    }

    // detect is existmediate;
    private boolean existDownload() {
        boolean isexist = false;
        for (MediaModel mediaModel : mAdapter.mData) {
            if (null == mediaModel
                    || !(mediaModel instanceof MusicModel)) {
                continue;
            }
            MusicModel mediaModel1 = (MusicModel) mediaModel;
            if (mediaModel1.mIsDownload || mediaModel1.mAudioType == 0) {
                isexist = true;
                return isexist;
            }
        }
        return isexist;
    }

    // MultichoiceListenser
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Enables the play bar listener and forces the bar out of view while action mode is being
        // prepared; onCreateActionMode does the same at creation.
        if (mIsHasPlaybarForceGoneListener) {
            IPlaybarForceGoneListener listener = (IPlaybarForceGoneListener) mContext;
            listener.setEnable(true);
            listener.onForceGone();
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (mIsHasPlaybarForceGoneListener) {
            IPlaybarForceGoneListener listener = (IPlaybarForceGoneListener) mContext;
            listener.setEnable(true);
            listener.onForceGone();
        }

        return true;
    }

    @Override
    public boolean onDestroyActionMode(ActionMode mode) {
        // The play bar is restored 150 ms later on mHandler, while the checked state below is
        // cleared at once.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mIsHasPlaybarForceGoneListener && mContext != null) {

                    IPlaybarForceGoneListener listener = (IPlaybarForceGoneListener) mContext;
                    listener.setEnable(true);
                    listener.onForceVisible();
                }

            }
        }, 150);

        // Both selection sets are emptied and the adapter leaves action mode state, and the redraw
        // this triggers hides the checkboxes.
        mAdapter.clearCheckedItem();
        mAdapter.mCheckedPosition.clear();
        setActionModeState(false);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // in action mode a click toggles the selection
        if (mActionModManager.isActionMode()) {

            MusicModel selectedMediaModel = (MusicModel) mAdapter
                    .getItem(position);
            CheckBox checkBox = (CheckBox) v
                    .findViewById(R.id.selectcheckoutbox);
            selectOrNot(selectedMediaModel, checkBox, position);
        } else {
            listItemClickOption(l, v, position, id);
        }
    }

    public abstract void listItemClickOption(ListView l, View v, int position,
            long id);

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        MusicModel selectedMediaModel = (MusicModel) mAdapter
                .getItem(position);
        CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.selectcheckoutbox);
        // The first long press seeds the selection with the pressed row, puts the adapter into
        // action mode state and starts the action mode; later long presses toggle like taps.
        // Returning true consumes the event.
        if (mActionModManager.isActionMode()) {
            selectOrNot(selectedMediaModel, checkBox, position);
        } else {
            mAdapter.mCheckedSet.add(selectedMediaModel);
            mAdapter.mCheckedPosition.add(position);
            setActionModeState(true);
            startActionMode();
        }

        return true;
    }

    protected abstract void setPlayIndicator(View convertView, int position);

    /**
     * icon id
     * 
     * @param fav
     *            item
     * @param itemsId
     *            is all selected displayid
     */
    @Override
    public void setFavoriteButton(MenuItem fav, long[] itemsId) {

        // itemsId holds list positions. If any selected song has media id -1, the favourite check
        // is skipped and ableAdd stays false; otherwise MusicUtils decides. Example: ids {12,-1}
        // show the add-favourite icon and title; ids all in the favourites list show the
        // remove-favourite ones.
        long[] allItemsId = new long[itemsId.length];
        boolean findinvaliditem = false;
        for (int i = 0; i < itemsId.length; i++) {
            MusicModel selectedMediaModel = (MusicModel) mAdapter
                    .getItem((int) itemsId[i]);
            allItemsId[i] = selectedMediaModel.mMediaId;

        }
        for (long item : allItemsId) {
            if (item == -1) {
                findinvaliditem = true;
                break;
            }
        }

        boolean ableAdd = false;
        if (!findinvaliditem) {
            ableAdd = MusicUtils.isListInFavoList(mContext, allItemsId);
        }

        if (fav != null) {
            if (ableAdd) {
                fav.setIcon(R.drawable.bottommenu_favorite);
                fav.setTitle(R.string.del_favorite);
            } else {
                fav.setIcon(R.drawable.bottommenu_unfavorite);
                fav.setTitle(R.string.addfavorite);
            }
        }
    }

    @Override
    public void removeItem(long[] itemsId, boolean delFile) {

    }

    @Override
    public long getNetSongId(int position) {
        return 0;
    }

    @Override
    public boolean existLocalSong() {
        return existDownload();
    }

    @Override
    public void doUmengCallback(String param) {
        // Sends the manager's parameter under the event id and key the subclass returns.
        doUmengEvent(getUmengEventId(), getUmengEventKey(), param);
    }

    protected void doUmengEvent(String eventId, String key, String param) {
        // Nothing is sent while the statistics flag is off; the event carries a single
        // key-to-param entry.
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, param);
            StatisticsEvent.onEvent(mContext, eventId, map);
        }
    }

    protected abstract String getUmengEventId();

    protected abstract String getUmengEventKey();

    /**
     * localsong select all
     */
    @Override
    public void selectAllorNone() {
        // Toggles by size alone: with 10 rows and 7 checked it selects all 10; with 10 of 10
        // checked it clears the selection.
        if (!hasSelectAll()) {
            selectAll();
        } else {
            selectNone();
        }

    }

    @Override
    public int getCheckedItemCount() {
        return mAdapter.getCheckedItemCount();
    }

    @Override
    public long[] getCheckedItemIds() {
        // Returns list positions, not media ids, and returns null outside action mode or when
        // nothing is checked.
        return mAdapter.getCheckedItemIds();
    }

    @Override
    public int getUnfilteredItemCount() {

        // The ternary binds looser than the subtractions, so headers and footers are subtracted
        // only when the list exists; the result is 0 before onCreateView.
        return mTrackList == null ? 0 : mTrackList.getCount()
                - mTrackList.getHeaderViewsCount()
                - mTrackList.getFooterViewsCount();
    }

    /**
     * delete the selected item selectItem selectOrNot
     * hasSelectAll,selectAll,selectNone setActionModestate,updateSelectedNum,
     * startActionMode,exitActionMode
     */
    private void delSelectItem(MusicModel mediaModel, CheckBox checkBox) {
        // Updates only the model set and the checkbox; selectOrNot keeps mCheckedPosition in step.
        mAdapter.mCheckedSet.remove(mediaModel);
        checkBox.setChecked(false);

    }

    private void selectItem(MusicModel mediaModel, CheckBox checkBox) {
        mAdapter.mCheckedSet.add(mediaModel);
        checkBox.setChecked(true);
    }

    private void selectOrNot(MusicModel selectedMediaModel, CheckBox checkBox,
            int position) {
        // Membership is decided by the model set; remove(position) on a Set<Integer> boxes the int
        // and removes that value, not an index. The new count is then pushed to the manager.
        if (mAdapter.mCheckedSet.contains(selectedMediaModel)) {
            mAdapter.mCheckedPosition.remove(position);
            delSelectItem(selectedMediaModel, checkBox);
        } else {
            mAdapter.mCheckedPosition.add(position);
            selectItem(selectedMediaModel, checkBox);
        }
        updateSelectedNum();
    }

    private boolean hasSelectAll() {
        // Compares counts only, so equal sizes count as all selected.
        boolean res = mAdapter.mCheckedSet.size() == mAdapter.mData.size();
        return res;
    }

    private void selectAll() {
        // Both sets are rebuilt from scratch so positions 0..n-1 line up with the models; the
        // redraw shows every checkbox ticked.
        mAdapter.mCheckedSet.clear();
        mAdapter.mCheckedPosition.clear();

        for (MusicModel singleMediaModel : mAdapter.mData) {
            mAdapter.mCheckedSet.add(singleMediaModel);
        }
        for (int i = 0; i < mAdapter.mData.size(); i++) {
            mAdapter.mCheckedPosition.add(i);
        }
        mAdapter.notifyDataSetChanged();
        updateSelectedNum();
    }

    private void selectNone() {
        mAdapter.mCheckedSet.clear();
        mAdapter.mCheckedPosition.clear();
        mAdapter.notifyDataSetChanged();
        updateSelectedNum();
    }

    private void setActionModeState(boolean isActionMode) {
        // While this state is false, getCheckedItemIds returns null and getCheckedItemCount
        // returns 0.
        mAdapter.setActionModeState(isActionMode);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectedNum() {
        mActionModManager.updateSelectedNum();
    }

    private void startActionMode() {
        mActionModManager.startActionMode();
    }

    public void exitActionMode() {
        mActionModManager.exitActionMode();
    }

    /**
     * Returns the cursor moved to its first row, or null; the caller owns it and must close it.
     * With no matching row moveToFirst fails, so the caller has to check the cursor before
     * reading.
     */
    protected Cursor getCursorForId(long lid) {
        String id = String.valueOf(lid);

        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://nubia.music.preset/audios");
        Cursor c = resolver.query(uri, mCursorCols, "_id=" + id, null,
                null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Supplies the looper on which DownloadDataSetObserver's notifications are delivered.
     */
    protected static class DownloadEventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Object obj = msg.obj;
        }
    }

    protected void downlaodDatabaseChange() {

    }

    /**
     * deliverSelfNotifications returns true, and every change notification reloads the list
     * through loadAdapterData.
     */
    public class DownloadDataSetObserver extends ContentObserver {
        public DownloadDataSetObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            BeanLog.d(TAG, "DownloadDataSetObserver onChange()");
            loadAdapterData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is non-null only after onCreate, which is where the observer was registered,
        // so unregistering mirrors registration.
        if (mDowloadEventHandler != null) {
            ContentResolver mContentResolver = mContext.getContentResolver();
            mContentResolver.unregisterContentObserver(mDownLoadDataSetObserver);
        }
    }

    /**
     * Item ids equal positions and hasStableIds is true, so ids are valid only as long as the list
     * content stays the same.
     */
    public class PlayManagerTrackAdpter extends BaseAdapter {

        /**
         * Checked models; the selection toggles and getCheckedItemCount use it.
         */
        private Set<MusicModel> mCheckedSet;
        /**
         * Checked positions; getCheckedItemIds and the checkbox state in bindViewData read this
         * set rather than the models.
         */
        public Set<Integer> mCheckedPosition;

        private boolean mIsActionModeState = false;

        private List<MusicModel> mData = new ArrayList<MusicModel>();

        private LayoutInflater mInflater;

        final class ViewHolder {

            TextView titleView;
            TextView artistView;
            MusicPlayingIndicator playIndicator;
            CheckBox checkBox;
            public ProgressBar progressBar;
            public ImageView downloadImage;

        }

        public PlayManagerTrackAdpter(Context context) {
            mCheckedSet = new HashSet<MusicModel>();
            mCheckedPosition = new HashSet<Integer>();
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<MusicModel> data) {
            // New data always drops every selection and exits action mode. A null or empty list
            // shows the no-songs view, which needs mEmptyView; a null list leaves mData empty.
            mIsLoading = false;
            mData.clear();
            mCheckedSet.clear();
            mCheckedPosition.clear();
            exitActionMode();
            if (data == null || data.size() == 0) {
                showNoData();
            }
            if (data == null) {
                notifyDataSetChanged();
                return;
            } else {

                mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        public List<MusicModel> getData() {
            return mData;
        }

        public void clearCheckedItem() {
            mCheckedSet.clear();
        }

        public Set<MusicModel> getCheckedData() {
            return mCheckedSet;
        }

        public void setActionModeState(boolean isActionMode) {
            mIsActionModeState = isActionMode;
        }

        /**
         * Iterates the position set, so the order follows HashSet iteration, not list order:
         * checked {7,2} may come back as [2,7] or [7,2].
         */
        public long[] getCheckedItemIds() {
            long[] itemIds = null;
            if (mIsActionModeState && mCheckedPosition != null
                    && mCheckedPosition.size() != 0) {
                itemIds = new long[mCheckedPosition.size()];
                Iterator<Integer> iterator = mCheckedPosition.iterator();
                int i = 0;
                while (iterator.hasNext()) {

                    itemIds[i] = iterator.next();
                    i++;
                }
            }

            return itemIds;
        }

        public int getCheckedItemCount() {
            // Counts checked models, and only while in action mode state.
            return mIsActionModeState && mCheckedSet != null ? mCheckedSet
                    .size() : 0;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            // Out-of-range positions, including -1, give null instead of throwing.
            return (position < 0 || position >= mData.size()) ? null : mData
                    .get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // New rows cache their child views in a ViewHolder stored as the row's tag; recycled
            // rows reuse it, and bindViewData reads it back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.track_list_item_nowplaying, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.tone_name);
                viewHolder.artistView = (TextView) convertView
                        .findViewById(R.id.tone_artist);

                viewHolder.playIndicator = (MusicPlayingIndicator) convertView
                        .findViewById(R.id.play_indicator);

                viewHolder.checkBox = ((CheckBox) convertView
                        .findViewById(R.id.selectcheckoutbox));

                viewHolder.downloadImage = (ImageView) convertView.findViewById(R.id.download_img);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            bindViewData(position, convertView);
            return convertView;
        }

        public void bindViewData(int position, View view) {
            MusicModel media = mData.get(position);

            if (media == null) { // not find list view yet
                return;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                return;
            }
            viewHolder.titleView.setText(media.mTitle);
            viewHolder.artistView.setText(media.mArtist);

            // Both download widgets are hidden first so a recycled row never keeps the previous
            // song's download state.
            if (viewHolder.downloadImage != null) {
                viewHolder.downloadImage.setVisibility(View.GONE);
            }
            if (viewHolder.progressBar != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }

            if (viewHolder.downloadImage != null && viewHolder.progressBar != null) {

            // A song without a song id always shows an icon: the success icon when its file exists
            // and its path contains mCachePath, otherwise the import icon.
            if (TextUtils.isEmpty(media.mSongId)) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadImage.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(media.mData)) {
                    File file = new File(media.mData);
                    if (file.exists() && file.getPath().contains(mCachePath)) {
                        viewHolder.downloadImage
                                .setImageResource(R.drawable.music_down_success);
                    } else {
                        viewHolder.downloadImage
                                .setImageResource(R.drawable.music_import);
                    }
                } else {
                    viewHolder.downloadImage
                            .setImageResource(R.drawable.music_import);
                }
            } else {
                // For songs with a song id, the status code chooses the progress bar, the success
                // icon or the waiting icon; any other code hides both.
                switch (media.mSongStatus) {
                case 192:
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.downloadImage.setVisibility(View.GONE);
                    break;
                case 200:
                    File file = null;
                    String path = media.mSongPath;
                    if (path != null && !TextUtils.isEmpty(path)) {
                        file = new File(path);
                    }
                    // The success icon appears only when mSongPath exists on disk; otherwise the
                    // widgets stay hidden from the reset above.
                    if (file != null && file.exists()) {

                        BeanLog.d(
                                "TAG",
                                "TAG downname:" + media.mTitle + ";path:"
                                        + media.mData);
                        viewHolder.downloadImage.setVisibility(View.VISIBLE);
                        viewHolder.downloadImage
                                .setImageResource(R.drawable.music_down_success);
                        // Marking the model downloaded here changes later behaviour: playSong
                        // plays it without checking the network, and existDownload counts it.
                        media.mIsDownload =true;
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                    break;
                case 190:
                case 193:
                    viewHolder.downloadImage.setVisibility(View.VISIBLE);
                    viewHolder.downloadImage
                            .setImageResource(R.drawable.music_wait_download);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    break;
                default:
                    viewHolder.downloadImage.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    break;
                }
            }

            }

            // Checkboxes are drawn from mCheckedPosition and appear only while the manager is in
            // action mode; outside it they are unticked and hidden.
            if (mActionModManager.isActionMode()) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                if (mCheckedPosition.contains(position)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }

            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            // Passes the row's indicator view, not the whole row, to the subclass.
            setPlayIndicator(viewHolder.playIndicator, position);
        }
    }

    protected void showLoadingData() {
        // Requires mEmptyView, and therefore a layout that contains R.id.empty.
        mIsLoading = true;
        mEmptyView.showProgress();
        mEmptyView.showEmptyView();
        mEmptyView.setEmptyViewText(R.string.wait_loading);
        mEmptyView.hideNoSongsView();
    }

    protected void showNoData() {
        mEmptyView.hideProgress();
        mEmptyView.hideEmptyView();
        mEmptyView.showNoSongsView();
    }

    /**
     * Looks up the _id for a file path using a selection argument; returns -1 when no row matches,
     * and the cursor is closed in finally on every path.
     */
    protected long getAudioIdByData(String data) {
        long id = -1;
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.parse("content://nubia.music.preset/audios");
            cursor = resolver.query(uri, new String[] { "_id" }, "data = ?",
                    new String[] { data }, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * 监听网络，指定网络
     */
    private static final String NEWWORK_CONNECTED = "preset.newwork_connected";
    private static final String NETWORK_DISCONNECTED = "preset.network_disconnected";
    /**
     * Registered in onResume and unregistered in onPause; it only shows a toast for each of the
     * two custom actions.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NEWWORK_CONNECTED)) {
                ToastUtil.showMessage(mContext, R.string.network_connected);
            } else if (action.equals(NETWORK_DISCONNECTED)) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
            }
        }
    };

    protected void playSong(final int position) {
        // A song with mAudioType 0 or already downloaded plays at once. Any other song needs a
        // network; without one a toast is shown and nothing plays. If the wifi-only preference
        // (default true) is on and wifi is off, a dialog asks first, and confirming turns the
        // preference off for good before playing. An exception from the wifi check counts as not
        // on wifi.
        MusicModel selectedMediaItem = (MusicModel) getMusicModel(position);
        if (selectedMediaItem != null) {
            BeanLog.v(TAG, "base play list "
                    + selectedMediaItem.mIsDownload + " "
                    + selectedMediaItem.mAudioType);
            if (selectedMediaItem.mAudioType == 0) {
                startPlay(position);
            } else if (selectedMediaItem.mIsDownload) {
                startPlay(position);
            } else {
                // online song: check the network before playing
                if (!NetworkHelper.isNetworkConnected(mContext)) {
                    ToastUtil.showMessage(mContext.getApplicationContext(), R.string.network_unavailable, Toast.LENGTH_SHORT);
                    return;
                }
                boolean isWifi = false;
                try {
                    isWifi = NetworkHelper.isWifiConnected(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean onlyWifi = MusicUtils.getBooleanPref(mContext.getApplicationContext(),
                        "only_wifi_download_switch", true);
                if (onlyWifi && !isWifi) {
                    MusicUtils.createNetworkRemindDialog(mContext,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    MusicUtils.setBooleanPref(mContext.getApplicationContext(),
                                            "only_wifi_download_switch",
                                            false);
                                    startPlay(position);

                                    ToastUtil.showMessage(mContext.getApplicationContext(), R.string.close_wifi_remind, Toast.LENGTH_SHORT);

                                    dialog.dismiss();
                                }
                            });
                } else {
                    startPlay(position);
                }

            }
        }
    }
}
