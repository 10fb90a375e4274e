/*
 * Shows a media library list of albums, artists or songs, picked by the subclass through
 * getFragmentType, with letter section headers, a side letter bar and a multi-select action mode
 * for playlist, favorite, delete, ringtone, share and OTG copy actions. Local data comes from a
 * subclass DataBrowseLoader: onLoadComplete hands the cursor to mHandler, getColumnIndices builds
 * the letter index on the main thread, and SyncHandler on mSyncThread turns rows into models that
 * NOTIFY_DATA_CHANGE appends to the adapter one at a time. When no loader is supplied, artists
 * come from the artist manager in two pages: a short hot list under the 热 section, then the full
 * list sorted by pinyin letter. mState records load progress so onResume can redraw the matching
 * empty view, and mCancelPreLoad, shared across threads, stops a decode pass when a newer cursor
 * arrives.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.DrmUtils;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.ActionModeCallback;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.OperationHelper;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.MusicScanManager;
import cn.dradaria.music.sdk.api.NubiaArtistManager;
import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.EnvironmentProxy;
import cn.dradaria.music.util.Pinyin;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.EmptyViewLayout;
import cn.dradaria.music.view.MusicPlayingIndicator;
import cn.dradaria.music.view.NubiaCharacterListView;
import cn.dradaria.music.view.RoundImageView;
import cn.dradaria.music.view.ScrollRefreshListView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaAlertDialog;
import com.dradaria.widget.NubiaMorePopup;
import com.dradaria.widget.NubiaSelectAll;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the loader, fragment type, sort order, action bar items, row click handling
 * and statistics ids; loading, indexing and selection are handled here.
 */
