/*
 * Abstract base activity for song-list screens: it shows a list of songs, fills it from an async
 * content query or from a download-change refresh, and drives play, queue, download, favorite and
 * delete actions on it. Rows reach onComplete from TrackQueryHandler's cursor or from
 * DownloadDataSetObserver. RefreshSongStatusAsyncTask then fills each row's download status off
 * the main thread and puts the rows into MusicAdapter, which draws them and tracks multi-selection
 * in mCheckedSet and mCheckedPosition. Playing and downloading first check connectivity, the
 * only-wifi preference and whether any row can play offline; some paths show a confirm dialog that
 * turns the preference off before going on. mState, set by firstLoading, onComplete and onError
 * and read in onResume, picks the empty-view state, and a scroll listener swaps the scrolling list
 * header for a pinned copy drawn from its bottom strip.
 */
package cn.dradaria.music.base;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.DeleteItems;
import cn.dradaria.music.MiniMusicPlayBar;
import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.MusicListActionModManager;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.MusicListDetailEmptyViewLayout;
import cn.dradaria.music.view.MusicPlayingIndicator;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ScrollRefreshListView;
import cn.dradaria.music.view.ThemeColor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Handles long-press multi-selection and pull-to-refresh paging through ScrollRefreshListView.
 * Subclasses implement loadData and the two event getters, and may override the empty protected
 * hooks (addSongToPlaylist, loadNeedRefreshData, needChangeImage, setListItemImage, nodataOption,
 * changeMenuItem and others) to change behaviour without touching the shared flow.
 */
