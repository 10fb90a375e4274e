/*
 * Provides an abstract grid screen of playlists. loading() shows a progress view and calls the
 * overridable loadData, and onComplete hides it again and copies mModelList into
 * MyGridViewAdapter. When a row of type 0 to 5 has no 220 image path, getView posts its id to a
 * background HandlerThread that is started on first need. That thread queries the preset audios
 * provider for a cover, writes it into the matching model and posts UPDATE_PICTURE to a
 * main-looper handler that refreshes the grid. Taps go to abstract hooks depending on mActionMode,
 * and the adapter keeps a checked set for that mode.
 */
package cn.dradaria.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.music.controller.ActionModeCallback;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.PlaylistModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.EmptyViewLayout;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaSelectAll;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseMyPlaylistFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = BaseMyPlaylistFragment.class
            .getSimpleName();
    /**
     * True while the grid is in multi-select mode. getView shows check boxes only then, the
     * adapter's checked-item getters return empty results otherwise, and onItemClick sends taps to
     * actionModeItemClick instead of itemClick.
     */
    protected boolean mActionMode = false;
    protected ActionMode mMode = null;
    private LinearLayout mActionMenuView = null;
    /**
     * When true, the next setActionbarMenuLayout call rescans the window for the action menu even
     * if one is cached; the scan clears it once a visible menu is found.
     */
    protected boolean mResetActionMenuFlag = true;
    /**
     * Source list for the grid. The adapter never shows it directly: setData copies its references
     * into mData, so added or removed items appear only after RefreshGridView or onComplete. Model
     * objects are shared by both lists, so a cover written into a model here reaches the adapter's
     * row too.
     */
    protected ArrayList<MediaModel> mModelList = new ArrayList<MediaModel>();
    protected NubiaSelectAll mSelectState;
    protected TextView mSelectText;
    protected ActionModeCallback mActionModeCallback;
    protected ActionModeCallback.IActionModeListener mActionModeListener;
    protected Context mContext;

    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL
    }

    protected GridView mGridView;
    protected MyGridViewAdapter mAdapter;
    protected EmptyViewLayout mEmptyView;
    /**
     * Loads cover images into the grid; paused while the grid scrolls, flushed on pause and closed
     * on destroy.
     */
    protected CurrentAlbumImageManager mImageManager;
    private BitmapDrawable mDefaultPlaylistBmp;
    private BitmapDrawable mLovePlaylistBmp;
    private BitmapDrawable mAddPlaylistBmp;
    /**
     * Delivers UPDATE_PICTURE on the main looper; created together with mSyncThread.
     */
    private PicHandler mPicHandler;
    /**
     * Background thread and handler for cover queries; both stay null until getView first needs a
     * cover and are torn down in onDestroy.
     */
    private HandlerThread mSyncThread;
    private SyncHandler mSyncHandler;
    private static final int QUERY = 1;

    /**
     * Projection for the cover query; updatePlaylistImage reads each column by name, so their
     * order does not matter to it.
     */
    protected String[] mCursorCols = {
            "title",
            "image_url_220_220",
            "album_art"
    };

    /**
     * Only IDLE, LOADING and LOAD_OK are assigned in this class: loading() sets LOADING and
     * onComplete sets LOAD_OK.
     */
    protected State mState = State.IDLE;
    /**
     * SHOW_LOADING is the only message this handler acts on, and onDestroy drops anything still
     * queued for it.
     */
    private Handler mHandler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SHOW_LOADING:
                showLoadingData();
                break;
            }
        };
    };
    private static final int SHOW_LOADING = 1;
    private static final int SHOW_NO_DATA = 3;
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(final AbsListView view,
                                               final int scrollState) {
            BeanLog.v(TAG, "onScrollStateChanged() scrollState="
                    + scrollState);
            // Resumes image loading once the grid stops moving, and pauses it for both finger
            // scrolling and flings so no new loads start while rows pass by.
            if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(false);
                }
            } else if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ||
                       AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(true);
                }
            }
        }
        @Override
        public final void onScroll(final AbsListView view,
                                   final int firstVisibleItem, final int visibleItemCount,
                                   final int totalItemCount) {
        }
    };

    /**
     * Rebinds the grid from mModelList; the placeholder drawables built in initDefaultBitmap are
     * not rebuilt here.
     */
    public void onThemeChanged() {
        RefreshGridView();

    }

    private void initDefaultBitmap() {
        // All three placeholders are square, sized to the grid_image_width dimension; mContext
        // must already be set, which onCreate ensures by assigning it first.
        int width = (int)getResources().getDimension(R.dimen.grid_image_width);
        mDefaultPlaylistBmp = ThemeColor.getGridDrawable(mContext, width, width, 0);
        mLovePlaylistBmp = ThemeColor.getGridDrawable(mContext, width, width, 10);
        mAddPlaylistBmp = ThemeColor.getGridDrawable(mContext, width, width, 11);
    }

    /**
     * Runs on the "syncquery" thread. It takes the cover from the first song, in title_letter
     * order, that has image_url_220_220, and otherwise from the first that has album_art. Rows
     * with neither are skipped. It reads mModelList under the fragment's lock, which the rebuild
     * of the list and the copies into the adapter also hold, so the list does not change while it
     * is read; the query itself runs outside the lock.
     */
    private void updatePlaylistImage(long mediaId){
        // For a playlist id of 7 the selection becomes title != '' AND _id IN ( SELECT audio_id
        // FROM  playlistdatas WHERE playlist_id = 7 ), so only songs of that playlist with a
        // non-empty title are read, sorted by title_letter.
        Uri uri = Uri.parse("content://nubia.music.preset/audios");
        String criteria = " AND _id IN ( "
                + getPlaylistUnion(String.valueOf(mediaId)) + " )";
        Cursor cursor = mContext.getContentResolver().query(uri,
                mCursorCols,
                "title" + " != ''" + criteria,
                null, "title_letter");

        // A null cursor or an empty result leaves the model untouched and posts nothing, so the
        // row keeps the default drawable and the next bind of that row asks again.
        if (cursor != null  && cursor.moveToFirst()) {
            do {
                String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url_220_220"));
                BeanLog.v("music,image url +++" + cursor.getString(cursor.getColumnIndexOrThrow("title")) +",,," + imageUrl);
                // putImageUrlFromCursor gets flag 0 here and 1 in the album_art branch; the posted
                // UPDATE_PICTURE makes the main thread copy the list into the adapter again.
                if (imageUrl != null ) {
                    synchronized (this) {
                        for(MediaModel model : mModelList){
                            if (model.mMediaId == mediaId){
                                PlaylistModel playlistModel = (PlaylistModel)model;
                                playlistModel.putImageUrlFromCursor(cursor, 0);
                                mPicHandler.sendEmptyMessage(UPDATE_PICTURE);
                                break;
                            }
                        }
                    }
                    // Stops scanning after the first usable row, even when no model with this id
                    // was found in the list.
                    break;
                } else {
                    String albumArtUrl = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                    BeanLog.v("album art url +++" + ",,," + albumArtUrl);
                    if (albumArtUrl != null){
                        synchronized (this) {
                            for(MediaModel model : mModelList){
                                if (model.mMediaId == mediaId){
                                    PlaylistModel playlistModel = (PlaylistModel)model;
                                    playlistModel.putImageUrlFromCursor(cursor, 1);
                                    mPicHandler.sendEmptyMessage(UPDATE_PICTURE);
                                    break;
                                }
                            }
                        }
                        break;

                    }
                }

            } while (cursor.moveToNext());
        }
        // Reached on every path, including when no row had a cover.
        if (cursor != null){
            cursor.close();
        }
    }

    /**
     * 传入歌单ID，列出歌单中的歌曲
     */
    private String getPlaylistUnion(String listid) {
        // Returns a subquery selecting audio_id from playlistdatas for one playlist; listid is
        // inserted as text, so the caller passes the numeric id already converted with
        // String.valueOf.
        String tableName = "playlistdatas";
        String PLAYLIST_MEMBERS[] = {
                "audio_id"
        };

        final String PLAYLIST_QUERY_AUDIOID_SQL_STRING = "SELECT "
                + PLAYLIST_MEMBERS[0] + " FROM  " + tableName
                + " WHERE " + "playlist_id" + " = " + listid;

        final String AUDIOS_PLAYLIST_SELECT = ""
                + PLAYLIST_QUERY_AUDIOID_SQL_STRING;
        return AUDIOS_PLAYLIST_SELECT;
    }

    /**
     * Called for taps while mActionMode is true; id equals position because getItemId returns the
     * position.
     */
    protected abstract void actionModeItemClick(AdapterView<?> parent, View view,
            int position, long id);

    /**
     * Called for every long press, whatever the mode; the fragment always reports it as consumed.
     */
    protected abstract void itemLongClick(AdapterView<?> parent, View view,
            int position, long id);

    /**
     * Called for taps outside action mode with the grid index of the tapped cell.
     */
    protected abstract void itemClick(int position);

    /**
     * Does nothing until onCreateView has created the adapter. Called on the main thread by
     * PicHandler after each cover lookup and by onThemeChanged.
     */
    public synchronized void RefreshGridView() {
        if (mAdapter != null) {
            mAdapter.setData(mModelList);
        }
    }

    /**
     * Holds a copy of the fragment's list plus the set of checked models; checked state is kept by
     * model object through HashSet, not by grid position.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        public ArrayList<MediaModel> mData = new ArrayList<MediaModel>();
        private LayoutInflater mInflater;
        public Set<MediaModel> mCheckedSet = new HashSet<MediaModel>();

        public MyGridViewAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null argument is ignored and keeps the current rows; otherwise the old rows are
         * replaced by the new references and the grid is told to redraw.
         */
        public void setData(ArrayList<MediaModel> data) {
            if (data != null) {
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }

        }

        /**
         * Returns null, not an empty array, when action mode is off or nothing is shown or
         * checked. Ids come in HashSet iteration order, not grid order; with three checked
         * playlists the array has length three.
         */
        public long[] getCheckedItemIds() {
            long[] checkItemIds = null;
            if (!mActionMode || mData == null || mData.size() == 0 || mCheckedSet == null || mCheckedSet.size() == 0) {
                return checkItemIds;
            }
            checkItemIds = new long[mCheckedSet.size()];
            int index = 0;
            for (MediaModel model : mCheckedSet) {
                checkItemIds[index] = model.mMediaId;
                index++;
            }
            return checkItemIds;
        }

        /**
         * Reports zero outside action mode even if mCheckedSet still holds entries from an earlier
         * selection.
         */
        public int getCheckedItemCount() {
            if (!mActionMode || mCheckedSet == null) {
                return 0;
            }
            return mCheckedSet.size();
        }

        /**
         * Same null-on-empty rule as getCheckedItemIds; the list is new, but its elements are the
         * adapter's own model objects.
         */
        public ArrayList<MediaModel> getCheckedModels() {
            ArrayList<MediaModel> checkedModels = null;
            if (!mActionMode || mData == null || mData.size() == 0 || mCheckedSet == null || mCheckedSet.size() == 0) {
                return checkedModels;
            }
            checkedModels = new ArrayList<MediaModel>();
            for (MediaModel model : mCheckedSet) {
                checkedModels.add(model);
            }
            return checkedModels;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < mData.size()) {
                return mData.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so the id passed to click callbacks is a grid
            // index, not mMediaId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses a recycled cell and its ViewHolder when possible, so the three child views
            // are looked up only once per inflated cell.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_grid_item_layout,
                        null, false);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.item_image);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.selectcheckoutbox);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MediaModel model = mData.get(position);
            // A null entry returns the cell as is, so a recycled cell keeps the title, image and
            // check box it showed before.
            if (model == null) {
                return convertView;
            }

            String text = model.mTitle;
            // A null title likewise leaves the previous cell's text in place.
            if (text != null) {
                holder.textView.setText(text);
            }
            // Types 0 to 5 show the shared default drawable first and then a loaded cover; types
            // 10 and 11 show their fixed drawables; any other type leaves the image view as
            // recycled.
            if (model.mType == 1
                    || model.mType == 2
                    || model.mType == 4
                    || model.mType == 0
                    || model.mType == 3
                    || model.mType == 5) {
                ImageUrlEntry imageUrlEntry = model.mImageUrlEntry;
                holder.imageView.setBackground(null);
                holder.imageView.setImageDrawable(mDefaultPlaylistBmp);
                String imagePath = null;
                if (imageUrlEntry != null) {
                    imagePath = imageUrlEntry.getImagerUrl(mContext
                            .getResources().getString(R.string.pic_220));
                }
                // cancelTask runs first so a load still pending for this recycled ImageView cannot
                // overwrite the new row's cover.
                if (imageUrlEntry != null && imagePath != null
                        && !TextUtils.isEmpty(imagePath)) {
                    MusicImageManager2.cancelTask(holder.imageView);
                    mImageManager.loadImage(imagePath, holder.imageView);
                } else {
                    // No image url yet: query it on a background thread
                    if (mSyncThread == null) {
                        // Created on the first row that lacks a cover and reused until onDestroy;
                        // PicHandler is bound to the main looper so its grid refresh runs on the
                        // UI thread.
                        mSyncThread = new HandlerThread("syncquery", 5);

                        mSyncThread.start();
                        mSyncHandler = new SyncHandler(mSyncThread.getLooper());
                        mPicHandler = new PicHandler(
                                mContext.getMainLooper(),
                                BaseMyPlaylistFragment.this);
                    }

                    // Each bind of a row without a cover posts a new QUERY, so one id can be
                    // queued several times while the grid redraws. The id travels boxed in msg.obj
                    // and SyncHandler parses it back from its string form.
                    Message msg = mSyncHandler.obtainMessage();
                    msg.what = QUERY;
                    msg.obj = model.mMediaId;
                    BeanLog.v("mediaId:" + msg.obj.toString());
                    mSyncHandler.sendMessage(msg);
                }
            } else if (10 == model.mType) {
                holder.imageView.setBackground(null);
                holder.imageView.setImageDrawable(mLovePlaylistBmp);
            } else if (11 == model.mType) {
                holder.imageView.setBackground(null);
                holder.imageView.setImageDrawable(mAddPlaylistBmp);
            }

            // Check boxes appear only in action mode and never for types 10 and 11; every branch
            // sets the checked state explicitly because cells are recycled.
            if (mActionMode) {
                if (model.mType == 11
                        || model.mType == 10) {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (mCheckedSet.contains(model)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class ViewHolder {
            ImageView imageView;
            TextView textView;
            CheckBox checkBox;
        }
    }

    /**
     * Runs on the syncquery thread's looper, so updatePlaylistImage and its provider query stay
     * off the main thread; a null msg.obj is ignored.
     */
    private final class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY:
                    if (msg.obj != null){
                        long playlistId = Long.parseLong(msg.obj.toString());
                        updatePlaylistImage(playlistId);
                    }


            }
        }

    }
    private static final int UPDATE_PICTURE = 4;
    /**
     * Static, with a weak reference, so queued refreshes do not keep a destroyed fragment
     * reachable; once the fragment is collected, messages are dropped.
     */
    private static final class PicHandler extends Handler {
        private WeakReference<BaseMyPlaylistFragment> fragmentRef;

        public PicHandler(Looper looper, BaseMyPlaylistFragment fragment) {
            super(looper);
            this.fragmentRef = new WeakReference<BaseMyPlaylistFragment>(fragment);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            BaseMyPlaylistFragment activity = fragmentRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case UPDATE_PICTURE:
                        activity.RefreshGridView();
                        break;
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once here; initDefaultBitmap needs it, which is why it is assigned before that
        // call.
        mContext = getActivity();
        mImageManager = CurrentAlbumImageManager.getInstance(mContext);
        initDefaultBitmap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A fresh adapter is made for each new view, so a checked set from an earlier view is not
        // carried over.
        mAdapter = new MyGridViewAdapter(mContext);
        long inflateStart = System.currentTimeMillis();
        View v = inflater.inflate(R.layout.base_my_playlist_fragment, container,
                false);
        long inflateFinish = System.currentTimeMillis();
        BeanLog.v(TAG, "play list inflate time " + (inflateFinish - inflateStart));
        mEmptyView = (EmptyViewLayout) v.findViewById(R.id.empty_layout);
        // here init grid view
        mGridView = (GridView) v.findViewById(R.id.grid_view);
        // Three centered columns; the transparent selector removes the pressed highlight from
        // cells.
        mGridView.setNumColumns(3);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setHorizontalSpacing(5);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setOnScrollListener(mScrollListener);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Subclasses get the full callback arguments only in action mode; itemClick receives the
        // position alone.
        if (mActionMode) {
            actionModeItemClick(parent, view, position, id);
        } else {
            itemClick(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        itemLongClick(parent, view, position, id);
        // Returning true consumes the long press so the grid does not also deliver a click for it.
        return true;
    }

    public void exitActionMode() {
        // Ends the mode through its callback; nothing here resets mActionMode directly.
        if (mMode != null) {
            mMode.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loading() always sets LOADING, so the check below skips the second showLoadingData only
        // when loadData has already changed mState, for example through onComplete, which sets
        // LOAD_OK.
        loading();
        if (mState != State.IDLE) {
            if (mState == State.LOADING) {
                showLoadingData();
            }
        }
        StatisticsEvent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes out pending cover cache data on every pause; onDestroy closes the cache.
        mImageManager.flushCache();
        StatisticsEvent.onPageEnd(getClass().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageManager.closeCache();
        // Clears queued main-thread messages and the sync thread's pending queries before quitting
        // it, so no queued lookup starts after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mSyncThread != null) {
            mSyncHandler.removeCallbacksAndMessages(null);
            mSyncHandler = null;
            mSyncThread.quit();
            mSyncThread = null;
        }
    }

    protected void loadData() {
    }

    /**
     * Shows the progress view before calling loadData, so the grid stays hidden until onComplete
     * reveals it.
     */
    protected void loading() {
        mState = State.LOADING;
        showLoadingData();
        loadData();
    }

    private void showLoadingData() {
        BeanLog.d(TAG, "showLoadingData ");
        // The null checks let this run before onCreateView has created the views.
        if (mGridView != null) {
            mGridView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.wait_loading));
            mEmptyView.hideRefreshIcon();
        }
    }

    /**
     * Reveals the grid, marks LOAD_OK and copies mModelList into the adapter; mAdapter must
     * already exist, so this needs onCreateView to have run.
     */
    protected synchronized void onComplete() {
        BeanLog.d("ArtistList", "onGetArtistInArea OK ");

        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mGridView != null) {
            mGridView.setVisibility(View.VISIBLE);
        }

        mState = State.LOAD_OK;
        mAdapter.setData(mModelList);
    }

    /*
     * Looks up the action menu view inside the action bar container and
     * centers it
     */
    protected void setActionbarMenuLayout() {
        // Scans only when nothing is cached or a rescan was requested; the decor view's first
        // child is searched for the action bar container, matched by exact class name since
        // compareTo returns 0 only for equal strings.
        if (mActionMenuView == null || mResetActionMenuFlag) {
            ViewGroup vg = (ViewGroup) ((ViewGroup) getActivity()
                    .getWindow().getDecorView()).getChildAt(0);
            final int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = vg.getChildAt(i);
                if (v.getClass().getName()
                        .compareTo("com.android.internal.widget.ActionBarContainer") == 0) {
                    ViewGroup vgInner = (ViewGroup) v;
                    int count2 = vgInner.getChildCount();
                    for (int j = 0; j < count2; j++) {
                        ViewGroup vgg = (ViewGroup) vgInner.getChildAt(j);
                        // Only a visible ActionMenuView is taken; if several match, the last one
                        // visited stays in mActionMenuView.
                        if (vgg.getClass().getName()
                                .compareTo("android.widget.ActionMenuView") == 0
                                && vgg.getVisibility() == View.VISIBLE) {
                            mActionMenuView = (LinearLayout) vgg;
                            mResetActionMenuFlag = false;
                            // Avoid long pressed to show the hinting of option
                            // menu's title
                            int child_count = mActionMenuView.getChildCount();
                            for (int k = 0; k < child_count; k++) {
                                View child = mActionMenuView.getChildAt(k);
                                // Only children of this exact item class are cleared; other views
                                // in the menu keep their listeners.
                                if (child
                                        .getClass()
                                        .getName()
                                        .compareTo(
                                                "com.android.internal.view.menu.ActionMenuItemView") == 0) {
                                    final View option_item = child;
                                    option_item.setOnLongClickListener(null);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reapplies the centered FrameLayout params on every call, even when the view was cached
        // by an earlier call.
        if (mActionMenuView != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            mActionMenuView.setLayoutParams(lp);
        }
    }
}