public abstract class BaseLetterListFragment extends Fragment implements
        Loader.OnLoadCompleteListener<Cursor>, View.OnCreateContextMenuListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MusicUtils.Batch, MusicUtils.Defs, NubiaCharacterListView.OnTouchingLetterChangedListener,
        ScrollRefreshListView.OnRefreshListener {
    public static final String TAG = "BaseLetterListFragment";

    /**
     * LOADING is set while a load or decode pass runs; onResume maps IDLE, LOADING, LOAD_ERROR and
     * LOAD_NULL to a fresh load or the matching empty view, and a NETWORK_UNAVAIL state is retried
     * when mNetReceiver sees a connect broadcast.
     */
    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL
    }

    /**
     * Only SORTED_LETTER shows section headers in getView and the side letter bar in onComplete.
     */
    protected enum Sorted_Type {
        SORTED_TIME, SORTED_LETTER
    }

    public enum Fragment_Type {
        TYPE_ALBUM, TYPE_ARTIST, TYPE_MUSIC, TYPE_SORT_ARTIST
    }

    /**
     * Size of the first artist page; these entries form the 热 section before the full list is
     * requested.
     */
    private final int HOT_ARTIST_PRELOAD_NUM = 30;
    /**
     * Codes for mHandler on the main thread and for SyncHandler; 5 appears twice, as
     * UPDATE_LOCAL_ARTIST for mHandler and DECODE_DATA_INFO for SyncHandler, and each is only ever
     * sent to its own handler.
     */
    private final static int GRID_SET_ADAPTER = 0;
    private final static int PROCESS_ARTIST_INFO = 2;
    private final static int UPDATE_ARTIST_ADAPTER = 3;
    private final static int ON_COMPLETE = 4;
    private final static int UPDATE_LOCAL_ARTIST = 5;
    private final static int DECODE_DATA_INFO = 5;
    private final static int NOTIFY_DATA_CHANGE = 6;
    private final static int FORCE_VISIBLE_MINIBAR = 7;
    /**
     * Public so they can be sent to mHandler from outside this class; doSendToPath hands mHandler
     * to OperationHelper.
     */
    public final static int SEND_OTG_COMPLETE = 8;
    public final static int SEND_OTG_NOT_ENOUGH_SPACE = 9;
    /**
     * True once the full artist list has been merged; until then onTouchingLetterChanged only
     * accepts 热 in TYPE_SORT_ARTIST. initDataLoader resets it for each load.
     */
    private boolean bLoadComplete = false;
    /**
     * Written on the main thread by getColumnIndices and on mSyncThread by DECODE_DATA_INFO;
     * volatile so the decode loop sees a cancel set by the main thread without waiting for a lock.
     */
    private volatile boolean mCancelPreLoad = false;
    /**
     * Cursor last handed to SyncHandler for decoding; when a newer one arrives, getColumnIndices
     * closes this one on the sync thread.
     */
    private Cursor mQueuedCursor;
    /**
     * Cursor carried by the GRID_SET_ADAPTER message that may still wait in mHandler, so
     * onLoadComplete can close it if a newer cursor replaces that message.
     */
    private Cursor mPendingGridCursor;
    /**
     * Zero means no artist page has been merged yet; the first response fills it with the reported
     * total, and that total sizes the second request.
     */
    private int iTotalArtistCount = 0;
    /**
     * Handler created without a looper argument, so it binds to the looper of the thread that
     * constructs the fragment; all UI updates from the sync thread and listeners go through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A new loader cursor: check storage first, then rebuild the index and queue
                // decoding.
                case GRID_SET_ADAPTER:
                    initStorageState();
                    getColumnIndices((Cursor) msg.obj);
                    break;
                // obj false marks the hot page alone, true the merged full list.
                case UPDATE_ARTIST_ADAPTER:
                    onComplete();
                    mLetterlist.setHotLetterEnable(true);
                    if ((Boolean) msg.obj) {
                        BeanLog.d(TAG, "handleMessage() bLoadComplete=true");
                        bLoadComplete = true;
                        // Once every artist is in, the refresh listener is dropped and the scroll
                        // listener installed, so onScroll starts moving the letter bar with the
                        // list.
                        mListView.refreshLastLine();
                        mListView.setOnScrollListener(BaseLetterListFragment.this);
                        mListView.setOnRefreshListener(null);
                    } else {
                        // Only the hot page is shown, so the bar points at its single section.
                        mLetterlist.setCurrentLetter("热");
                    }
                    break;
                case ON_COMPLETE:
                    onComplete();
                    break;
                case UPDATE_LOCAL_ARTIST:
                    // Sent after onGetArtistInfo fills image urls for a model with a matching
                    // title.
                    mAdapter.notifyDataSetChanged();
                    break;
                case NOTIFY_DATA_CHANGE:
                    // Models still queued from a pass that a newer cursor cancelled are dropped
                    // here instead of appended.
                    if (!mCancelPreLoad) {
                        mAdapter.mMediaModelList.add((MediaModel) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case FORCE_VISIBLE_MINIBAR:
                    // The cast below is only made when onAttach found that the host implements
                    // IPlaybarForceGoneListener.
                    if (mIsHasPlaybarForceGoneListener) {
                        if (mContext == null) {
                            BeanLog.v(TAG, "base letter onDestroyActionMode run 2");
                            break;
                        }
                        BeanLog.v(TAG, "base letter onDestroyActionMode run");
                        IPlaybarForceGoneListener playbarListener = (IPlaybarForceGoneListener) mContext;
                        playbarListener.setEnable(true);
                        playbarListener.onForceVisible();
                    }
                    break;
                case SEND_OTG_COMPLETE:
                    ToastUtil.showMessage(mContext, getResources().getString(R.string.otg_send_complete));
                    mContext.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                    break;
                case SEND_OTG_NOT_ENOUGH_SPACE:
                    ToastUtil.showMessage(mContext, getResources().getString(R.string.otg_not_enough_space));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate for meta, queue and play-state broadcasts; it only redraws the rows,
     * so getView can move the play indicator in TYPE_MUSIC lists.
     */
    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mListView.invalidateViews();
        }
    };
    protected NubiaSelectAll mSelectState;
    protected TextView mSelectText;
    protected State mState = State.IDLE;
    protected ArrayList<Integer> mMap;
    private ScrollRefreshListView mListView;
    private NubiaCharacterListView mLetterlist;
    private View mMusicTitle;
    private View mPlayAllBottomLine;
    private View mPlayAllLayout;
    private View mShufflePlayView;

    private View mMusicTitleNoSong;
    private View mPlayButton;
    /**
     * Created lazily, in initDataLoader or in getView when an artist row has no image url.
     */
    private NubiaArtistManager mNubiaArtistManager;
    /**
     * Mirrors the adapter's action-mode flag; setActionModeState keeps the two in step.
     */
    private boolean mIsActionMode;
    private ActionModeCallback mActionModeCallback;
    protected ActionMode mMode = null;
    private String mChooseFormat;
    protected NubiaMorePopup mNubiaMorePopup;

    /**
     * Reused while its weak reference still holds this fragment; onDestroy clears that reference
     * so later callbacks find no fragment.
     */
    private ArtistListener mNubiaListener;
    private HandlerThread mSyncThread;
    private SyncHandler mSyncHandler;
    private BitmapDrawable bmpIconDefault = null;
    private View.OnClickListener shuffPlayListener = null;
    private CurrentAlbumImageManager mImageManager;
    /**
     * Kept in fields with musicId because setRingListener reads them after setRingtone has
     * returned, once the user picks a card in the dual-SIM dialog.
     */
    private String mMusicPath = null;
    private long musicId = -1;
    /**
     * One observer serves every uri passed to registContentObserver; onDestroy unregisters it from
     * all of them.
     */
    private ContentObserver mContentListener;
    private DataBrowseLoader mDataBrowseLoader;
    protected DataBrowseAdapter mAdapter;
    public String mTypeArea;
    protected Sorted_Type mSortedType = Sorted_Type.SORTED_LETTER;
    protected Context mContext;

    private MusicScanManager mScanManager = null;
    private boolean mIsHasPlaybarForceGoneListener = false;
    private ViewGroup mActionMenuView = null;
    /**
     * True forces setActionbarMenuLayout to search the window again for the action menu view; it
     * turns false as soon as a visible one is found.
     */
    protected boolean mResetActionMenuFlag = true;
    public Fragment_Type mFragmentType;
    protected EmptyViewLayout mEmptyView;
    private NubiaAlertDialog mRingtongDialog = null;
    final Handler mHideMiniBarHandler = new Handler();
    Runnable mHideTimer = new Runnable() {
        @Override
        public void run() {
        }
    };

    private View mDownloadManager;

    protected boolean isActionMode() {
        return mIsActionMode;
    }

    /**
     * A no-op outside action mode. The selection and flags are cleared before the mode is
     * finished, and onDestroyActionMode clears the same state again and sets mMode to null.
     */
    protected void exitActionMode() {
        if (mIsActionMode) {
            mAdapter.mMdeiaModeSet.clear();
            setActionModeState(false);
            if (mMode != null) {
                mMode.finish();
            }
        }
    }

    /**
     * Only a real change with a loader in place reloads: mSortedType is updated, the loader gets
     * the subclass sort order, and forceLoad brings a new cursor back through onLoadComplete.
     * Without a loader the call leaves mSortedType unchanged.
     */
    public void setSortedType(Sorted_Type sortedType) {
        if (!mSortedType.equals(sortedType)) {
            BeanLog.v(TAG, "music load state " + mState);
            if (mDataBrowseLoader != null) {
                mSortedType = sortedType;
                BeanLog.v(TAG, "music load state 1 " + mState);
                mState = State.LOADING;
                mDataBrowseLoader.setSort(getSortOrder());
                mDataBrowseLoader.forceLoad();
            }
        }
    }

    /**
     * Empty by default; subclasses return the order that matches mSortedType.
     */
    protected String getSortOrder() {
        return "";
    }

    /**
     * Turns checked model ids into song ids: album and artist ids are expanded to their songs
     * through MusicUtils, music ids pass through as they are, and TYPE_SORT_ARTIST falls to
     * default and gives null. Callers treat null or an empty array as nothing to act on.
     */
    private long[] getSongListIds() {
        long[] songList = getAllSelectedSongIds();
        switch (mFragmentType) {
            case TYPE_ALBUM:
                songList = MusicUtils
                        .getSongListForAlbums(mContext, songList);
                break;
            case TYPE_ARTIST:
                songList = MusicUtils.getSongListForArtists(mContext,
                        songList);
                break;
            case TYPE_MUSIC:
                break;
            default:
                songList = null;
                break;
        }
        return songList;
    }

    protected abstract void showActionbarItems(Menu menu);

    private void enableActionbarMenu(Menu menu) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isEnabled()) {
                    item.setEnabled(true);
                }
            }
        }
    }

    /**
     * Used when nothing is checked, so no action can run on an empty selection.
     */
    private void disableActionbarMenu(Menu menu) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isEnabled()) {
                    item.setEnabled(false);
                }
            }
        }
    }

    protected abstract void showActionbarSingleChooseItem(Menu menu);

    protected abstract void showActionbarMultiChooseItem(Menu menu);

    /**
     * Empty by default; subclasses show their more-options popup and route the chosen item back
     * through doMorePopup.
     */
    protected void showActionbarMorePopup() {

    }

    /**
     * Reads the data column for one audio id from the app's audio provider; a null cursor or no
     * matching row gives null, which callers report as a missing music file.
     */
    private String getMusicPath(long id) {
        Cursor cursor = MusicUtils.query(mContext,
                Uri.parse("content://nubia.music.preset/audios"),
                new String[]{
                        "data"
                }, "_id=" + id, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Dialog rows count from 0 while cards count from 1, so row 0 sets card 1 and row 1 sets card
     * 2.
     */
    private DialogInterface.OnClickListener setRingListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int index) {
            setRingtoneForCard(index + 1);
        }
    };

    /**
     * DRM files need verified rights before the ringtone is set, otherwise a failure toast is
     * shown; other files go straight through. The ringtone is set by musicId, and mMusicPath is
     * only used for the DRM checks.
     */
    private void setRingtoneForCard(int number) {
        if (DrmUtils.isDRMFile(mContext, mMusicPath)) {
            if (!DrmUtils.isHasVerifyRights(mContext, mMusicPath))
                ToastUtil.showMessage(mContext, R.string.fail_to_set_ringtone);
            else
                MusicUtils.setCallRingtone(mContext, musicId, number);
        } else {
            MusicUtils.setCallRingtone(mContext, musicId, number);
        }
    }

    /**
     * Collapses both null and an empty array to null.
     */
    private long[] getAllSelectedSongIds() {
        long[] allChecked = mAdapter.getCheckedItemIds();
        return (allChecked == null || allChecked.length == 0) ? null
                : allChecked;
    }

    /**
     * Refreshes the action bar for the current selection: count text, enabled state, single or
     * multi item set, favorite toggle and select-all box. Single versus multi follows expanded
     * songs, not checked rows: one checked album holding 3 songs gives length 3 and the multi
     * items. When the selection expands to no songs the method returns early and leaves the menu
     * and select-all box as they were.
     */
    private void gridItemCheckedStateChanged(ActionMode mode) {
        mSelectText.setText(String.format(mChooseFormat,
                mAdapter.getCheckedItemCount()));
        if (mAdapter.getCheckedItemCount() == 0) {
            mSelectState.setChecked(false);
            disableActionbarMenu(mode.getMenu());
        } else {
            long[] songList = getSongListIds();
            if (songList == null || songList.length == 0) {
                return;
            }
            enableActionbarMenu(mode.getMenu());
            if (songList.length > 1) {
                showActionbarMultiChooseItem(mode.getMenu());
            } else {
                showActionbarSingleChooseItem(mode.getMenu());
            }
            setActionbarMenuLayout();

            // Item 16 is the favorite action in onActionItemClicked; its icon and title switch to
            // remove when isListInFavoList reports the songs as favorites, so the same item undoes
            // itself.
            MenuItem item = mode.getMenu().findItem(16);
            if (item != null) {
                if (MusicUtils.isListInFavoList(mContext, songList)) {
                    item.setIcon(R.drawable.bottommenu_favorite);
                    item.setTitle(R.string.del_favorite);
                } else {
                    item.setIcon(R.drawable.bottommenu_unfavorite);
                    item.setTitle(R.string.addfavorite);
                }
            }

            // Counts adapter rows only: with getCount 40, 1 header and 1 footer, the select-all
            // box shows checked when all 38 remaining rows are checked.
            if (mListView.getCount() - mListView.getHeaderViewsCount()
                    - mListView.getFooterViewsCount() == mAdapter
                    .getCheckedItemCount()
                    && mAdapter.getCheckedItemCount() != 0) {
                mSelectState.setChecked(true);
            } else {
                mSelectState.setChecked(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 4 comes from the new-playlist item in onActionItemClicked; the new playlist
            // id is the last path segment of the returned uri, and Integer.valueOf throws
            // NumberFormatException if that segment is not numeric.
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        if (mAdapter.getCheckedItemCount() > 0) {
                            long[] ids = getSongListIds();
                            MusicUtils.addToPlaylist(mContext, ids, Integer.valueOf(selectedUri.getLastPathSegment()));
                            if (mIsActionMode) {
                                exitActionMode();
                            }
                        }
                    }
                }
                break;
            // Request 10 is the delete screen started by delete(); a successful delete ends action
            // mode, which clears the selection of removed rows.
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    if (mIsActionMode) {
                        exitActionMode();
                    }
                }
                break;
            // Request 27 is the OTG folder picker from sendToOTG; only MusicModel selections carry
            // a file path, so checked album or artist rows add nothing to the list.
            case 27:
                if (null != data && Activity.RESULT_OK == resultCode) {
                    final String storagePath = data.getStringExtra("storage_path");
                    final String path = data.getStringExtra("folder_path");
                    ArrayList<File> fList = new ArrayList<File>(
                            mAdapter.getCheckedItemCount());
                    for (MediaModel model : mAdapter.mMdeiaModeSet) {
                        if (model instanceof MusicModel) {
                            fList.add(new File(((MusicModel) model).mData));
                        }
                    }

                    // The file list has to be built before this call, because exitActionMode
                    // clears mMdeiaModeSet.
                    exitActionMode();
                    doSendToPath(storagePath, path, fList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records whether the host implements IPlaybarForceGoneListener; each cast of mContext to that
     * interface in this class is guarded by this flag.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
        if (IPlaybarForceGoneListener.class.isAssignableFrom(activity
                .getClass())) {
            mIsHasPlaybarForceGoneListener = true;
        }
    }

    /**
     * mFragmentType must be set before getDefaultGridBitmap, which switches on it. The sync thread
     * and both receivers created here last until onDestroy, and the adapter is only created when
     * none exists yet.
     */
    @Override
    public void onCreate(Bundle icicle) {
        long s = System.currentTimeMillis();
        super.onCreate(icicle);
        long s1 = System.currentTimeMillis();
        mContext = getActivity();
        mFragmentType = getFragmentType();
        getActivity().setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        
        // Background looper for DECODE_DATA_INFO; onDestroy quits it.
        mSyncThread = new HandlerThread("sync", 5);
        mSyncThread.start();
        mSyncHandler = new SyncHandler(mSyncThread.getLooper());

        if (mAdapter == null) {
            mAdapter = new DataBrowseAdapter(mContext);
        }

        long s2 = System.currentTimeMillis();
        IntentFilter f = new IntentFilter();
        f.addAction("cn.dradaria.music.preset.metachanged");
        f.addAction("cn.dradaria.music.preset.queuechanged");
        f.addAction("cn.dradaria.music.preset.playstatechanged");
        // Passing f to the IntentFilter copy constructor registers a filter with the same actions.
        mContext.registerReceiver(mTrackListListener, new IntentFilter(f));

        long s3 = System.currentTimeMillis();

        long sbm = System.currentTimeMillis();
        getDefaultGridBitmap();
        BeanLog.v(TAG, "create bitmap time " + (System.currentTimeMillis() - sbm));

        long si = System.currentTimeMillis();

        mImageManager = CurrentAlbumImageManager.getInstance(mContext);

        long ei = System.currentTimeMillis();

        mScanManager = new MusicScanManager(mContext);

        long ei1 = System.currentTimeMillis();

        BeanLog.v(TAG, "musicscan time "
                + (ei1 - ei) + " " + (ei1 - s) + " " + (s1 - s) + " " + (s2 - s1) + " " + (s3 - s2));

        IntentFilter f1 = new IntentFilter();
        f1.addAction("cn.dradaria.music.preset.download_album_image");
        mContext.registerReceiver(mAlbumImageReceiver, new IntentFilter(f1));

        BeanLog.v(TAG, "baseletter onCreate time " + (System.currentTimeMillis() - s) + " instance "
                + (ei - si));
    }

    /**
     * Subclasses call this to reload when a provider changes; with notifyForDescendants true,
     * changes under the uri also count. The observer is created once and reused for later uris,
     * and its onChange runs on mHandler.
     */
    protected void registContentObserver(Uri uri) {
        if (mContentListener == null) {
            mContentListener = new FragmentContentObserver(this, mHandler);
        }
        getActivity().getContentResolver().registerContentObserver(uri, true,
                mContentListener);
    }

    /**
     * Builds the placeholder shown until a cover loads; only album and artist types get one, so
     * bmpIconDefault stays null for TYPE_MUSIC, whose rows hide the cover.
     */
    private void getDefaultGridBitmap() {
        int mGridArtWidth = (int) getResources().getDimension(
                R.dimen.default_album_artist_width);
        int mGridArtHeight = (int) getResources().getDimension(
                R.dimen.default_album_artist_height);

        switch (mFragmentType) {
            case TYPE_ALBUM:

                bmpIconDefault = ThemeColor.getGridDrawable(mContext,
                        mGridArtWidth, mGridArtHeight, 0.7,
                        R.drawable.ark_common_default_album_list);

                break;
            case TYPE_ARTIST:
            case TYPE_SORT_ARTIST:

                bmpIconDefault = ThemeColor.getGridDrawable(mContext,
                        mGridArtWidth, mGridArtHeight, 0.7,
                        R.drawable.ark_common_default_artist_list);
                break;
            default:
                break;
        }
    }

    /**
     * Only read in onCreateView, so it must be set before the view is created to reach the play
     * button and play-all row.
     */
    public void setShuffPlayListener(View.OnClickListener listener) {
        shuffPlayListener = listener;
    }

    /**
     * Subclasses return false to keep long presses from starting action mode.
     */
    protected boolean hasLongPressOption() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        long s = System.currentTimeMillis();
        super.onCreateView(inflater, container, savedInstanceState);
        long s1 = System.currentTimeMillis();
        View v = inflater.inflate(R.layout.base_letter_list_fragment, null);
        long s2 = System.currentTimeMillis();
        mShufflePlayView = (LinearLayout) v
                .findViewById(R.id.shuffle_play_layout);

        mPlayButton = (ImageView) v.findViewById(R.id.play_music_button);
        if (shuffPlayListener != null) {
            mPlayButton.setOnClickListener(shuffPlayListener);
        }

        mPlayAllLayout = v.findViewById(R.id.play_all);
        mPlayAllBottomLine = v.findViewById(R.id.play_all_bottom_line);

        if (shuffPlayListener != null) {
            mPlayAllLayout.setOnClickListener(shuffPlayListener);
        }

        mDownloadManager = v.findViewById(R.id.downloadmanager);
        mDownloadManager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doUmengEvent(BaseLetterListFragment.this.getUmengEventId(), BaseLetterListFragment
                                .this.getUmengEventKey(),
                        "download_manager");
                Intent intent = new Intent();
                intent.putExtra("frommycategory", true);
                intent.setClass(mContext, DownloadManagerActivity.class);
                startActivity(intent);
            }
        });

        // 无歌曲
        mMusicTitleNoSong = v.findViewById(R.id.downloadmanager_nosong);
        // Shown by onError for TYPE_MUSIC when there is nothing to list; unlike mDownloadManager
        // this entry sends no statistics event.
        mMusicTitleNoSong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("frommycategory", true);
                intent.setClass(mContext, DownloadManagerActivity.class);
                startActivity(intent);
            }

        });

        // Hidden until onComplete shows it for TYPE_MUSIC.
        mMusicTitle = v.findViewById(R.id.music_title);
        mMusicTitle.setVisibility(View.GONE);

        mChooseFormat = getResources().getString(R.string.has_choose_item);

        mLetterlist = (NubiaCharacterListView) v
                .findViewById(R.id.letterlistview);
        mLetterlist.setOnTouchingLetterChangedListener(this);
        mListView = (ScrollRefreshListView) v.findViewById(R.id.list);
        mListView.setFastScrollEnabled(false);
        mListView.setFastScrollAlwaysVisible(false);
        mListView.setVerticalScrollBarEnabled(false);
        if (hasLongPressOption()) {
            mListView.setOnItemLongClickListener(this);
        }
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        // Sort-artist lists start with the refresh listener; the full-list UPDATE_ARTIST_ADAPTER
        // message swaps in the scroll listener later. Other types track scrolling from the start.
        if (getFragmentType() == Fragment_Type.TYPE_SORT_ARTIST) {
            mListView.setOnRefreshListener(this);
        } else {
            mListView.setOnScrollListener(this);
        }

        mEmptyView = (EmptyViewLayout) v.findViewById(R.id.empty_layout);
        mPlayAllBottomLine.setVisibility(View.GONE);

        // Calling the receiver directly redraws the list once without waiting for a playback
        // broadcast.
        mTrackListListener.onReceive(mContext, new Intent(
                "cn.dradaria.music.preset.metachanged"));
        BeanLog.v(TAG, "baseletter onCreateView time " + (System.currentTimeMillis() - s)
                + " inflate " +
                (s2 - s1));
        return v;
    }

    /**
     * The empty view's refresh control restarts a full load through loading().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmptyView.setRefreshListener(new EmptyViewLayout.RefreshClickListener() {

            @Override
            public void refreshData() {
                BeanLog.d(TAG, "refreshData");
                loading();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private boolean mIsRegisted = false;

    /**
     * Restores the screen for the saved mState: IDLE starts the first load and the other listed
     * states redraw their empty view; LOAD_OK and NETWORK_UNAVAIL keep what is shown. The network
     * receiver registered here is removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mState == State.IDLE) {
            loading();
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
        mContext.registerReceiver(mNetReceiver, filter);
        mIsRegisted = true;
        StatisticsEvent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsRegisted) {
            mContext.unregisterReceiver(mNetReceiver);
        }

        // The image cache is flushed on every pause and only closed in onDestroy.
        mImageManager.flushCache();
        StatisticsEvent.onPageEnd(getClass().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void delSelectItem(MediaModel media, CheckBox checkBox) {
        mAdapter.mMdeiaModeSet.remove(media);
        checkBox.setChecked(false);
    }

    private void selectItem(MediaModel media, CheckBox checkBox) {
        mAdapter.mMdeiaModeSet.add(media);
        checkBox.setChecked(true);
    }

    /**
     * Toggles membership and sets the row's checkbox directly instead of redrawing the whole list,
     * then refreshes the action bar.
     */
    private void selectOrNot(MediaModel media, CheckBox checkBox) {
        if (mAdapter.mMdeiaModeSet.contains(media)) {
            delSelectItem(media, checkBox);
        } else {
            selectItem(media, checkBox);
        }
        gridItemCheckedStateChanged(mMode);
    }

    /**
     * Compares counts only: with 12 rows and 12 checked models it returns true.
     */
    private boolean hasSelectAll() {
        return mAdapter.mMdeiaModeSet.size() == mAdapter.mMediaModelList.size();
    }

    private void selectAll() {
        mAdapter.mMdeiaModeSet.clear();
        for (MediaModel model : mAdapter.mMediaModelList) {
            mAdapter.mMdeiaModeSet.add(model);
        }

        mAdapter.notifyDataSetChanged();
        gridItemCheckedStateChanged(mMode);
    }

    private void selectNone() {
        mAdapter.mMdeiaModeSet.clear();
        mAdapter.notifyDataSetChanged();
        gridItemCheckedStateChanged(mMode);
    }

    /**
     * Keeps the fragment flag and the adapter flag in step; the adapter reports no checked items
     * while its own flag is false.
     */
    private void setActionModeState(boolean actionMode) {
        mIsActionMode = actionMode;
        mAdapter.setActionModeState(actionMode);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectedNum(ActionMode mode) {
        gridItemCheckedStateChanged(mode);
    }

    /**
     * Needs an attached activity; the action bar is refreshed right after the mode starts so the
     * first checked row is already counted.
     */
    private void startActionMode() {
        mActionModeCallback = new ActionModeCallback(mActionModeListener);
        if (getActivity() != null) {
            mMode = getActivity().startActionMode(mActionModeCallback);
            gridItemCheckedStateChanged(mMode);
        }
    }

    /**
     * In action mode a tap toggles the row's selection; otherwise the subclass handles it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mIsActionMode) {
            MediaModel media = (MediaModel) parent
                    .getItemAtPosition(position);
            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.selectcheckoutbox);
            selectOrNot(media, checkBox);
        } else {
            onListItemClick(view, position);
        }
    }

    /**
     * The model is added before action mode starts so the first gridItemCheckedStateChanged counts
     * it; returning true consumes the press so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        MediaModel media = (MediaModel) parent.getItemAtPosition(position);
        CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.selectcheckoutbox);
        if (mIsActionMode) {
            selectOrNot(media, checkBox);
        } else {
            mAdapter.mMdeiaModeSet.add(media);
            setActionModeState(true);
            startActionMode();
        }
        return true;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * caught and logged.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            mContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the artist listener's weak reference makes later artist callbacks find no fragment
     * and return. The loader listener is removed before the load is cancelled, and both handlers
     * are emptied before the sync thread quits.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mNubiaListener != null) {
            mNubiaListener.clearFragment();
        }
        mImageManager.closeCache();
        if (mDataBrowseLoader != null) {
            mDataBrowseLoader.unregisterListener(this);
            mDataBrowseLoader.cancelLoad();
        }

        if (mContentListener != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    mContentListener);
        }

        mHandler.removeCallbacksAndMessages(null);
        mSyncHandler.removeCallbacksAndMessages(null);
        if (mSyncThread != null) {
            mSyncThread.quit();
        }

        try {
            unregisterReceiverSafe(mTrackListListener);
            unregisterReceiverSafe(mAlbumImageReceiver);
        } catch (IllegalArgumentException e) {

        }

        if (mScanManager != null) {
            mScanManager.clearMusicScan();
            mScanManager = null;
        }

        if (mRingtongDialog != null) {
            mRingtongDialog.dismiss();
        }
    }

    /**
     * Holds the fragment weakly so the content resolver's registration does not keep it alive; a
     * change marks LOADING and forces the loader, whose new cursor comes back through
     * onLoadComplete.
     */
    private static final class FragmentContentObserver extends ContentObserver {
        private WeakReference<BaseLetterListFragment> fragmentRef;

        public FragmentContentObserver(final BaseLetterListFragment fragment,
                                       final Handler handler) {
            super(handler);
            fragmentRef = new WeakReference<BaseLetterListFragment>(fragment);
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (fragmentRef != null) {
                BaseLetterListFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.mDataBrowseLoader != null) {
                    fragment.mState = State.LOADING;
                    fragment.mDataBrowseLoader.forceLoad();
                }
            }
        }
    }

    /**
     * Called on mSyncThread for each row. A model that parses is posted to mHandler as
     * NOTIFY_DATA_CHANGE, which appends it; DECODE_DATA_INFO ignores the return value. A cancel
     * seen after parsing returns null without posting, and a row that fails to parse is returned
     * unposted.
     */
    private MediaModel createModelFromFragmentType(Cursor c, boolean hasGroup) {
        MediaModel mediaModel = null;
        switch (mFragmentType) {
            case TYPE_ALBUM:
                mediaModel = new AlbumModel(mContext);
                break;
            case TYPE_ARTIST:
            case TYPE_SORT_ARTIST:
                mediaModel = new ArtistModel(mContext);
                break;
            case TYPE_MUSIC:
                mediaModel = new MusicModel(mContext);
                break;
            default:
                break;
        }

        // Checking the cancel flag after the parse avoids posting a model from a pass that a newer
        // cursor has replaced.
        if (mediaModel != null && mediaModel.createFromCursor(mContext, c)) {
            if (mCancelPreLoad) {
                return null;
            }

            mediaModel.hasLetterGroup = hasGroup;

            Message msg = mHandler.obtainMessage(NOTIFY_DATA_CHANGE);
            msg.obj = mediaModel;
            mHandler.sendMessage(msg);
        }
        return mediaModel;
    }

    /**
     * Runs on mSyncThread, where it decodes cursors away from the main thread. Artist pages go to
     * one on the main looper, as they change the list's models.
     */
    private final class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Runs on the main looper, through the handler ArtistListener creates.
                // iTotalArtistCount tells the two passes apart: at zero the response is the hot
                // page, otherwise it is the full list.
                case PROCESS_ARTIST_INFO:
                    ArtistResult artistResult = (ArtistResult) msg.obj;
                    // Hot artists all take the letter 热 and only the first gets a header, so they
                    // form one section at position 0. If the first response reports a total of 0,
                    // the counter stays 0 and the next response is also taken as a hot page.
                    if (iTotalArtistCount == 0) {
                        mAdapter.mMediaModelList.clear();
                        iTotalArtistCount = artistResult.totalCount;

                        BeanLog.d(TAG, "onGetArtistListInArea() iTotalArtistCount=" + iTotalArtistCount);

                        for (int i = 0; i < artistResult.artists.size(); i++) {
                            ArtistEntry artistEntry = artistResult.artists.get(i);
                            ArtistModel model = new ArtistModel(mContext);
                            model.setImageSize(mContext.getResources().getString(R.string.pic_80));
                            if (model.createFromPracelable(mContext, artistEntry)) {
                                model.nameLetter = '热';
                                if (i == 0) {
                                    model.hasLetterGroup = true;
                                }
                                mAdapter.mMediaModelList.add(model);
                            }
                        }

                        int conunt = mAdapter.mMediaModelList.size();
                        // A fresh artist indexer replaces the cursor indexer, so the adapter's
                        // section calls now read artist sections.
                        mAdapter.mArtistIndexer = new ArtistIndexer();
                        mAdapter.mCursorIndexer = null;
                        mAdapter.mArtistIndexer.mSections.add("热");
                        mAdapter.mArtistIndexer.positions.add("" + 0);
                        Message syncMsg = mHandler.obtainMessage();
                        syncMsg.what = UPDATE_ARTIST_ADAPTER;
                        syncMsg.obj = false;
                        mHandler.sendMessage(syncMsg);

                        if (mNubiaListener == null || mNubiaListener.isFragmentGone()) {
                            mNubiaListener = new ArtistListener(BaseLetterListFragment.this);
                        }
                        // Requests the full list, from 1 up to the reported total, for the same
                        // area type; the answer lands in the else branch because iTotalArtistCount
                        // is now non-zero.
                        mNubiaArtistManager.getArtistInArea(mContext, 1, iTotalArtistCount, artistResult.areaType, "quicksort", mNubiaListener);
                    } else {
                        // Full list: each artist with a title gets the upper-cased first letter of
                        // the pinyin of its first character, as Pinyin and
                        // MusicUtils.getFirstLetter return it; artists with an empty title or
                        // empty pinyin are dropped.
                        ArrayList<MediaModel> mTempList = new ArrayList<MediaModel>();
                        BeanLog.d(TAG, "onGetArtistListInArea() dddd size=" + artistResult.artists.size());

                        for (int i = 0; i < artistResult.artists.size(); i++) {
                            ArtistEntry artistEntry = artistResult.artists.get(i);
                            MediaModel model = new ArtistModel(mContext);
                            ((ArtistModel) model).setImageSize(mContext.getResources().getString(R.string.pic_80));

                            if (model.createFromPracelable(mContext, artistEntry)
                                    && !TextUtil.isEmpty(model.mTitle)) {
                                String py = getPinYin2(model.mTitle.substring(0, 1)); //得到拼音
                                if (!TextUtil.isEmpty(py)) {
                                    if (model.nameLetter < 'A' || model.nameLetter > 'Z') {
                                        model.nameLetter = '#';
                                    }

                                    model.nameLetter = MusicUtils.getFirstLetter(py.charAt(0));
                                    model.nameLetter = Character.toUpperCase(model.nameLetter);
                                    mTempList.add(model);
                                }
                            }
                        }
                        BeanLog.d(TAG, "onGetArtistListInArea() dddd mTempList.size()=" + mTempList.size());
                        //按照首字母重新排序
                        Collections.sort(mTempList, new SortComparator());
                        // The sorted entries are appended after the hot ones, so the hot section
                        // stays at the top.
                        mAdapter.mMediaModelList.addAll(mTempList);
                        mTempList.clear();

                        // Walks the whole list with pre_first starting at 热, so hot entries add no
                        // section and each later letter change adds one. Example: 30 hot entries,
                        // then A from 30 and B from 42, give sections 热, A, B at positions 0, 30,
                        // 42.
                        int count = mAdapter.mMediaModelList.size();
                        MediaModel pre = null;
                        char first, pre_first = '热';
                        for (int i = 0; i < count; i++) {
                            pre = mAdapter.mMediaModelList.get(i);

                            first = pre.nameLetter;

                            if (pre_first != first) {
                                pre.hasLetterGroup = true;

                                mAdapter.mArtistIndexer.mSections.add("" +
                                        first);
                                pre_first = first;
                                mAdapter.mArtistIndexer.positions.add("" +
                                        i);
                            }
                        }

                        // true tells mHandler the list is complete, which sets bLoadComplete and
                        // enables every letter.
                        Message syncMsg = mHandler.obtainMessage();
                        syncMsg.what = UPDATE_ARTIST_ADAPTER;
                        syncMsg.obj = true;
                        mHandler.sendMessage(syncMsg);
                        BeanLog.d(TAG, "onGetArtistListInArea() end");
                    }
                    break;
                // Runs on mSyncThread. The flag is cleared at the start of each pass, so a cancel
                // set by getColumnIndices stops only the pass that was running when the newer
                // cursor arrived.
                case DECODE_DATA_INFO:
                    try {
                        synchronized (BaseLetterListFragment.this) {
                            mCancelPreLoad = false;
                        }
                        Cursor cursor = (Cursor) msg.obj;
                        int nameIndex = msg.getData().getInt("letterIndex");
                        // pre_first starts as a space, so the first row gets a group header unless
                        // its letter is a space.
                        char pre_first = ' ';
                        char first;
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            // Stopping here posts clearData to the main thread and closes this
                            // pass's cursor, and no ON_COMPLETE is sent.
                            if (mCancelPreLoad) {
                                BeanLog.v(TAG, "base letter cancel load");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearData();
                                    }
                                });

                                if (cursor != null) {
                                    cursor.close();
                                }

                                return;
                            }
                            String name = cursor.getString(nameIndex);
                            // Every row needs a non-empty letter value, because charAt(0) throws
                            // on an empty one. The catch below then closes the cursor and ends
                            // the pass.
                            first = name.charAt(0);
                            // Only ASCII letters are upper-cased, so rows starting a and A share a
                            // group, while any other first character groups as it stands.
                            if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
                                first = Character.toUpperCase(first);
                            }
                            // Rows are taken as sorted by the letter column; a letter seen again
                            // after a different one starts a second group with its own header.
                            boolean hasGroup = pre_first != first;
                            createModelFromFragmentType(cursor, hasGroup);
                            cursor.moveToNext();
                            pre_first = first;
                        }

                        cursor.close();
                        // Sent after every row has been posted, so the NOTIFY_DATA_CHANGE messages
                        // are handled before ON_COMPLETE sets LOAD_OK.
                        Message syncMsg = mHandler.obtainMessage();
                        syncMsg.what = ON_COMPLETE;
                        mHandler.sendMessage(syncMsg);

                    } catch (Exception e) {
                        // On failure the cursor is closed here, and ON_COMPLETE is only sent when
                        // no newer cursor cancelled the pass.
                        e.printStackTrace();
                        Cursor failed = (Cursor) msg.obj;
                        if (failed != null && !failed.isClosed()) {
                            failed.close();
                        }
                        if (!mCancelPreLoad) {
                            mHandler.sendEmptyMessage(ON_COMPLETE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks behind ActionModeCallback. Creating the mode builds the custom title view with the
     * count text and select-all box that gridItemCheckedStateChanged writes to, which is why
     * startActionMode refreshes the selection only after the mode exists.
     */
    private ActionModeCallback.IActionModeListener mActionModeListener = new ActionModeCallback.IActionModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            setActionbarMenuLayout();
            showActionbarItems(menu);
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.actionmod_customlayout, null);
            mSelectText = (TextView) view.findViewById(R.id.selecttxt);
            mSelectState = (NubiaSelectAll) view
                    .findViewById(R.id.select);
            mSelectState.setOnClickListener(mCheckListener);
            mode.setCustomView(view);
            // Hides the play bar while action mode is up; onDestroyActionMode shows it again
            // through FORCE_VISIBLE_MINIBAR.
            if (mIsHasPlaybarForceGoneListener) {
                IPlaybarForceGoneListener playbarListener = (IPlaybarForceGoneListener) mContext;
                playbarListener.setEnable(true);
                playbarListener.onForceGone();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mIsHasPlaybarForceGoneListener) {
                IPlaybarForceGoneListener playbarListener = (IPlaybarForceGoneListener) mContext;
                playbarListener.setEnable(true);
                playbarListener.onForceGone();
            }
            return true;
        }

        // Each action works on expanded song ids; an empty selection ends action mode and reports
        // the item as not handled. Cases 4, 25, 10 and 2 do not end the mode here: requests 4 and
        // 10 end it in onActivityResult, 25 hands over to showActionbarMorePopup, and setRingtone
        // ends it itself.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            long[] checkId = getSongListIds();
            boolean result = true;
            if (checkId == null || checkId.length == 0) {
                exitActionMode();
                return false;
            }
            switch (item.getItemId()) {
                // Items 12 and 26 both add the songs to the current playlist through
                // addToCurrentPlaylist; only 26 records a statistics event.
                case 12:
                    MusicUtils.addToCurrentPlaylist(mContext, checkId);
                    exitActionMode();
                    break;
                case 26:
                    doUmeng(26);
                    MusicUtils.addToCurrentPlaylist(mContext, checkId);
                    exitActionMode();
                    break;
                case 1:
                    doUmeng(1);
                    Intent intent = new Intent();
                    intent.setClass(mContext, AddToPlaylistActivity.class);
                    intent.putExtra("audioslist", checkId);
                    mContext.startActivity(intent);
                    exitActionMode();
                    break;
                case 4:
                    Intent newplaylist = new Intent();
                    newplaylist.setClass(mContext, CreatePlaylistActivity.class);
                    startActivityForResult(newplaylist, 4);
                    break;
                case 25:
                    showActionbarMorePopup();
                    break;
                case 10:
                    delete();
                    break;
                case 22:
                    // Share uses only the first song id, even when several are selected.
                    musicId = checkId[0];
                    mMusicPath = getMusicPath(musicId);
                    if (mMusicPath == null) {
                        ToastUtil.showMessage(mContext, R.string.no_musicfile);
                        exitActionMode();
                        return false;
                    }
                    if (DrmUtils.isCanNotShare(mContext, mMusicPath)) {
                        ToastUtil
                                .showMessage(mContext, R.string.fail_to_share);
                        exitActionMode();
                        return false;
                    }
                    Intent share = new Intent();
                    share.setClass(mContext, ShareActivity.class);
                    share.putExtra("type", 0);
                    share.putExtra("id", checkId[0]);
                    startActivity(share);
                    exitActionMode();
                    break;
                case 2:
                    setRingtone();
                    break;
                case 16:
                    doUmeng(16);
                    if (MusicUtils.isListInFavoList(mContext, checkId)) {
                        MusicUtils
                                .removeListFromFavoList(mContext, checkId);
                        ToastUtil.showMessage(mContext.getApplicationContext(),
                                R.string.favo_cancel_tip);
                    } else {
                        MusicUtils.addToPlayFavorite(mContext, checkId);
                        ToastUtil.showMessage(mContext.getApplicationContext(),
                                R.string.favo_success_tip);
                    }

                    exitActionMode();
                    break;
                case 3:
                    // The target playlist id travels in the menu item's intent under playlist,
                    // with 0 when absent.
                    long listId = item.getIntent().getLongExtra("playlist", 0);
                    if (MusicUtils.isInPlayList(mContext, listId, checkId)) {
                        ToastUtil.showMessage(mContext,
                                R.string.add_playlist_cancel_tip);
                    } else {
                        MusicUtils.addToPlaylist(mContext, checkId, listId);
                        ToastUtil.showMessage(mContext,
                                R.string.add_playlist_success_tip);
                    }
                    exitActionMode();
                    break;
                default:
                    break;
            }
            return result;
        }

        // The play bar comes back after a 150 ms delay; a pending earlier request is removed first
        // so only one fires.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mHandler.removeMessages(FORCE_VISIBLE_MINIBAR);
            BeanLog.v(TAG, "base letter onDestroyActionMode");
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(FORCE_VISIBLE_MINIBAR, mode), 150);
            mAdapter.mMdeiaModeSet.clear();
            setActionModeState(false);
            mMode = null;
        }
    };

    /**
     * The select-all box switches between all and none, with hasSelectAll deciding which.
     */
    private final View.OnClickListener mCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasSelectAll()) {
                selectNone();
            } else {
                selectAll();
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    protected abstract DataBrowseLoader getDataBrowseLoader();

    protected abstract void onListItemClick(View v, int position);

    /**
     * Opens DeleteItems with the expanded song ids and a description built from the song count;
     * the result returns to onActivityResult under request 10.
     */
    private void delete() {
        doUmeng(10);
        long[] list = getSongListIds();
        if (list == null || list.length == 0) {
            return;
        }
        Bundle b = new Bundle();

        b.putString("description", String.format(
                getString(R.string.delete_songs_desc_new),
                mContext.getResources().getString(R.string.singlesong, list.length)));

        b.putLongArray("items", list);
        Intent intent = new Intent();
        intent.setClass(mContext, DeleteItems.class);
        intent.putExtras(b);
        startActivityForResult(intent, 10);
    }

    /**
     * Keeps its own section list built from the letter column rather than from the alphabet passed
     * in; getPositionForSection, getSectionForPosition and getSections read only that list.
     */
    public class MyAlphabetIndexer extends AlphabetIndexer {

        public Cursor scursor;

        public ArrayList<String> mSections = new ArrayList<String>();
        public ArrayList<String> positions = new ArrayList<String>();

        public MyAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
                                 CharSequence alphabet) {
            super(cursor, sortedColumnIndex, alphabet);
            changeCursor(cursor);
        }

        /**
         * Scans every row once, adding a section each time the first character changes. Example:
         * rows apple, Banana, bob give sections A at 0 and B at 1. The scan leaves the cursor past
         * its last row; DECODE_DATA_INFO moves it back to the first row itself. An empty letter
         * value throws from charAt.
         */
        public void changeCursor(Cursor cursor) {
            super.setCursor(cursor);
            scursor = cursor;
            String titleSelect = "";
            switch (mFragmentType) {
                case TYPE_ALBUM:
                    titleSelect = "album_letter";
                    break;
                case TYPE_ARTIST:
                case TYPE_SORT_ARTIST:
                    titleSelect = "artist_letter";
                    break;
                case TYPE_MUSIC:
                    titleSelect = "title_letter";
                    break;
                default:
                    break;
            }

            // An unknown fragment type leaves titleSelect empty and the old sections untouched.
            if (titleSelect.length() > 0 && scursor != null) {
                if (mSections != null) {
                    mSections.clear();
                }
                if (positions != null) {
                    positions.clear();
                }

                char pre_first = ' ', first;
                int count = 0;
                scursor.moveToFirst();
                while (!scursor.isAfterLast()) {
                    String name = scursor.getString(scursor
                            .getColumnIndexOrThrow(titleSelect));
                    first = name.charAt(0);
                    if (first >= 'a' && first <= 'z') {
                        first = Character.toUpperCase(first);
                    }
                    if (pre_first != first) {
                        mSections.add("" + first);
                        positions.add("" + count);
                        pre_first = first;
                    }
                    count++;
                    scursor.moveToNext();
                }
            }
        }

        /**
         * Positions are stored as strings and parsed on each call; a section outside the list
         * throws IndexOutOfBoundsException.
         */
        public int getPositionForSection(int section) {
            return Integer.parseInt(positions.get(section));
        }

        /**
         * Finds the last section starting at or before the position. With positions 0, 5, 12:
         * position 5 gives 1, 7 gives 1 and 20 gives 2. An empty list gives -1, which onScroll
         * skips.
         */
        public int getSectionForPosition(int position) {
            int i = 0;
            for (String index : positions) {
                int pos = Integer.parseInt(index);
                if (pos == position) {
                    return i;
                } else if (pos >= position) {
                    return i - 1;
                }

                i++;
            }

            return i - 1;
        }

        public Object[] getSections() {
            return mSections.toArray();
        }

        /**
         * Compares the media keys of both strings, treating a word key that starts with the raw
         * letter as equal.
         */
        protected int compare(String word, String letter) {
            final String firstLetter = MediaStore.Audio.keyFor(word);
            final String secondLetter = MediaStore.Audio.keyFor(letter);

            return firstLetter.startsWith(letter) ? 0 : firstLetter
                    .compareTo(secondLetter);
        }
    }

    /**
     * Section index for the network artist list; PROCESS_ARTIST_INFO fills it while appending
     * models, hot section first.
     */
    public class ArtistIndexer implements SectionIndexer {

        public ArrayList<String> mSections = new ArrayList<String>();
        public ArrayList<String> positions = new ArrayList<String>();

        public ArtistIndexer() {
            if (mSections != null) {
                mSections.clear();
            }
            if (positions != null) {
                positions.clear();
            }
        }

        @Override
        public int getPositionForSection(int section) {
            return Integer.parseInt(positions.get(section));
        }

        /**
         * Same search as MyAlphabetIndexer.getSectionForPosition, over the artist positions.
         */
        @Override
        public int getSectionForPosition(int position) {
            int i = 0;
            for (String index : positions) {
                int pos = Integer.parseInt(index);
                if (pos == position) {
                    return i;
                } else if (pos >= position) {
                    return i - 1;
                }

                i++;
            }

            return i - 1;
        }

        @Override
        public Object[] getSections() {
            return mSections.toArray();
        }
    }

    /**
     * Row views cached in the row's tag so a recycled row skips findViewById.
     */
    private final class ViewHolder {
        TextView sectionHeader;
        RoundImageView coverImage;
        TextView titleText;
        TextView subtitleText;
        MusicPlayingIndicator playIndicator;
        CheckBox checkBox;
        ImageView downloadIcon;
        RelativeLayout rightLayout;
    }

    /**
     * Holds the list models and the checked set. getColumnIndices sets mCursorIndexer and clears
     * mArtistIndexer, PROCESS_ARTIST_INFO does the reverse, and the section methods ask the cursor
     * indexer first.
     */
    public class DataBrowseAdapter extends BaseAdapter implements
            SectionIndexer, MusicUtils.Defs {
        public LayoutInflater mInflater;
        public MyAlphabetIndexer mCursorIndexer = null;
        public ArtistIndexer mArtistIndexer = null;
        public ArrayList<MediaModel> mMediaModelList = new ArrayList<MediaModel>();

        /**
         * Checked models; as a HashSet, its iteration order and so the id order in
         * getCheckedItemIds does not follow list order.
         */
        public Set<MediaModel> mMdeiaModeSet = new HashSet<MediaModel>();
        private boolean mIsActionModeState = false;

        public DataBrowseAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setActionModeState(boolean state) {
            mIsActionModeState = state;
        }

        /**
         * Returns the media ids of checked models, or null unless action mode is on and both the
         * list and the set are non-empty.
         */
        public long[] getCheckedItemIds() {
            long[] ids = null;
            if (mIsActionModeState && mMediaModelList != null
                    && mMediaModelList.size() != 0 && mMdeiaModeSet != null
                    && mMdeiaModeSet.size() != 0) {
                ids = new long[mMdeiaModeSet.size()];
                int i = 0;
                Iterator<MediaModel> itor = mMdeiaModeSet.iterator();
                while (itor.hasNext()) {
                    MediaModel mModel = itor.next();
                    ids[i++] = mModel.mMediaId;
                }
                return ids;
            }
            return ids;
        }

        public int getCheckedItemCount() {
            if (mIsActionModeState && mMdeiaModeSet != null) {
                return mMdeiaModeSet.size();
            }
            return 0;
        }

        public int getCount() {
            return (mMediaModelList == null) ? 0 : mMediaModelList.size();
        }

        public Object getItem(int position) {
            return mMediaModelList.get(position);
        }

        /**
         * Returns the position; checked rows are tracked by model, not by this id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            long select = System.currentTimeMillis();
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.grid_expandlist_child,
                        parent, false);

                holder.downloadIcon = (ImageView) convertView.findViewById(R.id.download_img);
                holder.sectionHeader = (TextView) convertView
                        .findViewById(R.id.gridgroup);
                holder.coverImage = (RoundImageView) convertView.findViewById(R.id.item_image);
                holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.rightlay);
                if (mFragmentType == Fragment_Type.TYPE_ALBUM) {
                    holder.coverImage.setRoundEffect(false);
                }
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.item_text1);
                holder.subtitleText = (TextView) convertView
                        .findViewById(R.id.item_text2);
                holder.playIndicator = (MusicPlayingIndicator) convertView
                        .findViewById(R.id.play_indicator);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.selectcheckoutbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset to INVISIBLE on every bind, which keeps the header's space so rows stay the
            // same height, and shown only for group-start rows in letter sort.
            holder.sectionHeader.setVisibility(View.INVISIBLE);

            MediaModel model = mMediaModelList.get(position);

            if (mSortedType == Sorted_Type.SORTED_LETTER
                    && model.hasLetterGroup) {
                holder.sectionHeader.setVisibility(View.VISIBLE);
                holder.sectionHeader.setText("" + Character
                        .toUpperCase(model.nameLetter));
            }

            holder.titleText.setText(model.mTitle);
            holder.subtitleText.setText(model.mSubTitle);

            if (mIsActionModeState) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (mMdeiaModeSet.contains(model)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
            }

            convertView.setTag(R.id.item_text1, model);

            // Music rows show the play indicator when the service's current audio id matches the
            // row: visible while playing, the pause drawable when paused.
            if (mFragmentType == Fragment_Type.TYPE_MUSIC) {
                long id = -1;
                if (MusicUtils.sService != null) {
                    try {
                        id = MusicUtils.sService.getAudioId();
                        BeanLog.d(TAG, "MusicUtils.sService.getAudioId()=" + MusicUtils.sService.getAudioId());
                    } catch (RemoteException ex) {

                    }
                    if (id == model.mMediaId) {
                        if (MusicUtils.isPlaying()) {
                            holder.playIndicator
                                    .setVisibility(View.VISIBLE);
                        } else {
                            holder.playIndicator.setPauseDrawable();
                        }
                    } else {
                        holder.playIndicator.setVisibility(View.GONE);
                    }
                }

                // Music rows hide the cover and show a download state icon in its place.
                holder.coverImage.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                if (model instanceof MusicModel) {
                    BeanLog.d(TAG, "mIsDownload=" + ((MusicModel) model).mIsDownload);
                    if (model.mIsLocal && ((MusicModel) model).mIsDownload) {
                        holder.downloadIcon.setImageResource(R.drawable.music_down_success);
                    } else {
                        holder.downloadIcon.setImageResource(R.drawable.music_import);
                    }
                }
            } else {
                holder.coverImage
                        .setImageDrawable(bmpIconDefault);

                // Artist rows use the 80 px url from mImageUrlEntry when no image size was set,
                // else mImageUrl. With no url the artist manager is asked asynchronously;
                // onGetArtistInfo later fills the entry and posts UPDATE_LOCAL_ARTIST to redraw.
                // The request is made again each time such a row is bound until a url arrives.
                if (mFragmentType == Fragment_Type.TYPE_ARTIST) {
                    String imageUrl = null;
                    if (model.mImageUrlEntry != null && TextUtils.isEmpty(model.mImageSize)) {
                        imageUrl = model.mImageUrlEntry.mImageUrl_80_80;
                    } else {
                        imageUrl = model.mImageUrl;
                    }
                    BeanLog.v(TAG, imageUrl + " artist image");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        mImageManager.loadImage(imageUrl,
                                holder.coverImage, bmpIconDefault.getBitmap());
                    } else {
                        try {
                            if (mNubiaArtistManager == null) {
                                mNubiaArtistManager = NubiaArtistManager.getInstance(
                                        mContext.getApplicationContext());
                            }
                            if (mNubiaListener == null || mNubiaListener.isFragmentGone()) {
                                mNubiaListener = new ArtistListener(BaseLetterListFragment.this);
                            }
                            mNubiaArtistManager.getArtistInfoAsync(mContext, model.mTitle, mNubiaListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (mFragmentType == Fragment_Type.TYPE_ALBUM) {
                    // Album rows try the 80 px url, then mImageUrl; with neither, the placeholder
                    // set above stays, which also clears a recycled row's old cover.
                    if (model.mImageUrlEntry != null
                            && !TextUtils
                            .isEmpty(model.mImageUrlEntry.mImageUrl_80_80)) {
                        mImageManager.loadImage(
                                model.mImageUrlEntry.mImageUrl_80_80,
                                holder.coverImage, bmpIconDefault.getBitmap());
                    } else if (model.mImageUrl != null
                            && !TextUtils.isEmpty(model.mImageUrl)) {
                        mImageManager.loadImage(model.mImageUrl,
                                holder.coverImage, bmpIconDefault.getBitmap());
                    }
                } else {
                    // The remaining type here is TYPE_SORT_ARTIST: the subtitle is hidden and only
                    // mImageUrl is tried.
                    if (holder != null && holder.subtitleText != null) {
                        holder.subtitleText.setVisibility(View.GONE);
                    }

                    BeanLog.v(TAG, "artist image sort " + model.mImageUrl);
                    if (!TextUtils.isEmpty(model.mImageUrl)) {
                        mImageManager.loadImage(model.mImageUrl,
                                holder.coverImage, bmpIconDefault.getBitmap());
                    }
                }
            }
            long except = System.currentTimeMillis() - select;
            BeanLog.v(TAG, "getView()," + "costTime:" + except);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Cursor indexer first, then artist indexer; with neither, every section maps to position
         * 0.
         */
        @Override
        public int getPositionForSection(int section) {
            return mCursorIndexer != null ? mCursorIndexer
                    .getPositionForSection(section) :
                    (mArtistIndexer != null ? mArtistIndexer
                            .getPositionForSection(section) : 0);
        }

        /**
         * Gives -1 with no indexer, which onScroll ignores.
         */
        @Override
        public int getSectionForPosition(int position) {
            return mCursorIndexer != null ? mCursorIndexer
                    .getSectionForPosition(position) :
                    (mArtistIndexer != null ? mArtistIndexer
                            .getSectionForPosition(position) : -1);
        }

        /**
         * Gives null with no indexer, which onTouchingLetterChanged and onScroll treat as having
         * no sections.
         */
        @Override
        public Object[] getSections() {
            return mCursorIndexer != null ? mCursorIndexer.getSections() :
                    (mArtistIndexer != null ? mArtistIndexer.getSections() : null);
        }
    }

    /**
     * Only the newest cursor matters, so a pending GRID_SET_ADAPTER is replaced and its cursor
     * closed. Column indexing runs on the main thread through mHandler.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // Example: cursors A and then B arrive before the main thread runs; A's message is still
        // queued, so A is closed here and only B is indexed.
        if (mHandler.hasMessages(GRID_SET_ADAPTER) && mPendingGridCursor != null
                && mPendingGridCursor != cursor) {
            mPendingGridCursor.close();
        }
        mHandler.removeMessages(GRID_SET_ADAPTER);
        mPendingGridCursor = cursor;
        Message msg = mHandler.obtainMessage();
        msg.what = GRID_SET_ADAPTER;
        msg.obj = cursor;
        mHandler.sendMessage(msg);
    }

    /**
     * Orders by the char value of nameLetter, so # (35) sorts before A (65). Collections.sort is
     * stable, so artists with the same letter keep the order the server sent.
     */
    public class SortComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            MediaModel s1 = (MediaModel) object1;
            MediaModel s2 = (MediaModel) object2;
            return s1.nameLetter - s2.nameLetter;
        }
    }

    /**
     * An empty string maps to #; anything else is lower-cased and passed to
     * Pinyin.getPinYinHeadChar.
     */
    public String getPinYin2(String str) {
        return TextUtils.isEmpty(str) ? "#" : Pinyin.getPinYinHeadChar(str
                .toLowerCase());
    }

    private void loadData() {

        initDataLoader();
    }

    /**
     * Marks LOADING, shows the spinner and starts the loader or the artist request; used for the
     * first load, the empty view's refresh and a reconnect after NETWORK_UNAVAIL.
     */
    protected void loading() {
        mState = State.LOADING;
        showLoadingData();
        initDataLoader();
    }

    /**
     * Guarded by mEmptyView, which only exists after onCreateView.
     */
    private void showLoadingData() {
        BeanLog.d(TAG, "showLoadingData ");
        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.wait_loading));
            mEmptyView.hideRefreshIcon();
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * The isAdded check is needed because getResources requires an attached fragment.
     */
    private void showNetworkDisconnected() {
        if (!isAdded()) {
            return;
        }

        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.net_error_textempty));
            mEmptyView.hideProgress();
            mEmptyView.showNetworkRefreshIcon();
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Same screen as showNetworkDisconnected without the isAdded check; onResume uses it for
     * LOAD_ERROR.
     */
    protected void showLoadAgain() {
        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(getResources().getString(
                    R.string.net_error_textempty));
            mEmptyView.hideProgress();
            mEmptyView.showNetworkRefreshIcon();
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Shows the empty hint with its link part clickable, and the icon starts a media scan through
     * mEmptyListener.
     */
    protected void showNoData() {
        if (null != mEmptyView) {
            mEmptyView.setVisibility(View.VISIBLE);
            ImageView errorIcon = (ImageView) mEmptyView
                    .findViewById(R.id.icon);
            errorIcon.setVisibility(View.VISIBLE);
            errorIcon.setOnClickListener(mEmptyListener);
            TextView emptyTextView = (TextView) mEmptyView
                    .findViewById(R.id.empty_text);
            emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String strHint = mContext.getResources().getString(
                    R.string.my_tab_empty_hint);
            String strLink = getResources().getString(
                    R.string.my_tab_empty_hint_link);
            BeanLog.d(TAG, "showEmptyLayout() strHint=" + strHint);
            SpannableStringBuilder style = new SpannableStringBuilder(strHint);
            int iSearchStartIndex = strHint.indexOf(strLink);
            int iSearchLength = strLink.length();
            // The spans are only applied when the link text occurs after the first character; at
            // index 0 or when absent, the hint is shown without a link.
            if (iSearchStartIndex > 0) {
                style.setSpan(mClickableSpan, iSearchStartIndex,
                        (iSearchStartIndex + iSearchLength),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 设置文字的颜色
                style.setSpan(
                        new ForegroundColorSpan(0xFFFF0000),
                        iSearchStartIndex,
                        (iSearchStartIndex + iSearchLength),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                emptyTextView.setText(style);
            }

            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(style);
            mListView.setEmptyView(mEmptyView);
        }
    }

    private final View.OnClickListener mEmptyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BeanLog.d(TAG, "mEmptyListener");
            if (mScanManager != null) {
                mScanManager.startMusicScan(500);
            }
        }

    };

    /**
     * Marks LOAD_OK and lays out the header for the type; TYPE_MUSIC shows the title bar and moves
     * the download entry to a fixed left margin. Action mode is ended because the list content has
     * been replaced.
     */
    protected void onComplete() {
        mState = State.LOAD_OK;
        mMusicTitleNoSong.setVisibility(View.GONE);
        if (mFragmentType == Fragment_Type.TYPE_MUSIC) {
            mPlayAllBottomLine.setVisibility(View.VISIBLE);
            mMusicTitle.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.ark_216_px), 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mDownloadManager.setLayoutParams(lp);
        } else {
            mMusicTitle.setVisibility(View.GONE);
        }

        // The letter bar only makes sense in letter order, so time sort hides it.
        if (mSortedType.equals(Sorted_Type.SORTED_LETTER)) {
            mLetterlist.setVisibility(View.VISIBLE);
        } else {
            mLetterlist.setVisibility(View.GONE);
        }

        if (mIsActionMode) {
            exitActionMode();
        }

        mAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
    }

    protected abstract String getUmengEventId();

    protected abstract String getUmengEventKey();

    /**
     * TYPE_SORT_ARTIST falls to the default and records delete_music.
     */
    private String getUmengDeleteValue() {
        String event = null;
        switch (mFragmentType) {
            case TYPE_ALBUM:
                event = "delete_album";
                break;
            case TYPE_ARTIST:
                event = "delete_artist";
                break;
            case TYPE_MUSIC:
                event = "delete_music";
                break;
            default:
                event = "delete_music";
                break;
        }
        return event;
    }

    /**
     * Maps menu item ids to statistics values; ids without a case record nothing.
     */
    protected void doUmeng(int id) {
        switch (id) {
            case 1:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playlist");
                break;
            case 2:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "set_ringtone");
                break;
            case 10:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), getUmengDeleteValue());
                break;
            case 16:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "fav_music");
                break;
            case 26:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playing");
                break;
            default:
                break;
        }
    }

    /**
     * getColumnIndices passes -800 for an empty cursor; it and 22001 set LOAD_NULL and show the
     * scan hint. -900 becomes NETWORK_UNAVAIL, which mNetReceiver reloads on reconnect; any other
     * code becomes LOAD_ERROR with the same network screen.
     */
    protected void onError(int errorCode) {
        mAdapter.notifyDataSetChanged();
        mLetterlist.setVisibility(View.INVISIBLE);
        mPlayAllBottomLine.setVisibility(View.GONE);
        mMusicTitle.setVisibility(View.GONE);
        if (mFragmentType == Fragment_Type.TYPE_MUSIC) {
            mMusicTitleNoSong.setVisibility(View.VISIBLE);
            mPlayAllBottomLine.setVisibility(View.VISIBLE);
        } else {
            mPlayAllBottomLine.setVisibility(View.GONE);
        }
        if (-800 == errorCode
                || 22001 == errorCode) {
            mState = State.LOAD_NULL;
            showNoData();
        } else if (-900 == errorCode) {
            mState = State.NETWORK_UNAVAIL;

            showNetworkDisconnected();
        } else {
            mState = State.LOAD_ERROR;

            showNetworkDisconnected();
        }
        mListView.onRefreshComplete();
    }

    /**
     * Shows a database error when neither primary nor secondary storage is mounted.
     */
    private void initStorageState() {
        if (!checkSDCard()) {
            MusicUtils.displayDatabaseError(getActivity());
        }
    }

    /**
     * Main-thread side of a new cursor: it empties the list, sets mCancelPreLoad to stop a running
     * decode pass, lets the model class read column indexes, rebuilds the letter index and queues
     * the cursor to SyncHandler. sortArea is the letter column the decode pass groups by, and
     * sortIndex the column given to MyAlphabetIndexer.
     */
    private void getColumnIndices(Cursor cursor) {
        int sortIndex = -1;
        int sortArea = -1;
        clearData();
        synchronized (this) {
            mCancelPreLoad = true;
        }

        if (cursor != null && cursor.getCount() > 0) {
            BeanLog.d(TAG, "getColumnIndices() cursor.getCount()=" + cursor.getCount());
            switch (mFragmentType) {
                case TYPE_ALBUM:
                    AlbumModel.getColumnIndex(mContext, cursor);
                    sortArea = AlbumModel.albumLetterIndex;
                    sortIndex = AlbumModel.albumIndex;
                    break;
                case TYPE_ARTIST:
                case TYPE_SORT_ARTIST:
                    ArtistModel.getColumnIndex(mContext, cursor);
                    sortArea = ArtistModel.artistLetterIndex;
                    sortIndex = ArtistModel.artistIndex;
                    break;
                case TYPE_MUSIC:
                    MusicModel.getColumnIndex(mContext, cursor);
                    sortArea = MusicModel.index_title_letter;
                    sortIndex = MusicModel.index_title;
                    break;
            }

            if (mAdapter.mCursorIndexer != null) {
                mAdapter.mCursorIndexer.changeCursor(cursor);
            } else {
                mAdapter.mCursorIndexer = new MyAlphabetIndexer(cursor,
                        sortIndex, getResources().getString(
                        R.string.fast_scroll_alphabet));
            }
            mAdapter.mArtistIndexer = null;

            // Only the newest cursor is decoded: a queued older message is dropped and its cursor
            // closed on the sync thread, which runs after any pass still using it.
            mSyncHandler.removeMessages(DECODE_DATA_INFO);
            final Cursor staleCursor = mQueuedCursor;
            if (staleCursor != null && staleCursor != cursor) {
                mSyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!staleCursor.isClosed()) {
                            staleCursor.close();
                        }
                    }
                });
            }
            mQueuedCursor = cursor;
            Message msg = mSyncHandler.obtainMessage(DECODE_DATA_INFO);
            msg.obj = cursor;
            Bundle data = new Bundle(2);
            data.putBoolean("hasgroup", false);
            data.putInt("letterIndex", sortArea);
            msg.setData(data);

            // onComplete shows the list and letter bar right away, then mState goes back to
            // LOADING until DECODE_DATA_INFO sends ON_COMPLETE.
            onComplete();
            mState = State.LOADING;

            mSyncHandler.sendMessage(msg);
        } else {
            // A null or empty cursor is closed and reported as -800, which shows the no-data
            // screen.
            if (cursor != null) {
                cursor.close();
            }
            onError(-800);
        }
    }

    /**
     * Static with a weak reference, so artist manager callbacks do not keep a destroyed fragment
     * alive. Only area lists and single artist info are used; the other callbacks do nothing.
     */
    private static final class ArtistListener implements
            NubiaArtistManager.INubiaArtistListener {

        private WeakReference<BaseLetterListFragment> fragmentRef;

        public ArtistListener(BaseLetterListFragment fragment) {
            fragmentRef = new WeakReference<BaseLetterListFragment>(fragment);
        }

        void clearFragment() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        boolean isFragmentGone() {
            return fragmentRef == null || fragmentRef.get() == null;
        }

        @Override
        public void onGetArtistListInArea(final int errCode, String type, List<ArtistEntry> artists, int totalCount) {
            if (!isFragmentGone()) {
                BaseLetterListFragment mBaseLetterList = fragmentRef.get();
                if (mBaseLetterList == null) {
                    return;
                }
                // A successful page is processed on the main thread, where the list reads the
                // adapter's models that it changes. An error goes straight to onError.
                if (errCode == 0) {
                    ArtistResult artistResult = mBaseLetterList.new ArtistResult();
                    artistResult.totalCount = totalCount;
                    artistResult.areaType = type;
                    artistResult.artists = artists;
                    // A SyncHandler built on the main looper rather than mSyncHandler, so
                    // PROCESS_ARTIST_INFO runs on the main thread.
                    Handler main = mBaseLetterList.new SyncHandler(Looper.getMainLooper());
                    main.sendMessage(main.obtainMessage(PROCESS_ARTIST_INFO, artistResult));
                } else {
                    mBaseLetterList.onError(errCode);
                }
            }
        }

        @Override
        public void onGetHostArtistList(int errCode, List<ArtistEntry> artists) {
        }

        @Override
        public void onGetArtistAreaType(int errCode, LinkedHashMap<String, ArrayList<ArtistAreaType>> artistTypes) {

        }

        /**
         * Stores the artist on a new thread, then on the main thread copies every image size into
         * each model with the same title whose mImageUrlEntry exists; models without an entry are
         * left as they were.
         */
        @Override
        public void onGetArtistInfo(final int errCode, final ArtistEntry artist) {
            if (fragmentRef != null) {
                final BaseLetterListFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    if (artist == null) {
                        return;
                    }

                    // The database insert runs off the calling thread. The list scan runs on the
                    // main thread through mHandler, and redraws go through UPDATE_LOCAL_ARTIST.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MusicUtils.insertArtistAvg(fragment.mContext, artist);
                            fragment.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (MediaModel model : fragment.mAdapter.mMediaModelList) {
                                        if (fragment == null) {
                                            break;
                                        }
                                        if (model.mTitle.equals(artist.mArtistName)) {
                                            if (model.mImageUrlEntry != null) {
                                                model.mImageUrlEntry.mImageUrl_80_80 = artist.mImageUrlEntry.mImageUrl_80_80;
                                                model.mImageUrlEntry.mImageUrl_120_120 = artist.mImageUrlEntry.mImageUrl_120_120;
                                                model.mImageUrlEntry.mImageUrl_220_220 = artist.mImageUrlEntry.mImageUrl_220_220;
                                                model.mImageUrlEntry.mImageUrl_330_330 = artist.mImageUrlEntry.mImageUrl_330_330;
                                                model.mImageUrlEntry.mImageUrl_400_400 = artist.mImageUrlEntry.mImageUrl_400_400;
                                                model.mImageUrlEntry.mImageUrl_640_640 = artist.mImageUrlEntry.mImageUrl_640_640;
                                                model.mImageUrlEntry.mImageUrl_720_720 = artist.mImageUrlEntry.mImageUrl_720_720;
                                                fragment.mHandler.sendEmptyMessage(UPDATE_LOCAL_ARTIST);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onGetArtistAlbumList(int errCode, List<AlbumEntry> albums, int totalCount) {

        }

        @Override
        public void onGetArtistMusicList(int errCode, List<MusicEntry> musics, int totalCount) {

        }

    }

    /**
     * One artist page carried from ArtistListener to PROCESS_ARTIST_INFO.
     */
    private final class ArtistResult {
        List<ArtistEntry> artists;
        int totalCount;
        String areaType;
    }

    @Override
    public void onRefresh() {
        BeanLog.d(TAG, "onRefresh()");
    }

    /**
     * Jumps the list to the first section whose name ends the touched string; touching B selects
     * position 30 when sections 热, A, B sit at 0, 12, 30. Before the full artist list arrives,
     * TYPE_SORT_ARTIST accepts only 热 and shows a wait message for other letters.
     */
    @Override
    public boolean onTouchingLetterChanged(String s) {
        String[] sections;
        if (s != null && mAdapter != null) {
            BeanLog.d(TAG, "onTouchingLetterChanged() getFragmentType()=" + getFragmentType());
            BeanLog.d(TAG, "onTouchingLetterChanged() bLoadComplete=" + bLoadComplete);
            if (getFragmentType() == Fragment_Type.TYPE_SORT_ARTIST && !bLoadComplete && !"热".equals(s)) {
                ToastUtil.showMessage(mContext, mContext.getResources().getString(R.string.load_more_artist_data));
                return true;
            }
            Object[] o = mAdapter.getSections();
            if (o != null) {
                sections = new String[o.length];
                System.arraycopy(o, 0, sections, 0, o.length);
            } else {
                sections = null;
            }
            if (sections != null) {
                int length = sections.length;
                for (int i = 0; i < length; i++) {
                    BeanLog.d(TAG, "onTouchingLetterChanged() sections[" + i + "]=" + sections[i]);
                    if (s.endsWith(sections[i])) {
                        int pos = mAdapter.getPositionForSection(i);
                        mListView.setSelection(pos);
                        mListView.postInvalidate();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the letter bar to the section of the first visible row; a -1 section or one past the
     * section list is ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (mAdapter != null) {
            String[] sections = null;
            Object[] o = mAdapter.getSections();
            if (o != null) {
                sections = new String[o.length];
                System.arraycopy(o, 0, sections, 0, o.length);
            }

            int section = mAdapter.getSectionForPosition(firstVisibleItem);
            if (section >= 0) {
                if (null != sections && section < sections.length) {
                    mLetterlist.setCurrentLetter(sections[section]);
                }
            }
        }
    }

    /**
     * Pauses image loading while the list is dragged or flinging and resumes it when the list
     * settles.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mImageManager != null) {
                mImageManager.setPauseWork(false);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (mImageManager != null) {
                mImageManager.setPauseWork(true);
            }
        }
    }

    /**
     * Secondary storage counts only when EnvironmentProxy reports a directory for it.
     */
    private boolean checkSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                || (EnvironmentProxy.getSecondaryStorageDirectory() != null && EnvironmentProxy
                .getSecondaryStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * A subclass loader means local data, and results arrive through onLoadComplete. A null loader
     * means the network artist list: iTotalArtistCount is reset so the first response is taken as
     * the hot page, and the first HOT_ARTIST_PRELOAD_NUM artists of mTypeArea are requested. The
     * letter bar stays hidden until onComplete.
     */
    private void initDataLoader() {

        mDataBrowseLoader = getDataBrowseLoader();
        mLetterlist.setVisibility(View.INVISIBLE);
        bLoadComplete = false;
        if (mDataBrowseLoader != null) {
            mDataBrowseLoader.registerListener(0, this);
            mDataBrowseLoader.startLoading();
        } else {
            try {
                if (mNubiaArtistManager == null) {
                    mNubiaArtistManager = NubiaArtistManager
                            .getInstance(mContext.getApplicationContext());
                }
                BeanLog.d(TAG, "mNubiaArtistManager=" + mNubiaArtistManager);
                iTotalArtistCount = 0;
                if (mNubiaListener == null || mNubiaListener.isFragmentGone()) {
                    mNubiaListener = new ArtistListener(this);
                }
                mNubiaArtistManager.getArtistInArea(mContext, 1, HOT_ARTIST_PRELOAD_NUM, mTypeArea, "quicksort", mNubiaListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract Fragment_Type getFragmentType();

    /**
     * Empties the list and shows the loading view; used when a new cursor arrives and when a
     * decode pass is cancelled.
     */
    private void clearData() {
        showLoadingData();

        if (mAdapter.mMediaModelList != null) {
            mAdapter.mMediaModelList.clear();
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Tapping the link ends the host activity with RESULT_OK, so mContext has to be an Activity
     * here.
     */
    private ClickableSpan mClickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {
            BeanLog.d(TAG, "mClickableSpan,jump to find");
            if (null != mContext) {
                ((Activity) mContext).setResult(Activity.RESULT_OK, new Intent());
                ((Activity) mContext).finish();
            }
        }
    };
    /**
     * Tracks connectivity broadcasts in mIsNetWorkAvail; a connect retries the load only when the
     * last failure was NETWORK_UNAVAIL.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            BeanLog.d(TAG, "onReceive action = " + action);

            if (action.equals("preset.newwork_connected")) {
                BeanLog.d(TAG, "onReceive 2");
                mIsNetWorkAvail = true;

                Toast.makeText(mContext, R.string.network_connected, Toast.LENGTH_SHORT).show();

                if (mState == BaseLetterListFragment.State.NETWORK_UNAVAIL) {
                    loading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                Toast.makeText(mContext, R.string.network_disconnected, Toast.LENGTH_SHORT).show();
                mIsNetWorkAvail = false;
            }

        }
    };

    protected boolean mIsNetWorkAvail = false;
    /**
     * Applies a downloaded album cover: the first model whose title equals the album and whose
     * subtitle matches the artist ignoring case gets a new image entry holding only the 80 px url,
     * then the list redraws and getView's album branch loads it.
     */
    private BroadcastReceiver mAlbumImageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("cn.dradaria.music.preset.download_album_image")) {
                String album = intent.getExtras().getString("album");
                String artist = intent.getExtras().getString("artist");
                String url = intent.getExtras().getString("url");
                for (MediaModel model : mAdapter.mMediaModelList) {
                    if (model.mTitle.equals(album)
                            && model.mSubTitle.equalsIgnoreCase(artist)) {
                        ImageUrlEntry entry = new ImageUrlEntry();
                        entry.mImageUrl_80_80 = url;
                        model.mImageUrlEntry = entry;
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    };

    protected String mDataExceptionStr = "mDataExceptionStr";

    /**
     * Finds the visible action menu by walking the decor view's first child for the action bar
     * container by class name, caches it and removes long-press handlers from its item views. When
     * no class name matches, nothing is found and the layout is left alone; a found view is
     * centered on every call.
     */
    private void setActionbarMenuLayout() {
        if (mActionMenuView == null || mResetActionMenuFlag) {
            ViewGroup rootView = (ViewGroup) getActivity().getWindow()
                    .getDecorView();
            rootView = (ViewGroup) rootView.getChildAt(0);
            int count = rootView.getChildCount();

            for (int k = 0; k < count; k++) {
                View item = rootView.getChildAt(k);
                if (item.getClass().getName()
                        .compareTo("com.android.internal.widget.ActionBarContainer") == 0) {
                    ViewGroup topmenu = (ViewGroup) item;
                    int topcount = topmenu.getChildCount();

                    for (int i = 0; i < topcount; i++) {
                        ViewGroup child = (ViewGroup) topmenu.getChildAt(i);
                        if (child.getClass().getName()
                                .compareTo("android.widget.ActionMenuView") == 0) {
                            if (child.getVisibility() == View.VISIBLE) {
                                mActionMenuView = child;
                                mResetActionMenuFlag = false;
                                int childcount = mActionMenuView.getChildCount();
                                for (int j = 0; j < childcount; j++) {
                                    View childView = mActionMenuView
                                            .getChildAt(j);
                                    if (childView.getClass()
                                            .getName()
                                            .compareTo(
                                                    "com.android.internal.view.menu.ActionMenuItemView") == 0) {
                                        childView.setOnLongClickListener(null);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        if (mActionMenuView != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            mActionMenuView.setLayoutParams(lp);
        }
    }

    /**
     * Entry point for the more popup: ids 10, 2 and 27 run delete, ringtone and the OTG copy, and
     * other ids are ignored.
     */
    protected void doMorePopup(int itemId) {
        switch (itemId) {
            case 10:
                delete();
                break;

            case 2:
                setRingtone();
                break;

            case 27:
                sendToOTG();
                break;

            default:
                break;
        }

    }

    /**
     * Uses the first song of the selection. On dual SIM a card chooser opens and setRingListener
     * applies the choice later; otherwise the card is picked from MusicUtils.getCard2State. Action
     * mode ends at once in both cases, since musicId and mMusicPath already hold what the dialog
     * needs.
     */
    private void setRingtone() {

        doUmeng(2);
        long[] checkId = getSongListIds();
        if (checkId == null || checkId.length == 0) {
            return;
        }
        musicId = checkId[0];
        mMusicPath = getMusicPath(musicId);
        if (mMusicPath == null) {
            ToastUtil.showMessage(mContext, R.string.no_musicfile);
            exitActionMode();
        } else {
            if (MusicUtils.isDoubleSim(mContext)) {
                String[] choiceList = new String[]{getString(R.string.card_one),
                        getString(R.string.card_two)};
                mRingtongDialog = MusicUtils.createDialogForRingtone(mContext,
                        choiceList, true,
                        getString(R.string.ringtone_menu_short), setRingListener);
            } else {

                int card = MusicUtils.getCard2State() ? 2 : 1;
                setRingtoneForCard(card);
            }
            if (mIsActionMode) {
                exitActionMode();
            }
        }
    }

    /**
     * With an OTG volume mounted, the folder picker starts under request 27 and onActivityResult
     * copies the files; otherwise a hint is shown and action mode ends.
     */
    private void sendToOTG() {
        if (MusicUtils.isOTGMounted(mContext)) {
            Intent intent = new Intent(mContext, OTGPathSelectActivtiy.class);
            startActivityForResult(intent, 27);
        } else {
            ToastUtil.showMessage(mContext, getResources().getString(R.string.insert_otg_and_retry));
            exitActionMode();
        }
    }


    /**
     * Sends one key-value pair, and only when StatisticsEvent.UMENG_OPEN is set.
     */
    protected void doUmengEvent(String eventid, String key, String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            StatisticsEvent.onEvent(mContext, eventid, map);
        }
    }

    /**
     * Copies the files into the chosen folder through OperationHelper, which is given mHandler.
     */
    private void doSendToPath(final String storagePath, final String path, ArrayList<File> fList) {
        new OperationHelper(mContext, mHandler).paste(storagePath, path, fList);
    }
}