public abstract class BaseMoreListActivity extends BaseListActivity implements
        AdapterView.OnItemLongClickListener, MusicUtils.Defs,
        ScrollRefreshListView.OnRefreshListener {

    protected static final String PLAYLISTIMAGEURL = "playlistimage";

    protected static final int SET_COLOR_RING = 2;

    protected static final int DOWNLOAD = 26;

    protected static final int BUY_LOSSLESS = 27;

    protected static final int REQUEST_ERROR = 7;

    private static final String TAG = "online";

    /**
     * Its mSongsList is the single row list that every method here reads and edits; positions
     * passed around by selection and action-mode code are indexes into it.
     */
    protected MusicAdapter mAdapter;

    protected BaseMoreHandler mHandler;

    protected TrackQueryHandler mQueryHandler;

    /**
     * Header views come before the adapter rows in this list, so the click handlers subtract
     * getHeaderViewsCount to get adapter positions.
     */
    protected ScrollRefreshListView mToneList;

    protected MusicImageManager2 mImageManager;

    protected MusicListActionModManager mActionModeManager;

    protected ContentObserver mDataSetObserver;

    /**
     * Request code for the delete screen opened by removeItem. startActivityForResult sets
     * mIsStartedDeleteActivity for it, and a RESULT_OK return leaves action mode and checks for an
     * empty list.
     */
    protected static final int GET_NEW_SONG = 10;

    protected static final int UPDATE_IMAGE = 12;

    /**
     * True for lists of online entries. It switches playback to bulk-inserting MusicEntry data,
     * download ids to mMediaId and the empty view to network messages. onCreate reads it for the
     * action-mode manager, so it must be set before this class's onCreate runs.
     */
    protected boolean mIsOnline = false;

    /**
     * showNoData shows the no-albums view only when this is zero or less while the list is online
     * and connected.
     */
    protected int mAlbumCount = 1;

    /**
     * removeItem parses this with Integer.valueOf when it opens the delete screen without the
     * checkbox, so on that path it must hold an integer string.
     */
    protected String mPlaylistId;

    protected int mCurrentMusicIndex = 0;

    /**
     * Raised by every non-null onComplete. DownloadDataSetObserver puts it back for paging lists,
     * because its status refresh would otherwise count as a new page.
     */
    protected int mPageNumber = 1;

    protected int mNumberPerPage = 20;

    protected static final int NUMBER_LIMIT = 100;

    protected static final int REQUEST_MUSIC = 111;

    /**
     * Total row count reported by the last onComplete. onRefresh loads more only while mCurrCount
     * is below it, and onRemoveMusic lowers it by one per removed row.
     */
    protected int mTotalCount = 0;

    protected boolean mIsNetWorkAvail = false;

    protected LinearLayout mPlayallView;

    protected View mContentView;

    protected View mListViewHeader;

    protected View mListViewHeader2;

    protected NubiaColorView mListViewHeaderGraidentView;

    protected View mMusicAlbumAbove;

    private NubiaColorView mRootLayout;

    protected MusicListDetailEmptyViewLayout mEmptyView;

    /**
     * Paging mode. When true, onCreate registers pull-to-refresh, loaded pages are appended
     * instead of replacing the rows, and an empty result leaves the current rows alone. onCreate
     * reads it, so set it before then.
     */
    protected boolean mNeedListViewRefresh = false;

    protected View mHeaderView;

    private MiniMusicPlayBar mPlayBar;

    protected ImageView mImageView, mAddFavoriteImage, mPlayAllImage;

    /**
     * Distinct picture URLs of the rows. updateImageUrlList rebuilds it on a background thread and
     * replaces its contents in one step under the activity's lock.
     */
    protected List<String> mImageUrlList = new ArrayList<String>();

    /**
     * Index into mImageUrlList of the stored header picture; checkImageIndex resets it to 0 when
     * it is out of range.
     */
    protected int mCurrentImageIndex = 0;

    protected String mUploadChartId;

    /**
     * Together with mIsOnline, turns on the action-mode manager's online options in onCreate.
     */
    protected boolean mNeedOnlineOption = false;

    protected boolean mHasInitDefault = false;

    /**
     * Placeholder built once by getDefaultBitmap. getView puts it on each row image before
     * setListItemImage runs.
     */
    protected BitmapDrawable mBmpDefaultListDrawable = null;

    protected ImageView mAlbumImg = null;

    protected View mHeader, mPlayAllViewInListView;

    private boolean mIsRegister = false;

    /**
     * mHeaderViewSrc is a reusable bitmap for the header's bottom strip; it is created on the
     * first swap to the pinned header and redrawn on each later swap.
     */
    protected Bitmap mHeaderViewSrc, mHeaderViewDrawingCache;

    /**
     * mHeaderDistance is the header's measured height minus the pinned height, computed lazily in
     * onScroll; -1 means it has not been measured yet.
     */
    protected int mLastListViewItem, mHeaderDistance = -1;

    protected boolean mIsUpScroll = true;

    /**
     * Alpha of the list header background while the list is at the top; onScroll scales it down as
     * the header moves off screen.
     */
    protected int mListViewHeaderInitAlpha = 138;

    /**
     * Load state that onResume uses to pick what to show: IDLE starts a load, LOADING shows
     * progress, LOAD_ERROR the retry text, LOAD_NULL and NETWORK_UNAVAIL the no-data views,
     * LOAD_OK nothing extra.
     */
    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL
    }

    /**
     * Starts as NETWORK_UNAVAIL. onResume turns it into IDLE for local lists, or checks
     * connectivity for online ones, before the first load.
     */
    protected State mState = State.NETWORK_UNAVAIL;

    /**
     * Guard that lets only one playAll() thread insert and play at a time. A synchronized
     * test-and-set on the activity claims it, and it is cleared when that run ends.
     */
    private volatile boolean mIsPlayingAllSongs = false;

    /**
     * Picture URLs of the first cursor row of the last query, filled in by
     * TrackQueryHandler.onQueryComplete.
     */
    protected ImageUrlEntry mArtImageUrlEntry = new ImageUrlEntry();

    /**
     * Ids returned by the last bulk insert of online entries. playAll reuses them as long as the
     * entry list equals mLastOnlineMusicEntryList.
     */
    protected long[] mOnlineListid;

    /**
     * Entry list behind mOnlineListid. It is compared with equals, so playing an unchanged list
     * again skips the insert.
     */
    protected ArrayList<MusicEntry> mLastOnlineMusicEntryList = new ArrayList<MusicEntry>();

    private String mDataExceptionStr;

    protected ContentObserver mDownLoadDataSetObserver;

    /**
     * Set when startActivityForResult is called with request code 14 or GET_NEW_SONG, and cleared
     * by onActivityResult for any result.
     */
    protected boolean mIsStartedDeleteActivity = false;

    /**
     * Column list for track queries. onQueryComplete reads the seven avg_* columns with
     * getColumnIndexOrThrow, so any cursor it receives must include them or it throws
     * IllegalArgumentException.
     */
    protected String[] mCursorCols = new String[] {
            "_id",
            "music_id",
            "title",
            "data",
            "album",
            "album_id",
            "artist",
            "artist_id",
            "duration",
            "type",
            "title_key",
            "title_letter",
            "avg_80_80",
            "avg_120_120",
            "avg_220_220",
            "avg_330_330",
            "avg_400_400",
            "avg_640_640",
            "avg_720_720",
            "image_url_80_80",
            "image_url_120_120",
            "image_url_220_220",
            "image_url_330_330",
            "image_url_400_400",
            "image_url_640_640",
            "image_url_720_720",
            "album_art",
            "song_id",
            "available_flag" };

    /**
     * Builds the screen, and the order of steps matters. The header is inflated and initHeaer run
     * before addHeaderView, and headers are added before setListAdapter, because older ListView
     * versions reject headers added after an adapter is set. mNeedListViewRefresh, mIsOnline and
     * mNeedOnlineOption are read here, so subclasses must set them first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables posted from background threads (header image
        // load, menu update, delayed player bar) run on the UI thread.
        mHandler = new BaseMoreHandler();
        mDataExceptionStr = getResources().getString(R.string.data_exception);

        setContentView(R.layout.musiclist_layout);

        mAdapter = new MusicAdapter();
        mToneList = (ScrollRefreshListView) findViewById(android.R.id.list);
        mHeaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.listview_headerview, mToneList, false);
        // Parts of the scrolling header: the strip whose background alpha onScroll changes and the
        // overlay above the album image.
        mListViewHeader = mHeaderView.findViewById(R.id.scroll_view_head);
        mListViewHeader2 = mHeaderView.findViewById(R.id.scroll_view_head2);
        // onScroll tints this overlay black, lighter near the top and at alpha 153 once the pinned
        // header shows.
        mMusicAlbumAbove = mHeaderView.findViewById(R.id.music_album_above);
        // initHeaer reads mHeaderView, so it must run after the inflate above.
        initHeaer();
        // Added as a non-selectable header, which shifts list positions by one header count in the
        // click handlers.
        mToneList.addHeaderView(mHeaderView, null, false);

        // Height in pixels of the pinned header. The scroll listener copies the header's bottom
        // strip of this height into it and uses it as the switch threshold.
        int HeaderDistance = getResources().getDimensionPixelSize(
                R.dimen.musiclist_header_distance);

        // Set before the adapter is attached. Later loads edit this same list in place.
        mAdapter.mSongsList = new ArrayList<MediaModel>();

        setListAdapter(mAdapter);

        // Starts queries on a worker thread through AsyncQueryHandler; onQueryComplete then runs
        // on this main thread and calls onComplete.
        mQueryHandler = new TrackQueryHandler(getContentResolver());

        mEmptyView = (MusicListDetailEmptyViewLayout) findViewById(R.id.empty_layout);

        // Pull-to-refresh is wired only for paging lists; onRefresh then asks loadNeedRefreshData
        // for the next page.
        if (mNeedListViewRefresh) {
            mToneList.setOnRefreshListener(this);
        }

        mPlayBar = (MiniMusicPlayBar) findViewById(R.id.music_player_layout);
        mImageView = (ImageView) mHeaderView.findViewById(R.id.music_album);
        // Root gradient background takes the current theme color index and is redrawn at once.
        mRootLayout = (NubiaColorView) findViewById(R.id.graident_view_main);
        mRootLayout.setColorIndex(ThemeColor.iColorTheme);
        mRootLayout.setEffectType(1);
        mRootLayout.mStep = 255;
        mRootLayout.invalidate();

        // Must run before any getView call, because every row uses this drawable as its
        // placeholder.
        getDefaultBitmap();

        mListViewHeaderGraidentView = (NubiaColorView) mHeaderView
                .findViewById(R.id.graident_view_headerview);
        mListViewHeaderGraidentView.setColorIndex(ThemeColor.iColorTheme);
        mListViewHeaderGraidentView.setEffectType(1);
        mListViewHeaderGraidentView.mShadeAlpha = 0;
        mListViewHeaderGraidentView.mStep = 255;
        mListViewHeaderGraidentView.invalidate();

        // The context menu and long-press selection are attached only when the subclass allows
        // multi-choice.
        if (allowMultiChoice()) {
            registerForContextMenu(mToneList);
        }
        // Retry from the empty view reruns the full first load, which switches the empty view back
        // to its loading state.
        mEmptyView
                .setRefreshListener(new MusicListDetailEmptyViewLayout.RefreshClickListener() {

                    @Override
                    public void refreshData() {
                        BeanLog.d(TAG, "refreshData");
                        firstLoading();
                    }
                });
        // The empty view's add-song button calls the subclass hook; the default does nothing.
        mEmptyView.setAddSongListener(new MusicListDetailEmptyViewLayout.AddSongListener() {

            @Override
            public void addSong() {
                BeanLog.d(TAG, "addSong");
                addSongToPlaylist();

            }
        });

        // Image loader with a disk cache under the app's image cache path. The scroll listener
        // pauses it while the list moves, onPause flushes it and onDestroy closes it.
        mImageManager = MusicImageManager2.newInstance(this, PathManager
                .getInstance(this).getCachePath(PathManager.PathTag.IMAGE), 30);

        // Both observers deliver onChange through mHandler, and onDestroy unregisters them.
        mDataSetObserver = new DataSetObserver(mHandler);

        mDownLoadDataSetObserver = new DownloadDataSetObserver(this, mHandler);

        // The action-mode manager drives the selection UI and calls back through
        // mModeManagerListener for ids, counts and actions.
        mActionModeManager = new MusicListActionModManager(this,
                mModeManagerListener);

        mActionModeManager.setOnlineCallback(mModeOnlineListener);

        // Online action-mode options apply when the list itself is online or the subclass asked
        // for them.
        mActionModeManager.setIsOnline(mIsOnline || mNeedOnlineOption);
        if (allowMultiChoice())
            mToneList.setOnItemLongClickListener(this);

        this.getActionBar().setDisplayShowHomeEnabled(false);

        mContentView = findViewById(R.id.content);

        // Reused on every scroll event to receive the header's visible rectangle.
        final Rect localRect = new Rect();

        mToneList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Resume image loading once the list stops
                    BeanLog.v(TAG, "scrolll idle");
                    if (mImageManager != null) {
                        mImageManager.setPauseWork(false);
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // Pause image loading while the list is moving
                    BeanLog.v(TAG, "scrolll fling");
                    if (mImageManager != null) {
                        mImageManager.setPauseWork(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Passes each scroll event on to the ScrollRefreshListView's own onScroll before
                // the header work below.
                BaseMoreListActivity.this.mToneList.onScroll(view,
                        firstVisibleItem, visibleItemCount, totalItemCount);

                // Computed lazily because the header's measured height is 0 until layout. It stays
                // at 0 or below, and is computed again on the next scroll, while the header is no
                // taller than the pinned height. Example: a 600 px header and a 150 px pinned
                // height give 450.
                if (mHeaderDistance <= 0)
                    mHeaderDistance = mHeaderView.getMeasuredHeight()
                            - HeaderDistance;

                // Nothing is faded or swapped until the header has been measured taller than the
                // pinned height.
                if (mHeaderDistance > 0) {
                    int listscroll[] = new int[2];
                    mHeaderView.getLocationOnScreen(listscroll);
                    mHeaderView.getGlobalVisibleRect(localRect);
                    if (BaseMoreListActivity.this.getListHeaderView()
                            .getVisibility() == View.VISIBLE) {
                        // ratio falls from 1 as the header moves up. Example: with mHeaderDistance
                        // 450 and the header at y = -90, ratio is 0.8, the background alpha is
                        // (int)(138 * 0.8) = 110, alpha2 is 204 and the overlay gets alpha
                        // (int)(255 - 204) = 51.
                        float ratio = 1.0f - (float) Math.abs(listscroll[1])
                                / mHeaderDistance;
                        int alpha = (int) (mListViewHeaderInitAlpha * ratio);

                        BaseMoreListActivity.this.getListHeaderView()
                                .getBackground().setAlpha(alpha);
                        float alpha2 = ratio * 255.0f;
                        // The overlay is lightened only while alpha2 is at least 102, which means
                        // ratio 0.4 or more, and only when an album image is shown; further up the
                        // last tint stays.
                        if (mImageView != null && alpha2 >= 102
                                && mImageView.getDrawable() != null) {

                            int color = Color.argb((int) (255 - alpha2), 0, 0,
                                    0);
                            mMusicAlbumAbove.setBackgroundColor(color);
                        }
                    }
                    // Switch to the pinned header when the header's visible bottom is within the
                    // pinned height, when its visible rect is full height while the view itself is
                    // partly above the top, or when the first visible row is past the header. This
                    // runs only while the pinned header is hidden, so the snapshot is taken once
                    // per switch.
                    if ((localRect.bottom <= HeaderDistance
                            || ((localRect.bottom >= mHeaderView
                                    .getMeasuredHeight()) && mHeaderView
                                    .getBottom() < mHeaderView
                                    .getMeasuredHeight()) || mToneList
                            .getFirstVisiblePosition() > 0)
                            && BaseMoreListActivity.this.getHeaderView()
                                    .getVisibility() == View.GONE) {
                        // While the pinned header shows, the overlay is fixed at alpha 153 of 255.
                        int color = Color.argb(153, 0, 0, 0);
                        mMusicAlbumAbove.setBackgroundColor(color);
                        BaseMoreListActivity.this.getListHeaderView()
                                .setVisibility(View.GONE);
                        BaseMoreListActivity.this.getHeaderView().setVisibility(
                                View.VISIBLE);

                        // The drawing cache is a bitmap of the whole header. It is disabled and
                        // destroyed right after the copy so it is not kept.
                        mHeaderView.setDrawingCacheEnabled(true);
                        Bitmap mHeaderViewDrawingCache = mHeaderView
                                .getDrawingCache(true);
                        try {
                            // Created once at the header's width and the pinned height; ARGB_4444
                            // uses 2 bytes per pixel instead of 4.
                            if (mHeaderViewSrc == null) {
                                mHeaderViewSrc = Bitmap.createBitmap(
                                        mHeaderView.getMeasuredWidth(),
                                        HeaderDistance,
                                        Bitmap.Config.ARGB_4444);
                            }
                            Canvas mCanvas = new Canvas(mHeaderViewSrc);
                            // Clears the reused bitmap so the previous snapshot does not show
                            // through transparent areas.
                            mCanvas.drawColor(Color.BLACK,
                                    PorterDuff.Mode.CLEAR);
                            Paint paint = new Paint();
                            // Copies the rows from mHeaderDistance to the bottom of the cache,
                            // which is the last pinned-height strip, into the whole bitmap.
                            // Example: a cache 600 px high with mHeaderDistance 450 copies rows
                            // 450 to 600 into a 150 px bitmap.
                            mCanvas.drawBitmap(mHeaderViewDrawingCache,
                                    new Rect(0, mHeaderDistance,
                                            mHeaderViewDrawingCache.getWidth(),
                                            mHeaderViewDrawingCache.getHeight()),
                                    new Rect(0, 0, mHeaderView
                                            .getMeasuredWidth(), HeaderDistance),
                                    paint);
                            BitmapDrawable mmd = new BitmapDrawable(
                                    mHeaderViewSrc);
                            BaseMoreListActivity.this.getHeaderView()
                                    .setBackground(null);
                            BaseMoreListActivity.this.getHeaderView()
                                    .setBackground(mmd);

                        } catch (Exception e) {
                            // A failure while drawing, such as a null drawing cache, is only
                            // logged; the pinned header stays visible and keeps its previous
                            // background.
                            BeanLog.e(TAG, e.getMessage()
                                    + " BaseMoreListActivity onScroll Error");
                        }
                        mHeaderView.setDrawingCacheEnabled(false);
                        mHeaderView.destroyDrawingCache();
                        BeanLog.v(TAG, "scroll base more 11");
                    } else if (BaseMoreListActivity.this.getHeaderView()
                            .getVisibility() == View.VISIBLE
                            && localRect.bottom >= HeaderDistance
                            && mHeaderView.getBottom() >= HeaderDistance
                            && mToneList.getFirstVisiblePosition() == 0) {
                        // Swap back once the header again reaches below the pinned height on
                        // screen and in layout and the first visible position is the header; the
                        // pinned view loses its snapshot background and is hidden.
                        BeanLog.v(TAG, "scroll base more 22");
                        BaseMoreListActivity.this.getListHeaderView()
                                .setVisibility(View.VISIBLE);
                        BaseMoreListActivity.this.getHeaderView().setBackground(
                                null);
                        BaseMoreListActivity.this.getHeaderView().setVisibility(
                                View.GONE);
                    }
                }

            }
        });

        if (mEmptyView != null) {
            mAlbumImg = (ImageView) mEmptyView.findViewById(R.id.artist_album);
        }
        // Online lists show three views inherited from the parent class; each is null-checked
        // because a layout may not have it.
        if (mIsOnline) {
            if (mXiamiLayout != null) {
                mXiamiLayout.setVisibility(View.VISIBLE);
            }

            if (mXiamiLogo != null) {
                mXiamiLogo.setVisibility(View.VISIBLE);
            }

            if (mXiamiMusic != null) {
                mXiamiMusic.setVisibility(View.VISIBLE);
            }
        }
        // Metadata-change broadcasts only redraw the visible rows so the playing indicator follows
        // the current song. The receiver is also called once by hand so the indicator is right on
        // first show.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradaria.music.preset.metachanged");
        registerReceiver(mReceiver, new IntentFilter(intentFilter));
        mReceiver.onReceive(getApplicationContext(), new Intent(
                "cn.dradaria.music.preset.metachanged"));
    }

    /**
     * The in-list header strip, whose visibility onScroll toggles against getHeaderView.
     */
    protected View getListHeaderView() {
        return mListViewHeader;
    }

    /**
     * The pinned header. initHeaer finds it in the activity layout under the same id as the
     * in-list header strip.
     */
    protected View getHeaderView() {
        return mPlayallView;
    }

    /**
     * Hook for the empty view's add-song button; empty by default.
     */
    protected void addSongToPlaylist() {

    }

    /**
     * Subclasses return false to turn off long-press selection and the context menu.
     */
    protected boolean allowMultiChoice() {
        return true;
    }

    /**
     * Wires both copies of the play-all strip, the pinned one in the activity layout and the one
     * inside the list header; each logs a statistics event and calls playAllSongs. mHeaderView
     * must already be inflated.
     */
    protected void initHeaer() {
        mPlayallView = (LinearLayout) findViewById(R.id.scroll_view_head);
        mPlayallView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_all");
                playAllSongs();
            }
        });

        mPlayAllViewInListView = mHeaderView.findViewById(R.id.scroll_view_head);

        mPlayAllViewInListView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_all");
                playAllSongs();
            }
        });
    }

    /**
     * True for null, empty, or any negative position, and callers then skip their action. Example:
     * {3, -1} is invalid and {0, 2} is valid.
     */
    private boolean isInvalidList(long[] selectedIds) {

        boolean isInvalide = false;
        if (selectedIds == null || selectedIds.length == 0) {
            return true;
        } else {
            for (long selectedId : selectedIds) {
                if (selectedId < 0) {
                    BeanLog.v(TAG, "base more selected id < 0");
                    isInvalide = true;
                    break;
                }
            }

        }
        return isInvalide;
    }

    /**
     * Sizes a list to show all rows without scrolling, assuming every row is as tall as row 0.
     * measure(0, 0) passes UNSPECIFIED specs, so the row takes its natural height. A list with no
     * adapter or no rows is left unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            long start = System.currentTimeMillis();
            View itemView = adapter.getView(0, null, listView);
            itemView.measure(0, 0);
            // height = count * row height + (count - 1) * divider. For example, 5 rows of 60 px
            // with a 1 px divider give 5 * 60 + 4 * 1 = 304 px.
            int totalHeight = itemView.getMeasuredHeight()
                    * adapter.getCount();
            BeanLog.v(TAG, "setlistheight time "
                    + (System.currentTimeMillis() - start));
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int dividerHeight = listView.getDividerHeight();
            params.height = (adapter.getCount() - 1) * dividerHeight
                    + totalHeight;
            BeanLog.v("listview", "" + params.height);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Adapter over mSongsList. Selection is stored twice, as models in mCheckedSet and as adapter
     * positions in mCheckedPosition. The selection methods keep both in step; getCheckedItemCount
     * counts the models and getCheckedItemIds returns the positions.
     */
    public class MusicAdapter extends BaseAdapter {

        public ArrayList<MediaModel> mSongsList = new ArrayList<MediaModel>();
        public Set<MediaModel> mCheckedSet = new HashSet<MediaModel>();
        // Checked positions, relative to the adapter (list headers excluded)
        public Set<Integer> mCheckedPosition = new HashSet<Integer>();
        /**
         * Row views cached on the row with setTag, so recycled rows skip findViewById.
         */
        public class ViewHolder {

            TextView title;

            public TextView subtitle;

            public TextView index;

            CheckBox box;

            View divider;

            public ImageView downloadView, mDownloadIcon;

            public ProgressBar mProgress;

            public ImageView image;

            MusicPlayingIndicator playIndicator;
        }

        /**
         * Row image size in pixels, also used as the left and top margin of row dividers.
         */
        public int mImageSize = (int) getResources().getDimension(
                R.dimen.musiclist_imagesize);

        /**
         * getCheckedItemIds and getCheckedItemCount report nothing unless this is set.
         */
        private boolean mIsActionModeState = false;

        public void setActionModeState(boolean isActionModeState) {
            mIsActionModeState = isActionModeState;
        }

        /**
         * Returns checked adapter positions, not media ids, as longs in HashSet iteration order;
         * null when action mode is off or nothing is checked.
         */
        public long[] getCheckedItemIds() {

            if (!mIsActionModeState || mCheckedPosition == null
                    || mCheckedPosition.size() == 0) {
                return null;
            }
            long[] checkedItems = new long[mCheckedPosition.size()];
            Iterator iter = mCheckedPosition.iterator();

            for (int i = 0; i < checkedItems.length; i++) {
                checkedItems[i] = (Integer) iter.next();
            }
            return checkedItems;
        }

        /**
         * Counts checked models; 0 when action mode is off.
         */
        public int getCheckedItemCount() {
            if (!mIsActionModeState || mCheckedSet == null) {
                return 0;
            }
            return mCheckedSet.size();
        }

        public int getCount() {

            return (mSongsList == null) ? 0 : mSongsList.size();
        }

        /**
         * Returns null for an empty list; other out-of-range positions still throw from
         * ArrayList.get.
         */
        public Object getItem(int pos) {

            return (mSongsList == null || mSongsList.size() == 0) ? null
                    : mSongsList.get(pos);
        }

        /**
         * Item ids are simply positions.
         */
        public long getItemId(int pos) {

            return pos;
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();

        }

        public boolean hasStableIds() {

            return true;
        }

        /**
         * Pads to two digits: 7 gives "07", 12 gives "12" and 105 gives "105".
         */
        public String combineTextIndex(int index) {

            String indexStr = null;
            if (index < 10) {
                indexStr = "0" + String.valueOf(index);
            } else {
                indexStr = "" + String.valueOf(index);
            }
            return indexStr;
        }

        /**
         * Binds one row: divider inset, placeholder image, download state icon, text colors for
         * available and unavailable songs, the title and image hooks, index number, download
         * button, selection box and playing indicator. Each of these is set on every call because
         * rows are recycled and would keep the last song's state.
         */
        public View getView(int pos, View view, ViewGroup parent) {

            BeanLog.v(TAG, pos + " base more get view positon");
            ViewHolder holder = null;
            if (view == null) {
                BeanLog.d(TAG, "base more new view");

                holder = new ViewHolder();
                view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.tone_list_item, null, false);
                holder.title = (TextView) view.findViewById(R.id.tone_name);
                holder.subtitle = (TextView) view
                        .findViewById(R.id.tone_subtitle);

                holder.box = (CheckBox) view
                        .findViewById(R.id.selectcheckoutbox);

                holder.index = (TextView) view.findViewById(R.id.listindex);

                holder.mDownloadIcon = (ImageView) view
                        .findViewById(R.id.download_img);
                holder.mProgress = (ProgressBar) view
                        .findViewById(R.id.download_progress);

                holder.downloadView = (ImageView) view
                        .findViewById(R.id.downloadsong);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.divider = view.findViewById(R.id.tone_listview_divider);
                holder.playIndicator = (MusicPlayingIndicator) view
                        .findViewById(R.id.play_indicator);
                view.setTag(holder);
            } else {

                BeanLog.d(TAG, "base more getTag");
                holder = (ViewHolder) view.getTag();
            }
            view.measure(0, 0);

            // The last row's divider spans the full width while others are indented by the image
            // size; both get mImageSize as top margin.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    holder.divider.getLayoutParams());
            if (pos == getCount() - 1) {
                layoutParams.setMargins(0, mImageSize, 0, 0);
            } else {
                layoutParams.setMargins(mImageSize, mImageSize, 0, 0);
            }

            holder.divider.setLayoutParams(layoutParams);

            // Reset to the placeholder so a recycled row does not keep the last song's image;
            // setListItemImage may replace it below.
            holder.image.setImageDrawable(null);
            holder.image.setImageDrawable(mBmpDefaultListDrawable);
            MediaModel item = (MediaModel) mSongsList.get(pos);
            // Both download views start hidden; only MusicModel rows below can show one.
            if (holder.mDownloadIcon != null) {
                holder.mDownloadIcon.setVisibility(View.GONE);
            }
            if (holder.mProgress != null) {
                holder.mProgress.setVisibility(View.GONE);
            }

            if (holder.mDownloadIcon != null && holder.mProgress != null
                    && item != null && item instanceof MusicModel) {

                // Type 0 rows show the import icon, switched to the success icon only when mData
                // names an existing file inside the songs cache path.
                if (((MusicModel) item).mAudioType == 0) {
                    holder.mDownloadIcon.setVisibility(View.VISIBLE);
                    holder.mDownloadIcon
                            .setImageResource(R.drawable.music_import);
                    holder.mProgress.setVisibility(View.GONE);
                    if (!TextUtil.isEmpty((((MusicModel) item).mData))) {
                        File temp_file = new File(((MusicModel) item).mData);
                        if (temp_file.exists()
                                && temp_file.getPath()
                                        .contains(
                                                PathManager
                                                        .getInstance(
                                                                getApplicationContext())
                                                        .getCachePath(
                                                                PathManager.PathTag.SONGS))) {
                            holder.mDownloadIcon
                                    .setImageResource(R.drawable.music_down_success);
                        }
                    }
                } else {
                    BeanLog.d(TAG, "getView() model.mTitle=" + item.mTitle);
                    try {
                        BeanLog.d(TAG, "getView() status="
                                + ((MusicModel) item).mSongStatus);

                        // Other types follow mSongStatus as filled in by
                        // RefreshSongStatusAsyncTask: 190 and 193 show the waiting icon, 192 the
                        // progress bar, and 200 the success icon only when mSongPath exists, which
                        // also marks the model downloaded. Any other value leaves both views
                        // hidden.
                        switch (((MusicModel) item).mSongStatus) {
                        case 190:
                            holder.mDownloadIcon.setVisibility(View.VISIBLE);
                            holder.mDownloadIcon
                                    .setImageResource(R.drawable.music_wait_download);
                            holder.mProgress.setVisibility(View.GONE);
                            break;

                        case 192:
                            holder.mDownloadIcon.setVisibility(View.GONE);
                            holder.mProgress.setVisibility(View.VISIBLE);
                            break;

                        case 193:
                            holder.mDownloadIcon.setVisibility(View.VISIBLE);
                            holder.mDownloadIcon
                                    .setImageResource(R.drawable.music_wait_download);
                            holder.mProgress.setVisibility(View.GONE);
                            break;

                        case 200:
                            File temp_file = null;
                            String fileStr = ((MusicModel) item).mSongPath;
                            if (fileStr != null && !TextUtil.isEmpty(fileStr)) {
                                temp_file = new File(fileStr);
                            }
                            if (temp_file == null || !temp_file.exists()) {
                                break;
                            }
                            holder.mDownloadIcon.setVisibility(View.VISIBLE);
                            holder.mDownloadIcon
                                    .setImageResource(R.drawable.music_down_success);

                            ((MusicModel) item).mIsDownload = true;
                            holder.mProgress.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // On NumberFormatException the row is shown the same way as a type 0 row.
                        BeanLog.e(TAG, "getView() Exception=" + e.toString());

                        holder.mDownloadIcon.setVisibility(View.VISIBLE);
                        holder.mDownloadIcon
                                .setImageResource(R.drawable.music_import);
                        holder.mProgress.setVisibility(View.GONE);

                        if (!TextUtil.isEmpty((((MusicModel) item).mData))) {
                            File temp_file = new File(
                                    ((MusicModel) item).mData);
                            if (temp_file.exists()
                                    && temp_file.getPath()
                                            .contains(
                                                    PathManager
                                                            .getInstance(
                                                                    getApplicationContext())
                                                            .getCachePath(
                                                                    PathManager.PathTag.SONGS))) {
                                holder.mDownloadIcon
                                        .setImageResource(R.drawable.music_down_success);
                            }
                        }
                    }
                    // Unavailable songs are dimmed and available ones get the normal title and
                    // index colors.
                    if (!((MusicModel) item).mAvaliable) {
                        holder.title.setTextColor(getApplicationContext()
                                .getResources()
                                .getColor(R.color.color_white_transparent_26));
                        holder.subtitle
                                .setTextColor(getApplicationContext()
                                        .getResources()
                                        .getColor(R.color.color_white_transparent_26));
                    } else {
                        holder.title.setTextColor(getApplicationContext()
                                .getResources()
                                .getColor(R.color.listview_title_color));
                        holder.subtitle.setTextColor(getApplicationContext()
                                .getResources()
                                .getColor(R.color.listview_index_color));
                    }
                }
            }
            // Runs for every MusicModel, even when the download views are missing, and has the
            // last word on text colors: only type 1 rows marked unavailable are dimmed.
            if (item instanceof MusicModel) {
                if (((MusicModel) item).mAudioType == 1
                        && !((MusicModel) item).mAvaliable) {
                    holder.title.setTextColor(getApplicationContext()
                            .getResources()
                            .getColor(R.color.color_white_transparent_26));
                    holder.subtitle
                            .setTextColor(getApplicationContext()
                                    .getResources()
                                    .getColor(R.color.color_white_transparent_26));
                } else {
                    holder.title.setTextColor(getApplicationContext()
                            .getResources()
                            .getColor(R.color.listview_title_color));
                    holder.subtitle.setTextColor(getApplicationContext()
                            .getResources()
                            .getColor(R.color.listview_index_color));
                }
            }

            // Subclasses may override these hooks to change the row text and load a row image.
            setListItemTitle(mSongsList.get(pos), holder);

            setListItemImage(mSongsList.get(pos), holder);

            // The index is 1-based: position 0 shows "01".
            holder.index.setText(combineTextIndex(pos + 1));

            // Download button: with the only-wifi preference on (its default) and a connection
            // that is not wifi, a dialog asks first and its confirm turns the preference off
            // before downloading. Any exception in the handler is caught and dropped.
            if (holder.downloadView != null)
                holder.downloadView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (MusicUtils
                                    .getBooleanPref(getApplicationContext(),
                                            "only_wifi_download_switch", true)
                                    && NetworkHelper
                                            .isNetworkConnected(BaseMoreListActivity.this)
                                    && !NetworkHelper
                                            .isWifiConnected(BaseMoreListActivity.this)) {
                                MusicUtils
                                        .createNetworkRemindDialog(
                                                BaseMoreListActivity.this,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        MusicUtils
                                                                .setBooleanPref(
                                                                        getApplicationContext(),
                                                                        "only_wifi_download_switch",
                                                                        false);
                                                        downloadSong(pos);
                                                        dialog.dismiss();
                                                    }
                                                });
                            } else {
                                downloadSong(pos);
                            }
                        } catch (Exception e) {

                        }
                    }
                });

            // In action mode the box is shown and checked from mCheckedPosition, except for
            // unavailable type 1 rows, whose box is unchecked and hidden.
            if (mActionModeManager.isActionMode()) {
                holder.box.setVisibility(View.VISIBLE);
                if (item instanceof MusicModel
                        && ((MusicModel) item).mAudioType == 1
                        && !((MusicModel) item).mAvaliable) {
                    holder.box.setChecked(false);
                    holder.box.setVisibility(View.GONE);
                }

                if (arrayContainItem(pos)) {
                    holder.box.setChecked(true);

                } else {
                    holder.box.setChecked(false);
                }

            } else {
                holder.box.setChecked(false);
                holder.box.setVisibility(View.GONE);
            }

            // The playing song's id comes from the playback service: the local audio id for local
            // rows, or the current network song id parsed as a long for others. It stays -1 when
            // the service is not bound or no network song id is returned.
            long currentId = -1;
            if (MusicUtils.sService != null) {
                try {
                    if (item.mIsLocal) {
                        currentId = MusicUtils.sService.getAudioId();
                    } else {
                        String currentNetId = MusicUtils.sService
                                .getCurrentNetSongId();
                        if (currentNetId != null) {
                            currentId = Long.valueOf(currentNetId);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Only a row whose mMediaId equals that id shows the playing indicator.
            if (currentId == item.mMediaId) {
                holder.playIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.playIndicator.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Linear search of the checked positions for the given position; false when nothing is
         * checked or action mode is off.
         */
        private boolean arrayContainItem(long arg) {

            boolean retValue = false;
            long ids[] = BaseMoreListActivity.this.mAdapter.getCheckedItemIds(); // Obtain all selected items' ids.
            if (ids == null || ids.length == 0) {
                return retValue;
            }
            for (long id : ids) {
                if (id == arg) {
                    retValue = true;
                    break;
                }
            }
            return retValue;
        }
    }

    /**
     * Clears the checked models, turns off the adapter's action-mode state (which redraws the
     * rows) and closes the manager's action mode.
     */
    public void exitActionMode() {

        mAdapter.mCheckedSet.clear();
        setActionModeState(false);
        if (mActionModeManager != null) {
            mActionModeManager.exitActionMode();
        }

    }

    @Override
    protected boolean isHasMoreMenu() {

        return true;
    }

    /**
     * Appends songs to the current play queue off the main thread.
     */
    private final class PlayAllTask extends AsyncTask<Boolean, Void, Object> {

        @Override
        protected Object doInBackground(Boolean... params) {

            // Needs exactly one Boolean: true takes the online path through addNettoPlayingCmpl,
            // false the local path through addtoPlayingCmpl.
            if (params[0]) {
                addNettoPlayingCmpl();
            } else {
                addtoPlayingCmpl();
            }
            return null;
        }

    }

    protected boolean isCloudPlaylist() {
        return false;
    }

    protected void onMusicDelete(long[] delItems) {

    }

    /**
     * items are adapter positions. Each row is cast to MusicModel, and the result is true if any
     * of them is type 1.
     */
    protected boolean hasOnlineSong(long[] items) {
        boolean hasOnline = false;
        for (long pos : items) {
            if (((MusicModel) mAdapter.mSongsList.get((int) pos)).mAudioType == 1) {
                hasOnline = true;
            }
        }
        return hasOnline;
    }

    // Number of unavailable network songs before the given position
    private int getFilteredCount(int position) {
        // Example: rows [local, network unavailable, network available, network unavailable] with
        // position 3 give 1. Out-of-range positions give 0.
        int count = 0;
        if (position >= 0 && mAdapter.mSongsList != null
                && position < mAdapter.mSongsList.size()) {
            for (int i = 0; i < position; i++) {
                MediaModel model = mAdapter.mSongsList.get(i);
                if (model instanceof MusicModel
                        && ((MusicModel) model).mAudioType == 1
                        && !((MusicModel) model).mAvaliable) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Collects entries for online playback: type 0 entries always, type 1 entries only when the
     * entry's mPermissEntry.mAvailable is 0. Models whose entry is not a MusicEntry are skipped,
     * and those that are get cast to MusicModel.
     */
    private ArrayList<MusicEntry> getFilteredMusicEntryFromList() {
        ArrayList<MusicEntry> entries = new ArrayList<MusicEntry>();
        for (MediaModel model : mAdapter.mSongsList) {
            if (model.getEntry() instanceof MusicEntry) {
                if (((MusicModel) model).mAudioType == 0) {
                    entries.add((MusicEntry) model.getEntry());
                } else if (((MusicModel) model).mAudioType == 1
                        && ((MusicEntry) model.getEntry()).mPermissEntry.mAvailable == 0) {
                    entries.add((MusicEntry) model.getEntry());
                }
            }
        }
        return entries;
    }

    /**
     * All MusicEntry entries in list order, unfiltered. Positions into this list match adapter
     * positions only when every row has a MusicEntry.
     */
    private ArrayList<MusicEntry> getMusicEntryFromList() {
        ArrayList<MusicEntry> entries = new ArrayList<MusicEntry>();
        for (MediaModel model : mAdapter.mSongsList) {
            if (model.getEntry() instanceof MusicEntry) {
                entries.add((MusicEntry) model.getEntry());
            }
        }
        return entries;
    }

    /**
     * Fills each MusicModel's download status and path off the main thread, then gives the models
     * to the adapter. It holds the activity only through a weak reference, so a finished activity
     * can still be collected.
     */
    private static final class RefreshSongStatusAsyncTask extends
            AsyncTask<Void, Void, List<MediaModel>> {

        private WeakReference<BaseMoreListActivity> activityRef = null;

        private List<MediaModel> models = null;

        public RefreshSongStatusAsyncTask(
                BaseMoreListActivity baseMoreListActivity, List<MediaModel> list) {

            this.models = list;
            this.activityRef = new WeakReference<BaseMoreListActivity>(
                    baseMoreListActivity);
        }

        @Override
        protected List<MediaModel> doInBackground(Void... params) {

            return refreshSongStatus();
        }

        @Override
        protected void onPostExecute(List<MediaModel> result) {

            // Paging lists append the refreshed page and other lists replace their rows; nothing
            // happens when the activity is gone.
            if (activityRef != null && activityRef.get() != null) {

                BaseMoreListActivity activity = activityRef.get();
                if (activity.mNeedListViewRefresh) {

                } else {
                    activity.mAdapter.mSongsList.clear();
                }
                activity.mAdapter.mSongsList.addAll((ArrayList<MediaModel>) result);

                // Image URLs are looked up after the new rows are in the list, so they are
                // included; the list redraws, then the more button and popup are updated.
                new ImageLoadThread(activity).start();

                activity.mAdapter.notifyDataSetChanged();

                activity.setMoreButtonClick(true);
                activity.updateMorePopupItems();

            }

        }

        /**
         * For each MusicModel, the download record for mSongId gives the status (column 0) and
         * path (column 1). A file at the expected download path for its artist, album and title
         * then overrides them with status 200 and marks it downloaded. A non-numeric mSongId skips
         * both steps. All models come back in order; null when the activity is gone.
         */
        private List<MediaModel> refreshSongStatus() {

            if (activityRef == null || activityRef.get() == null) {

                return null;
            }

            BaseMoreListActivity activity = activityRef.get();

            List<MediaModel> modelList = new ArrayList<MediaModel>();

            for (MediaModel model : models) {

                if (model instanceof MusicModel) {

                    try {
                        long id = Long.parseLong(((MusicModel) model).mSongId);
                        Cursor cursor = MusicUtils.getSongDownLoad(
                                activity.getApplicationContext(), id);

                        if (cursor != null) {

                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                ((MusicModel) model).mSongStatus = cursor
                                        .getInt(0);
                                ((MusicModel) model).mSongPath = cursor
                                        .getString(1);
                            }
                            cursor.close();
                        }
                        String fileStr = MusicUtils.getDownLoadMusicPath(
                                activity, ((MusicModel) model).mArtist,
                                ((MusicModel) model).mAlbum,
                                ((MusicModel) model).mTitle);
                        if (fileStr != null && !TextUtil.isEmpty(fileStr)) {
                            File temp_file = new File(fileStr);
                            if (temp_file.exists()) {
                                ((MusicModel) model).mSongStatus = 200;
                                ((MusicModel) model).mSongPath = fileStr;
                                ((MusicModel) model).mIsDownload = true;
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        BeanLog.e(TAG, "RefreshSongStatusAsyncTask,"
                                + "Exception:" + nfe.toString());
                    }
                }
                modelList.add(model);
            }

            return modelList;

        }
    }

    /**
     * Local path: appends the media ids of playable rows to the play queue, or shows the
     * permission toast when none remain.
     */
    private void addtoPlayingCmpl() {
        long[] playList = getFilteredAudioIds();
        if (playList != null && playList.length > 0) {
            MusicUtils.addToCurrentPlaylist(this, playList);
        } else {
            ToastUtil.showMessage(getApplicationContext(),
                    R.string.permission_info_toast_play, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Online path: inserts the filtered entries through bulkInsertSongInfo2 with indexes 0 to n-1
     * and appends the returned ids to the queue; nothing is queued when the insert returns no ids.
     */
    private void addNettoPlayingCmpl() {
        ArrayList<MusicEntry> entries = getFilteredMusicEntryFromList();
        if (entries != null && entries.size() > 0) {
            long[] ids = new long[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                ids[i] = i;
            }
            long[] newAddSongs = MusicUtils.bulkInsertSongInfo2(this, entries,
                    ids);
            if (newAddSongs != null && newAddSongs.length > 0) {
                MusicUtils.addToCurrentPlaylist(this, newAddSongs);
            }
        } else {
            ToastUtil.showMessage(getApplicationContext(),
                    R.string.permission_info_toast_play, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Appends the whole list to the queue through PlayAllTask with the same checks as
     * playAllSongs. Offline it needs something playable without the network (existDownload).
     * Online, with the only-wifi preference on and no wifi, it asks first unless something is
     * already playable offline. Local lists without network songs skip all checks.
     */
    protected void addAllToPlaying() {
        if (mIsOnline) {
            if (!NetworkHelper.isNetworkConnected(this)) {
                if (existDownload()) {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.without_net_play, Toast.LENGTH_SHORT);
                    new PlayAllTask().execute(true);
                } else {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.network_unavailable, Toast.LENGTH_SHORT);
                }
            } else {
                try {
                    if (MusicUtils.getBooleanPref(getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper
                                    .isWifiConnected(getApplicationContext())
                            && !existDownload()) {
                        MusicUtils.createNetworkRemindDialog(this,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        MusicUtils.setBooleanPref(
                                                getApplicationContext(),
                                                "only_wifi_download_switch",
                                                false);
                                        ToastUtil.showMessage(
                                                getApplicationContext(),
                                                R.string.close_wifi_remind,
                                                Toast.LENGTH_SHORT);
                                        new PlayAllTask().execute(true);
                                        dialog.dismiss();
                                    }
                                });
                    } else if (MusicUtils.getBooleanPref(
                            getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper
                                    .isWifiConnected(getApplicationContext())
                            && existDownload()) {
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.without_net_play, Toast.LENGTH_SHORT);
                        new PlayAllTask().execute(true);
                    } else {
                        new PlayAllTask().execute(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (isListContainNetworkSong()) {
                if (!NetworkHelper.isNetworkConnected(this)) {
                    if (existDownload()) {
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.without_net_play, Toast.LENGTH_SHORT);
                        new PlayAllTask().execute(false);
                    } else {
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.network_unavailable, Toast.LENGTH_SHORT);
                    }
                } else {
                    try {
                        if (MusicUtils.getBooleanPref(getApplicationContext(),
                                "only_wifi_download_switch", true)
                                && !NetworkHelper
                                        .isWifiConnected(getApplicationContext())
                                && !existDownload()) {
                            MusicUtils
                                    .createNetworkRemindDialog(
                                            this,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    MusicUtils
                                                            .setBooleanPref(
                                                                    getApplicationContext(),
                                                                    "only_wifi_download_switch",
                                                                    false);
                                                    ToastUtil
                                                            .showMessage(
                                                                    getApplicationContext(),
                                                                    R.string.close_wifi_remind,
                                                                    Toast.LENGTH_SHORT);

                                                    new PlayAllTask()
                                                            .execute(false);
                                                    dialog.dismiss();
                                                }
                                            });
                        } else if (MusicUtils.getBooleanPref(
                                getApplicationContext(),
                                "only_wifi_download_switch", true)
                                && !NetworkHelper
                                        .isWifiConnected(getApplicationContext())
                                && existDownload()) {
                            ToastUtil.showMessage(getApplicationContext(),
                                    R.string.without_net_play,
                                    Toast.LENGTH_SHORT);
                            new PlayAllTask().execute(false);
                        } else {
                            new PlayAllTask().execute(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                new PlayAllTask().execute(false);
            }
        }
    }

    /**
     * Plays the whole list from its first row. Online lists go through playAll(), local lists play
     * the ids from getFilteredAudioIds. On the dialog path nothing plays until the user confirms,
     * which also turns the only-wifi preference off.
     */
    protected void playAllSongs() {
        if (mIsOnline) {
            // These timestamps are only logged.
            long clickStart = System.currentTimeMillis();
            long playStart = 0;
            long playEnd = 0;
            if (!NetworkHelper.isNetworkConnected(this)) {
                if (existDownload()) {
                    playAll();
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.without_net_play, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.network_unavailable, Toast.LENGTH_SHORT);
                }
            } else {
                try {
                    if (MusicUtils.getBooleanPref(getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper
                                    .isWifiConnected(getApplicationContext())
                            && !existDownload()) {
                        MusicUtils.createNetworkRemindDialog(this,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        MusicUtils.setBooleanPref(
                                                getApplicationContext(),
                                                "only_wifi_download_switch",
                                                false);
                                        playAll();
                                        ToastUtil.showMessage(
                                                getApplicationContext(),
                                                R.string.close_wifi_remind,
                                                Toast.LENGTH_SHORT);
                                        dialog.dismiss();
                                    }
                                });
                    } else if (MusicUtils.getBooleanPref(
                            getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper
                                    .isWifiConnected(getApplicationContext())
                            && existDownload()) {
                        playStart = System.currentTimeMillis();
                        playAll();
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.without_net_play, Toast.LENGTH_SHORT);
                        playEnd = System.currentTimeMillis();
                    } else {
                        playAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long clickTime = System.currentTimeMillis() - clickStart;
                BeanLog.v(TAG, "base more playallsongs  click time " + clickTime
                        + ",playalltime: " + (playEnd - playStart));
            }
        } else {
            if (isListContainNetworkSong()) {
                if (!NetworkHelper.isNetworkConnected(this)) {
                    if (existDownload()) {
                        long[] playList = getFilteredAudioIds();
                        if (playList != null && playList.length > 0) {
                            MusicUtils.playAll(this, playList, 0);
                            ToastUtil.showMessage(getApplicationContext(),
                                    R.string.without_net_play,
                                    Toast.LENGTH_SHORT);
                        } else {
                            ToastUtil.showMessage(getApplicationContext(),
                                    R.string.permission_info_toast_play,
                                    Toast.LENGTH_SHORT);
                        }

                    } else {
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.network_unavailable, Toast.LENGTH_SHORT);
                    }
                } else {
                    try {
                        if (MusicUtils.getBooleanPref(getApplicationContext(),
                                "only_wifi_download_switch", true)
                                && !NetworkHelper
                                        .isWifiConnected(getApplicationContext())
                                && !existDownload()) {
                            MusicUtils
                                    .createNetworkRemindDialog(
                                            this,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    MusicUtils
                                                            .setBooleanPref(
                                                                    getApplicationContext(),
                                                                    "only_wifi_download_switch",
                                                                    false);
                                                    long[] playList = getFilteredAudioIds();
                                                    if (playList != null
                                                            && playList.length > 0) {
                                                        MusicUtils.playAll(
                                                                BaseMoreListActivity.this,
                                                                playList, 0);
                                                        ToastUtil
                                                                .showMessage(
                                                                        getApplicationContext(),
                                                                        R.string.close_wifi_remind,
                                                                        Toast.LENGTH_SHORT);
                                                    } else {
                                                        ToastUtil
                                                                .showMessage(
                                                                        getApplicationContext(),
                                                                        R.string.permission_info_toast_play,
                                                                        Toast.LENGTH_SHORT);
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                        } else if (MusicUtils.getBooleanPref(
                                getApplicationContext(),
                                "only_wifi_download_switch", true)
                                && !NetworkHelper
                                        .isWifiConnected(getApplicationContext())
                                && existDownload()) {
                            long[] playList = getFilteredAudioIds();
                            if (playList != null && playList.length > 0) {
                                MusicUtils.playAll(BaseMoreListActivity.this,
                                        playList, 0);
                                ToastUtil.showMessage(getApplicationContext(),
                                        R.string.without_net_play,
                                        Toast.LENGTH_SHORT);
                            } else {
                                ToastUtil.showMessage(getApplicationContext(),
                                        R.string.permission_info_toast_play,
                                        Toast.LENGTH_SHORT);
                            }
                        } else {
                            long[] playList = getFilteredAudioIds();
                            if (playList != null && playList.length > 0) {
                                MusicUtils.playAll(BaseMoreListActivity.this,
                                        playList, 0);
                            } else {
                                ToastUtil.showMessage(getApplicationContext(),
                                        R.string.permission_info_toast_play,
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                long[] playList = getFilteredAudioIds();
                if (playList != null && playList.length > 0) {
                    MusicUtils.playAll(BaseMoreListActivity.this, playList, 0);
                } else {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.permission_info_toast_play,
                            Toast.LENGTH_SHORT);
                }

            }
        }

    }

    /**
     * Plays all online entries from the first one. The insert and play run on a new thread; if the
     * entry list equals the last one played, the earlier ids are reused instead of inserting
     * again. A call made while another run is busy is dropped by the mIsPlayingAllSongs guard.
     */
    private void playAll() {
        final ArrayList<MusicEntry> entries = getFilteredMusicEntryFromList();
        if (entries != null && entries.size() > 0) {
            // Holds each index 0 to n-1, selecting every entry, in the same form getAudioIdlist
            // passes checked positions.
            final long[] ids = new long[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                ids[i] = i;
            }
            new Thread() {
                @Override
                public void run() {
                    BeanLog.v(TAG,
                            Thread.currentThread().getName() + " length :"
                                    + ids.length);
                    boolean busy;
                    // Test and set under the activity's lock, so two threads cannot both see false
                    // and both insert.
                    synchronized (BaseMoreListActivity.this) {
                        busy = mIsPlayingAllSongs;
                        mIsPlayingAllSongs = true;
                    }
                    if (busy) {
                        BeanLog.v(TAG, "is playing all songs");
                    } else {
                        BeanLog.v(TAG, "not is playing all songs");
                        mIsPlayingAllSongs = true;
                        long start = System.currentTimeMillis();
                        if (!mLastOnlineMusicEntryList.equals(entries)) {
                            mOnlineListid = MusicUtils.bulkInsertSongInfo2(
                                    BaseMoreListActivity.this, entries, ids);
                        }
                        mLastOnlineMusicEntryList = entries;
                        if (mOnlineListid != null && mOnlineListid.length > 0) {
                            long mid1 = System.currentTimeMillis();
                            MusicUtils.playAll(BaseMoreListActivity.this,
                                    mOnlineListid, 0);
                            BeanLog.v(TAG,
                                    "play all songs time " + (mid1 - start)
                                            + " "
                                            + (System.currentTimeMillis() - mid1));
                            mIsPlayingAllSongs = false;
                            BeanLog.v(TAG, "end playing all songs");
                        } else {
                            mIsPlayingAllSongs = false;
                        }
                    }
                }
            }.start();
        } else {
            ToastUtil.showMessage(getApplicationContext(),
                    R.string.permission_info_toast_play, Toast.LENGTH_SHORT);
            mLastOnlineMusicEntryList = entries;
        }
    }

    /**
     * Same as playAll() but starts at the tapped row and has no busy guard. The start index is the
     * position minus the unavailable network rows before it, so with one such row above, position
     * 3 starts at index 2.
     */
    private void playAll(final int position) {
        final ArrayList<MusicEntry> entries = getFilteredMusicEntryFromList();
        if (entries != null && entries.size() > 0) {
            final long[] ids = new long[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                ids[i] = i;
            }
            new Thread() {
                @Override
                public void run() {
                    BeanLog.v(TAG,
                            Thread.currentThread().getName() + " length :"
                                    + ids.length);
                    if (!mLastOnlineMusicEntryList.equals(entries)) {
                        BeanLog.v(TAG, "not equal listentry");
                        mOnlineListid = MusicUtils.bulkInsertSongInfo2(
                                BaseMoreListActivity.this, entries, ids);
                    } else {
                        BeanLog.v(TAG, "equal listentry");
                    }
                    mLastOnlineMusicEntryList = entries;
                    if (mOnlineListid != null && mOnlineListid.length > 0) {
                        MusicUtils.playAll(BaseMoreListActivity.this,
                                mOnlineListid,
                                position - getFilteredCount(position));
                        BeanLog.v(TAG, "end playing all songs");
                    }
                }
            }.start();
        } else {
            ToastUtil.showMessage(getApplicationContext(),
                    R.string.permission_info_toast_play, Toast.LENGTH_SHORT);
            mLastOnlineMusicEntryList = entries;
        }
    }

    /**
     * True if any row is a type 1 MusicModel; false for a null adapter or list.
     */
    private boolean isListContainNetworkSong() {
        if (mAdapter != null && mAdapter.mSongsList != null) {
            for (int i = 0; i < mAdapter.mSongsList.size(); i++) {
                MediaModel model = mAdapter.mSongsList.get(i);
                if (model instanceof MusicModel
                        && 1 == ((MusicModel) model).mAudioType) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a new list of the MusicModels that can play: type 0, or type 1 marked available.
     * Other models are dropped. Null or empty input gives null, which the callers check.
     */
    private ArrayList<MediaModel> filterUnavailableSongs(
            ArrayList<MediaModel> list) {
        ArrayList<MediaModel> listCopy = null;
        if (list != null && list.size() > 0) {
            listCopy = new ArrayList<MediaModel>();
            for (MediaModel model : list) {
                if (model instanceof MusicModel) {
                    if (((MusicModel) model).mAudioType == 0) {
                        listCopy.add(model);
                    } else if (1 == ((MusicModel) model).mAudioType
                            && ((MusicModel) model).mAvaliable) {
                        listCopy.add(model);
                    }

                }
            }
        }
        return listCopy;
    }

    /**
     * Maps each model to its position; if equal models appear twice, the later position wins. Null
     * for null or empty input.
     */
    private HashMap<MediaModel, Integer> getAllSongsMap(
            ArrayList<MediaModel> list) {
        HashMap<MediaModel, Integer> map = null;
        if (list != null && list.size() != 0) {
            map = new HashMap<MediaModel, Integer>();
            for (int i = 0; i < list.size(); i++) {
                map.put(list.get(i), i);
            }
        }
        return map;
    }

    /**
     * True when any MusicModel row is already downloaded or is type 0, meaning something can play
     * without the network; false for an empty list.
     */
    private boolean existDownload() {
        boolean canPlay = false;
        for (MediaModel model : mAdapter.mSongsList) {
            if (model == null || !(model instanceof MusicModel)) {
                continue;
            }
            if (((MusicModel) model).mIsDownload
                    || ((MusicModel) model).mAudioType == 0) {
                canPlay = true;
                break;
            }
        }
        return canPlay;
    }

    /**
     * Offline it only shows a toast. On a non-wifi connection with the only-wifi preference on, a
     * dialog asks and its confirm turns the preference off before downloading. Exceptions are
     * printed, not thrown.
     */
    protected void downloadAll() {
        if (!NetworkHelper.isNetworkConnected(this)) {
            showMessage(R.string.network_is_not_connected);
        } else {
            try {
                if (MusicUtils.getBooleanPref(getApplicationContext(),
                        "only_wifi_download_switch", true)
                        && !NetworkHelper.isWifiConnected(this)) {
                    MusicUtils.createNetworkRemindDialog(
                            BaseMoreListActivity.this,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    MusicUtils.setBooleanPref(
                                            getApplicationContext(),
                                            "only_wifi_download_switch", false);
                                    downloadLoadAllSongs();
                                    dialog.dismiss();
                                }
                            });
                } else {
                    downloadLoadAllSongs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a download entry per row, skipping rows getBasicEntry rejects, and starts them as one
     * batch; when nothing qualifies only a toast is shown.
     */
    private void downloadLoadAllSongs() {
        List<BasicMusicEntry> entries = new ArrayList<BasicMusicEntry>();
        for (int i = 0; i < mAdapter.mSongsList.size(); i++) {
            BasicMusicEntry entry = getBasicEntry(i);
            if (entry != null) {
                entries.add(entry);
            }
        }
        MusicDownloadManager mDownloadManager = MusicDownloadManager
                .getInstance(this);
        if (entries.size() == 0) {
            ToastUtil.showMessage(getApplicationContext(),
                    R.string.permission_info_toast_download, Toast.LENGTH_SHORT);
        } else {
            mDownloadManager.startDownloadMultiSongs(entries);
        }
    }

    /**
     * Media ids of the playable rows, or null when none remain.
     */
    private long[] getFilteredAudioIds() {
        long[] audioIds = null;
        if (mAdapter.mSongsList != null) {
            ArrayList<MediaModel> list = filterUnavailableSongs(mAdapter.mSongsList);
            if (list != null && list.size() != 0) {
                audioIds = new long[list.size()];
                for (int i = 0; i < audioIds.length; i++) {
                    audioIds[i] = list.get(i).mMediaId;
                }
            }
        }
        return audioIds;
    }

    /**
     * Media ids of every row in list order, so adapter positions index it directly. An empty list
     * gives an empty array and a null list gives null.
     */
    private long[] getAllAudioIds() {
        long[] audioIds = null;
        if (mAdapter.mSongsList == null) {
            audioIds = null;
        } else {
            audioIds = new long[mAdapter.mSongsList.size()];
            for (int i = 0; i < audioIds.length; i++) {
                audioIds[i] = mAdapter.mSongsList.get(i).mMediaId;
            }
        }
        return audioIds;
    }

    /**
     * Has no message cases. It is used to post runnables to the main thread and as the observers'
     * callback handler, and is static so it holds no reference to the activity.
     */
    public static class BaseMoreHandler extends Handler {

        protected BaseMoreHandler() {
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            default:
                break;
            }
        }
    }

    /**
     * Runs loadImage off the main thread while holding the activity only weakly.
     */
    private static class ImageLoadThread extends Thread {

        WeakReference<BaseMoreListActivity> activityRef = null;

        public ImageLoadThread(BaseMoreListActivity activity) {
            activityRef = new WeakReference<BaseMoreListActivity>(activity);

        }

        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().loadImage();
            }

        }
    }

    /**
     * Maps adapter positions to media ids; a null input gives null.
     */
    private long[] getSongIdlist(long[] selectedIds) {
        long[] songId = null;
        if (selectedIds == null) {
            return null;
        }
        songId = new long[selectedIds.length];
        for (int i = 0; i < selectedIds.length; i++) {
            songId[i] = mAdapter.mSongsList.get((int) selectedIds[i]).mMediaId;
        }
        return songId;
    }

    protected String getChartId() {

        return null;
    }

    protected String getChartName() {

        return null;
    }

    /**
     * Redraws the visible rows so getView recomputes the playing indicator.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mToneList != null) {
                mToneList.invalidateViews();
            }
        }
    };

    /**
     * Starts one download and returns the manager's status, or 2000 when there is no list or the
     * row yields no download entry.
     */
    protected int downloadSong(int position) {

        int status = 2000;

        if (mAdapter.mSongsList != null) {

            MusicDownloadManager mDownloadManager = MusicDownloadManager
                    .getInstance(this);
            BeanLog.v("debug", "downloadSong, BaseMusiclistFragment");
            BasicMusicEntry entry = getBasicEntry(position);

            if (mDownloadManager != null && entry != null) {

                status = mDownloadManager.startDownload(entry);
            }
        }
        return status;
    }

    /**
     * The download id is mMediaId on online lists, and mData on local lists, where only available
     * type 1 rows qualify; unavailable or local-only rows give null. Both branches cast the row to
     * MusicModel, and a non-numeric mData throws NumberFormatException. Quality comes from the
     * download setting and is set to "1000" on lossless lists.
     */
    private BasicMusicEntry getBasicEntry(int position) {
        BasicMusicEntry entry = null;
        if (null != mAdapter.mSongsList && position >= 0) {
            BeanLog.v("debug", "downloadSong, BaseMusiclistFragment");
            long songId = 0;
            if (mIsOnline) {
                if (!((MusicModel) mAdapter.mSongsList.get(position)).mAvaliable) {
                    return entry;
                }
                songId = Long.valueOf(mAdapter.mSongsList.get(position).mMediaId);
            } else {
                MusicModel model = (MusicModel) mAdapter.mSongsList
                        .get(position);
                if (model.mAudioType == 1 && model.mAvaliable) {
                    songId = Long.valueOf(model.mData);
                } else {
                    return entry;
                }
            }
            String quality = DownloadUtil.getDownloadQuality(this);
            if (isLosslessMusicList()) {
                quality = "1000";
            }
            CommonDownloadListener downloadListener = new CommonDownloadListener(
                    this);

            entry = new BasicMusicEntry(songId, quality, downloadListener);
        }
        return entry;
    }

    protected void loadNeedRefreshData() {

    }

    protected boolean needChangeImage() {

        return false;
    }

    protected String combinePrefStrOfImageUrl() {

        return "";
    }

    /**
     * Runs on ImageLoadThread. When the subclass wants a changing picture, the stored URL is read
     * from preferences here, while another thread rebuilds mImageUrlList and clears the stored URL
     * if no row still has it. The header then loads the URL read at the start, or is hidden; that
     * step is posted to the main thread.
     */
    protected void loadImage() {

        String lastTimeUrl = "";
        // When needChangeImage is false the URL stays empty, so the header image is always hidden.
        if (needChangeImage()) {

            lastTimeUrl = MusicUtils.getStringPref(this,
                    combinePrefStrOfImageUrl(), "");

            final String url = lastTimeUrl;
            new Thread() {

                @Override
                public void run() {

                    updateImageUrlList();
                    if (!mImageUrlList.contains(url)) {

                        MusicUtils.setStringPref(BaseMoreListActivity.this,
                                combinePrefStrOfImageUrl(), "");
                    }
                }

            }.start();
        }

        final String url = lastTimeUrl;
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (!TextUtils.isEmpty(url)) {

                    if (mImageManager != null) {

                        BeanLog.v(TAG, "imageurl" + url);
                        mImageManager.loadImage(url, mImageView, null);
                    }
                } else {

                    hideImage();
                }
            }
        });
    }

    /**
     * Example: with 3 URLs, an index of 5 or -1 becomes 0; with an empty list any index becomes 0.
     */
    private void checkImageIndex() {

        if (mCurrentImageIndex < 0 || mCurrentImageIndex >= mImageUrlList.size()) {

            mCurrentImageIndex = 0;
        }
    }

    /**
     * Looks up one picture URL per MusicModel row by artist and album at the pic_330 size, keeping
     * each URL once in row order. The stored URL's position becomes mCurrentImageIndex. The
     * change-image menu item is enabled on the main thread only when a popup menu exists and at
     * least two URLs were found.
     */
    private void updateImageUrlList() {
        long start = System.currentTimeMillis();
        String url;
        List<String> newUrlList = new ArrayList<String>();
        for (MediaModel model : mAdapter.mSongsList) {

            if (model instanceof MusicModel) {

                url = MusicUtils.queryMusicPic2(this,
                        ((MusicModel) model).mArtist,
                        ((MusicModel) model).mAlbum, getString(R.string.pic_330));

                if (!TextUtils.isEmpty(url) && !newUrlList.contains(url)) {

                    newUrlList.add(url);
                }
            }
        }

        // Swapped under the activity's lock, the same lock onRemoveMusic and the playAll guard
        // use.
        synchronized (this) {

            mImageUrlList.clear();
            mImageUrlList.addAll(newUrlList);
        }
        long end = System.currentTimeMillis();
        long use = end - start;
        BeanLog.v("timetest", "updatetImageUrlList time " + use);

        String currUrl = MusicUtils.getStringPref(this,
                combinePrefStrOfImageUrl(), "");
        // The index is taken only when the stored URL is still in the new list; otherwise
        // checkImageIndex below falls back to 0 if needed.
        if (!TextUtils.isEmpty(currUrl) && mImageUrlList.contains(currUrl)) {
            mCurrentImageIndex = mImageUrlList.indexOf(currUrl);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mPopupMenu != null && mImageUrlList.size() >= 2) {
                    changeMenuItem(true);
                } else {
                    changeMenuItem(false);
                }
            }
        });
        checkImageIndex();
    }

    /**
     * Hook to enable or disable the change-image menu item; empty here.
     */
    protected void changeMenuItem(boolean enable) {

    }

    /**
     * Hook run when a non-paging load returns nothing, or when the list is empty after a
     * successful delete result.
     */
    protected void nodataOption() {

    }

    /**
     * Called by firstLoading and by DataSetObserver, in both cases right after
     * loadNeedRefreshData.
     */
    protected abstract void loadData();

    /**
     * Builds the row placeholder from the default album drawable at the default album width and
     * height, passing 0.7 on unchanged.
     */
    private void getDefaultBitmap() {
        mBmpDefaultListDrawable = ThemeColor.getGridDrawable(this, (int) getResources().getDimension(
                R.dimen.default_album_artist_width), (int)getResources().getDimension(
                        R.dimen.default_album_artist_height), 0.7,
                R.drawable.ark_common_default_album_list);
    }

    /**
     * Entry point for loaded rows. A non-null list shows the content, stores the total and, when
     * more rows are expected or the list is not paging, starts a status refresh that adds the
     * rows; the page number advances either way. A null list clears non-paging lists and shows the
     * empty view, and the refresh spinner stops in every case.
     */
    protected void onComplete(List<MediaModel> list, int totalCount) {
        long start = System.currentTimeMillis();
        if (list != null) {
            showContent();
            mTotalCount = totalCount;
            // Example for a paging list with total 50: with 40 counted, a page of 10 is added and
            // the count reaches 50; a later call with 50 counted adds nothing. Non-paging lists
            // always add.
            if (mCurrCount < mTotalCount || !mNeedListViewRefresh) {
                mCurrCount += list.size();
                BeanLog.d("onComplete", " mCurrCount = " + mCurrCount + " "
                        + list.size());
                mState = State.LOAD_OK;

                // For lists that replace their contents, a status refresh that is still running is
                // cancelled before a new one starts. A cancelled AsyncTask skips onPostExecute, so
                // a stale list cannot replace a newer one. Paging lists let every page finish so
                // each one is appended.
                if(mRefreshSongAsyncTask != null && !mNeedListViewRefresh) {
                    mRefreshSongAsyncTask.cancel(true);
                    mRefreshSongAsyncTask = null;
                }
                mRefreshSongAsyncTask = new RefreshSongStatusAsyncTask(this,
                        list);
                mRefreshSongAsyncTask.execute();
            }

            mPageNumber++;
        } else {
            if (!mNeedListViewRefresh) {
                mAdapter.mSongsList.clear();
                mAdapter.notifyDataSetChanged();
                mState = State.LOAD_OK;
                mTotalCount = totalCount;
                showNoData();
                hideContent();
                nodataOption();
            }
        }

        BeanLog.d(TAG, "onComplete count = " + totalCount);
        mToneList.onRefreshComplete();
        long end = System.currentTimeMillis();
        BeanLog.v("timetest", "onComplete time " + (end - start));

    }

    /**
     * On download changes it reruns onComplete on the current rows so their download status is
     * refreshed. It is static and holds the activity weakly, so the registration does not keep the
     * activity alive.
     */
    public static class DownloadDataSetObserver extends ContentObserver {

        private WeakReference<BaseMoreListActivity> mRef;

        public DownloadDataSetObserver(BaseMoreListActivity activity,
                Handler handle) {

            super(handle);
            mRef = new WeakReference<BaseMoreListActivity>(activity);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            BeanLog.d(TAG, "DownloadDataSetObserver onChange()");
            if (mRef != null) {
                BaseMoreListActivity activity = mRef.get();
                if (activity != null) {
                    if (activity.mAdapter != null) {
                        int total = activity.mTotalCount;
                        int page = activity.mPageNumber;
                        // onComplete overwrote mTotalCount and advanced mPageNumber, so paging
                        // lists get both values put back.
                        activity.onComplete(activity.mAdapter.mSongsList,
                                activity.mAdapter.mSongsList.size());
                        if (activity.mNeedListViewRefresh) {
                            activity.mTotalCount = total;
                            activity.mPageNumber = page;
                        }
                    }
                }
            }
        }
    }

    protected void hideImage() {

        mImageView.setImageBitmap(null);

    }

    /**
     * Hides the header image and content area; the next non-null onComplete shows them again.
     */
    protected void hideContent() {

        mImageView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);

    }

    protected void showContent() {
        mImageView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.VISIBLE);
    }

    /**
     * items are adapter positions. They are removed from highest to lowest so earlier removals do
     * not shift the rest: {2, 5, 3} sorts to {2, 3, 5} and removes 5, then 3, then 2. Each removal
     * lowers both counters. A clone is sorted, so the caller's array keeps its order.
     */
    protected void onRemoveMusic(long[] items) {

        synchronized (this) {

            long[] sorted = items.clone();
            Arrays.sort(sorted);
            for (int i = sorted.length - 1; i >= 0; i--) {
                long pos = sorted[i];

                BeanLog.d(TAG, "onRemoveMusic pos = " + pos);
                mAdapter.mSongsList.remove((int) pos);
                mCurrCount--;
                mTotalCount--;
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Media id of the row at the given position, as a string.
     */
    protected String getMusicId(long index) {

        String musicId = String.valueOf(mAdapter.mSongsList.get((int) index).mMediaId);
        return musicId;
    }

    /**
     * Code 1 sets LOAD_NULL and shows the no-data view; for any code the refresh spinner is
     * stopped.
     */
    protected void onError(int code) {

        if (1 == code) {

            mState = State.LOAD_NULL;
            showNoData();
        }

        mToneList.onRefreshComplete();
    }

    private void delSelectItem(MediaModel item, CheckBox box) {

        mAdapter.mCheckedSet.remove(item);
        box.setChecked(false);
    }

    private void selectItem(MediaModel item, CheckBox box) {

        mAdapter.mCheckedSet.add(item);
        box.setChecked(true);
    }

    /**
     * Toggles one row, keeping mCheckedSet and mCheckedPosition in step, then updates the
     * manager's selected count. Whether the row counts as checked is decided by the model set.
     */
    private void selectOrNot(MediaModel item, CheckBox box, int position) {

        if (mAdapter.mCheckedSet.contains(item)) {
            mAdapter.mCheckedPosition.remove(position);
            delSelectItem(item, box);
        } else {
            mAdapter.mCheckedPosition.add(position);
            selectItem(item, box);
        }
        mActionModeManager.updateSelectedNum();
    }

    /**
     * All selected means the checked count equals the number of playable rows; selectAllorNone
     * uses this to toggle between all and none.
     */
    private boolean hasSelectAll() {
        ArrayList<MediaModel> listCopy = filterUnavailableSongs(mAdapter.mSongsList);
        if (listCopy != null && mAdapter.mCheckedSet.size() == listCopy.size()) {
            return true;
        }
        return false;
    }

    /**
     * Selects every playable row and looks up each one's position through getAllSongsMap;
     * unavailable network rows stay unselected.
     */
    private void selectAll() {
        mAdapter.mCheckedSet.clear();
        mAdapter.mCheckedPosition.clear();
        ArrayList<MediaModel> listCopy = filterUnavailableSongs(mAdapter.mSongsList);
        HashMap<MediaModel, Integer> allSongsMap = getAllSongsMap(mAdapter.mSongsList);
        if (listCopy != null && allSongsMap != null) {
            for (MediaModel model : listCopy) {
                mAdapter.mCheckedSet.add(model);
                mAdapter.mCheckedPosition.add(allSongsMap.get(model));
            }
            mAdapter.notifyDataSetChanged();
            mActionModeManager.updateSelectedNum();
        }

    }

    private void selectNone() {
        mAdapter.mCheckedSet.clear();
        mAdapter.mCheckedPosition.clear();
        mAdapter.notifyDataSetChanged();
        mActionModeManager.updateSelectedNum();
    }

    /**
     * The redraw makes the checkboxes appear or disappear.
     */
    private void setActionModeState(boolean state) {

        mAdapter.setActionModeState(state);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectedNum() {

        mActionModeManager.updateSelectedNum();
    }

    private void startActionMode() {

        mActionModeManager.startActionMode();
    }

    /**
     * A long press starts action mode with the row selected, or toggles the row when action mode
     * is already on. Unavailable type 1 rows are refused but the event is still consumed. The
     * position is clamped: with one header, pressing the header (list position 0) maps to row 0.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int listPosition,
            long id) {

        int position = listPosition - mToneList.getHeaderViewsCount();
        if (position < 0) {
            position = 0;
        } else if (position > mAdapter.getCount() - 1) {
            position = mAdapter.getCount() - 1;
        }

        final MediaModel item = (MediaModel) mAdapter.getItem(position);

        final CheckBox box = (CheckBox) view.findViewById(R.id.selectcheckoutbox);

        // The row is cast to MusicModel here, so every row must be one.
        if (item != null
                && ((MusicModel) item).mAudioType == 1
                && !((MusicModel) item).mAvaliable) {
            box.setChecked(false);
            return true;
        }

        if (mActionModeManager.isActionMode()) {

            selectOrNot(item, box, position);
        } else {

            mAdapter.mCheckedSet.add(item);
            mAdapter.mCheckedPosition.add(position);
            setActionModeState(true);

            startActionMode();
        }

        return true;
    }

    /**
     * In action mode a tap toggles selection. Otherwise playback starts at the tapped row: local
     * rows play all ids from the tap position, network rows go through playAll(position). Network
     * rows check availability, whether a downloaded copy exists, connectivity and the only-wifi
     * preference, asking first when playing would use mobile data.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int listPosition,
            long id) {

        // Position in the adapter, without the list header views
        final int position = listPosition - mToneList.getHeaderViewsCount();
        // Taps on header views give negative positions and are ignored.
        if (position < 0 || position >= mAdapter.mSongsList.size()) {
            return;
        }

        if (mActionModeManager.isActionMode()) {
            MediaModel item = (MediaModel) mAdapter.getItem(position);
            CheckBox box = (CheckBox) view.findViewById(R.id.selectcheckoutbox);
            if (item != null && ((MusicModel) item).mAudioType == 1
                    && !((MusicModel) item).mAvaliable) {
                box.setChecked(false);
            } else {
                selectOrNot(item, box, position);
            }
            return;
        }

        super.onListItemClick(listView, view, position, id);
        MediaModel model = mAdapter.mSongsList.get(position);
        BeanLog.v(TAG, "onListItemClick");
        if (model == null) {
            return;
        }

        // Type 1 rows in a local list are network songs and need the network unless downloaded;
        // type 0 rows play at once on a background thread.
        if (model.mIsLocal) {
            BeanLog.v(TAG, "local song");
            if (model instanceof MusicModel
                    && ((MusicModel) model).mAudioType == 1) {
                BeanLog.v(TAG, "local song, actual network");
                MusicModel music = (MusicModel) model;
                if (!music.mAvaliable) {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.permission_info_toast_play,
                            Toast.LENGTH_SHORT);
                } else if (!NetworkHelper.isNetworkConnected(this)
                        && music.mIsDownload) {
                    // Plays every row's id, unavailable ones included, so the tap position indexes
                    // the list directly.
                    MusicUtils.playAll(getApplicationContext(),
                            getAllAudioIds(), position, false);
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.without_net_play, Toast.LENGTH_SHORT);
                } else if (!NetworkHelper.isNetworkConnected(this)
                        && !music.mIsDownload) {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.network_unavailable, Toast.LENGTH_SHORT);
                } else {
                    try {
                        if (!music.mIsDownload
                                && MusicUtils.getBooleanPref(
                                        getApplicationContext(),
                                        "only_wifi_download_switch", true)
                                && !NetworkHelper
                                        .isWifiConnected(getApplicationContext())) {
                            MusicUtils.createNetworkRemindDialog(this,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            MusicUtils.setBooleanPref(
                                                    getApplicationContext(),
                                                    "only_wifi_download_switch",
                                                    false);
                                            MusicUtils.playAll(
                                                    getApplicationContext(),
                                                    getAllAudioIds(),
                                                    position, false);
                                            ToastUtil.showMessage(
                                                    getApplicationContext(),
                                                    R.string.close_wifi_remind,
                                                    Toast.LENGTH_SHORT);
                                            dialog.dismiss();
                                        }
                                    });
                        } else if (music.mIsDownload) {
                            MusicUtils.playAll(getApplicationContext(),
                                    getAllAudioIds(), position, false);
                        } else {
                            // The ids are read on the main thread; the service call runs on a new
                            // thread.
                            final long[] ids = getAllAudioIds();
                            new Thread() {
                                @Override
                                public void run() {
                                    BeanLog.v(TAG, "base more play one song 3");
                                    MusicUtils.playAll(getApplicationContext(),
                                            ids, position, false);
                                }
                            }.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (model instanceof MusicModel
                    && ((MusicModel) model).mAudioType == 0) {
                BeanLog.v(TAG, "local song, actual local");
                final long[] ids = getAllAudioIds();
                new Thread() {
                    @Override
                    public void run() {
                        BeanLog.v(TAG, "base more play one song 2");
                        MusicUtils.playAll(getApplicationContext(), ids,
                                position, false);
                    }
                }.start();
            }
        } else {
            // A network row counts as downloaded when a file exists at the download path built
            // from its artist, album and title.
            boolean downloaded = false;
            if (model instanceof MusicModel) {
                if (!((MusicModel) model).mAvaliable) {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.permission_info_toast_play,
                            Toast.LENGTH_SHORT);
                    return;
                }
                String fileStr = MusicUtils.getDownLoadMusicPath(
                        getApplicationContext(), ((MusicModel) model).mArtist,
                        ((MusicModel) model).mAlbum,
                        ((MusicModel) model).mTitle);
                downloaded = fileStr != null && !TextUtil.isEmpty(fileStr)
                        && new File(fileStr).exists();
            }

            if (!NetworkHelper.isNetworkConnected(this)) {
                if (downloaded) {
                    playAll(position);
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.without_net_play, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.network_unavailable, Toast.LENGTH_SHORT);
                }
            } else if (model.getEntry() instanceof MusicEntry) {
                // Reached only for rows whose entry is a MusicEntry; tapping other rows while
                // online does nothing.
                try {
                    if (!downloaded
                            && MusicUtils.getBooleanPref(
                                    getApplicationContext(),
                                    "only_wifi_download_switch", true)
                            && !NetworkHelper
                                    .isWifiConnected(getApplicationContext())) {
                        MusicUtils.createNetworkRemindDialog(this,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        MusicUtils.setBooleanPref(
                                                getApplicationContext(),
                                                "only_wifi_download_switch",
                                                false);
                                        playAll(position);
                                        ToastUtil.showMessage(
                                                getApplicationContext(),
                                                R.string.close_wifi_remind,
                                                Toast.LENGTH_SHORT);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                playAll(position);
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void onItemCheckedStateChanged(ActionMode mode, int position,
            long id, boolean checked, long[] selectedItems) {

    }

    /**
     * Bridge the action-mode manager uses to read the selection and act on it. Selections arrive
     * as adapter positions, which these methods turn into media ids, entries or models.
     */
    protected MusicListActionModManager.ActionModeListener mModeManagerListener = new MusicListActionModManager.ActionModeListener() {

        @Override
        public void startActivityForresult(Intent intent, int requestCode) {

            startActivityForResult(intent, requestCode);
        }

        // Sets the favorite item's icon and title from whether the selection is already favorited:
        // online lists check network song ids, local lists media ids. An invalid selection leaves
        // the item unchanged.
        @Override
        public void setFavoriteButton(MenuItem item, long[] selectedIds) {

            if (isInvalidList(selectedIds)) {
                return;
            }
            boolean isInFavoList = false;
            if (mIsOnline) {
                ArrayList<MusicEntry> list = getMusicEntryFromList();
                String[] songIds = new String[selectedIds.length];
                for (int i = 0; i < selectedIds.length; i++) {
                    // Positions index getMusicEntryFromList, which lines up with the adapter only
                    // when every row has a MusicEntry.
                    songIds[i] = list.get((int) selectedIds[i]).mSongId;
                }
                isInFavoList = MusicUtils.netSongInFavoriteList(
                        BaseMoreListActivity.this, songIds);
            } else {
                long[] audioIds = new long[selectedIds.length];
                long[] allAudioIds = getAllAudioIds();
                for (int i = 0; i < selectedIds.length; i++) {
                    audioIds[i] = allAudioIds[(int) selectedIds[i]];
                }
                isInFavoList = MusicUtils.isListInFavoList(
                        BaseMoreListActivity.this, audioIds);
            }

            if (item != null) {
                if (isInFavoList) {
                    item.setIcon(R.drawable.bottommenu_favorite);
                    item.setTitle(R.string.del_favorite);

                } else {
                    item.setIcon(R.drawable.bottommenu_unfavorite);
                    item.setTitle(R.string.addfavorite);
                }
            }

        }

        // Opens the delete screen with the selected media ids and a count text, then leaves action
        // mode. When it does not switch to the delete activity, the playlist id goes along, so
        // mPlaylistId must parse as an integer.
        @Override
        public void removeItem(long[] selectedItems,
                boolean changeToDeleteActvity) {

            if (isInvalidList(selectedItems)) {
                return;
            }
            long[] songIdList = getSongIdlist(selectedItems);
            Bundle bundle = new Bundle();

            // The description is the delete text filled with the quantity string for the number of
            // songs.
            bundle.putString("description", String.format(
                    getString(R.string.delete_songs_desc_new), getResources()
                            .getString(R.string.singlesong, songIdList.length)));

            bundle.putLongArray("items", songIdList);

            if (changeToDeleteActvity) {
                bundle.putBoolean("hascheckbox", true);
            } else {
                bundle.putBoolean("hascheckbox", false);
                bundle.putInt("playlistid", Integer.valueOf(mPlaylistId));
            }
            Intent intent = new Intent();
            intent.setClass(BaseMoreListActivity.this, DeleteItems.class);
            intent.putExtras(bundle);
            // Goes through this activity's startActivityForResult, which sets
            // mIsStartedDeleteActivity for GET_NEW_SONG.
            startActivityForResult(intent, GET_NEW_SONG);
            exitActionMode();

        }

        // Hides the mini player bar and switches the refresh listener off while selecting.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            BeanLog.d("ActionMode onPrepareActionMode");

            if (mPlayBar != null) {
                mPlayBar.setVisibility(View.INVISIBLE);
            }
            mToneList.setRefreshListener(false);
            return true;
        }

        // The player bar comes back after 150 ms through mHandler, whose pending callbacks
        // onDestroy removes; both selection sets are emptied and rows redraw without boxes.
        @Override
        public boolean onDestroyActionMode(ActionMode mode) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mPlayBar != null) {
                        mPlayBar.setVisibility(View.VISIBLE);
                    }

                }
            }, 150);

            mToneList.setRefreshListener(false);

            mAdapter.mCheckedSet.clear();
            mAdapter.mCheckedPosition.clear();
            setActionModeState(false);
            return true;
        }

        // Negative positions give null; others are cast to MusicModel.
        @Override
        public MusicModel getMusicModel(long index) {
            if(index < 0) {
                return null;
            }
            return (MusicModel)mAdapter.mSongsList.get((int)index);
        }

        @Override
        public ListView getListView() {
            return mToneList;
        }

        // Turns selected positions into playable ids: media ids on local lists, or ids from a bulk
        // insert of the selected entries on online lists. Null for an invalid selection or an
        // online list without entries.
        @Override
        public long[] getAudioIdlist(long[] checkedItemIds) {

            if (isInvalidList(checkedItemIds)) {
                return null;
            }
            long[] newAddSongs = null;
            if (!mIsOnline) {
                long[] songIdList = getSongIdlist(checkedItemIds);
                newAddSongs = songIdList;
            } else {
                ArrayList<MusicEntry> entries = getMusicEntryFromList();
                if (entries != null && entries.size() != 0) {
                    // Gets the full entry list plus the selected positions, so positions must
                    // match entry indexes.
                    newAddSongs = MusicUtils.bulkInsertSongInfo2(
                            BaseMoreListActivity.this, entries, checkedItemIds);
                } else {
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.permission_info_toast_play,
                            Toast.LENGTH_SHORT);
                }
            }

            return newAddSongs;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            BeanLog.d("ActionMode onCreateActionMode");
            if (mPlayBar != null) {
                mPlayBar.setVisibility(View.INVISIBLE);
            }

            mToneList.setRefreshListener(false);
            return true;
        }

        @Override
        public void selectAllorNone() {

            if (hasSelectAll()) {
                selectNone();
            } else {
                selectAll();
            }
        }

        @Override
        public int getCheckedItemCount() {

            return mAdapter.getCheckedItemCount();
        }

        @Override
        public long[] getCheckedItemIds() {

            return mAdapter.getCheckedItemIds();
        }

        @Override
        public void doUmengCallback(String type) {
            doUmengEvent(getUmengEventId(), getUmengEventKey(), type);
        }

        @Override
        public boolean existLocalSong() {
            return existDownload();
        }

        // Returns the number of playable rows kept by filterUnavailableSongs, or 0 when none.
        @Override
        public int getUnfilteredItemCount() {
            int count = 0;
            ArrayList<MediaModel> listCopy = filterUnavailableSongs(mAdapter.mSongsList);
            if (listCopy != null && listCopy.size() > 0) {
                count = listCopy.size();
            }
            return count;
        }
    };

    /**
     * Gives the network song id for a position: mMediaId on online lists, mData parsed as a long
     * for type 1 rows on local lists, and -1 for other rows or negative positions.
     */
    protected MusicListActionModManager.ActionOnlineModeListener mModeOnlineListener = new MusicListActionModManager.ActionOnlineModeListener() {

        @Override
        public long getNetSongId(int position) {

            long netId = -1L;
            if (position < 0) {
                return netId;
            }
            if (mIsOnline) {
                netId = Long.valueOf(mAdapter.mSongsList.get(position).mMediaId);
            } else {
                MusicModel model = (MusicModel) mAdapter.mSongsList
                        .get(position);
                if (model.mAudioType == 1) {
                    netId = Long.valueOf(model.mData);
                }
            }

            return netId;
        }
    };

    protected void playOnlineMusic(MusicEntry entry) {
        MusicUtils.addNetToNowingPlaying(this, entry.mSongId);
    }

    /**
     * Default title and subtitle binding; subclasses may override it.
     */
    protected void setListItemTitle(MediaModel item, MusicAdapter.ViewHolder holder) {

        holder.subtitle.setText(item.mSubTitle);
        holder.title.setText(item.mTitle);
    }

    /**
     * Default does nothing, so rows keep the placeholder image.
     */
    protected void setListItemImage(MediaModel model, MusicAdapter.ViewHolder holder) {

    }

    private void showMessage(int resId) {
        ToastUtil.showMessage(getApplicationContext(), resId,
                Toast.LENGTH_SHORT);
    }

    /**
     * Pull-to-refresh loads the next page while fewer rows are counted than the total; otherwise
     * it shows a no-more-data toast and stops the spinner. Example: 40 of 50 loads more, 50 of 50
     * stops.
     */
    @Override
    public void onRefresh() {

        if (mCurrCount < mTotalCount) {
            BeanLog.v(TAG, "list refresh");
            loadNeedRefreshData();
        } else {
            ToastUtil.showMessage(getApplicationContext(), R.string.no_more_data, Toast.LENGTH_SHORT);
            mToneList.onRefreshComplete();
        }
    }

    protected boolean isLosslessMusicList() {

        return false;
    }

    /**
     * Every start passes through here, including the action-mode manager's, so the delete flag is
     * set for request codes 14 and GET_NEW_SONG no matter who starts it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        BeanLog.v(TAG, "base more delete code " + requestCode);
        if (requestCode == 14
                || requestCode == GET_NEW_SONG) {
            mIsStartedDeleteActivity = true;
        }
    }

    protected abstract String getUmengEventId();

    protected abstract String getUmengEventKey();

    /**
     * Sends one key and value under the given event id, only when the statistics switch in
     * StatisticsEvent is on.
     */
    protected void doUmengEvent(String eventId, String eventKey, String values) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(eventKey, values);
            StatisticsEvent.onEvent(this, eventId, map);
        }

    }

    /**
     * Clears the delete flag for any result. A successful GET_NEW_SONG result leaves action mode
     * if it is on and runs nodataOption when the list is empty; request 4 always leaves action
     * mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIsStartedDeleteActivity = false;
        switch (requestCode) {
        case GET_NEW_SONG:
            if (resultCode == RESULT_OK) {

                if (mActionModeManager.isActionMode()) {
                    exitActionMode();
                }
                if (mAdapter.getCount() == 0) {
                    nodataOption();
                }
            }
            break;
        case 4:
            exitActionMode();
            break;
        default:
            break;

        }
    }

    protected void setInternalDefaultImage(int id) {
        if (mImageView != null) {
            mImageView.setImageResource(id);
        }
    }

    protected void updateMorePopupItems() {

    }

    /**
     * On content changes it reloads through loadNeedRefreshData and then loadData. As an inner
     * class it refers to the activity, and onDestroy unregisters it.
     */
    public class DataSetObserver extends ContentObserver {

        public DataSetObserver(Handler handle) {

            super(handle);

        }

        @Override
        public boolean deliverSelfNotifications() {

            return true;
        }

        @Override
        public void onChange(boolean selfChange) {

            BeanLog.d("online", "DataSetObserver onChange");
            loadNeedRefreshData();
            loadData();
        }
    }

    /**
     * Wraps AsyncQueryHandler: doQuery starts a background query, and onQueryComplete, on the
     * creating thread, turns the cursor into MusicModels and calls onComplete.
     */
    public class TrackQueryHandler extends AsyncQueryHandler {

        public TrackQueryHandler(ContentResolver cr) {

            super(cr);
        }

        /**
         * Always returns null; the result arrives in onQueryComplete. Every query uses token 0 and
         * carries a QueryArgs cookie.
         */
        public Cursor doQuery(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder, boolean async) {

            QueryArgs args = new QueryArgs();
            args.uri = uri;
            args.projection = projection;
            args.selection = selection;
            args.selectionArgs = selectionArgs;
            args.sortOrder = sortOrder;
            startQuery(0, args, uri, projection, selection,
                    selectionArgs, sortOrder);
            return null;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // A null or empty cursor becomes onComplete(null, 0), which clears non-paging lists
            // and shows the empty view.
            if (cursor == null || cursor.getCount() == 0) {

                if (cursor != null) {

                    cursor.close();
                }
                onComplete(null, 0);
            } else {

                List<MediaModel> dataList = new ArrayList<MediaModel>();
                cursor.moveToFirst();

                // The picture URLs are read once, from the first row only, into mArtImageUrlEntry.
                int imgUrl720Col = cursor
                        .getColumnIndexOrThrow("avg_720_720");
                int imgUrl640Col = cursor
                        .getColumnIndexOrThrow("avg_640_640");
                int imgUrl400Col = cursor
                        .getColumnIndexOrThrow("avg_400_400");
                int imgUrl330Col = cursor
                        .getColumnIndexOrThrow("avg_330_330");
                int imgUrl220Col = cursor
                        .getColumnIndexOrThrow("avg_220_220");
                int imgUrl120Col = cursor
                        .getColumnIndexOrThrow("avg_120_120");
                int imgUrl80Col = cursor
                        .getColumnIndexOrThrow("avg_80_80");

                mArtImageUrlEntry.mImageUrl_720_720 = cursor
                        .getString(imgUrl720Col);
                mArtImageUrlEntry.mImageUrl_640_640 = cursor
                        .getString(imgUrl640Col);
                mArtImageUrlEntry.mImageUrl_400_400 = cursor
                        .getString(imgUrl400Col);
                mArtImageUrlEntry.mImageUrl_330_330 = cursor
                        .getString(imgUrl330Col);
                mArtImageUrlEntry.mImageUrl_220_220 = cursor
                        .getString(imgUrl220Col);
                mArtImageUrlEntry.mImageUrl_120_120 = cursor
                        .getString(imgUrl120Col);
                mArtImageUrlEntry.mImageUrl_80_80 = cursor
                        .getString(imgUrl80Col);

                long start = System.currentTimeMillis();
                do {
                    MusicModel model;
                    model = new MusicModel(BaseMoreListActivity.this);

                    // Rows that createFromCursor rejects are skipped, so the count passed to
                    // onComplete is the number of models built, not the cursor's count.
                    if (model.createFromCursor(BaseMoreListActivity.this,
                            cursor)) {
                        dataList.add(model);
                    }

                } while (cursor.moveToNext());
                long end = System.currentTimeMillis();
                long delt = end - start;
                BeanLog.v("timetest", "onQueryComplete time " + delt);

                onComplete(dataList, dataList.size());
                cursor.close();
            }

        }

        /**
         * Holds a query's arguments; doQuery passes it as the cookie to startQuery.
         */
        final class QueryArgs {

            public Uri uri;

            public String[] projection;

            public String selection;

            public String[] selectionArgs;

            public String sortOrder;
        }
    }

    /**
     * Empty view for local lists: no progress, albums or text, and an add-song button.
     */
    protected void setLocalNodata() {
        mEmptyView.hideProgress();
        mEmptyView.hideArtistAlbums();
        mEmptyView.setEmptyText("");
        mEmptyView.showAddSongBtn();
        mToneList.setEmptyView(mEmptyView);
    }

    /**
     * Shows progress and the waiting text in the empty view.
     */
    private void showLoadingData() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.wait_loading));
            mEmptyView.hideRefreshImageview();
            mEmptyView.hideArtistAlbums();
            mToneList.setEmptyView(mEmptyView);
        }
    }

    /**
     * Also disables the more button.
     */
    private void showNoArtistAlbums() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.no_artist_album));
            mEmptyView.hideProgress();
            mEmptyView.hideRefreshImageview();
            mEmptyView.showArtistAlbums();
            mToneList.setEmptyView(mEmptyView);
            setMoreButtonClick(false);
        }
    }

    private void showNetworkDisconnected() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.net_error_textempty));
            mEmptyView.hideProgress();
            mEmptyView.hideArtistAlbums();
            mEmptyView.showRefreshImageview();
            mToneList.setEmptyView(mEmptyView);
        }
    }

    private void showLoadAgain() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(mDataExceptionStr);
            mEmptyView.hideArtistAlbums();
            mEmptyView.hideRefreshImageview();
            mToneList.setEmptyView(mEmptyView);
        }
    }

    /**
     * Online lists show the network message when offline, the no-albums view when mAlbumCount is
     * zero or less, and the network message otherwise; local lists show the add-song view.
     */
    private void showNoData() {
        if (mEmptyView != null) {
            if (mIsOnline) {
                if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                    showNetworkDisconnected();
                } else if (mAlbumCount <= 0) {
                    showNoArtistAlbums();
                } else {
                    showNetworkDisconnected();
                }
            } else {
                setLocalNodata();
            }
        }
    }

    /**
     * Every link in the chain is null-checked before item 25 is read, and the key is passed to the
     * superclass in all cases.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu key opens the action mode's "more" popup when that item is enabled
        if (KeyEvent.KEYCODE_MENU == keyCode
                && mActionModeManager != null
                && mActionModeManager.isActionMode()
                && mActionModeManager.getActionMode() != null
                && mActionModeManager.getActionMode().getMenu() != null
                && mActionModeManager.getActionMode().getMenu()
                        .findItem(25) != null
                && mActionModeManager.getActionMode().getMenu()
                        .findItem(25).isEnabled()) {

            mActionModeManager.showActionbarMorePopup();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Last started status refresh; onComplete cancels it before starting a new one only for
     * non-paging lists.
     */
    private RefreshSongStatusAsyncTask mRefreshSongAsyncTask = null;
    /**
     * Rows counted from loaded pages: raised by onComplete, lowered by onRemoveMusic and compared
     * with mTotalCount by onRefresh.
     */
    private int mCurrCount = 0;

    /**
     * Releases what onCreate set up: image cache, context menu, both observers, pending handler
     * callbacks (image load, menu update, delayed player bar), the player bar's service binding
     * and the metadata receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageManager.closeCache();
        unregisterForContextMenu(mToneList);

        if (mDataSetObserver != null) {
            getContentResolver().unregisterContentObserver(mDataSetObserver);
        }

        if (mDownLoadDataSetObserver != null) {
            getContentResolver().unregisterContentObserver(
                    mDownLoadDataSetObserver);
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPlayBar != null) {
            BeanLog.v(TAG, "unbindServiceAndUnRegisteReceiver basemore");
            mPlayBar.unbindServiceAndUnRegisteReceiver();
        }
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause. A reconnect while the state is still
     * NETWORK_UNAVAIL starts the first load.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BeanLog.d(TAG, "onReceive action = " + action);

            if (action.equals("preset.newwork_connected")) {
                mIsNetWorkAvail = true;
                ToastUtil.showMessage(getApplicationContext(),
                        R.string.network_connected,
                        Toast.LENGTH_SHORT);
                if (mState == State.NETWORK_UNAVAIL) {
                    firstLoading();
                }

            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(getApplicationContext(),
                        R.string.network_disconnected,
                        Toast.LENGTH_SHORT);
                mIsNetWorkAvail = false;
            }
        }
    };

    /**
     * Restores the screen for mState: local lists move from NETWORK_UNAVAIL to IDLE; online lists
     * in that state load only when connected; IDLE loads, LOADING shows progress, LOAD_ERROR the
     * retry text, LOAD_NULL the empty view and LOAD_OK nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        BeanLog.d(TAG, "onResume mState = " + mState);

        if (!mIsOnline && mState == State.NETWORK_UNAVAIL) {
            mState = State.IDLE;
        }

        if (mState == State.NETWORK_UNAVAIL && mIsOnline) {

            mIsNetWorkAvail = NetworkHelper.isNetworkConnected(this);

            if (!mIsNetWorkAvail) {
                mState = State.NETWORK_UNAVAIL;
                showNoData();
            } else {
                mState = State.IDLE;
                firstLoading();
            }

        } else if (mState == State.IDLE) {

            firstLoading();

        } else if (mState == State.LOADING) {
            showLoadingData();
        } else if (mState == State.LOAD_ERROR) {
            showLoadAgain();
        } else if (mState == State.LOAD_NULL) {
            showNoData();
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction("preset.newwork_connected");
        filter.addAction("preset.network_disconnected");
        registerReceiver(mNetReceiver, filter);
        mIsRegister = true;

    }

    /**
     * Shows progress, asks the subclass for fresh data and loads it; the state becomes LOADING
     * only after loadData returns.
     */
    protected void firstLoading() {
        BeanLog.d(TAG, "firstLoading");
        showLoadingData();
        loadNeedRefreshData();
        loadData();
        mState = State.LOADING;
    }

    /**
     * Unregisters the network receiver when it was registered and flushes the image cache to disk.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (mIsRegister) {
            unregisterReceiver(mNetReceiver);
        }
        if(mImageManager != null) {
            mImageManager.flushCache();
        }

    }
}
